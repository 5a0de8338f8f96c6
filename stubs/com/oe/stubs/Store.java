// Stand-in for the storage of the project's REST backend (its database and file store), which is not in
// the project and can't be had: everything lives in memory, seeded from seed.json at start.
package com.oe.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in's data. Callers hold the lock on the Store while they use it.
 */
final class Store {
	static final String LIFETIME_PROPERTY = "stubs.token.lifetime";
	private static final String[] PERSON_TEXT = {"first_name", "last_name", "title", "employee_id_string", "photo_base64"};

	final Map<String, JSONObject> privileges = new LinkedHashMap<>();
	final TreeMap<Long, JSONObject> users = new TreeMap<>();
	final TreeMap<Long, JSONObject> people = new TreeMap<>();
	final TreeMap<Long, JSONObject> groups = new TreeMap<>();
	final TreeMap<Long, JSONObject> orgs = new TreeMap<>();
	final TreeMap<Long, JSONObject> locs = new TreeMap<>();
	final TreeMap<Long, JSONObject> roles = new TreeMap<>();
	final TreeMap<Long, JSONObject> files = new TreeMap<>();
	final TreeMap<Long, JSONObject> messages = new TreeMap<>();
	final TreeMap<Long, JSONObject> tags = new TreeMap<>();
	final Map<String, String> globals = new LinkedHashMap<>();
	/** "fileId/key" → the property as posted. */
	final Map<String, JSONObject> fileProps = new HashMap<>();
	/** storage key → bytes. */
	final Map<String, byte[]> blobs = new HashMap<>();
	/** lower-case e-mail → reset token. */
	final Map<String, String> resetTokens = new HashMap<>();
	/** authorization code → {email, provider, redirect_uri}. */
	final Map<String, JSONObject> codes = new HashMap<>();
	/** access token → {user id, expiry in ms}. */
	final Map<String, long[]> tokens = new HashMap<>();
	/** refresh token → user id. */
	final Map<String, Long> refreshTokens = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private long seq = 100;

