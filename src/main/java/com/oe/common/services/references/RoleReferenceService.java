/*
 * Holds the roles in memory once getList has loaded them. getByID first looks in that cached list
 * and reloads it only under the rules documented on that method. Because the method is
 * synchronized, concurrent callers cannot both trigger a reload or see the list while it is being
 * replaced.
 */
package com.oe.common.services.references;

import com.oe.common.model.references.RoleReference;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server roles as references, /v1/roles, kept in memory after the first look-up.
 */
public class RoleReferenceService implements IReferenceService<RoleReference> {
    private static final Logger log = LoggerFactory.getLogger(RoleReferenceService.class);

    /**
     * Stays null until the first successful load, and is replaced as a whole on each reload.
     */
    private List<RoleReference> roles;

    @Override
    public String getRefName() {
        return "roles";
    }

    /**
     * Synchronous. The list is loaded on first use and again when a positive id is not in it
     * (a role added since). Null when the id is unknown or the roles cannot be read.
     */
    public synchronized RoleReference getByID(long roleId) {
        RoleReference found = find(roleId);
        // With the list already loaded, id 0 or a negative id that is not found returns null
        // without a reload; a missing id of 7 causes one reload and a second search.
        if (found == null && (roles == null || roleId > 0)) {
            try {
                // getList calls the consumer on this thread, so roles is set before find runs
                // again; if the fetch fails, the previous list stays in place.
                getList(list -> roles = new ArrayList<>(list));
            } catch (Exception ex) {
                log.error("Cannot read roles", ex);
            }
            found = find(roleId);
        }
        return found;
    }

    private RoleReference find(long roleId) {
        if (roles == null) {
            return null;
        }
        return roles.stream().filter(r -> r.getId() == roleId).findFirst().orElse(null);
    }
}
