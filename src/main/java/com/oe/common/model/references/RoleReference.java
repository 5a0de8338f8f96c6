/*
 * Reads the id and name through CommonReference and builds a Role from the same JSON object.
 */
package com.oe.common.model.references;

import com.oe.common.model.Role;

import org.json.JSONObject;

/**
 * A reference to a server role, carrying the Role itself.
 */
public class RoleReference extends CommonReference {
    private final Role role;

    public RoleReference(JSONObject jo) {
        super(jo);
        role = new Role(jo);
    }

    public Role getRole() {
        return role;
    }
}
