/*
 * Refreshes the application-context session and sends the e-mail as a query parameter. The task
 * stores the provider as an AuthService in a field and returns the account state as a UserState.
 */
package com.oe.common.tasks;

import com.oe.common.model.AuthService;
import com.oe.common.model.LoginContext;
import com.oe.common.model.UserState;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.LoginTaskUtil;

import java.net.URLEncoder;
import java.util.HashMap;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * Looks up the account state and sign-in provider for an e-mail, with the application-context
 * session: GET /v1/users/state?email=… answers {"email", "state", "provider"}.
 */
public class GetUserStateTask extends CommonTask<UserState> {
    private final String email;
    /**
     * Stays OE until call has parsed an answer.
     */
    private AuthService authService = AuthService.OE;

    public GetUserStateTask(String email) {
        super("GetUserStateTask", "get");
        this.email = email;
    }

    @Override
    public UserState call() throws Exception {
        HashMap<String, String> map = new HashMap<>();
        // URLEncoder uses form encoding, so a '+' in an address becomes %2B and '@' becomes %40.
        map.put("email", URLEncoder.encode(email, "UTF-8"));

        LoginTaskUtil.freshenUnauthenticated();
        String authToken = LoginContext.inst().getUnAuthUser().getAuthToken();
        Response response = HttpUtil.buildRequest("/v1/users/state", map, authToken).get();
        JSONObject json = new JSONObject(HttpUtil.getResult(response));

        // A missing or other provider means the OE server's own password.
        switch (json.optString("provider", "oe")) {
            case "google_oauth2":
                authService = AuthService.Google;
                break;
            case "github":
                authService = AuthService.GitHub;
                break;
            default:
                authService = AuthService.OE;
        }

        // The provider field is set before this point, so it has already changed even when this
        // step throws. A missing state makes getString throw and the task fail, and any unlisted
        // state, such as "pending", gives NoUser.
        switch (json.getString("state")) {
            case "user_exists":
                return UserState.UserExists;
            case "password_reset":
                return UserState.PasswordReset;
            case "awaiting_approvals":
                return UserState.AwaitingApprovals;
            case "rejected":
                return UserState.Rejected;
            case "deactivated":
                return UserState.Deactivated;
            default:
                return UserState.NoUser;
        }
    }

    /**
     * The account's provider; read it after the task has succeeded.
     */
    public AuthService getAuthService() {
        return authService;
    }
}
