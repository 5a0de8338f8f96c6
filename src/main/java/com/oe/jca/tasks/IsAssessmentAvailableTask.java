/*
 * Decides whether an assessment is open to the current employee by reading its submitted flag on
 * the server, and otherwise by checking whether that employee is the subject's first manager.
 */
package com.oe.jca.tasks;

import com.oe.common.model.ServerFileProperty;
import com.oe.common.services.RestClient;
import com.oe.common.tasks.CommonTask;
import com.oe.common.util.LoginTaskUtil;
import com.oe.jca.auth.AccessControl;
import com.oe.jca.model.EmployeeInfo;

/**
 * Checks if the assessment is "available" for the current employee.
 * The assessment is available if
 * a) it has been submitted, or
 * b) the current employee is the first manager of the assessment's subject
 */
public class IsAssessmentAvailableTask extends CommonTask<Boolean>
{
    private final Long assessmentId;
    private final EmployeeInfo subject;


    public IsAssessmentAvailableTask(Long assessmentId, EmployeeInfo subject)
    {
        super("IsAssessmentAvailableTask",
              "is",
              String.valueOf(assessmentId));
        this.assessmentId = assessmentId;
        this.subject = subject;
    }


    @Override
    protected Boolean call() throws Exception
    {
        LoginTaskUtil.freshenAuthenticated();

        // Read the "submitted" property. If it can't be loaded, the
        // assessment is treated as submitted.
        ServerFileProperty property =
            new ServerFileProperty("submitted", ServerFileProperty.FilePropertyType.BOOLEAN);

        // A null result from loadFileProperty sets the flag to true, so an assessment whose
        // property cannot be loaded counts as available.
        if (RestClient.loadFileProperty(assessmentId, property) == null)
            property.setBooleanValue(true);

        boolean isSubmitted = property.getBooleanValue();

        // Submitted assessments are available (a)
        if (isSubmitted)
        {
            return true;
        }

        // Otherwise, check if the current employee is the subject's manager (b)
        EmployeeInfo currentEmployee = AccessControl.getCurrentEmployee();
        // When there is no current employee, an unsubmitted assessment is unavailable.
        if (currentEmployee == null) return false;

        // Only the first manager counts, and the match is by client ID. With managers [A, B] and B
        // as the current employee the result is false; an empty manager list also gives false.
        return subject.getManagers().size() > 0 &&
               subject.getManagers().get(0).getClientID().equals(currentEmployee.getClientID());
    }
}
