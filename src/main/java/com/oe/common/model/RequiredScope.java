/*
 * Lists the relations an action may need between the user and its target, and maps each to the
 * privilege scopes that satisfy it, so a held privilege can be checked against what an action
 * requires.
 */
package com.oe.common.model;

/**
 * The relation between the current user and the target of an action. A privilege's Scope either
 * covers that relation or not.
 */
public enum RequiredScope {
    UTILITY, UNAVAILABLE, SELF, ORPHAN, DIRECT, INDIRECT, ORGANIZATION;

    /**
     * A broader scope covers a narrower relation (ORGANIZATION covers INDIRECT covers DIRECT).
     * UTILITY is covered only by UTILITY, SELF by any scope, UNAVAILABLE by nothing.
     */
    public boolean fulfilledBy(Scope scope) {
        switch (this) {
            case UTILITY:
                return scope == Scope.UTILITY;
            case SELF:
                // A null scope fails every case, SELF included.
                return scope != null;
            case DIRECT:
                return scope == Scope.DIRECT || scope == Scope.INDIRECT || scope == Scope.ORGANIZATION;
            case INDIRECT:
                return scope == Scope.INDIRECT || scope == Scope.ORGANIZATION;
            case ORGANIZATION:
            // ORPHAN falls through: only organization-wide privileges reach employees without a
            // manager.
            case ORPHAN:
                return scope == Scope.ORGANIZATION;
            default:
                // Only UNAVAILABLE reaches this branch.
                return false;
        }
    }
}
