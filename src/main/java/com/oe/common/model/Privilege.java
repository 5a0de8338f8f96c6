/*
 * Defines the fixed catalogue of server privileges as constants and exposes them in a fixed order
 * through values(). Each constant names a subject, an action and a scope, plus a header label.
 * Role matches privilege names from server JSON against values() and writes subject, action and
 * the lowercase scope back. RequiredScope decides whether a privilege's scope covers a relation.
 * Equality and hashing use only the name.
 */
package com.oe.common.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A server permission: subject × action × scope, held by a Role. Privileges are identified by
 * name. It is a class rather than an enum because values() is a List.
 */
public class Privilege {
    /**
     * A new constant must also be added to VALUES: Role looks incoming names up there, so a
     * constant missing from the list is dropped silently from roles read from JSON, and values()
     * never offers it.
     */
    public static final Privilege TAG_APPROVE = new Privilege("TAG_APPROVE", "tag", "approve", Scope.UTILITY, "Approve tags");
    public static final Privilege ROLE_ASSIGN_ORG = new Privilege("ROLE_ASSIGN_ORG", "role", "assign", Scope.ORGANIZATION, "Assign roles");
    public static final Privilege SUPERUSER_ASSIGN = new Privilege("SUPERUSER_ASSIGN", "superuser", "assign", Scope.UTILITY, "Assign superusers");
    public static final Privilege FORM_FILL = new Privilege("FORM_FILL", "form", "fill", Scope.UTILITY, "Fill in forms");
    /**
     * The three JCA read privileges share subject, action and header and differ only by scope,
     * which lets the role grid show them as one row.
     */
    public static final Privilege JCA_READ_DIRECT = new Privilege("JCA_READ_DIRECT", "jca", "read", Scope.DIRECT, "Read assessments");
    public static final Privilege JCA_READ_INDIRECT = new Privilege("JCA_READ_INDIRECT", "jca", "read", Scope.INDIRECT, "Read assessments");
    public static final Privilege JCA_READ_ORG = new Privilege("JCA_READ_ORG", "jca", "read", Scope.ORGANIZATION, "Read assessments");
    public static final Privilege AUDIT_READ_DIRECT = new Privilege("AUDIT_READ_DIRECT", "audit", "read", Scope.DIRECT, "Read audits");
    public static final Privilege AUDIT_READ_INDIRECT = new Privilege("AUDIT_READ_INDIRECT", "audit", "read", Scope.INDIRECT, "Read audits");
    public static final Privilege AUDIT_READ_ORG = new Privilege("AUDIT_READ_ORG", "audit", "read", Scope.ORGANIZATION, "Read audits");
    /**
     * Only an ORGANIZATION variant exists; RequiredScope.ORPHAN is fulfilled by ORGANIZATION
     * alone.
     */
    public static final Privilege ORPHAN_READ_ORG = new Privilege("ORPHAN_READ_ORG", "orphan", "read", Scope.ORGANIZATION, "Read employees without a manager");
    public static final Privilege USER_READ_DIRECT = new Privilege("USER_READ_DIRECT", "user", "read", Scope.DIRECT, "Read employees");
    public static final Privilege USER_READ_INDIRECT = new Privilege("USER_READ_INDIRECT", "user", "read", Scope.INDIRECT, "Read employees");
    public static final Privilege USER_READ_ORG = new Privilege("USER_READ_ORG", "user", "read", Scope.ORGANIZATION, "Read employees");
    public static final Privilege SYSTEM_MESSAGES = new Privilege("SYSTEM_MESSAGES", "system", "messages", Scope.UTILITY, "System messages");
    /**
     * The name differs from subject and action: Role matches incoming JSON by the name, while
     * toJson sends property and write.
     */
    public static final Privilege SYSTEM_VARIABLES = new Privilege("SYSTEM_VARIABLES", "property", "write", Scope.UTILITY, "System settings");
    public static final Privilege JCA_UNLOCK_DIRECT = new Privilege("JCA_UNLOCK_DIRECT", "jca", "unlock", Scope.DIRECT, "Unlock assessments");
    public static final Privilege JCA_UNLOCK_INDIRECT = new Privilege("JCA_UNLOCK_INDIRECT", "jca", "unlock", Scope.INDIRECT, "Unlock assessments");
    /**
     * Its scope is ORGANIZATION, so toJson sends organization, while incoming JSON is matched on
     * the name JCA_UNLOCK_WORLD.
     */
    public static final Privilege JCA_UNLOCK_WORLD = new Privilege("JCA_UNLOCK_WORLD", "jca", "unlock", Scope.ORGANIZATION, "Unlock assessments");
    public static final Privilege USER_WRITE_DIRECT = new Privilege("USER_WRITE_DIRECT", "user", "write", Scope.DIRECT, "Edit employees");
    public static final Privilege USER_WRITE_INDIRECT = new Privilege("USER_WRITE_INDIRECT", "user", "write", Scope.INDIRECT, "Edit employees");
    public static final Privilege USER_WRITE_ORG = new Privilege("USER_WRITE_ORG", "user", "write", Scope.ORGANIZATION, "Edit employees");
    public static final Privilege USER_ASSIGN_SUPERVISOR_DIRECT = new Privilege("USER_ASSIGN_SUPERVISOR_DIRECT", "user", "assign_supervisor", Scope.DIRECT, "Assign managers");
    public static final Privilege USER_ASSIGN_SUPERVISOR_INDIRECT = new Privilege("USER_ASSIGN_SUPERVISOR_INDIRECT", "user", "assign_supervisor", Scope.INDIRECT, "Assign managers");
    public static final Privilege USER_ASSIGN_SUPERVISOR_ORG = new Privilege("USER_ASSIGN_SUPERVISOR_ORG", "user", "assign_supervisor", Scope.ORGANIZATION, "Assign managers");
    /**
     * Scope UTILITY; RequiredScope.SELF accepts any non-null scope, so this counts for SELF as
     * well.
     */
    public static final Privilege USER_PERSONAL_PROFILE_WRITE = new Privilege("USER_PERSONAL_PROFILE_WRITE", "user", "personal_profile_write", Scope.UTILITY, "Edit own profile");
    public static final Privilege JCA_WRITE_DIRECT = new Privilege("JCA_WRITE_DIRECT", "jca", "write", Scope.DIRECT, "Edit assessments");
    public static final Privilege JCA_WRITE_INDIRECT = new Privilege("JCA_WRITE_INDIRECT", "jca", "write", Scope.INDIRECT, "Edit assessments");
    public static final Privilege JCA_WRITE_ORG = new Privilege("JCA_WRITE_ORG", "jca", "write", Scope.ORGANIZATION, "Edit assessments");
    public static final Privilege ORPHAN_WRITE_ORG = new Privilege("ORPHAN_WRITE_ORG", "orphan", "write", Scope.ORGANIZATION, "Edit employees without a manager");
    public static final Privilege AUDIT_WRITE_ORG = new Privilege("AUDIT_WRITE_ORG", "audit", "write", Scope.ORGANIZATION, "Edit audits");
    public static final Privilege ROLE_WRITE = new Privilege("ROLE_WRITE", "role", "write", Scope.UTILITY, "Edit roles");
    public static final Privilege TAG_WRITE = new Privilege("TAG_WRITE", "tag", "write", Scope.UTILITY, "Edit tags");
    public static final Privilege ACCOUNT_ALERTS_RECEIVE = new Privilege("ACCOUNT_ALERTS_RECEIVE", "account", "alerts_receive", Scope.UTILITY, "Receive account alerts");