	Store() {
		JSONObject seed;
		try (InputStream in = Store.class.getResourceAsStream("/com/oe/stubs/seed.json")) {
			if (in == null) {
				throw new IllegalStateException("/com/oe/stubs/seed.json is not on the classpath");
			}
			seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		for (Object o : seed.getJSONArray("privileges")) {
			String[] p = o.toString().split(" ");
			privileges.put(p[0], new JSONObject().put("name", p[0]).put("subject", p[1]).put("action", p[2]).put("scope", p[3]));
		}
		for (Object o : seed.getJSONArray("roles")) {
			JSONObject role = (JSONObject) o;
			JSONArray names = role.optJSONArray("privileges");
			JSONArray list = new JSONArray();
			for (Object name : names == null ? new JSONArray(privileges.keySet()) : names) {
				list.put(privileges.get(name.toString()));
			}
			roles.put(role.getLong("id"), role.put("privileges", list));
		}
		for (Object o : seed.getJSONArray("users")) {
			users.put(((JSONObject) o).getLong("id"), (JSONObject) o);
		}
		for (Object o : seed.getJSONArray("people")) {
			people.put(((JSONObject) o).getLong("id"), (JSONObject) o);
		}
		JSONObject g = seed.getJSONObject("global_properties");
		for (String k : g.keySet()) {
			globals.put(k, g.get(k).toString());
		}
	}

	long nextId() {
		return ++seq;
	}

	/** An unguessable token (hex). */
	String token() {
		byte[] b = new byte[20];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x));
		}
		return s.toString();
	}

	static long lifetime() {
		return Long.parseLong(System.getProperty(LIFETIME_PROPERTY, "3600"));
	}

	JSONObject userByEmail(String email) {
		for (JSONObject u : users.values()) {
			if (u.getString("email").equalsIgnoreCase(email.trim())) {
				return u;
			}
		}
		return null;
	}

	JSONObject newUser(String email, String provider, String state) {
		JSONObject u = new JSONObject().put("id", nextId()).put("email", email.trim()).put("provider", provider)
				.put("role_id", 0).put("state", state);
		users.put(u.getLong("id"), u);
		return u;
	}

	/**
	 * The user object: id, email, provider, role_id, state, person_id, person and employee (the same person or null),
	 * and the manager_email of a requested account.
	 */
	JSONObject user(JSONObject u) {
		JSONObject p = people.get(u.optLong("person_id"));
		Object person = p == null ? JSONObject.NULL : person(p, false);
		return new JSONObject().put("id", u.getLong("id")).put("email", u.getString("email"))
				.put("provider", u.getString("provider")).put("role_id", u.optLong("role_id")).put("state", u.getString("state"))
				.put("person_id", p == null ? JSONObject.NULL : p.get("id")).put("person", person).put("employee", person)
				.put("manager_email", u.opt("manager_email"));
	}

	/** The person object; deep adds organizations, locations, groups and (shallow) managers. */
	JSONObject person(JSONObject p, boolean deep) {
		JSONObject o = new JSONObject().put("id", p.getLong("id"));
		for (String k : PERSON_TEXT) {
			o.put(k, p.optString(k));
		}
		if (p.has("employee_start_date_iso8601")) {
			o.put("employee_start_date_iso8601", p.get("employee_start_date_iso8601"));
		}
		o.put("is_supervisor", p.optBoolean("is_supervisor")).put("is_manager", p.optBoolean("is_manager"));
		JSONObject u = users.get(p.optLong("user_id"));
		if (u != null) {
			o.put("email", u.getString("email")).put("provider", u.getString("provider")).put("role_id", u.optLong("role_id"));
			o.put("user", new JSONObject().put("id", u.getLong("id")).put("email", u.getString("email"))
					.put("provider", u.getString("provider")).put("role_id", u.optLong("role_id")));
		} else {
			o.put("email", p.optString("email")).put("provider", p.has("provider") ? p.get("provider") : JSONObject.NULL);
			if (p.has("role_id")) {
				o.put("role_id", p.getLong("role_id"));
			}
		}
		if (!deep) {
			return o;
		}
		o.put("organizations", select(orgs, p.optJSONArray("orgs")));
		o.put("locations", select(locs, p.optJSONArray("locs")));
		JSONArray member = new JSONArray();
		JSONArray supervisor = new JSONArray();
		for (JSONObject g : select(groups, p.optJSONArray("member"))) {
			member.put(group(g));
		}
		for (JSONObject g : select(groups, p.optJSONArray("supervisor"))) {
			supervisor.put(group(g));
		}
		o.put("people_groups_as_member", member).put("people_groups_as_supervisor", supervisor);
		JSONArray managers = new JSONArray();
		for (JSONObject m : select(people, p.optJSONArray("managers"))) {
			managers.put(person(m, false));
		}
		return o.put("managers", managers);
	}

	/** A people group with its supervisors (shallow persons). */
	JSONObject group(JSONObject g) {
		JSONArray sup = new JSONArray();
		for (JSONObject p : people.values()) {
			if (ids(p.optJSONArray("supervisor")).contains(g.getLong("id"))) {
				sup.put(person(p, false));
			}
		}
		return new JSONObject().put("id", g.getLong("id")).put("name", g.getString("name"))
				.put("group_type", g.optString("group_type", "department"))
				.put("parent_id", g.optLong("parent_id") == 0 ? JSONObject.NULL : g.getLong("parent_id"))
				.put("supervisors", sup);
	}

	/**
	 * Applies a person write (api.md §12.1): texts, date, supervisor flag, organizations, locations, groups and
	 * managers (lists absent from the body are emptied), and creates or links the user named by "email".
	 */
	void writePerson(JSONObject p, JSONObject in) {
		long id = p.getLong("id");
		String email = in.optString("email").trim();
		JSONObject u = users.get(p.optLong("user_id"));
		if (u == null && !email.isEmpty()) {
			u = userByEmail(email);
			if (u != null && people.containsKey(u.optLong("person_id")) && u.optLong("person_id") != id) {
				throw new Http.Fail(422, "email has already been taken");
			}
			if (u == null) {
				u = newUser(email, in.optString("provider", "oe"), "user_exists");
			}
			u.put("person_id", id);
			p.put("user_id", u.getLong("id"));
			if (in.optLong("role_id") != 0) {
				u.put("role_id", in.getLong("role_id"));
			}
		} else if (u == null) {
			p.put("email", email);
			if (in.has("role_id")) {
				p.put("role_id", in.optLong("role_id"));
			}
		}
		for (String k : PERSON_TEXT) {
			if (in.has(k)) {
				p.put(k, in.optString(k));
			}
		}
		if (in.optString("employee_start_date_iso8601").isEmpty()) {
			p.remove("employee_start_date_iso8601");
		} else {
			p.put("employee_start_date_iso8601", in.getString("employee_start_date_iso8601"));
		}
		if (in.has("is_supervisor")) {
			p.put("is_supervisor", in.optBoolean("is_supervisor"));
		}
		if (in.has("is_manager")) {
			p.put("is_manager", in.optBoolean("is_manager"));
		}
		p.put("orgs", link(orgs, in.optJSONArray("organizations"), false));
		p.put("locs", link(locs, in.optJSONArray("locations"), false));
		p.put("member", link(groups, in.optJSONArray("people_groups_as_member"), true));
		p.put("supervisor", link(groups, in.optJSONArray("people_groups_as_supervisor"), true));
		JSONArray managers = new JSONArray();
		JSONArray sent = in.optJSONArray("managers");
		for (int i = 0; sent != null && i < sent.length(); i++) {
			long m = sent.getJSONObject(i).optLong("id");
			if (m != id && people.containsKey(m)) {
				managers.put(m);
			}
		}
		p.put("managers", managers);
	}

	/** Ids of the references: by id if known, else by name (created when new). A group sent with its id and a new name is renamed. */
	private JSONArray link(Map<Long, JSONObject> map, JSONArray refs, boolean group) {
		JSONArray ids = new JSONArray();
		for (int i = 0; refs != null && i < refs.length(); i++) {
			JSONObject r = refs.getJSONObject(i);
			String name = r.optString("name").trim();
			JSONObject e = map.get(r.optLong("id"));
			if (e != null && group && !name.isEmpty()) {
				e.put("name", name);
			}
			for (JSONObject x : map.values()) {
				if (e == null && !name.isEmpty() && x.getString("name").equalsIgnoreCase(name)) {
					e = x;
				}
			}
			if (e == null && !name.isEmpty()) {
				e = new JSONObject().put("id", nextId()).put("name", name);
				if (group) {
					e.put("group_type", r.optString("group_type", "department")).put("parent_id", r.optLong("parent_id"));
				}
				map.put(e.getLong("id"), e);
			}
			if (e != null) {
				ids.put(e.getLong("id"));
			}
		}
		return ids;
	}

	static List<Long> ids(JSONArray a) {
		List<Long> list = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) {
			list.add(a.getLong(i));
		}
		return list;
	}

	/** The entries of map whose ids are in the array, in array order. */
	static List<JSONObject> select(Map<Long, JSONObject> map, JSONArray idList) {
		List<JSONObject> list = new ArrayList<>();
		for (long id : ids(idList)) {
			if (map.containsKey(id)) {
				list.add(map.get(id));
			}
		}
		return list;
	}
}
