package com.oe.jca.ui;

import com.github.scribejava.core.model.OAuth2AccessToken;
import com.oe.common.framework.workspace.DefaultWorkspaceController;
import com.oe.common.model.AuthService;
import com.oe.common.model.LoginContext;
import com.oe.common.oauth.AuthServer;
import com.oe.common.oauth.GitHubProvider;
import com.oe.common.oauth.GoogleProvider;
import com.oe.common.oauth.OAuthProvider;
import com.oe.common.tasks.LoginAuthenticatedTask;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;
import com.oe.common.util.TaskUtil;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.messenger.MessengerService;
import com.oe.jca.services.JCAAppControlService;
import com.oe.jca.services.ServerPropertiesService;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.Pane;

import org.json.JSONObject;

/**
 * Waits on a local server for the OAuth provider's redirect, then logs in to the server with the
 * received code.
 */
public class LoginOauthController extends DefaultWorkspaceController<String> {

    @FXML private javafx.scene.control.Button btnCancel;
    @FXML javafx.scene.control.Button btnTryAgain;
    @FXML  private Hyperlink lnkHelp;
    @FXML  private Hyperlink lnkAcademy;
    @FXML  private Hyperlink copyright;


    private boolean didInit = false;

    private JCAAppControlService appControlService;


    // The local auth server that accepts the browser's redirect after the
    // OAuth provider authorizes the login, and receives the authorization code.
    private AuthServer authServer;


    public LoginOauthController() {
    }


    @Override
    public void onBeforeLoad() {
        if (didInit) {
            return;
        }
        didInit = true;

        appControlService = ServiceUtil.get(JCAAppControlService.class);


        // copyright info.
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        String copy = String.format(JcaRes.get("footer.copyright"), Integer.toString(year));
        copyright.setText(copy);


        // Add action to Academy link.
        lnkAcademy.setOnAction((ae) -> appControlService.showAcademy());


        // Add action to Help link.
        lnkHelp.setOnAction((ae) -> appControlService.showHelp());
    }


    /**
     * Cancel the Oauth login process by taking the user back to the initial
     * landing screen.
     */
    @FXML
    private void onCancel() {
        // Does nothing while authServer is null, that is, before the delayed start has run.
        if (authServer != null) {
            authServer.stopServer();
            authServer = null;
            getManager().show("LoginInitial");
        }
    }


    @Override
    public void onAfterLoad(Pane pane) {
        // Not guarded by didInit, so every show schedules a fresh server start.
        delayStartLocalServer();
    }


    private void startLocalServer() {

        // Google if chosen for this user, otherwise GitHub.
        // Note: the auth service is stored in the LoginContext by LoginInitialController.
        OAuthProvider provider = (LoginContext.inst().getAuthService() == AuthService.Google)
                ? new GoogleProvider()
                : new GitHubProvider();


        // Listen for a local connection, as the browser will open with a URL that run back to our local server.
        authServer = new AuthServer(provider);

        // Runs off the FX thread; as a daemon it never keeps the JVM alive while waiting.
        Thread thread = new Thread(() -> authServer.getCode(new MyAuthorizeHandler()));
        thread.setDaemon(true);
        thread.start();
    }

    private void delayStartLocalServer() {
        Timer timer = new Timer("TryAgain", true);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread; only the button update is posted to the FX thread.
                startLocalServer();
                Platform.runLater(() -> {
                    setAllEnabled(true);
                });
            }
        };
        // The server starts and the buttons re-enable 3000 ms after scheduling.
        timer.schedule(task, 3000);
    }


    @FXML
    private void doTryAgain() {
        // The buttons stay disabled until the delayed restart re-enables them. The old server is
        // stopped first so only one waits at a time.
        setAllEnabled(false);

        if (authServer != null) {
            authServer.stopServer();
            authServer = null;
        }

        delayStartLocalServer();
    }


    private void setAllEnabled(boolean enabled) {
        btnCancel.setDisable(!enabled);
        btnTryAgain.setDisable(!enabled);
    }


    // Handles the callbacks of the local auth server.
    private class MyAuthorizeHandler implements AuthServer.AuthorizeHandler {
        @Override
        public void onAuthorized(OAuth2AccessToken accessToken, JSONObject profile) {}

        @Override
        public void onCodeReceived(String code, String redirectUri) {

            // send this login request to the server for validation.
            String username = "provider: " + (LoginContext.inst().getAuthService() == AuthService.Google ? "google_oauth2" : "github");
            String password = "code:" + code + "; redirect_uri: " + redirectUri;
            LoginAuthenticatedTask task = new LoginAuthenticatedTask(username, password);

            // If the user logged in, show the main panel.
            task.setOnSucceeded((wse) -> {
                // get server properties.
                ServerPropertiesService serverPropertiesService = ServiceUtil.get(ServerPropertiesService.class);
                // Refreshed before the main workspace is shown.
                serverPropertiesService.refresh();

                getManager().show("main");
                ServiceUtil.get(MessengerService.class).initializeMailBox();
            } );

            task.setOnFailed((wse) -> {
                Message.error(task, JcaRes.get("login.login.failed"));
            });

            TaskUtil.start(task);
        }

        @Override
        public void onFailed() {
            // Stays on this screen, so the user can use Try Again or Cancel.
            Message.error(JcaRes.get("login.login.failed"));
        }
    }
}
