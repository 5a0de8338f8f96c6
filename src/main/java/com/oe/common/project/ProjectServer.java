/*
 * Declares what the project manager needs from a server: listing, uploading, updating, renaming,
 * copying, downloading and removing entries, plus project lists, attachments and users. Each task
 * yields a ServerResponse that pairs the HTTP response with a typed body. The caller starts the
 * task and reads the result once it has run.
 */
package com.oe.common.project;

import com.oe.common.services.NotLoggedInException;
import com.oe.common.ui.projects.ProjectEntry;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import javafx.concurrent.Task;

import org.json.JSONObject;

/**
 * The server side of projects: folders and files kept per user. Each call checks the login first
 * and returns an unstarted task that does the work.
 */
public interface ProjectServer {

    Task<ServerResponse<List<JSONObject>>> retrieveEntries(String userID, String project) throws NotLoggedInException;

    Task<ServerResponse<String>> sendEntry(String path, String entryName, String hash, InputStream stream, String type) throws NotLoggedInException;

    Task<ServerResponse<String>> updateEntry(String id, String hash, InputStream stream) throws NotLoggedInException;

    Task<ServerResponse<String>> renameEntry(String id, String oldName, String newName, String newPath) throws NotLoggedInException;

    Task<ServerResponse<String>> copyEntry(ProjectEntry entry, String newName, String newPath) throws NotLoggedInException;

    Task<ServerResponse<InputStream>> retrieveEntry(String id) throws NotLoggedInException;

    /**
     * Uses the raw ServerResponse type because removal returns no typed body.
     */
    Task<ServerResponse> removeEntry(String id) throws NotLoggedInException;

    Task<ServerResponse<List<JSONObject>>> loadProjectsList(String userID) throws NotLoggedInException;

    Task<ServerResponse<String>> sendProject(String userID, String project) throws NotLoggedInException;

    Task<ServerResponse<List<JSONObject>>> getAttachesList(String path) throws NotLoggedInException;

    /**
     * User id → display name.
     */
    Properties getUsersList() throws NotLoggedInException;

    /**
     * Unlike the other methods, it declares no NotLoggedInException and so cannot throw it.
     */
    String getCurrentUserID();
}
