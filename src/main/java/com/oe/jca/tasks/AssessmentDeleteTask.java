package com.oe.jca.tasks;

import com.oe.common.tasks.CommonTask;

import javax.ws.rs.core.Response;

/**
 * Deletes an assessment
 */
public class AssessmentDeleteTask extends CommonTask<Void> {
	private final Long id;

	/**
	 * Deletes an assessment
	 */
	public AssessmentDeleteTask(Long id) {
		super("JcaDocumentManager", "delete_assessment", String.valueOf(id));
		this.id = id;
	}

	@Override
	protected Void call() throws Exception {
		// Delete
		Response delete = client.buildRequest("/v1/files/" + id).delete();
		// Anything other than a 2xx status (200 OK, 204 No Content) throws, carrying the status
		// code and reason phrase.
		if (!delete.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
			throw new Exception(
					"Error deleting assessment. Response status: " +
							delete.getStatusInfo().getStatusCode() + " " + delete.getStatusInfo().getReasonPhrase()
			);
		}
		return null;
	}
}
