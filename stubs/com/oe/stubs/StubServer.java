// Stand-in for the project's REST backend, which is not in the project and can't be had, and for the file storage
// behind its upload/download URLs. Listens on 127.0.0.1 only and keeps everything in memory.
package com.oe.stubs;

import com.oe.stubs.Http.Fail;
import com.oe.stubs.Http.Req;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend stand-in: routes /oauth/..., /storage/... and /v1/... to the handlers. Start it with
 * {@code StubServer <port> [<token lifetime in s>]} (port 8089 by default) or, in tests, with {@link #start(int)}.
 * The token lifetime can also be set with the system property stubs.token.lifetime (seconds, default 3600).
 */
public final class StubServer {
	/** What the app-context account may call (method, then the path below /v1 up to two segments). */
	private static final Set<String> APP_CONTEXT = Set.of("GET global_properties/", "GET roles/names", "GET users/me", "GET users/state",
			"PUT users/new_user_request", "PUT users/password_reset", "PUT users/set_password");

	private final Store store = new Store();
	private final Accounts accounts = new Accounts(store);
	private final Records records = new Records(store);
	private final Messages messages = new Messages(store);
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "stub-server");
		t.setDaemon(true);
		return t;
	});
	private final HttpServer server;

	private StubServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(pool);
		server.start();
	}

	public static void main(String[] args) throws Exception {
		if (args.length > 1) {
			System.setProperty(Store.LIFETIME_PROPERTY, args[1]);
		}
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("Backend stand-in listening on http://127.0.0.1:" + s.getPort() + " (admin@example.com / admin1234)");
		Thread.currentThread().join();
	}

	/** Starts a stand-in on the port (0 = a free one). */
	public static StubServer start(int port) throws IOException {
		return new StubServer(port);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** The password-reset token last sent (printed) for the e-mail and not used yet, or null. */
	public String lastResetToken(String email) {
		synchronized (store) {
			return store.resetTokens.get(email.trim().toLowerCase());
		}
	}

	/** Sets a global property, e.g. the versions a test wants the program to find at start. */
	public void setGlobal(String key, String value) {
		synchronized (store) {
			store.globals.put(key, value);
		}
	}

	/** Adds a user in a state that no endpoint sets (rejected, deactivated) or with another provider. */
	public void addUser(String email, String provider, String state) {
		synchronized (store) {
			store.newUser(email, provider, state);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Req r = new Req(ex);
			Object answer;
			synchronized (store) {
				answer = route(r);
			}
			if (answer != null) {
				Http.json(ex, 200, answer);
			}
		} catch (Fail f) {
			Http.json(ex, f.status, new JSONObject().put("response", f.getMessage()));
		} catch (JSONException | NumberFormatException e) {
			Http.json(ex, 400, new JSONObject().put("response", "Bad request: " + e.getMessage()));
		} catch (RuntimeException e) {
			e.printStackTrace();
			Http.json(ex, 500, new JSONObject().put("response", String.valueOf(e)));
		} finally {
			ex.close();
		}
	}

	private Object route(Req r) throws IOException {
		switch (r.seg(0)) {
		case "oauth":
			return accounts.oauth(r);
		case "storage":
			storage(r);
			return null;
		case "v1":
			break;
		default:
			throw new Fail(404, "Not found");
		}
		String auth = r.ex.getRequestHeaders().getFirst("Authorization");
		long[] token = auth != null && auth.startsWith("Bearer ") ? store.tokens.get(auth.substring(7).trim()) : null;
		if (token == null || !store.users.containsKey(token[0])) {
			throw new Fail(401, "Invalid or missing access token");
		}
		if (token[1] <= System.currentTimeMillis()) {
			throw new Fail(401, "Access token expired");
		}
		r.user = store.users.get(token[0]);
		if (r.user.optBoolean("system") && !APP_CONTEXT.contains(r.method + " " + r.seg(1) + "/" + r.seg(2))) {
			throw new Fail(403, "This needs a user's login");
		}
		switch (r.seg(1)) {
		case "users":
		case "roles":
		case "global_properties":
			return accounts.api(r);
		case "files":
		case "people":
		case "people_groups":
		case "organizations":
		case "locations":
			return records.api(r);
		case "messages":
		case "tags":
			return messages.api(r);
		default:
			throw new Fail(404, "Not found");
		}
	}

	/** Storage stand-in: PUT and GET of a file's content under its unguessable key; no authorization. */
	private void storage(Req r) throws IOException {
		String key = r.seg(1);
		boolean known = r.seg.size() == 2 && store.files.values().stream().anyMatch(f -> f.getString("key").equals(key));
		if (known && r.method.equals("PUT")) {
			store.blobs.put(key, r.body);
			Http.send(r.ex, 200, null, new byte[0]);
		} else if (known && r.method.equals("GET") && store.blobs.containsKey(key)) {
			Http.send(r.ex, 200, "application/octet-stream", store.blobs.get(key));
		} else {
			String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code>"
					+ "<Message>The specified key does not exist.</Message></Error>";
			Http.send(r.ex, 404, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
		}
	}
}
