/*
 * Runs the browser leg of the OAuth2 authorization-code flow. getCode starts a one-shot
 * HttpServer, opens the provider's authorization URL with a random state, and blocks on a latch.
 * onCallback runs on the server's thread: it checks the code and state, answers the browser,
 * stores the code and releases the latch. stopServer releases the latch from another thread and
 * marks the flow as cancelled. The code and the stopped flag are volatile because they pass
 * between these threads, and the handler hears the outcome only after the server is stopped.
 */
package com.oe.common.oauth;

import com.github.scribejava.core.model.OAuth2AccessToken;
import com.oe.common.util.OsUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives the authorization code of the OAuth2 sign-in: a local HTTP server on 127.0.0.1 and a
 * free port whose /callback the provider's page redirects the browser to.
 */
public class AuthServer {
    private static final Logger log = LoggerFactory.getLogger(AuthServer.class);

    /**
     * Called on the thread that runs getCode.
     */
    public interface AuthorizeHandler {
        void onAuthorized(OAuth2AccessToken accessToken, JSONObject profile);

        void onCodeReceived(String code, String redirectUri);

        void onFailed();
    }

    private static final String PAGE = "<html><body><p>%s</p></body></html>";

    private final OAuthProvider provider;
    /**
     * Counted down once by onCallback or stopServer; counting down again is a no-op.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile boolean stopped;
    private volatile String code;

    public AuthServer(OAuthProvider provider) {
        this.provider = provider;
    }

    /**
     * Blocks: opens the provider's sign-in page in the browser and waits for the redirect to
     * /callback. Then calls onCodeReceived with the code and the redirect URI the code was issued
     * for, or onFailed when the provider reports an error or the server cannot start. Returns
     * without a call when stopServer ends the wait.
     */
    public void getCode(AuthorizeHandler handler) {
        HttpServer server = null;
        String redirectUri = null;
        try {
            // Port 0 lets the operating system pick a free port, and backlog 0 takes the system
            // default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            redirectUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/callback";
            // The random state ties the callback to this request; onCallback rejects a redirect
            // that carries a different state.
            String state = UUID.randomUUID().toString();
            server.createContext("/callback", exchange -> onCallback(exchange, state));
            server.start();
            // When stopServer has already run, the browser is not opened and the wait is skipped.
            if (!stopped) {
                OsUtil.openBrowser(provider.createService(redirectUri).getAuthorizationUrl(state));
                // Waits for the callback or for stopServer. An InterruptedException lands in the
                // catch and leads to onFailed unless the flow was stopped.
                done.await();
            }
        } catch (Exception ex) {
            log.error("OAuth sign-in failed", ex);
        } finally {
            if (server != null) {
                // A delay of 0 stops the server at once, which works because onCallback writes its
                // whole response before it counts down.
                server.stop(0);
            }
        }
        // A received code wins over stopped: if the callback arrived before stopServer,
        // onCodeReceived still runs.
        if (code != null) {
            handler.onCodeReceived(code, redirectUri);
        } else if (!stopped) {
            handler.onFailed();
        }
    }

    /**
     * Ends the wait of getCode; no handler method is called for it.
     */
    public void stopServer() {
        stopped = true;
        done.countDown();
    }

    /**
     * Takes the code when the state matches the one sent, answers the browser and ends the wait.
     */
    private void onCallback(HttpExchange exchange, String state) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                // The split limit of 2 keeps any '=' inside the value, and a parameter with no '='
                // maps to the empty string.
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        // A redirect without a code, for example one carrying only an error, or one with the wrong
        // state, counts as a failure. The latch is still released below, so getCode then reports
        // onFailed.
        boolean ok = params.get("code") != null && state.equals(params.get("state"));
        byte[] page = String.format(PAGE, ok
                ? "Signed in. You can close this window and return to the application."
                : "Sign-in failed. You can close this window and try again in the application.")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(page);
        }
        if (ok) {
            code = params.get("code");
        }
        // Every callback ends the wait, a failed one included.
        done.countDown();
    }
}
