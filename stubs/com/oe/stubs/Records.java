// Stand-in for the project's REST backend (not in the project, can't be had): files and their properties, people,
// people groups, organizations and locations. File contents go to the storage stand-in served by StubServer.
package com.oe.stubs;

import com.oe.stubs.Http.Fail;
import com.oe.stubs.Http.Req;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * /v1/files, /v1/people, /v1/people_groups, /v1/organizations, /v1/locations.
 */
final class Records {
	private final Store store;

	Records(Store store) {
		this.store = store;
	}

	Object api(Req r) {
		switch (r.seg(1)) {
		case "files":
			return files(r);
		case "people":
			return people(r);
		case "people_groups":
			if (r.is("GET", 2)) {
				JSONArray all = new JSONArray();
				for (JSONObject g : store.groups.values()) {
					all.put(store.group(g));
				}
				return Http.page(r, all);
			}
			JSONObject g = store.groups.get(r.id(2));
			if (g == null || !r.is("PUT", 3)) {
				throw new Fail(404, "People group not found");
			}
			JSONObject in = r.json();
			if (!in.optString("name").isBlank()) {
				g.put("name", in.getString("name").trim());
			}
			g.put("parent_id", in.optLong("parent_id", g.optLong("parent_id")));
			g.put("group_type", in.optString("group_type", g.optString("group_type", "department")));
			return store.group(g);
		case "organizations":
			return reference(r, store.orgs);
		default:
			return reference(r, store.locs);
		}
	}

	private Object reference(Req r, Map<Long, JSONObject> map) {
		if (!r.is("GET", 2)) {
			throw new Fail(404, "Not found");
		}
		return Http.page(r, new JSONArray(map.values()));
	}

	private Object people(Req r) {
		if (r.is("GET", 2)) {
			JSONArray all = new JSONArray();
			for (JSONObject p : store.people.values()) {
				all.put(store.person(p, true));
			}
			return Http.page(r, all);
		}
		if (r.is("POST", 2)) {
			JSONObject p = new JSONObject().put("id", store.nextId());
			store.writePerson(p, r.json());
			store.people.put(p.getLong("id"), p);
			return store.person(p, true);
		}
		JSONObject p = store.people.get(r.id(2));
		if (p == null || r.seg.size() != 3) {
			throw new Fail(404, "Person not found");
		}
		switch (r.method) {
		case "GET":
			return store.person(p, true);
		case "PUT":
			store.writePerson(p, r.json());
			return store.person(p, true);
		case "DELETE":
			JSONObject gone = store.person(p, true);
			store.people.remove(p.getLong("id"));
			for (JSONObject other : store.people.values()) {
				JSONArray managers = other.optJSONArray("managers");
				for (int i = managers == null ? -1 : managers.length() - 1; i >= 0; i--) {
					if (managers.getLong(i) == p.getLong("id")) {
						managers.remove(i);
					}
				}
			}
			JSONObject u = store.users.get(p.optLong("user_id"));
			if (u != null) {
				u.remove("person_id");
			}
			return gone;
		default:
			throw new Fail(404, "Not found");
		}
	}

