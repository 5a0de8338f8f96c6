package com.oe.jca.tasks;

import com.oe.common.framework.IO;
import com.oe.common.model.ClientDocumentId;
import com.oe.common.model.ServerFileProperty;
import com.oe.common.services.RestClient;
import com.oe.common.tasks.CommonTask;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.LoginTaskUtil;
import com.oe.common.util.TaskUtil;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.EmployeeInfo;

import java.io.IOException;

import javax.ws.rs.core.Response;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gets a assessment from the server
 */
public class AssessmentGetTask extends CommonTask<AssessmentData> {
	private static final Logger log = LoggerFactory.getLogger(AssessmentGetTask.class);
	private final Long id;
	private final EmployeeInfo employeeInfo;

	/**
	 * Gets a assessment from the server
	 */
	public AssessmentGetTask(Long id, EmployeeInfo employeeInfo) {
		super(AssessmentGetTask.class.getSimpleName(), "get_assessment", String.valueOf(id));
		this.id = id;
		this.employeeInfo = employeeInfo;
	}

	@Override
	protected AssessmentData call() throws Exception {
		// Refresh the login first so the metadata request goes out authenticated.
		LoginTaskUtil.freshenAuthenticated();

		String result = HttpUtil.getResult(client.buildRequest("/v1/files/" + id).get());

		// The result contains a link to download the assessment
		JSONObject jsonObject = new JSONObject(result);
		// The server reports failures as an "error" field in the body, which becomes the exception
		// message.
		if (jsonObject.has("error")) {
			throw new Exception(jsonObject.getString("error"));
		}

		// The metadata does not hold the assessment itself. It carries a "url" to fetch it from S3
		// storage and a "filename" used below.
		String s3url = jsonObject.getString("url");
		log.info("Retrieving " + id + " from S3 storage");

		// Download file from S3 storage
		Response resp = client.createS3Target(s3url).request().get();

		if (resp.getStatus() == Response.Status.OK.getStatusCode()) {
			String text = resp.readEntity(String.class);
			if (text != null) {
				log.info("Retrieving " + id + " successfull " + resp.toString());
				try {
					AssessmentData assessmentData = loadAssessmentFromText(text, id);

					// Server assessment id & filename
					ClientDocumentId clientDocumentId = new ClientDocumentId(Long.toString(id));
					// The server id is also stored as the client document id, which ties the
					// loaded copy to its server file.
					assessmentData.setClientDocumentId(clientDocumentId);
					assessmentData.setServerFileName(jsonObject.getString("filename"));

					// Links assessment to employee
					assessmentData.setEmployeeInfo(employeeInfo);

					// Load file properties
					// Submitted flags
					ServerFileProperty property = new ServerFileProperty("submitted", ServerFileProperty.FilePropertyType.BOOLEAN);
					// Submitted keeps its parsed value when the server returns no such property.
					if (RestClient.loadFileProperty(id, property) != null) {
						assessmentData.setSubmitted(property.getBooleanValue());
					}

					// Loads all the attachments as well
					TaskUtil.start(new AttachesGetTask(assessmentData));

					return assessmentData;
				} catch (Exception ex) {
					log.error("Error loading assessment " + id, ex);
					throw ex;
				}
			} else {
				log.info("Retrieving " + id + " failed " + resp.toString());
				throw new IOException("Can't receive file from S3 storage");
			}
		} else {
			// A non-200 S3 response throws with the response body as the message.
			throw new IOException(resp.readEntity(String.class));
		}
	}

	/**
	 * Loads the assessment from a text
	 *
	 * @param text - Text representing the assessment
	 * @param id   - database id of the assessment
	 * @return The assessment data
	 */
	private AssessmentData loadAssessmentFromText(String text, Long id) throws Exception {
		AssessmentData assessmentData = IO.readFromText(AssessmentData.class, text);
		// The id comes from the request, not from the parsed text.
		assessmentData.setId(id);

		return assessmentData;
	}
}
