/*
 * Downloads every attachment of one assessment from the server into the assessment's local
 * attachment folder, skipping files whose local copy already has the server's hash. call hands the
 * assessment to downloadAttachments. That method gathers the attachments of the assessment's own
 * annotations and of every breach annotation, and asks the files API for each one's server record.
 * It passes the record's id to downloadFileFromS3, which first obtains a storage URL and then
 * streams the bytes to disk. The assessment's transferring flag stays true for the whole run, and
 * the first failure is stored as its transfer error instead of being thrown.
 */
package com.oe.jca.tasks;

import com.oe.common.tasks.CommonTask;
import com.oe.common.util.FileUtil;
import com.oe.jca.model.AnnoAttach;
import com.oe.jca.model.Annotations;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.BreachData;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads files from the server
 *
 */
public class AttachesGetTask extends CommonTask<Void>
{
    private static final Logger                                log                =
        LoggerFactory.getLogger(AttachesGetTask.class);
    /**
     * The assessment whose attachments are fetched; it is set once in the constructor and read by
     * call.
     */
    AssessmentData assessmentData;

    /**
     * @param assessmentData assessment whose attachments are downloaded
     */
    public AttachesGetTask(AssessmentData assessmentData)
    {
        // The task is identified by its class name, the action "get" and the assessment id, so
        // assessmentData and its id must be non-null or toString throws here.
        super(AttachesGetTask.class.getSimpleName(),
              "get",
              assessmentData.getId().toString());
        this.assessmentData = assessmentData;
    }

    @Override
    protected Void call() throws Exception
    {
        downloadAttachments(assessmentData);
        return null;
    }


    /**
     * Any failure while downloading stops the whole loop, so attachments after the failing one are
     * not tried. The error is recorded on the assessment rather than thrown, so call still returns
     * normally; only an exception thrown while gathering the list propagates.
     */
    private void downloadAttachments(AssessmentData data) throws Exception
    {
        log.info("Downloading attachments for " +
                 data.getServerFileName());

        // First, gather all attachments in one list
        List<AnnoAttach> allAttachments = new ArrayList<>();

        // Assessment-level attachments come first, then each breach's annotations in order, and
        // downloads follow this order.
        allAttachments.addAll(data.getAnnotations().getAttachments());

        for (BreachData breachData : data.getBreaches())
        {
            for (Annotations anno : breachData.getAnnotations())
            {
                allAttachments.addAll(anno.getAttachments());
            }
        }

        // The flag is set before the try so that the finally block always clears it, whether the
        // loop finishes, skips files or fails.
        data.setAttachesTransfering(true);
        try
        {
            // Now, use GET files REST API to find each attachment

            for (AnnoAttach attach : allAttachments)
            {
                // The server folder depends only on the employee id and the server file name, so
                // it is the same for every attachment and the file name goes in the filter
                // instead. For example, employee 42 and server file name a1 give
                // /jcas/42/a1-attach.
                String serverPath = "/jcas/"
                                    + data.getEmployeeInfo().getId()+"/"
                                    + data.getServerFileName()+"-attach";

                Map<String, String> map = new HashMap<>();
                map.put("path", serverPath);
                map.put("filter", attach.getFilename());

                try
                {
                    // GET /v1/files with the path and filter query parameters is expected to
                    // answer with a JSON array of matching file records.
                    Response response =
                        client.buildRequest(
                                "/v1/files", map)
                              .get();

                    // Error
                    if (!response.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL))
                    {
                        // A non-2xx body that parses as JSON becomes the whole exception message;
                        // any other body falls back to the HTTP reason phrase.
                        String s = response.readEntity(String.class);
                        try
                        {
                            JSONObject obj = new JSONObject(s);
                            // This plain Exception is not a JSONException, so it passes the catch
                            // below unchanged.
                            throw new Exception(obj.toString());
                        }
                        catch (JSONException ex)
                        {
                            throw new Exception(response.getStatusInfo().getReasonPhrase());
                        }
                    }

                    JSONArray array =
                        new JSONArray(response.readEntity(String.class));

                    // Empty array means file was not found on the server.
                    // Warn that the file is registered in Assessment but
                    // doesn't exist on the server.
                    if (array.length() == 0)
                    {
                        log.warn("Attach " + attach.getFilename() + " is registered in AssessmentData but " +
                                 "doesn't exist on the server");
                        continue;
                    }

                    // Only the first matching record is used, and its numeric id is passed on as a
                    // string to downloadFileFromS3.
                    JSONObject jsonObject = (JSONObject) array.get(0);
                    String id = String.valueOf(jsonObject.getLong("id"));

                    // Check if file is already there and correct

                    Path            localPath = data.getLocalAttachPath();
                    File localFile =
                        new File(Paths.get(localPath.toString(),
                                           attach.getFilename()).toString());

                    // A missing local file or a hash that differs from content_hash both lead to a
                    // fresh download that overwrites the local file.
                    if (localFile.exists() &&
                        FileUtil.calcHash(localFile).equals(jsonObject.getString("content_hash")))
                    {
                        // Just skip, file is already there
                        log.info("Locally stored file " +
                                 localFile.getAbsolutePath() +
                                 " has the same hash as on the server. No need to download");
                    }
                    else{
                    // Download

                    downloadFileFromS3(localFile.getAbsolutePath(), id);
                    }
                }
                catch (Exception e)
                {
                    log.error("Can't download attachment " +
                              attach.getFilename(),
                              e);
                    // Rethrowing reaches the outer catch, which ends the loop for all remaining
                    // attachments.
                    throw e;
                }
            }
        }
        catch(Exception ex){
            // Only the message is kept as the assessment's transfer error, and the exception is
            // not rethrown.
            data.setTransferError(ex.getMessage());
        }
        finally
        {
            data.setAttachesTransfering(false);
        }
    }


    /**
     * Works in two steps: GET /v1/files/{id} returns JSON holding either an error or a url, and a
     * GET on that url through createS3Target returns the file bytes, which are copied to path. A
     * failure at either step throws.
     */
    private void downloadFileFromS3(String path,
                                    String id) throws Exception
    {

        Response response =
            client.buildRequest(
                            "/v1/files/" +
                            id).get();

        // Only status 200 is accepted here and at the storage step, so any other status, including
        // other 2xx codes, throws with the reason phrase.
        if (response.getStatus() == Response.Status.OK.getStatusCode())
        {
            JSONObject jsonObject = new JSONObject(response.readEntity(String.class));
            // A 200 response that still carries an error key is treated as a failure, and its text
            // becomes the message.
            if (jsonObject.has("error")){
                throw new Exception(jsonObject.getString("error"));
            }

            String s3url = jsonObject.getString("url");

            log.info("Retrieving " + id +
                     " from S3 storage into " + path);

            Response resp =
                client.createS3Target(s3url)
                              .request()
                              .get();

            InputStream stream = null;

            if (resp.getStatus() == Response.Status.OK.getStatusCode())
            {
                stream = resp.readEntity(InputStream.class);
                try
                {
                    new File(path).mkdirs();
                    // REPLACE_EXISTING lets a local file with a stale hash be overwritten.
                    Files.copy(stream,
                               Paths.get(path),
                               StandardCopyOption.REPLACE_EXISTING);
                }
                finally
                {
                    // The stream is closed whether or not the copy succeeded.
                    IOUtils.closeQuietly(stream);
                }
            }
            else
            {
                throw new Exception(resp.getStatusInfo()
                                             .getReasonPhrase());
            }
        }
        else
        {
            throw new Exception(response.getStatusInfo()
                                        .getReasonPhrase());
        }
    }

}
