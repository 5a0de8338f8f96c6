/*
 * Role read from /v1/roles JSON or created blank for editing, holding a name, a supervisor flag
 * and a mutable privilege list. The JSON constructor resolves privilege names against
 * Privilege.values(), and toJson writes the role back without its id. toList and findRoleByName
 * work on lists of roles.
 */
package com.oe.common.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A named set of privileges, served by /v1/roles. A supervisor role marks its holders as managers.
 */
public class Role {
    /**
     * Placeholder choice for "no role known".
     */
    public static final Role UNKNOWN = new Role("Unknown");

    /**
     * 0 for a new role and for JSON without an id.
     */
    private long id;
    private String name = "";
    private boolean supervisor;
    /**
     * Duplicates are not prevented: a JSON list that names a privilege twice adds it twice.
     */
    private final List<Privilege> privileges = new ArrayList<>();

    public Role() {
    }

    /**
     * Private, so only UNKNOWN uses it: id 0, not a supervisor, no privileges.
     */
    private Role(String name) {
        this.name = name;
    }

    /**
     * A missing id is 0 (the role-name list may carry names only). Privileges are looked up by
     * name among Privilege.values(); unknown names are skipped.
     */
    public Role(JSONObject json) {
        id = json.optLong("id", 0);
        name = json.optString("name", "");
        supervisor = json.optBoolean("is_supervisor", false);
        JSONArray array = json.optJSONArray("privileges");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // getString throws when an entry has no name. The entry's other fields are
                // ignored, because the matched constant already carries subject, action and scope.
                String privName = array.getJSONObject(i).getString("name");
                Privilege.values().stream()
                        .filter(p -> p.getName().equals(privName))
                        .findFirst()
                        .ifPresent(privileges::add);
            }
        }
    }

    public static List<Role> toList(JSONArray array) {
        List<Role> roles = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // getJSONObject throws when an element is not an object, so one bad entry aborts the
            // whole list.
            roles.add(new Role(array.getJSONObject(i)));
        }
        return roles;
    }

    /**
     * Names are compared exactly.
     */
    public static Optional<Role> findRoleByName(Collection<Role> roles, String name) {
        // An empty Optional when nothing matches; among duplicate names the first in iteration
        // order wins.
        return roles.stream().filter(r -> r.getName().equals(name)).findFirst();
    }

    /**
     * The id is not included; the caller adds it when updating a stored role.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("is_supervisor", supervisor);
        JSONArray array = new JSONArray();
        for (Privilege p : privileges) {
            JSONObject jp = new JSONObject();
            jp.put("name", p.getName());
            jp.put("subject", p.getSubject());
            jp.put("action", p.getAction());
            // Example: Scope.INDIRECT is written as indirect.
            jp.put("scope", p.getScope().name().toLowerCase());
            array.put(jp);
        }
        // A role with no privileges still gets an empty array rather than no key.
        json.put("privileges", array);
        return json;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSupervisor() {
        return supervisor;
    }

    /**
     * The role's own, mutable list.
     */
    public List<Privilege> getPrivileges() {
        return privileges;
    }

    @Override
    public String toString() {
        // UNKNOWN shows as Unknown; a blank role shows as an empty string.
        return name;
    }
}
