/*
 * Uploads an assessment to the server, creating it with a POST when its id is 0 and otherwise
 * updating the existing record with a PUT. Both paths hash the serialized assessment, send that
 * hash in a form, set the submitted flag as a file property, and PUT the same bytes to the storage
 * URL the server returns. They then confirm the upload and sync the attachments. Attachments are
 * compared by filename and content hash against the server listing of the assessment's attachment
 * folder, so only new or changed files are sent. The task uses the assessment as its lock object
 * and logs the exception if it fails.
 */
package com.oe.jca.tasks;

import com.oe.common.framework.IO;
import com.oe.common.model.ServerFileProperty;
import com.oe.common.services.RestClient;
import com.oe.common.tasks.CommonTask;
import com.oe.common.util.FileUtil;
import com.oe.common.util.LoginTaskUtil;
import com.oe.jca.model.AnnoAttach;
import com.oe.jca.model.Annotations;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.BreachData;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.concurrent.Worker;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.internal.util.collection.MultivaluedStringMap;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes an assessment to the server & uploads the changed attachments
 */
public class AssessmentWriteTask extends CommonTask<Void> {
	private static final Logger log = LoggerFactory.getLogger(AssessmentWriteTask.class);
	/**
	 * saveAsNew stores the server-assigned id back into this object, so a later write of the same
	 * object takes the update path.
	 */
	private final AssessmentData assessmentData;

