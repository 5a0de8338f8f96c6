// Stand-in for the project's REST backend (not in the project, can't be had): messages between users, each user
// seeing their own read/archived/star state, and tags.
package com.oe.stubs;

import com.oe.stubs.Http.Fail;
import com.oe.stubs.Http.Req;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * /v1/messages and /v1/tags.
 */
final class Messages {
	private final Store store;

	Messages(Store store) {
		this.store = store;
	}

	Object api(Req r) {
		long me = r.user.getLong("id");
		return r.seg(1).equals("tags") ? tags(r, me) : messages(r, me);
	}

	private Object tags(Req r, long me) {
		if (r.is("GET", 2)) {
			String filter = r.q("filter_by") == null ? "" : r.q("filter_by").toLowerCase();
			JSONArray list = new JSONArray();
			for (JSONObject t : store.tags.values()) {
				if (t.getString("value").toLowerCase().contains(filter)) {
					list.put(t);
				}
			}
			return list;
		}
		if (r.is("POST", 2)) {
			Map<String, String> form = r.form();
			String value = form.getOrDefault("value", "").trim();
			if (value.isEmpty()) {
				throw new Fail(422, "value can't be blank");
			}
			for (JSONObject t : store.tags.values()) {
				if (t.getString("value").equals(value)) {
					return t;
				}
			}
			JSONObject t = new JSONObject().put("id", store.nextId()).put("value", value)
					.put("description", form.getOrDefault("description", "")).put("created_at", System.currentTimeMillis())
					.put("user_id", me);
			store.tags.put(t.getLong("id"), t);
			return t;
		}
		JSONObject t = store.tags.get(r.id(2));
		if (t == null || !r.is("DELETE", 3)) {
			throw new Fail(404, "Tag not found");
		}
		return store.tags.remove(t.getLong("id"));
	}

	private Object messages(Req r, long me) {
		long now = System.currentTimeMillis();
		if (r.is("GET", 2) && r.q("id") == null) {
			boolean archived = "true".equals(r.q("include_archived"));
			JSONArray list = new JSONArray();
			for (JSONObject m : store.messages.values()) {
				if (visible(m, me) && (archived || !archived(m, me))) {
					list.put(view(m, me));
				}
			}
			return new JSONObject().put("retrieved_at_iso8601", Http.iso(now)).put("messages", list);
		}
		if (r.is("POST", 2)) {
			JSONObject in = r.json();
			JSONObject m = new JSONObject().put("id", store.nextId()).put("subject", in.optString("subject"))
					.put("message", in.optString("message")).put("sender_id", me).put("created_at", now).put("updated_at", now)
					.put("hidden", new JSONArray());
			if (!in.isNull("parent_id")) {
				m.put("parent_id", in.getLong("parent_id"));
			}
			if (!in.optBoolean("is_draft")) {
				m.put("sent_at", now);
			}
			JSONArray recipients = new JSONArray();
			JSONArray sent = in.optJSONArray("recipients");
			for (int i = 0; sent != null && i < sent.length(); i++) {
				long id = sent.getJSONObject(i).optLong("recipient_id");
				if (store.users.containsKey(id)) {
					recipients.put(new JSONObject().put("id", id));
				}
			}
			store.messages.put(m.getLong("id"), m.put("recipients", recipients));
			return view(m, me);
		}
		JSONObject m = store.messages.get(r.q("id") != null ? Long.parseLong(r.q("id")) : r.id(2));
		if (m == null || !visible(m, me)) {
			throw new Fail(404, "Message not found");
		}
		if (r.method.equals("GET")) {
			return view(m, me);
		}
		if (r.is("DELETE", 3)) {
			JSONObject gone = view(m, me);
			m.getJSONArray("hidden").put(me);
			List<Long> parties = Store.ids(new JSONArray().put(m.getLong("sender_id")));
			for (Object o : m.getJSONArray("recipients")) {
				parties.add(((JSONObject) o).getLong("id"));
			}
			if (!m.has("sent_at") || Store.ids(m.getJSONArray("hidden")).containsAll(parties)) {
				store.messages.remove(m.getLong("id"));
			}
			return gone;
		}
		if (!r.is("PUT", 4) || !r.seg(3).equals("update_attributes")) {
			throw new Fail(404, "Not found");
		}
		JSONObject in = r.json();
		for (JSONObject own : own(m, me)) {
			if (in.has("read") && own != m) {
				set(own, "read_at", in.optBoolean("read") ? now : null);
			}
			if (in.has("archived")) {
				set(own, "archived_at", in.optBoolean("archived") ? now : null);
			}
			if (in.has("favorite_rating")) {
				set(own, "favorite_rating", in.isNull("favorite_rating") ? null : in.getInt("favorite_rating"));
			}
		}
		if (m.getLong("sender_id") == me && in.has("draft") && !in.optBoolean("draft") && !m.has("sent_at")) {
			m.put("sent_at", now);
		}
		return view(m.put("updated_at", now), me);
	}