    /**
     * The scopes of one subject and action are adjacent, in DIRECT, INDIRECT, ORGANIZATION order,
     * because the role grid lays them out in one row in that order.
     */
    private static final List<Privilege> VALUES = Collections.unmodifiableList(Arrays.asList(
            TAG_APPROVE, ROLE_ASSIGN_ORG, SUPERUSER_ASSIGN, FORM_FILL,
            JCA_READ_DIRECT, JCA_READ_INDIRECT, JCA_READ_ORG,
            AUDIT_READ_DIRECT, AUDIT_READ_INDIRECT, AUDIT_READ_ORG,
            ORPHAN_READ_ORG,
            USER_READ_DIRECT, USER_READ_INDIRECT, USER_READ_ORG,
            SYSTEM_MESSAGES, SYSTEM_VARIABLES,
            JCA_UNLOCK_DIRECT, JCA_UNLOCK_INDIRECT, JCA_UNLOCK_WORLD,
            USER_WRITE_DIRECT, USER_WRITE_INDIRECT, USER_WRITE_ORG,
            USER_ASSIGN_SUPERVISOR_DIRECT, USER_ASSIGN_SUPERVISOR_INDIRECT, USER_ASSIGN_SUPERVISOR_ORG,
            USER_PERSONAL_PROFILE_WRITE,
            JCA_WRITE_DIRECT, JCA_WRITE_INDIRECT, JCA_WRITE_ORG,
            ORPHAN_WRITE_ORG, AUDIT_WRITE_ORG, ROLE_WRITE, TAG_WRITE, ACCOUNT_ALERTS_RECEIVE));

    /**
     * The key for equals, hashCode and Role's lookup of privilege names.
     */
    private final String name;
    private final String subject;
    private final String action;
    private final Scope scope;
    private final String header;

    /**
     * Private, so the constants above are the only instances there are.
     */
    private Privilege(String name, String subject, String action, Scope scope, String header) {
        this.name = name;
        this.subject = subject;
        this.action = action;
        this.scope = scope;
        this.header = header;
    }

    /**
     * The shared unmodifiable list; calling add or remove on it throws
     * UnsupportedOperationException.
     */
    public static List<Privilege> values() {
        return VALUES;
    }

    public String getName() {
        return name;
    }

    public String getSubject() {
        return subject;
    }

    public String getAction() {
        return action;
    }

    /**
     * Role.toJson writes its lowercase name, so ORGANIZATION is sent as organization.
     */
    public Scope getScope() {
        return scope;
    }

    /**
     * The row label in the role grid, shared by the scopes of one subject and action.
     */
    public String getHeader() {
        return header;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Names are unique in VALUES, so no two constants are equal.
        return name.equals(((Privilege) o).name);
    }

    @Override
    public int hashCode() {
        // Uses only name, consistent with equals.
        return Objects.hashCode(name);
    }
}
