/*
 * Decides whether the logged-in user may act on a subject by matching the role's privileges
 * against a required scope. hasAccess derives that scope from how the target employee relates to
 * the caller: self, first-listed manager, higher up the first-manager chain, no manager, or
 * elsewhere. findPrivilege then looks for a privilege with the same subject and action whose scope
 * fulfils it. The flag is read once at class load; when it is off, hasAccess and hasAccessForScope
 * grant everything.
 */
package com.oe.jca.auth;

import com.oe.common.model.LoginContext;
import com.oe.common.model.Privilege;
import com.oe.common.model.RequiredScope;
import com.oe.common.model.Role;
import com.oe.common.services.IPropertyService;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.EmployeeInfo;
import com.oe.jca.services.JcaDocumentManager;

public class AccessControl {
    /**
     * Enabled unless the property service exists and has a useAccessControl value that isTrue
     * rejects; a missing service or property leaves checks on, and later property changes are not
     * seen.
     */
    private static boolean useAccessControl = ServiceUtil.get(IPropertyService.class) == null ||
                ServiceUtil.get(IPropertyService.class).get("useAccessControl") == null ||
                ServiceUtil.get(IPropertyService.class).isTrue("useAccessControl");

    private AccessControl() {
        //do not instantiate this class
    }

    /**
     * Always checks the UTILITY scope and ignores the useAccessControl flag; a user with no role
     * is refused.
     */
    public static boolean hasAccessToUtility(String subject, String action) {
        Role role = LoginContext.inst().getAuthUser().getRole();
        if (role == null)
            return false;
        Privilege hasPrivilege = findPrivilege(role, subject, action, RequiredScope.UTILITY);
        return hasPrivilege != null;
    }

    public static boolean hasAccess(String subject, String action, Object object) {
        if (!useAccessControl)
            return true;
        EmployeeInfo loggedEmployee = getCurrentEmployee();
        // Also covers a missing auth user, person or role, since getCurrentEmployee returns null
        // for each.
        if (loggedEmployee == null)
            return false;
        Role role = LoginContext.inst().getAuthUser().getRole();
        RequiredScope requiredScope = determineRequiredScope(loggedEmployee, subject, action, object);
        Privilege hasPrivilege = findPrivilege(role, subject, action, requiredScope);
        return hasPrivilege != null;
    }

    /**
     * True if any given scope is fulfilled by a matching privilege; with no scopes the loop never
     * runs and the answer is false.
     */
    public static boolean hasAccessForScope(String subject, String action, RequiredScope... requiredScopes) {
        if (!useAccessControl)
            return true;
        Role role = LoginContext.inst().getAuthUser().getRole();
        if (role == null)
            return false;
        Privilege hasPrivilege = null;
        for (RequiredScope requiredScope : requiredScopes) {
            Privilege privilege = findPrivilege(role, subject, action, requiredScope);
            if (privilege != null) {
                hasPrivilege = privilege;
                break;
            }
        }
        return hasPrivilege != null;
    }

    /**
     * Only tag, property, audit, jca and user are recognised. For jca and user the scopes go from
     * narrowest outward: e.g. a target whose first manager has the caller's client ID gets DIRECT,
     * one two levels below gets INDIRECT.
     */
    protected static RequiredScope determineRequiredScope(EmployeeInfo currentEmployee, String subject,
                                                          String action, Object object) {
        switch (subject) {
            case "tag":
            case "property":
                return RequiredScope.UTILITY;
            case "audit":
                return RequiredScope.ORGANIZATION;
            case "jca":
            case "user":
                EmployeeInfo employee = getEmployeeFromObject(subject, object);
                if (employee == null)
                    return RequiredScope.UNAVAILABLE;
                if (employee.getClientID().equals(currentEmployee.getClientID()))
                    return RequiredScope.SELF;
                //variables orphan and direct are hiding an assumption
                //that an employee can have only one direct manager.
                if (employee.getManagers().size() == 0)
                    return RequiredScope.ORPHAN;
                if (employee.getManagers().get(0).getClientID().equals(currentEmployee.getClientID()))
                    return RequiredScope.DIRECT;
                if (isCurrentEmployeeManagerOf(currentEmployee, employee))
                    return RequiredScope.INDIRECT;
                return RequiredScope.ORGANIZATION;
            default:
                return RequiredScope.UNAVAILABLE;
        }
    }

    /**
     * Returns the first privilege, in the role's order, whose subject and action match exactly and
     * whose scope satisfies the required one, or null.
     */
    protected static Privilege findPrivilege(Role role, String subject, String action, RequiredScope requiredScope) {
        for (Privilege privilege : role.getPrivileges()) {
            if (privilege.getSubject().equals(subject) &&
                    privilege.getAction().equals(action) &&
                    requiredScope.fulfilledBy(privilege.getScope()))
                return privilege;
        }
        return null;
    }

    /**
     * Each link from auth user to role is checked so a gap yields null; the person's numeric ID
     * becomes the string key used for the lookup.
     */
    public static EmployeeInfo getCurrentEmployee() {
        if (LoginContext.inst().getAuthUser() == null ||
                LoginContext.inst().getAuthUser().getUser() == null ||
                LoginContext.inst().getAuthUser().getUser().getPerson() == null ||
                LoginContext.inst().getAuthUser().getRole() == null)
            return null;
        return JcaDocumentManager.inst().getEmployee(String.valueOf(LoginContext.inst().getAuthUser()
                .getUser().getPerson().getId()));
    }

    /**
     * AssessmentData is unwrapped only for the jca subject; other combinations give null, which
     * becomes UNAVAILABLE.
     */
    private static EmployeeInfo getEmployeeFromObject(String subject, Object object) {
        if ((subject.equals("user") || subject.equals("jca")) && object instanceof EmployeeInfo)
            return (EmployeeInfo) object;
        if (subject.equals("jca") && object instanceof AssessmentData)
            return ((AssessmentData) object).getEmployeeInfo();
        return null;
    }

    /**
     * Climbs the first-manager chain one lookup at a time, stopping at a null lookup, a record
     * with no managers, or the caller's client ID; only the last case returns true.
     */
    private static boolean isCurrentEmployeeManagerOf(EmployeeInfo currentEmployee, EmployeeInfo employeeInfo) {
        if (employeeInfo.getManagers().size() == 0)
            return false;
        EmployeeInfo res = JcaDocumentManager.inst().getEmployee(employeeInfo.getManagers().get(0).getClientID());
        while (res != null && res.getManagers().size() > 0 && !res.getClientID().equals(currentEmployee.getClientID())) {
            res = JcaDocumentManager.inst().getEmployee(res.getManagers().get(0).getClientID());
        }
        return res != null && res.getClientID().equals(currentEmployee.getClientID());
    }
}