	/** The places that hold this user's own state: the message itself when sender, the recipient entry when recipient. */
	private static List<JSONObject> own(JSONObject m, long me) {
		List<JSONObject> list = new ArrayList<>();
		if (m.getLong("sender_id") == me) {
			list.add(m);
		}
		for (Object o : m.getJSONArray("recipients")) {
			if (((JSONObject) o).getLong("id") == me) {
				list.add((JSONObject) o);
			}
		}
		return list;
	}

	private static void set(JSONObject o, String key, Object value) {
		if (value == null) {
			o.remove(key);
		} else {
			o.put(key, value);
		}
	}

	private static boolean visible(JSONObject m, long me) {
		if (Store.ids(m.getJSONArray("hidden")).contains(me)) {
			return false;
		}
		if (m.getLong("sender_id") == me) {
			return true;
		}
		for (Object o : m.getJSONArray("recipients")) {
			if (((JSONObject) o).getLong("id") == me && m.has("sent_at")) {
				return true;
			}
		}
		return false;
	}

	private static boolean archived(JSONObject m, long me) {
		for (JSONObject own : own(m, me)) {
			if (own.has("archived_at")) {
				return true;
			}
		}
		return false;
	}

	/** The message as this user sees it: the sender's fields and the recipient entries carry only this user's own state. */
	private static JSONObject view(JSONObject m, long me) {
		boolean sender = m.getLong("sender_id") == me;
		JSONObject o = new JSONObject().put("id", m.getLong("id")).put("subject", m.getString("subject"))
				.put("message", m.getString("message")).put("parent_id", m.has("parent_id") ? m.get("parent_id") : JSONObject.NULL)
				.put("sent_at_iso8601", Http.date(m, "sent_at")).put("created_at_iso8601", Http.date(m, "created_at"))
				.put("updated_at_iso8601", Http.date(m, "updated_at"))
				.put("sender", new JSONObject().put("id", m.getLong("sender_id")))
				.put("archived_at_iso8601", sender ? Http.date(m, "archived_at") : JSONObject.NULL)
				.put("favorite_rating", sender && m.has("favorite_rating") ? m.get("favorite_rating") : JSONObject.NULL);
		JSONArray recipients = new JSONArray();
		for (Object x : m.getJSONArray("recipients")) {
			JSONObject rec = (JSONObject) x;
			boolean mine = rec.getLong("id") == me;
			recipients.put(new JSONObject().put("recipient", new JSONObject().put("id", rec.getLong("id")))
					.put("read_at_iso8601", mine ? Http.date(rec, "read_at") : JSONObject.NULL)
					.put("archived_at_iso8601", mine ? Http.date(rec, "archived_at") : JSONObject.NULL)
					.put("favorite_rating", mine && rec.has("favorite_rating") ? rec.get("favorite_rating") : JSONObject.NULL));
		}
		return o.put("recipients", recipients);
	}
}
