/*
 * A process-wide singleton holding the ProjectServer given to setServer. getCurrentUserID
 * delegates to that server, and loginUser delegates to the RestClient's login check.
 */
package com.oe.common.project;

import com.oe.common.services.NotLoggedInException;
import com.oe.common.services.RestClient;

/**
 * Process-wide link between the project manager and the project server in use.
 */
public class ProjectPresenter {
    private static final ProjectPresenter instance = new ProjectPresenter();

    /**
     * Null until setServer runs; calling getCurrentUserID before then throws NullPointerException.
     */
    private ProjectServer server;

    public static ProjectPresenter inst() {
        return instance;
    }

    private ProjectPresenter() {
    }

    public void setServer(ProjectServer server) {
        this.server = server;
    }

    public String getCurrentUserID() {
        return server.getCurrentUserID();
    }

    /**
     * Asks for credentials until the user is logged in; throws when the user gives up.
     */
    public void loginUser() throws NotLoggedInException {
        RestClient.getInstance().checkLogin();
    }
}
