/*
 * Immutable entry that keeps its path relative to the projects root. On each call it can resolve
 * the path of the local copy from the user.home system property and the project.home.path setting.
 */
package com.oe.common.ui.projects;

import com.oe.common.services.IPropertyService;
import com.oe.common.util.ServiceUtil;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * A file or a project folder in a user's project tree.
 */
public class ProjectEntry {

    public enum EntryType {
        FILE, PROJECT
    }

    private final EntryType entryType;
    private final String userID;
    private final String hash;
    private final Path path;

    /**
     * @param path relative to the projects root: user id, project, then file name for a file
     */
    public ProjectEntry(EntryType entryType, String userID, String hash, Path path) {
        this.entryType = entryType;
        this.userID = userID;
        this.hash = hash;
        this.path = path;
    }

    public EntryType getEntryType() {
        return entryType;
    }

    public String getHash() {
        return hash;
    }

    public String getUserID() {
        return userID;
    }

    /**
     * @param local false for the path relative to the projects root (as on the server), true for
     *              the path of the local copy under the user's home and project.home.path
     */
    public Path getPathToEntry(boolean local) {
        if (!local) {
            return path;
        }
        String home = ServiceUtil.get(IPropertyService.class).get("project.home.path");
        // Example: user.home "/home/u", project.home.path "oe" and path "u1/p1/a.xml" give
        // /home/u/oe/u1/p1/a.xml. If path were absolute, resolve would return it as it is.
        return Paths.get(System.getProperty("user.home"), home).resolve(path);
    }
}
