/*
 * Wraps UserRequestManyTask for a single e-mail and turns a reported failure into an exception.
 * The task's own failure handling then shows that text as the error.
 */
package com.oe.common.tasks;

import com.oe.jca.tasks.UserRequestManyTask;

import java.util.Collections;

/**
 * Requests an account for one e-mail, with the manager's e-mail, the role's id and the sign-in
 * provider; it then awaits approval. The request itself is UserRequestManyTask's (PUT
 * /v1/users/new_user_request).
 */
public class RequestNewUserTask extends CommonTask<Void> {
    private final String email;
    private final String managerEmail;
    private final long roleId;
    private final String provider;

    public RequestNewUserTask(String email, String managerEmail, long roleId, String provider) {
        super("RequestNewUserTask", "request");
        this.email = email;
        this.managerEmail = managerEmail;
        this.roleId = roleId;
        this.provider = provider;
    }

    @Override
    public Void call() throws Exception {
        UserRequestManyTask task = new UserRequestManyTask(Collections.singletonList(email), managerEmail, roleId, provider);
        // The inner task's call runs directly on this thread, not as a scheduled task, so it takes
        // part in no lock waiting of its own.
        task.call();
        // A non-empty failure list means the one e-mail was refused; the exception's message
        // becomes this task's message through CommonTask.
        if (!task.getFailures().isEmpty()) {
            throw new Exception("The new user request for " + email + " was not accepted.");
        }
        return null;
    }
}
