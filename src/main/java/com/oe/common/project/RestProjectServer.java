/*
 * Implements the project server over a REST resource at "v1/files". Projects, files and attachment
 * folders are entries with a server ID and a path under "/users". Apart from getUsersList and
 * getCurrentUserID, each operation checks login on the caller's thread and returns an unstarted
 * JavaFX Task that does the HTTP work and wraps the result in a ServerResponse. Uploading content
 * takes three steps: create or update the metadata record, PUT the bytes to the storage URL the
 * server returns, then PUT "{id}/uploaded" with the hash to confirm. copyEntry builds on sendEntry
 * and sendProject, and getList is the shared folder listing.
 */
package com.oe.common.project;

import com.oe.common.Const;
import com.oe.common.model.LoginContext;
import com.oe.common.services.IConstService;
import com.oe.common.services.NotLoggedInException;
import com.oe.common.services.RestClient;
import com.oe.common.ui.projects.ProjectEntry;
import com.oe.common.util.FileUtil;
import com.oe.common.util.ServiceUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javafx.concurrent.Task;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.internal.util.collection.MultivaluedStringMap;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestProjectServer implements ProjectServer {

  private static final Logger log = LoggerFactory.getLogger(RestProjectServer.class);
  /**
   * The base resource; per-entry calls add "/{id}", and upload confirmations add "/{id}/uploaded".
   */
  private static String api_url = "v1/files";
  
  private RestClient client = RestClient.getInstance();
  private IConstService constService = ServiceUtil.get(IConstService.class);

  public RestProjectServer() {
  }

  @Override
  public Task<ServerResponse<List<JSONObject>>> retrieveEntries(String userID, String project) throws NotLoggedInException {
  	// Checking here raises NotLoggedInException before any task exists, so the caller handles it
  	// directly.
  	client.checkLogin();
    return new Task< ServerResponse<List<JSONObject>> >() {
      @Override
      protected ServerResponse<List<JSONObject>> call() throws Exception {
        // For example, user "42" and project "Alpha" list "/users/42/Alpha".
        final Response response = getList("/users/" + userID + "/" + project, null);
        if(response.getStatus() == Response.Status.OK.getStatusCode()) {
          final JSONArray list = new JSONArray(response.readEntity(String.class));
          final List<JSONObject> res = new ArrayList<>();
          for(int i = 0; i < list.length(); i++) {
            final JSONObject jsonObject = list.getJSONObject(i);
            // Only entries of file_type "file" are kept, so directories such as attachment folders
            // are dropped.
            if(jsonObject.getString("file_type").equals("file")) {
              res.add(jsonObject);
            }
          }
          return new ServerResponse<List<JSONObject>>(response, res);
        } else {
          // A non-OK status passes the response through without a list.
          return new ServerResponse<List<JSONObject>>(response);
        }
      }
    };
  }

  /**
   * A non-null filter is added to the request parameters. renameEntry uses it to find
   * "<name>-attach", and getAttachesList uses it to find a single folder by name.
   */
  private Response getList(String path, String filter) throws NotLoggedInException {
    final HashMap<String, String> params = new HashMap<>();
    params.put("path", path);
    if(filter != null) {
      params.put("filter", filter);
    }
    return client.buildRequest(api_url, params).get();
  }

  @Override
  public Task<ServerResponse<String>> sendEntry(final String path, final String entryName, final String hash, final InputStream stream, final String type) throws NotLoggedInException {
  	client.checkLogin();
    return new Task< ServerResponse<String> >() {
      @Override
      protected ServerResponse<String> call() throws Exception {
        final MultivaluedStringMap map = new MultivaluedStringMap();
        // Removes a trailing separator plus the entry name so the server gets the parent folder.
        // With "/" as separator, "42/Alpha/doc" with entry "doc" becomes "42/Alpha" and then
        // "/users/42/Alpha". A path that is already the parent, as copyEntry passes, stays
        // unchanged.
        final String usePath = StringUtils.removeEnd(path, File.separator + entryName);
        final String slash = usePath.startsWith("/") ? "" : "/";
        // Backslashes become forward slashes, so Windows paths give the same server path.
        map.putSingle("path", "/users" + slash + usePath.replaceAll("\\\\", "/"));
        map.putSingle("filename", entryName);
        map.putSingle("file_type", type);
        map.putSingle("content_hash", hash);
        try {
          final Response post = client.buildRequest(api_url).post(Entity.form(new Form(map)));

          // The body is parsed before the status is checked, so a non-JSON error body throws here
          // and ends in the catch below.
          final JSONObject jsonObject = new JSONObject(post.readEntity(String.class));
          if(!post.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
            throw new Exception(post.getStatusInfo().getReasonPhrase());
          }

          if(jsonObject.has("error")) {
            throw new Exception(jsonObject.getString("error"));
          }

          // A null stream creates only the metadata record, as copyEntry does for each copied
          // entry, and reports a plain 200.
          if(stream != null) {
            final String s3Url = jsonObject.getString("url");
            try {
              final Response s3response = client.createS3Target(s3Url).request("application/octet-stream").put(Entity.entity(stream, "application/octet-stream"));
              log.info("Sent " + entryName + " with response: " + s3response);
              if(s3response.getStatus() == Response.Status.OK.getStatusCode()) {
                final MultivaluedStringMap m = new MultivaluedStringMap();
                final String id = String.valueOf(jsonObject.getInt("id"));
                m.putSingle("id", id);
                m.putSingle("content_hash", hash);
                // Confirms the upload with the record's id and the same hash.
                final Response put1 = client.buildRequest(api_url + "/" + id + "/uploaded").put(Entity.form(new Form(m)));
                final JSONObject j = new JSONObject(put1.readEntity(String.class));
                if(j.has("error")) {
                  throw new Exception(j.getString("error"));
                }
                // The result pairs the original POST response with the confirmation JSON as text.
                return new ServerResponse<String>(post, j.toString());
              } else {
                return new ServerResponse<String>(s3response);
              }
            } finally {
              // The method closes the stream whether the upload succeeds or throws, so it takes
              // ownership of the stream once it gets this far.
              stream.close();
            }
          } else {
            return new ServerResponse<String>(Response.ok().build());
          }
        } catch (Exception ex) {
        	log.error("Error sending entry", ex);
          // Any failure becomes a 500 response with the exception message in the "reason" header.
          return new ServerResponse<String>(Response.serverError().header("reason", ex.getMessage()).build());
        }
      }
    };
  }

  /**
   * Update entry stored on server
   */
  @Override
  public Task<ServerResponse<String>> updateEntry(final String id, final String hash, final InputStream stream) throws NotLoggedInException {
  	client.checkLogin();
    return new Task<ServerResponse<String>>() {
      @Override
      protected ServerResponse<String> call() throws Exception {
        final MultivaluedStringMap map = new MultivaluedStringMap();
        map.putSingle("id", id);
        map.putSingle("content_hash", hash);
        try {
          // update db entry
          final Response put = client.buildRequest(api_url + "/" + id).put(Entity.form(new Form(map)));
          // Only an "error" key counts as failure here; the HTTP status of the metadata update
          // isn't checked.
          final JSONObject jsonObject = new JSONObject(put.readEntity(String.class));
          if(jsonObject.has("error")) {
            throw new Exception(jsonObject.getString("error"));
          }
          // store file in s3
          final String s3Url = jsonObject.getString("url");
          try {
            // The bytes go as application/octet-stream to the URL that the metadata update
            // returned.
            final Response s3response = client.createS3Target(s3Url).request("application/octet-stream").put(Entity.entity(stream, "application/octet-stream"));
            if(s3response.getStatus() == Response.Status.OK.getStatusCode()) {
              final MultivaluedStringMap m = new MultivaluedStringMap();
              m.putSingle("id", id);
              m.putSingle("content_hash", hash);
  
              final Response put1 = client.buildRequest(api_url + "/" + id + "/uploaded").put(Entity.form(new Form(m)));
              final JSONObject j = new JSONObject(put1.readEntity(String.class));
              if(j.has("error")) {
                throw new Exception(j.getString("error"));
              }
              // Unlike sendEntry, the result carries the confirmation response rather than the
              // first metadata response.
              return new ServerResponse<String>(put1, j.toString());
            } else {
              return new ServerResponse<String>(s3response);
            }
          } finally {
            stream.close();
          }
        } catch (Exception ex) {
          return new ServerResponse<String>(Response.serverError().header("reason", ex).build());
        }
      }
    };
  }

  @Override
  public Task<ServerResponse<String>> renameEntry(final String id, final String oldName, final String newName, final String newPath) throws NotLoggedInException {
  	client.checkLogin();
    return new Task<ServerResponse<String>>() {
      @Override
      protected ServerResponse<String> call() throws Exception {
        MultivaluedStringMap map = new MultivaluedStringMap();
        map.putSingle("id", id);
        map.putSingle("filename", newName);
        // A null newPath renames the entry in place; otherwise the entry also moves to that path,
        // with a leading slash and forward slashes.
        if(newPath != null) {
          map.putSingle("path", "/" + newPath.replaceAll("\\\\", "/"));
        }
        try {
          final Response put = client.buildRequest(api_url + "/" + id).put(Entity.form(new Form(map)));
          final JSONObject jsonObject = new JSONObject(put.readEntity(String.class));
          if(jsonObject.has("error")) {
            throw new Exception(jsonObject.getString("error"));
          }
          
          // check attach directory, update if exists and equal to <filename>-attach
          // get path
          final String filePath = jsonObject.getString("path");
          // Looks in the renamed file's folder for a sibling named after the document name
          // FileUtil extracts from oldName, plus "-attach".
          final Response resp = getList(filePath, FileUtil.extractDocumentName(oldName) + "-attach");
          final String res = resp.readEntity(String.class);

          // Only the first match is renamed, to the document name extracted from newName plus
          // "-attach".
          if(new JSONArray(res).length() > 0) {
            final JSONObject attachDir = new JSONArray(res).getJSONObject(0);
            // get id
            final int attachDirID = attachDir.getInt("id");
            // rename
            map = new MultivaluedStringMap();
            map.putSingle("id", String.valueOf(attachDirID));
            map.putSingle("filename", FileUtil.extractDocumentName(newName) + "-attach");
            final Response attachFolderRenameResp = client.buildRequest(api_url + "/" + String.valueOf(attachDirID)).put(Entity.form(new Form(map)));
            final JSONObject resJson = new JSONObject(attachFolderRenameResp.readEntity(String.class));
            if(resJson.has("error")) {
              throw new Exception(resJson.getString("error"));
            }
          }
          
          // The result is the file's rename response, even when an attachment folder was also
          // renamed.
          return new ServerResponse<String>(put, jsonObject.toString());
        } catch(Exception ex) {
          return new ServerResponse<String>(Response.serverError().header("reason", ex).build());
        }
      }
    };
  }

  @Override
  public Task<ServerResponse<String>> copyEntry(final ProjectEntry entry, final String newName, final String newPath) throws NotLoggedInException {
  	client.checkLogin();
    return new Task< ServerResponse<String> >() {
      @Override
      protected ServerResponse<String> call() throws Exception {
        // The nested tasks are executed synchronously on this worker thread. The first one that
        // fails stops the copy, and its response becomes the copy's result.
        ServerResponse<String> failed;
        // A file is copied as a metadata-only record that keeps the same hash. Any other entry
        // type is copied as a new directory created by sendProject under the entry's user ID.
        if(entry.getEntryType().equals(ProjectEntry.EntryType.FILE)) {
          failed = failedSend(sendEntry(newPath.replaceAll("\\\\", "/"), newName, entry.getHash(), null, "file"));
        } else {
          failed = failedSend(sendProject(entry.getUserID(), newName));
        }
        if(failed != null) {
          return failed;
        }

        // For a file, the source attachment folder is the file path without its document suffix
        // (ignoring case) plus "-attach", so "/users/42/Alpha/notes" plus the suffix becomes
        // "/users/42/Alpha/notes-attach". For a project, it is the project folder itself.
        String entryPath = "/users/" + entry.getPathToEntry(false).toString().replaceAll("\\\\", "/");
        if(entry.getEntryType().equals(ProjectEntry.EntryType.FILE)) {
          entryPath = StringUtils.removeEndIgnoreCase(entryPath, constService.getDocSuffix()) + "-attach";
        }
        String newEntryPath = newPath + "/" + newName;
        if(entry.getEntryType().equals(ProjectEntry.EntryType.FILE)) {
          newEntryPath = StringUtils.removeEndIgnoreCase(newEntryPath, constService.getDocSuffix()) + "-attach";
        }
        // If the listing isn't OK, nothing else is copied, and that listing response becomes the
        // result.
        final Response response = getList(entryPath, null);
        if(response.getStatus() == Response.Status.OK.getStatusCode()) {
          final JSONArray list = new JSONArray(response.readEntity(String.class));
          for (int i = 0; i < list.length(); i++) {
            final JSONObject jsonObject = list.getJSONObject(i);
            // A null content_hash is sent as "0". Each child is recreated as metadata only, with
            // no content upload.
            failed = failedSend(sendEntry(newEntryPath, jsonObject.getString("filename"), jsonObject.get("content_hash") == JSONObject.NULL ? "0" : (String) jsonObject.get("content_hash"), null, jsonObject.getString("file_type")));
            if(failed != null) {
              return failed;
            }
            // Only one level of subdirectory is copied: entries inside a child directory are sent,
            // but their own subdirectories are not listed.
            if(jsonObject.getString("file_type").equals("directory")) {
              // check for attaches
              final Response attachesResp = getList(jsonObject.getString("path") + "/" + jsonObject.getString("filename"), null);

              final JSONArray attaches = new JSONArray(attachesResp.readEntity(String.class));
              for (int j = 0; j < attaches.length(); j++) {
                final JSONObject attach = attaches.getJSONObject(j);
                failed = failedSend(sendEntry(newEntryPath + "/" + jsonObject.getString("filename"), attach.getString("filename"), attach.get("content_hash") == JSONObject.NULL ? "0" : (String) attach.get("content_hash"), null, attach.getString("file_type")));
                if(failed != null) {
                  return failed;
                }
              }
            }
          }
        }
        // When every send succeeded, the result is the listing response.
        return new ServerResponse<String>(response);
      }
    };
  }

  /**
   * Runs a nested send on the calling thread; its response when the send failed, else null.
   */
  private static ServerResponse<String> failedSend(Task<ServerResponse<String>> send) throws Exception {
    send.run();
    // A send counts as successful only when its status is in the 2xx family.
    return send.get().getResponse().getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL) ? null : send.get();
  }

  @Override
  public Task<ServerResponse<InputStream>> retrieveEntry(final String id) throws NotLoggedInException {
  	client.checkLogin();
    return new Task<ServerResponse<InputStream>>() {
      @Override
      protected ServerResponse<InputStream> call() throws Exception {
        // First fetches the entry's metadata, which holds the storage URL.
        Response response = client.buildRequest(api_url + "/" + id).get();
        if(response.getStatus() == Response.Status.OK.getStatusCode()) {
          final JSONObject jsonObject = new JSONObject(response.readEntity(String.class));
          if(jsonObject.has("error")) {
            // This exception isn't caught, so the task ends FAILED instead of returning a
            // ServerResponse.
            throw new Exception(jsonObject.getString("error"));
          }
          final String s3url = jsonObject.getString("url");
          log.info("Retrieving " + id + " from S3 storage");
          Response resp = client.createS3Target(s3url).request().get();
          if(resp.getStatus() == Response.Status.OK.getStatusCode()) {
            final InputStream stream = resp.readEntity(InputStream.class);
            if(stream != null) {
            	log.info("Retrieving " + id + " successfull " + resp.toString());
              // The stream is returned open, and the caller must close it. The response attached
              // is the metadata response, not the storage response.
              return new ServerResponse<InputStream>(response, stream);
            } else {
            	log.info("Retrieving " + id + " failed " + resp.toString());
              return new ServerResponse<InputStream>(Response.serverError().header("reason", "Can't receive file from S3 storage").build());
            }
          } else {
            return new ServerResponse<InputStream>(resp);
          }
        } else {
          return new ServerResponse<InputStream>(response);
        }
      }
    };
  }

  @Override
  public Task<ServerResponse> removeEntry(final String id) throws NotLoggedInException {
  	client.checkLogin();
    return new Task<ServerResponse>() {
      @Override
      protected ServerResponse call() throws Exception {
        try {
          // The server's response is passed through whatever its status; only an exception is
          // turned into a 500.
          final Response delete = client.buildRequest(api_url + "/" + id).delete();
          return new ServerResponse(delete);
        } catch (Exception ex) {
          return new ServerResponse(Response.serverError().header("reason", ex).build());
        }
      }
    };
  }

  @Override
  public Task<ServerResponse<List<JSONObject>>> loadProjectsList(final String userID) throws NotLoggedInException {
  	client.checkLogin();
    return new Task< ServerResponse<List<JSONObject>> >() {
      @Override
      protected ServerResponse<List<JSONObject>> call() throws Exception {
        final HashMap<String, String> params = new HashMap<>();
        // A null userID lists the "/users" root, while a given ID lists "/users/{id}".
        params.put("path", "/users" + (userID != null ? "/" + userID : ""));
        try {
        	
          final Response response = client.buildRequest(api_url, params).get();
          if(response.getStatus() == Response.Status.OK.getStatusCode()) {
            final JSONArray list = new JSONArray(response.readEntity(String.class));
            final List<JSONObject> users = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
              final JSONObject jsonObject = list.getJSONObject(i);
              final String filename = jsonObject.getString("filename");
              if(jsonObject.getString("file_type").equals("directory")) {
                // Inside a user's folder, every directory is kept. At the root, only numeric names
                // or the samples project are kept, so "42" stays and "tmp" is dropped.
                if(userID != null || StringUtils.isNumeric(filename) || filename.equals(Const.SAMPLES_PROJECT_NAME)) {
                  users.add(jsonObject);
                }
              }
            }
            return new ServerResponse<List<JSONObject>>(response, users);
          } else {
            return new ServerResponse<List<JSONObject>>(response);
          }
        } catch(Exception ex) {
          return new ServerResponse<List<JSONObject>>(Response.serverError().header("reason", ex).build());
        }
      }
    };
  }

  @Override
  public Task<ServerResponse<String>> sendProject(String userID, final String project) throws NotLoggedInException {
  	client.checkLogin();
    final MultivaluedStringMap map = new MultivaluedStringMap();
    // The form is built on the caller's thread. Its path is "/" plus the user ID, for example
    // "/42", with no "/users" prefix.
    map.putSingle("path", "/" + userID);
    map.putSingle("filename", project);
    map.putSingle("file_type", "directory");
    map.putSingle("content_hash", "0");
    return new Task<ServerResponse<String>>() {
      @Override
      protected ServerResponse<String> call() throws Exception {
        try {
          final Response post = client.buildRequest(api_url).post(Entity.form(new Form(map)));
          // The body is returned as it is without checking for an "error" key, so failedSend
          // judges this send by HTTP status alone.
          return new ServerResponse<String>(post, post.readEntity(String.class));
        } catch(Exception ex) {
          return new ServerResponse<String>(Response.serverError().header("reason", ex).build());
        }
      }
    };
  }

  @Override
  public Task<ServerResponse<List<JSONObject>>> getAttachesList(final String path) throws NotLoggedInException {
  	client.checkLogin();
    return new Task< ServerResponse<List<JSONObject>> >() {
      @Override
      protected ServerResponse<List<JSONObject>> call() throws Exception {
        // Lists the contents stored under "/users/" plus the given path.
        final Response response = getList("/users/" + path.replaceAll("\\\\", "/"), null);
        if(response.getStatus() == Response.Status.OK.getStatusCode()) {
          final List<JSONObject> res = new ArrayList<>();
          // check for attach dir
          final JSONArray attachFolder = new JSONArray(getList("/users/" + Paths.get(path).getParent().toString().replaceAll("\\\\", "/"), Paths.get(path).getFileName().toString()).readEntity(String.class));
          if(attachFolder.length() > 0) {
            res.add(attachFolder.getJSONObject(0));
          }
          // If the filter matches more than one entry, only the first is used and a warning is
          // logged.
          if(attachFolder.length() > 1) {
            log.warn("Possible incorrect attach folder structure for file " + path);
          }

          final JSONArray list = new JSONArray(response.readEntity(String.class));
          for(int i = 0; i < list.length(); i++) {
            final JSONObject jsonObject = list.getJSONObject(i);
            if(jsonObject.getString("file_type").equals("file")) {
              res.add(jsonObject);
            }
          }
          return new ServerResponse<List<JSONObject>>(response, res);
        } else {
          return new ServerResponse<List<JSONObject>>(response);
        }
      }
    };
  }

  @Override
  public Properties getUsersList() throws NotLoggedInException { 
  	client.checkLogin();
  	// Unlike the other calls, this runs the lookup right away on the caller's thread.
  	return client.getUsers(); 
  }

  @Override
  public String getCurrentUserID() {
    // Reads the ID from the local login context without a server call.
    return Long.toString(LoginContext.inst().getCurrentUserId());
  }
}
