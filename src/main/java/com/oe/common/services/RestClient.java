/*
 * Lazily created singleton that talks to the server API and runs the desktop login flows. The
 * constructor reads api.url, use.ssl and trustStore.path from the property service and builds one
 * SSLContext, which every Jersey client created later shares. Each buildRequest call creates a new
 * Client with logging filters, appends the path and query parameters to the API URL and adds a
 * bearer token from LoginContext, so a login must exist first; the static file-property helpers
 * refresh the login before they build requests. The GitHub and Google methods show a blocking
 * alert while a daemon thread waits for an OAuth code from a local AuthServer.
 */
package com.oe.common.services;

import com.github.scribejava.core.model.OAuth2AccessToken;
import com.oe.common.Const;
import com.oe.common.bundles.Res;
import com.oe.common.model.LoginContext;
import com.oe.common.model.ServerFileProperty;
import com.oe.common.oauth.AuthServer;
import com.oe.common.oauth.GitHubProvider;
import com.oe.common.oauth.GoogleProvider;
import com.oe.common.tasks.LoginAuthenticatedTask;
import com.oe.common.ui.dialogs.LoginPasswordDialog;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.LoginTaskUtil;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.util.Callback;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.ClientResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestClient {

    private static final Logger log = LoggerFactory.getLogger(RestClient.class);
    /**
     * Volatile makes the double-checked locking in getInstance work: any thread that sees a
     * non-null value sees a fully constructed client.
     */
    private static volatile RestClient instance;
    private final String apiURL;  // url of oe server
    private final boolean useSSL;  // if ssl for http is turned on
    private final String storePath; // path to trust store for ssl client
    /**
     * Built from the trust store when SSL is on and the store loads; otherwise the platform
     * default; stays null only if even the default cannot be obtained.
     */
    private SSLContext sslContext;
    // Shared logging request/response filters
    private final LoggingClientRequestFilter loggingClientRequestFilter = new LoggingClientRequestFilter(null);
    /**
     * These shared instances carry no params and are registered only by createS3Target;
     * buildRequest creates fresh filters per call.
     */
    private final LoggingClientResponseFilter loggingClientResponseFilter = new LoggingClientResponseFilter();

    public static RestClient getInstance() {

        // Reading the volatile field once into a local keeps the common already-created path to a
        // single volatile read.
        RestClient localInstance = instance;
        if (localInstance == null) {

            synchronized (RestClient.class) {
                // Checks again under the lock, because another thread may have created the
                // instance between the first check and acquiring the lock.
                localInstance = instance;

                if (localInstance == null) {
                    instance = localInstance = new RestClient();
                }

            }
        }

        return localInstance;

    }

    private RestClient() {
        IPropertyService propSvc = ServiceUtil.get(IPropertyService.class);
        apiURL = propSvc.get("api.url");
        // A missing use.ssl counts as "true"; any value other than "true" (ignoring case) skips
        // loading the trust store.
        useSSL = propSvc.getOrDefault("use.ssl", "true").equalsIgnoreCase("true");
        String prop = propSvc.get("trustStore.path");
        // Without trustStore.path, the JRE's own cacerts under java.home/lib/security is used.
        storePath = prop == null ? Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts").toString() : prop;
        if (useSSL) {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // With a null password the KeyStore loads without checking the store's integrity.
                keyStore.load(new FileInputStream(storePath), null);
                tmf.init(keyStore);

                sslContext = SSLContext.getInstance("TLS");
                // No key managers are given, so no client certificate is offered; the trust
                // managers from the store decide which server certificates are accepted.
                sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
                log.info("SSL Context initialized");
            } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException e) {
                log.error("Error creating SSLContext:", e);
                // The dialog is queued on the FX thread because the constructor may run elsewhere;
                // sslContext stays null and the fallback below applies.
                Platform.runLater(() -> Message.exception(Res.get("httputil.error.ssl"), e));
            }
        }

        // if not set, fall back to a basic context
        if (sslContext == null) {
            // use the platform's default SSLContext and its default trust settings
            try {
                // Also the path taken when use.ssl is false.
                sslContext = SSLContext.getDefault();
            } catch (NoSuchAlgorithmException e) {
                log.error("Error creating non-ssl SSLContext:", e);
            }
        }

    }

    public static ServerFileProperty loadFileProperty(Long fileID, ServerFileProperty property) throws Exception {
        String api_url = "/v1/files/" + fileID + "/properties/" + property.getKey();
        // Refreshes the login first, because buildRequest reads the token at build time.
        LoginTaskUtil.freshenAuthenticated();
        getInstance().buildRequest(api_url);

        HashMap<String, String> map = new HashMap<>();
        map.put("key", property.getKey());
        map.put("id", String.valueOf(fileID));

        // The key and id are also sent as query parameters; for fileID 7 and key "color" the
        // request is GET /v1/files/7/properties/color with key=color and id=7 (their order follows
        // HashMap iteration).
        Response response = getInstance().buildRequest(api_url, map).get();

        // 404 means the property does not exist, and the caller gets null; otherwise the passed
        // property is filled in place and returned.
        if (response.getStatusInfo().equals(Response.Status.NOT_FOUND)) return null;
        property.loadFromJson(new JSONObject(HttpUtil.getResult(response)));
        return property;
    }

    public static ServerFileProperty setFileProperty(Long fileID, ServerFileProperty property, boolean isNew) throws Exception {
        String api_url = "/v1/files/" + fileID + "/properties";
        LoginTaskUtil.freshenAuthenticated();
        // A new property is POSTed to the collection path; an existing one is PUT to
        // /properties/{key}.
        Invocation.Builder builder = getInstance().buildRequest(api_url + (isNew ? "" : "/" + property.getKey()));

        JSONObject json = property.toJson();
        json.put("id", fileID);

        Response response = isNew ? builder.post(Entity.entity(json.toString(), MediaType.APPLICATION_JSON))
                : builder.put(Entity.entity(json.toString(), MediaType.APPLICATION_JSON));

        // A 404 from the first request, such as a PUT for a key the server lacks, is resent as a
        // POST to the collection path so the property gets created.
        if (response.getStatusInfo().equals(Response.Status.NOT_FOUND)) {
            response = getInstance().buildRequest(api_url).post(Entity.entity(json.toString(), MediaType.APPLICATION_JSON));
        }

        // Builds a fresh object with the same key and type from the response body; the argument
        // property is left unchanged.
        ServerFileProperty res = new ServerFileProperty(property.getKey(), property.getType());
        res.loadFromJson(new JSONObject(HttpUtil.getResult(response)));

        return res;
    }

    /**
     * Blocks in showAndWait until a code arrives, the server fails, or the user cancels; it
     * returns null for failure and cancel.
     */
    public LoginPassword getGithubCode() {
        Alert alert = new Alert(Alert.AlertType.INFORMATION, Res.get("login.wait"), ButtonType.CANCEL);
        // One-element arrays let the handler, running on another thread, hand results back through
        // effectively final locals.
        String[] authCode = {null};
        String[] uri = new String[1];
        AuthServer authServer = new AuthServer(new GitHubProvider());
        // Runs only when the user closes the alert, because the handler clears this converter
        // before closing it, so stopServer is called only on cancel.
        alert.setResultConverter(new Callback<ButtonType, ButtonType>() {
            @Override
            public ButtonType call(ButtonType param) {
                authServer.stopServer();
                return ButtonType.CANCEL;
            }
        });
        startLocalServer(alert, authCode, uri, authServer);
        alert.showAndWait();

        if (authCode[0] != null) {
            // The login field carries the provider tag, and the password field carries "code:
            // <code>; redirect_uri: <uri>".
            return new LoginPassword("provider: github", "code: " + authCode[0] + "; redirect_uri: " + uri[0]);
        }
        return null;
    }

    /**
     * Same flow as getGithubCode; only the provider and its tag "google_oauth2" differ.
     */
    public LoginPassword getGoogleCode() {
        Alert alert = new Alert(Alert.AlertType.INFORMATION, Res.get("login.wait"), ButtonType.CANCEL);
        String[] authCode = {null};
        String[] uri = new String[1];
        AuthServer authServer = new AuthServer(new GoogleProvider());
        alert.setResultConverter(new Callback<ButtonType, ButtonType>() {
            @Override
            public ButtonType call(ButtonType param) {
                authServer.stopServer();
                return ButtonType.CANCEL;
            }
        });
        startLocalServer(alert, authCode, uri, authServer);
        alert.showAndWait();

        if (authCode[0] != null) {
            return new LoginPassword("provider: google_oauth2", "code: " + authCode[0] + "; redirect_uri: " + uri[0]);
        }
        return null;
    }

    public void startLocalServer(Alert alert, String[] authCode, String[] uri, AuthServer authServer) {
        // AuthServer.getCode runs on its own thread so the FX thread stays free to show and run
        // the alert.
        Thread thread = new Thread(() -> authServer.getCode(new AuthServer.AuthorizeHandler() {
            @Override
            public void onAuthorized(OAuth2AccessToken accessToken, JSONObject profile) {
            }

            @Override
            public void onCodeReceived(String code, String redirectUri) {
                // Stored before the alert closes, so the caller reads them once showAndWait
                // returns.
                authCode[0] = code;
                uri[0] = redirectUri;
                // Clears the converter so this programmatic close does not call stopServer.
                alert.setResultConverter(null);
                Platform.runLater(alert::close);
            }

            @Override
            public void onFailed() {
                // Closes with authCode still null, so the calling method returns null.
                alert.setResultConverter(null);
                Platform.runLater(alert::close);
            }
        }));
        // As a daemon, a server thread still waiting for a code does not keep the JVM alive at
        // exit.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Uses the nested "employee" object when present. The name is "first last" trimmed, so first
     * "Ann" and last null gives "Ann"; when both are null or empty it returns the email. A missing
     * name field throws JSONException, and the top-level email is used instead.
     */
    public String getUsername(JSONObject obj) {
        try {
            JSONObject empObj = obj.has("employee") ? obj.getJSONObject("employee") : obj;
            String first = empObj.get("first_name") == JSONObject.NULL ? null : empObj.getString("first_name");
            String last = empObj.get("last_name") == JSONObject.NULL ? null : empObj.getString("last_name");

            String name;
            if ((first == null || first.isEmpty()) && (last == null || last.isEmpty())) {
                name = empObj.getString("email");
            } else {
                name = ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
            }
            return name;
        } catch (JSONException ex) {
            return obj.getString("email");
        }
    }

    public Properties getUsers() {
        Properties users = new Properties();
        try {
            Response resp = buildRequest("v1/users").get();
            // A non-2xx status returns null, the same result as any exception below.
            if (!resp.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
                return null;
            }
            JSONArray json = new JSONArray(resp.readEntity(String.class));
            // now make a map of usernames and ID's
            for (Object o : json) {
                JSONObject obj = (JSONObject) o;
                String name = getUsername(obj);
                // Maps the id as a string to the display name, so
                // {"id":5,"first_name":"Ann","last_name":null} becomes "5"="Ann".
                users.put(String.valueOf(obj.getInt("id")), name);
            }
        } catch (Exception e) {
            log.error("Error getting users", e);
            return null;
        }
        return users;
    }

    /**
     * Returns only once LoginContext reports a login that is not expired. Cancelling the dialog
     * throws NotLoggedInException, and a failed login attempt is logged before the dialog appears
     * again. Each retry is a recursive call.
     */
    public void checkLogin() throws NotLoggedInException, IllegalStateException {
        if (!LoginContext.inst().isLoggedIn()) {
            try {
                Optional<LoginPassword> loginPassword = new LoginPasswordDialog().show();
                if (loginPassword.isPresent()) {
                    final LoginAuthenticatedTask task = new LoginAuthenticatedTask(loginPassword.get().login, loginPassword.get().password);
                    try {
                        task.call();
                    } catch (Exception e) {
                        log.error("checkLogin", e);
                    }
                } else throw new NotLoggedInException();
                // Checks again after the attempt; if the task failed, the user is still logged out
                // and the dialog is shown again.
                checkLogin();
            } catch (IllegalStateException ex) {
                log.error("checkLogin", ex);
                throw ex;
            }
        } else if (LoginContext.inst().isExpired()) {
            // Refreshes an expired login, then checks again.
            LoginTaskUtil.freshenAuthenticated();
            checkLogin();
        }
    }

    public void logout() {
        // Clears the stored login, so the next checkLogin opens the login dialog.
        LoginContext.inst().clear();
    }

    /**
     * Build an authenticated request to access the API.
     *
     * @param requestPath - path parameters to add to the base URL
     * @return a {@link Invocation.Builder}
     */
    public Invocation.Builder buildRequest(String requestPath) throws NotLoggedInException {
        return buildRequest(requestPath, null);
    }

    /**
     * Build an authenticated request to access the API.
     *
     * @param requestPath - path parameters to add to the base URL
     * @param params      - map of params to add to the request (ie: "?key1=val1&key2=val2" etc)
     * @return a {@link Invocation.Builder}
     */
    public Invocation.Builder buildRequest(String requestPath, Map<String, String> params) throws NotLoggedInException {
        // Creates a new Client for each request so the request filter holds this call's params for
        // logging; all clients share the one sslContext.
        Client client = ClientBuilder.newBuilder().withConfig(new RestClientConfig()).sslContext(sslContext)
                .register(new LoggingClientRequestFilter(params)) // Log outbound request
                .register(new LoggingClientResponseFilter()) // Log inbound response
                .build();

        WebTarget path = client.target(apiURL).path(requestPath);
        if (params != null) {
            for (String s : params.keySet()) {
                path = path.queryParam(s, params.get(s));
            }
        }

        // The bearer token is read now, so a refresh must happen before this call to take effect.
        return path.request(MediaType.APPLICATION_JSON_TYPE).header("Authorization", "Bearer " + LoginContext.inst().getAuthUser().getAuthToken());
    }

    /**
     * Unlike buildRequest, adds no Authorization header, and logs through the shared filters,
     * whose params are null.
     */
    public WebTarget createS3Target(String s3url) throws NoSuchProviderException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException {
        return ClientBuilder.newBuilder().withConfig(new RestClientConfig()).sslContext(sslContext)
                .register(loggingClientRequestFilter) // Log outbound request
                .register(loggingClientResponseFilter) // Log inbound response
                .build()
                .target(s3url);
    }

    public static class LoggingClientRequestFilter implements ClientRequestFilter {
        private final Map<String, String> params;

        public LoggingClientRequestFilter(Map<String, String> params) {
            this.params = params;
        }

        public LoggingClientRequestFilter() {
            this.params = null;
        }

        @Override
        public void filter(ClientRequestContext requestContext) throws IOException {
            // Chooses what to log: a Form entity's map first, then the params map, then the
            // entity's toString, else an empty string.
            String reqParams = requestContext.getEntity() instanceof Form ? ((Form) requestContext.getEntity()).asMap().toString()
                    : this.params != null ? this.params.toString() : requestContext.getEntity() != null ? requestContext.getEntity().toString() : "";
            // hide password info in our logs
            reqParams = reqParams.replaceAll("password=\\[(.*?)\\]", "password=[****]");
            // hide the auth token in our logs
            String reqHeaders = requestContext.getHeaders().toString().replaceAll("Authorization=\\[(.*?)\\]", "Authorization=[****]");

            // Writes a single line: method, URI, masked headers, then the masked parameters.
            log.info(requestContext.getMethod() + " " + requestContext.getUri().toString() + " " + reqHeaders + " " + reqParams);
        }
    }

    public static class LoggingClientResponseFilter implements ClientResponseFilter {
        @Override
        public void filter(ClientRequestContext requestContext, ClientResponseContext responseContext) throws IOException {
            // outside debug mode only the response itself is logged; in debug mode the body is
            // logged too, except for octet-stream responses
            if (Const.showDebugInfo) {
                ((ClientResponse) responseContext).bufferEntity(); // this allows getting entity more than once
                log.info(responseContext.toString());
                if (responseContext.getHeaderString("Content-Type") != null && !responseContext.getHeaderString("Content-Type").equals("application/octet-stream")) {
                    // The entity was buffered above, so reading it here still leaves the body
                    // readable for the caller.
                    log.info("Response body: " + ((ClientResponse) responseContext).readEntity(String.class));
                }
            } else {
                log.info(responseContext.toString());
            }
        }
    }

    /**
     * Plain holder; in the OAuth flows, login holds the provider tag and password holds the code
     * and redirect URI.
     */
    public static class LoginPassword {
        public String login;
        public String password;

        public LoginPassword(String login, String password) {
            this.login = login;
            this.password = password;
        }
    }
}
