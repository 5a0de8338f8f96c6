// Stand-in for the project's REST backend, which is not in the project and can't be had: the HTTP
// plumbing shared by the stand-in's handlers (requests, JSON answers, paging, dates).
package com.oe.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request and answer helpers of the stand-in.
 */
final class Http {

	private Http() {
	}

	/** A failure answered as {"response": message} with the given status. */
	static final class Fail extends RuntimeException {
		final int status;

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/** One request: method, path segments (empty ones dropped, so trailing slashes don't matter), query, body, caller. */
	static final class Req {
		final HttpExchange ex;
		final String method;
		final List<String> seg = new ArrayList<>();
		final Map<String, String> query;
		final byte[] body;
		/** The user (or app-context account) the bearer token belongs to; set for /v1 calls. */
		JSONObject user;

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			method = ex.getRequestMethod().toUpperCase();
			for (String s : ex.getRequestURI().getPath().split("/")) {
				if (!s.isEmpty()) {
					seg.add(s);
				}
			}
			query = parse(ex.getRequestURI().getRawQuery());
			body = ex.getRequestBody().readAllBytes();
		}

		String seg(int i) {
			return i < seg.size() ? seg.get(i) : "";
		}

		String q(String key) {
			return query.get(key);
		}

		Map<String, String> form() {
			return parse(new String(body, StandardCharsets.UTF_8));
		}

		JSONObject json() {
			String s = new String(body, StandardCharsets.UTF_8).trim();
			return s.isEmpty() ? new JSONObject() : new JSONObject(s);
		}

		long id(int i) {
			try {
				return Long.parseLong(seg(i));
			} catch (NumberFormatException e) {
				throw new Fail(404, "Not found: " + seg(i));
			}
		}

		/** http://host:port as the client addressed this server (for storage URLs). */
		String base() {
			String host = ex.getRequestHeaders().getFirst("Host");
			return "http://" + (host == null ? "127.0.0.1:" + ex.getLocalAddress().getPort() : host);
		}

		boolean is(String m, int size) {
			return method.equals(m) && seg.size() == size;
		}
	}

	/** Parses a query string or a form body (x-www-form-urlencoded). */
	static Map<String, String> parse(String s) {
		Map<String, String> map = new HashMap<>();
		if (s == null || s.isEmpty()) {
			return map;
		}
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return map;
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			ex.getResponseBody().write(body);
		}
		ex.close();
	}

	static void json(HttpExchange ex, int status, Object json) throws IOException {
		send(ex, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** One page (page_number counts from 1) when page_size is given, else everything. */
	static JSONArray page(Req r, JSONArray all) {
		if (r.q("page_size") == null) {
			return all;
		}
		int size = Integer.parseInt(r.q("page_size"));
		int number = r.q("page_number") == null ? 1 : Integer.parseInt(r.q("page_number"));
		JSONArray page = new JSONArray();
		for (int i = Math.max(0, (number - 1) * size); i < all.length() && page.length() < size; i++) {
			page.put(all.get(i));
		}
		return page;
	}

	/** The date form the backend sends: ISO-8601 with the fraction in microseconds (six digits) and the zone. */
	static String iso(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'XXX");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	/** The date under key k as text, or JSON null when there is none. */
	static Object date(JSONObject o, String k) {
		return o.has(k) ? iso(o.getLong(k)) : JSONObject.NULL;
	}
}
