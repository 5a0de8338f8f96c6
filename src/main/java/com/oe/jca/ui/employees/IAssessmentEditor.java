package com.oe.jca.ui.employees;

import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;
import com.oe.common.util.TaskUtil;
import com.oe.jca.App;
import com.oe.jca.AssessmentReadOnlyException;
import com.oe.jca.auth.AccessControl;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.services.JCAAppControlService;
import com.oe.jca.services.JcaDocumentManager;
import com.oe.jca.tasks.AssessmentWriteTask;
import com.oe.jca.tasks.EmployeeWriteTask;

public interface IAssessmentEditor {

	/**
	 * Return assessment
	 * @return
	 */
	public AssessmentData getAssessment();

	/**
	 * Set editor(s) to read only mode
	 * @param readOnly
	 * @param readOnlyReason
	 */
	void setReadOnly(boolean readOnly, String readOnlyReason);

	public default void doSave() {
		// only save if not busy
		JcaDocumentManager.inst().checkBusy(this::save);
	}

	/**
	 * Write current assessment document and any modified employees
	 */
	default void save(){
		// Demo mode never writes anything.
		if(App.isDemoMode()){
			return;
		}
		AssessmentData data = getAssessment();
		try {
			// A modified employee is written first. The assessment is written only if that
			// succeeds, so an employee write failure leaves the assessment unwritten.
			if (JcaDocumentManager.inst().isModifiedEmployee(data.getEmployeeInfo().getClientID())) {
			    EmployeeWriteTask employeeWriteTask = new EmployeeWriteTask(data.getEmployeeInfo());
	            employeeWriteTask.setOnSucceeded(event -> writeAssessment(data));
	            employeeWriteTask.setOnFailed(event -> Message.error(employeeWriteTask, JcaRes.get("employeeeditor.employee.write.failed")));
	            TaskUtil.start(employeeWriteTask);
          } else {
              writeAssessment(data);
		    }

		} catch(Exception e) {
			String msg = String.format(JcaRes.get("home.save.assessment.failed"), data.documentGetName());
			Message.exception(msg, e);
		}

	}

	default void writeAssessment(AssessmentData data) {

		// The demo check is repeated because writeAssessment can be called on its own.
		if(App.isDemoMode()){
			return;
		}

		JCAAppControlService appControlService = ServiceUtil.get(JCAAppControlService.class);
		try {
			boolean verify = false;
			// The submit time is stamped on unsaved changes and on submitting (a submitted document
			// is read-only and never counts as dirty), before the task is created, so the write
			// includes it.
			if(JcaDocumentManager.inst().isDirty(data.getClientDocumentId()) || data.isSubmitted()){
				data.getIncident().setDateSubmit(System.currentTimeMillis());
			}
			AssessmentWriteTask task = JcaDocumentManager.inst().writeAssessment(data.getClientDocumentId(), verify);
			// The busy flag is set while running and cleared on both success and failure.
			task.setOnRunning(ev -> {
				appControlService.setBusy(true, JcaRes.get("home.saving"));
			});
			task.setOnSucceeded(ev -> {
				appControlService.setBusy(false);
			});
			task.setOnFailed(ev -> {
				appControlService.setBusy(false);
				String msg = String.format(JcaRes.get("home.save.assessment.failed"), data.documentGetName());
				Message.error(JcaRes.get("message.type.error"), msg, "");
			});
			TaskUtil.start(task);
		} catch (AssessmentReadOnlyException ro) {
			Message.error(JcaRes.get("message.type.error"), ro.getMessage());
		}

	}

	/**
	 * Configure read only mode based on submitted state and AccessControl
	 */
	public default void configAccess(){
		// A submitted assessment reports the submitted reason even when write privilege is also
		// missing. A null assessment falls through to the privilege check.
		if(getAssessment() != null && getAssessment().isSubmitted()){
			setReadOnly(true, JcaRes.get("assessment.readonly.submitted"));
		} else if(!AccessControl.hasAccess("jca", "write", getAssessment())) {
			setReadOnly(true, JcaRes.get("assessment.readonly.privilege"));
		} else {
			setReadOnly(false, null);
		}
	}

}