	/**
	 * Writes an assessment to the server & uploads the changed attachments
	 *
	 * @param assessmentData AssessmentData instance
	 */
	public AssessmentWriteTask(AssessmentData assessmentData) {
		super(AssessmentWriteTask.class.getSimpleName(), "write_assessment", String.valueOf(assessmentData.getId()));
		this.assessmentData = assessmentData;
		setLockObject(assessmentData);

		// Logs only on the move to FAILED; success and cancellation produce nothing here.
		stateProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue.equals(Worker.State.FAILED)) {
				log.info("AssessmentWriteTask failed.");
				log.error("Error:", getException());
			}
		});
	}

	@Override
	protected Void call() throws Exception {
		// Id 0 marks an assessment the server has never numbered; saveAsNew replaces it with the
		// id from the create reply.
		if (assessmentData.getId() == 0) {
			saveAsNew(assessmentData);
		} else {
			update(assessmentData);
		}

		return null;
	}

	/**
	 * Saves the assessment as a new assessment to the server
	 */
	private void saveAsNew(AssessmentData data) throws Exception {
		LoginTaskUtil.freshenAuthenticated();

		// Calc hash
		InputStream inputStream = IO.getInputStream(data);
		// Hashing reads the stream to its end, and reset rewinds it for the storage upload below;
		// this relies on the stream supporting mark and reset.
		String hash = FileUtil.calcHash(inputStream);
		inputStream.reset();

		MultivaluedStringMap map = new MultivaluedStringMap();
		map.putSingle("name", data.getServerFileName());
		// Precondition: employee info must be set, since its id ties the new file to a person.
		map.putSingle("person_id", Long.toString(data.getEmployeeInfo().getId()));
		map.putSingle("content_hash", hash);

		// New assessment (POST)
		Response post = client.buildRequest("/v1/files/create_jca").post(Entity.form(new Form(map)));

		// The body is parsed before the status check, so a failed reply whose body is not JSON
		// throws a parse error instead of the reason-phrase exception below.
		JSONObject jsonObject = new JSONObject(post.readEntity(String.class));

		if (!post.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
			throw new Exception(post.getStatusInfo().getReasonPhrase());
		}

		if (jsonObject.has("error")) {
			throw new Exception(jsonObject.getString("error"));
		}

		// Server assigned assessment id
		data.setId(jsonObject.getLong("id"));

		// Set submitted flag
		ServerFileProperty property = new ServerFileProperty("submitted", ServerFileProperty.FilePropertyType.BOOLEAN);
		property.setBooleanValue(data.isSubmitted());
		// Passes true here, where update passes false for the same property.
		RestClient.setFileProperty(data.getId(), property, true);

		// Upload the assessment to S3 storage
		uploadFileToS3(String.valueOf(jsonObject.getInt("id")), hash, jsonObject.getString("url"), inputStream);

		// Attachments are synced only after the main file is uploaded and confirmed, because any
		// earlier failure has already thrown.
		uploadChangedAttachments(data);
	}

	/**
	 * Updates an existing assessment on the server
	 */
	private void update(AssessmentData data) throws Exception {

		LoginTaskUtil.freshenAuthenticated();

		// Calc hash
		InputStream inputStream = IO.getInputStream(data);
		String hash = FileUtil.calcHash(inputStream);
		inputStream.reset();

		MultivaluedStringMap map = new MultivaluedStringMap();
		// The id is sent both in the URL path and in the form body.
		map.putSingle("id", String.valueOf(data.getId()));
		map.putSingle("content_hash", hash);

		// Update assessment (PUT)
		Response put = client.buildRequest("/v1/files/" + data.getId()).put(Entity.form(new Form(map)));

		JSONObject jsonObject = new JSONObject(put.readEntity(String.class));

		// Unlike saveAsNew, the HTTP status is not checked, so a failure surfaces only through the
		// error key, a response_type of "error" whose message is under response, or a missing id
		// or url read below.
		if (jsonObject.has("error")) {
			throw new Exception(jsonObject.getString("error"));
		}

		if (jsonObject.has("response_type") && jsonObject.getString("response_type").equals("error")) {
			throw new Exception(jsonObject.getString("response"));
		}

		// Set submitted flag
		ServerFileProperty property = new ServerFileProperty("submitted", ServerFileProperty.FilePropertyType.BOOLEAN);
		property.setBooleanValue(data.isSubmitted());
		RestClient.setFileProperty(data.getId(), property, false);

		// Upload the assessment to S3 storage
		uploadFileToS3(String.valueOf(jsonObject.getInt("id")), hash, jsonObject.getString("url"), inputStream);

		uploadChangedAttachments(data);
	}

	/**
	 * Uploads all the changed attachments
	 */
	private void uploadChangedAttachments(AssessmentData data) throws Exception {
		Map<String, String> map = new HashMap<>();
		// Example: employee 7 with server file name report gives the folder /jcas/7/report-attach.
		String serverPath = "/jcas/" + data.getEmployeeInfo().getId() + "/" + data.getServerFileName() + "-attach";
		map.put("path", serverPath);

		// Get server file list
		Response response = client.buildRequest("/v1/files", map).get();

		// If the listing request fails, no attachments are sent and the write still completes
		// without an error.
		if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {

			JSONArray list = new JSONArray(response.readEntity(String.class));

			//
			//  filename, hash:id
			//
			Map<String, String[]> serverFiles = new HashMap<>();

			// Only entries of type "file" are kept, keyed by filename: index 0 holds the server
			// hash and index 1 the server id as text. A repeated filename keeps the last entry.
			list.forEach(obj -> {
				JSONObject json = (JSONObject) obj;
				if (json.getString("file_type").equals("file")) {
					serverFiles.put(
							json.getString("filename"),
							new String[] { json.getString("content_hash"), String.valueOf(json.getLong("id")) });
				}
			});

			//
			// Upload only the changed attaches
			//
			List<AnnoAttach> allAttachments = new ArrayList<>();

			// Collects one list from the assessment-level annotations and from every annotation of
			// every breach.
			allAttachments.addAll(data.getAnnotations().getAttachments());

			for (BreachData breachData : data.getBreaches()) {
				for (Annotations anno : breachData.getAnnotations()) {
					allAttachments.addAll(anno.getAttachments());
				}
			}

			for (AnnoAttach attach : allAttachments) {
				String[] serverFile = serverFiles.get(attach.getFilename());

				// The local copy is looked up by filename in the assessment's local attachment
				// folder.
				File file = new File(Paths.get(data.getLocalAttachPath().toString(), attach.getFilename()).toString());
				// A missing local file is only logged, and the loop moves on to the next
				// attachment.
				if (file.exists()) {
					String hash = FileUtil.calcHash(file);
					try (InputStream stream = new FileInputStream(file)) {
						// No server entry means CREATE_NEW with no id, and a different hash means
						// UPDATE_EXISTING with the server id. Example: server hash abc and local
						// hash abc sends nothing.
						if (serverFile == null) {
							log.info("Sending NEW " + file.getAbsolutePath() + " to the server");
							sendFileToServer(serverPath, attach.getFilename(), null, hash, SendType.CREATE_NEW, stream);
						} else if (!serverFile[0].equals(hash)) {
							log.info("Updating " + file.getAbsolutePath() + " to the server");
							sendFileToServer(serverPath, attach.getFilename(), Long.valueOf(serverFile[1]), hash, SendType.UPDATE_EXISTING, stream);
						}

					} catch (Exception e) {
						log.error("Error sending file " + file.getAbsolutePath(), e);
						// Rethrowing stops the remaining attachments and fails the whole task.
						throw e;
					}
				} else {
					log.error("Attach file not found in attaches folder: " + file.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Uploads a file to S3 storage
	 */
	private void uploadFileToS3(String id, String hash, String s3Url, InputStream inputStream) throws Exception {
		// Sends the bytes with a PUT as application/octet-stream to the URL the server handed out
		// for this file.
		Response s3response = client.createS3Target(s3Url).request("application/octet-stream").put(Entity.entity(inputStream, "application/octet-stream"));

		// Only an exact 200 from S3 marks the file uploaded. Any other status leaves it unmarked and
		// fails the write.
		if (s3response.getStatus() == Response.Status.OK.getStatusCode()) {
			// Mark file uploaded
			MultivaluedStringMap m = new MultivaluedStringMap();
			m.putSingle("id", id);
			m.putSingle("content_hash", hash);
			// Confirms the upload by sending the same id and hash to the /uploaded endpoint; an
			// error key in the reply fails the write.
			Response put1 = client.buildRequest("/v1/files/" + id + "/uploaded").put(Entity.form(new Form(m)));
			JSONObject j = new JSONObject(put1.readEntity(String.class));

			if (j.has("error")) {
				throw new Exception(j.getString("error"));
			}
		} else {
			throw new Exception(s3response.getStatusInfo().getReasonPhrase());
		}
	}

	/**
	 * Sends a file to the server
	 *
	 * @param path     - Server folder path
	 * @param name     - Filename
	 * @param id       - Server file id
	 * @param hash     - Checksum hash
	 * @param sendType - Whether to create a new file or to update an existing file
	 * @param stream   - InputStream to read
	 */
	private void sendFileToServer(String path, String name, Long id, String hash, SendType sendType, InputStream stream) throws Exception {
		log.info("sendFileToServer: " + path + ", " + name + " " + sendType);
		// CREATE_NEW posts the folder, name, type and hash to get a new id and upload URL.
		// UPDATE_EXISTING puts the new hash on the existing id to get a URL. Both end in
		// uploadFileToS3 with the caller's open stream.
		if (sendType.equals(SendType.CREATE_NEW)) {
			try {
				log.info("Sending new attach " + name + " to server");
				MultivaluedStringMap map = new MultivaluedStringMap();
				map.putSingle("path", path);
				map.putSingle("filename", name);
				map.putSingle("file_type", "file");
				map.putSingle("content_hash", hash);

				Response post = client.buildRequest("/v1/files").post(Entity.form(new Form(map)));

				JSONObject jsonObject = new JSONObject(post.readEntity(String.class));
				if (!post.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
					throw new Exception(post.getStatusInfo().getReasonPhrase());
				}

				if (jsonObject.has("error")) {
					throw new Exception(jsonObject.getString("error"));
				}

				String s3Url = jsonObject.getString("url");
				String newId = String.valueOf(jsonObject.getInt("id"));

				uploadFileToS3(newId, hash, s3Url, stream);

				log.info("Sent new attach " + name + " to server successfully");
			} catch (Exception ex) {
				// The error is logged here and again by uploadChangedAttachments after the
				// rethrow.
				log.error("Error sending file to server", ex);
				throw ex;
			}

		} else if (sendType.equals(SendType.UPDATE_EXISTING)) {

			try {
				log.info("Updating attach " + name + " on server");
				MultivaluedStringMap map = new MultivaluedStringMap();
				map.putSingle("id", String.valueOf(id));
				map.putSingle("content_hash", hash);

				Response put = client.buildRequest("/v1/files/" + id).put(Entity.form(new Form(map)));
				// Unlike the create branch, the status is checked before the body is parsed.
				if (!put.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
					throw new Exception(put.getStatusInfo().getReasonPhrase());
				}

				JSONObject jsonObject = new JSONObject(put.readEntity(String.class));
				if (jsonObject.has("error")) {
					throw new Exception(jsonObject.getString("error"));
				}

				String s3Url = jsonObject.getString("url");
				uploadFileToS3(String.valueOf(id), hash, s3Url, stream);

				log.info("Updated attach " + name + " on server successfully");
			} catch (Exception ex) {
				log.error("Error sending file to server", ex);
				throw ex;
			}
		}
	}

	/**
	 * Chooses the create or update branch in sendFileToServer.
	 */
	private enum SendType {
		CREATE_NEW,
		UPDATE_EXISTING
	}
}
