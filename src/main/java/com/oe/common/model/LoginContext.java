/*
 * Singleton holding the two sessions the client uses and the fields the login screens fill in. The
 * first session is for the application context, before a user signs in; the second is the user's
 * own. The user session is held twice: as a volatile value that any thread reads, and as a JavaFX
 * property for bindings that changes only on the FX thread. setAuthUser writes both. The
 * application-context account's e-mail and password are derived from the application short name
 * that IConstService supplies.
 */
package com.oe.common.model;

import com.oe.common.services.IConstService;
import com.oe.common.util.ServiceUtil;

import java.time.Instant;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Process-wide login state: the application-context ("unauthenticated") session, the user's
 * session, and what the login screens have learned so far (e-mail, account state, provider).
 */
public class LoginContext {
    /**
     * Created eagerly while the class loads, which the JVM does once, so no locking is needed.
     */
    private static final LoginContext instance = new LoginContext();

    /**
     * Volatile so that a session set on one thread is seen at once by tasks on others.
     */
    private volatile LoginData unAuthUser;
    /**
     * The user session as tasks see it at once; authUser follows it on the JavaFX thread, because
     * UI bindings depend on it.
     */
    private volatile LoginData authUserValue;
    private final ObjectProperty<LoginData> authUser = new SimpleObjectProperty<>() {
        /**
         * Read again at once: the bindings that depend on it read getAuthUser instead, and an
         * invalid property would notify them of no later change (a logout and a second login).
         */
        @Override
        protected void invalidated() {
            get();
        }
    };

    /**
     * Filled in by the login screens; clear leaves these three untouched.
     */
    private String email;
    private UserState userState;
    private AuthService authService;

    public static LoginContext inst() {
        return instance;
    }

    private LoginContext() {
    }

    public LoginData getAuthUser() {
        return authUserValue;
    }

    /**
     * May be called from any thread. The property is updated on the JavaFX thread, or right here
     * when no JavaFX toolkit runs (nothing can be bound to it then).
     */
    public void setAuthUser(LoginData authUser) {
        authUserValue = authUser;
        // On the FX thread the property changes synchronously, so its listeners have run before
        // setAuthUser returns.
        if (Platform.isFxApplicationThread()) {
            this.authUser.set(authUser);
        } else {
            try {
                // Reads authUserValue when the runnable runs rather than the argument. When
                // several calls queue up, each runnable sets the latest value, so the property
                // never ends on an older session.
                Platform.runLater(() -> this.authUser.set(authUserValue));
            } catch (IllegalStateException e) {
                // Platform.runLater throws IllegalStateException when the toolkit is not
                // initialised; the property is then set directly on this thread.
                this.authUser.set(authUser);
            }
        }
    }

    public ObjectProperty<LoginData> authUserProperty() {
        return authUser;
    }

    public LoginData getUnAuthUser() {
        return unAuthUser;
    }

    public void setUnAuthUser(LoginData unAuthUser) {
        this.unAuthUser = unAuthUser;
    }

    public boolean isLoggedIn() {
        return authUserValue != null;
    }

    /**
     * True when the user session's expiration has come; an expiration equal to now counts.
     */
    public boolean isExpired() {
        LoginData data = authUserValue;
        // Example: with an expiration of 10:00:00 and now at 10:00:00, isAfter is false, so the
        // session is expired. A null expiration never expires.
        return data != null && data.getAuthExpiration() != null
                && !data.getAuthExpiration().isAfter(Instant.now());
    }

    /**
     * Drops both sessions (logout). The login screens' e-mail, state and provider are kept.
     */
    public void clear() {
        unAuthUser = null;
        // Goes through setAuthUser so the property and its bindings see the logout too.
        setAuthUser(null);
    }

    /**
     * 0 when nobody is logged in.
     */
    public long getCurrentUserId() {
        LoginData data = authUserValue;
        // A session without a user, such as the application-context one, also gives 0.
        return data == null || data.getUser() == null ? 0 : data.getUser().getId();
    }

    /**
     * The application-context account: "app-context@" + app short name + ".local".
     */
    public String calcUnauthenticatedUserEmail() {
        return "app-context@" + ServiceUtil.get(IConstService.class).getAppShortName() + ".local";
    }

    /**
     * sha256 hex of e-mail + ":" + app short name.
     */
    public String calcUnauthenticatedUserPassword() {
        return DigestUtils.sha256Hex(calcUnauthenticatedUserEmail() + ":"
                + ServiceUtil.get(IConstService.class).getAppShortName());
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setUserState(UserState userState) {
        this.userState = userState;
    }

    public AuthService getAuthService() {
        return authService;
    }

    public void setAuthService(AuthService authService) {
        this.authService = authService;
    }
}