	private Object files(Req r) {
		Map<String, String> form = r.form();
		if (r.is("GET", 2)) {
			String path = norm(r.q("path"));
			JSONArray list = new JSONArray();
			for (JSONObject f : store.files.values()) {
				if (f.getString("path").equals(path) && (r.q("filter") == null || f.getString("filename").equals(r.q("filter")))) {
					list.put(view(r, f));
				}
			}
			return list;
		}
		if (r.is("POST", 2)) {
			String type = form.getOrDefault("file_type", "file");
			if (form.getOrDefault("filename", "").isBlank() || !type.equals("file") && !type.equals("directory")) {
				throw new Fail(422, "filename and file_type (file or directory) are required");
			}
			return view(r, create(form.get("path"), form.get("filename"), type, form.get("content_hash")));
		}
		if (r.is("GET", 3) && r.seg(2).equals("jcas")) {
			String folder = "/jcas/" + r.q("person_id");
			JSONArray list = new JSONArray();
			for (JSONObject f : store.files.values()) {
				if (f.getString("path").equals(folder) || f.getString("path").startsWith(folder + "/")) {
					list.put(view(r, f));
				}
			}
			return list;
		}
		if (r.is("POST", 3) && r.seg(2).equals("create_jca")) {
			String name = form.getOrDefault("name", "");
			if (name.isBlank() || form.get("person_id") == null) {
				throw new Fail(422, "name and person_id are required");
			}
			return view(r, create("/jcas/" + form.get("person_id"), name.endsWith(".jca.xml") ? name : name + ".jca.xml",
					"file", form.get("content_hash")));
		}
		long id = r.id(2);
		JSONObject f = store.files.get(id);
		if (f == null) {
			throw new Fail(404, "File not found");
		}
		if (r.seg(3).equals("properties")) {
			return property(r, id);
		}
		if (r.is("PUT", 4) && r.seg(3).equals("uploaded")) {
			if (form.containsKey("content_hash")) {
				f.put("content_hash", form.get("content_hash"));
			}
			return view(r, f.put("uploaded_at", Http.iso(System.currentTimeMillis())));
		}
		if (r.seg.size() != 3) {
			throw new Fail(404, "Not found");
		}
		switch (r.method) {
		case "GET":
			return view(r, f);
		case "PUT":
			if (form.containsKey("content_hash")) {
				f.put("content_hash", form.get("content_hash"));
			}
			if (form.containsKey("filename") || form.containsKey("path")) {
				String old = full(f);
				f.put("path", norm(form.getOrDefault("path", f.getString("path"))));
				f.put("filename", form.getOrDefault("filename", f.getString("filename")));
				ensureDir(f.getString("path"));
				for (JSONObject child : store.files.values()) {
					String p = child.getString("path");
					if (p.equals(old) || p.startsWith(old + "/")) {
						child.put("path", full(f) + p.substring(old.length()));
					}
				}
			}
			return view(r, f);
		case "DELETE":
			String folder = full(f);
			for (JSONObject x : new ArrayList<>(store.files.values())) {
				if (x == f || x.getString("path").equals(folder) || x.getString("path").startsWith(folder + "/")) {
					store.files.remove(x.getLong("id"));
					store.blobs.remove(x.getString("key"));
					store.fileProps.keySet().removeIf(k -> k.startsWith(x.getLong("id") + "/"));
				}
			}
			return view(r, f);
		default:
			throw new Fail(404, "Not found");
		}
	}

	/** POST /v1/files/{id}/properties (upsert), GET and PUT /v1/files/{id}/properties/{key} (404 when absent). */
	private Object property(Req r, long id) {
		if (r.is("POST", 4)) {
			JSONObject in = r.json();
			String key = in.optString("key", in.optString("name"));
			if (key.isEmpty()) {
				throw new Fail(422, "key is required");
			}
			store.fileProps.put(id + "/" + key, in);
			return in;
		}
		JSONObject prop = store.fileProps.get(id + "/" + r.seg(4));
		if (prop == null || r.seg.size() != 5) {
			throw new Fail(404, "Property not found");
		}
		if (r.method.equals("PUT")) {
			prop = r.json();
			store.fileProps.put(id + "/" + r.seg(4), prop);
		}
		return prop;
	}

	/** The file in path named name (made if missing, and its folders with it); content_hash is set to hash. */
	private JSONObject create(String path, String name, String type, String hash) {
		path = norm(path);
		JSONObject f = find(path, name);
		if (f == null) {
			ensureDir(path);
			f = new JSONObject().put("id", store.nextId()).put("path", path).put("filename", name).put("file_type", type)
					.put("key", store.token()).put("created_at", Http.iso(System.currentTimeMillis()));
			store.files.put(f.getLong("id"), f);
		}
		return f.put("content_hash", hash == null ? "0" : hash);
	}

	private void ensureDir(String path) {
		if (path.equals("/")) {
			return;
		}
		int i = path.lastIndexOf('/');
		String parent = i == 0 ? "/" : path.substring(0, i);
		if (find(parent, path.substring(i + 1)) == null) {
			create(parent, path.substring(i + 1), "directory", "0");
		}
	}

	private JSONObject find(String path, String name) {
		for (JSONObject f : store.files.values()) {
			if (f.getString("path").equals(path) && f.getString("filename").equals(name)) {
				return f;
			}
		}
		return null;
	}

	/** The file record as the client reads it, with the storage URL (no authorization needed) in "url". */
	private static JSONObject view(Req r, JSONObject f) {
		JSONObject o = new JSONObject(f.toString());
		o.remove("key");
		return o.put("url", r.base() + "/storage/" + f.getString("key"));
	}

	private static String full(JSONObject f) {
		String path = f.getString("path");
		return (path.equals("/") ? "" : path) + "/" + f.getString("filename");
	}

	/** "/a/b" form of a folder path: leading slash, no trailing or doubled slashes, "\" read as "/". */
	private static String norm(String path) {
		String p = ("/" + (path == null ? "" : path).replace('\\', '/')).replaceAll("/+", "/");
		return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
	}
}
