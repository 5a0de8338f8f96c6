package com.oe.common.tasks;

import com.oe.jca.tasks.UserRequestManyTask;

import java.util.Collections;

/**
 * Requests an account for one e-mail, with the manager's e-mail; it then awaits approval. The
 * request itself is UserRequestManyTask's (PUT /v1/users/new_user_request).
 */
public class RequestNewUserTask extends CommonTask<Void> {
    private final String email;
    private final String managerEmail;

    public RequestNewUserTask(String email, String managerEmail) {
        super("RequestNewUserTask", "request");
        this.email = email;
        this.managerEmail = managerEmail;
    }

    @Override
    public Void call() throws Exception {
        UserRequestManyTask task = new UserRequestManyTask(Collections.singletonList(email), managerEmail);
        task.call();
        if (!task.getFailures().isEmpty()) {
            throw new Exception("The new user request for " + email + " was not accepted.");
        }
        return null;
    }
}
