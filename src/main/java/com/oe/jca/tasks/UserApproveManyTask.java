/*
 * Approves a batch of users one at a time with a PUT to each user's approve path, sending an empty
 * form body. Each user's e-mail is sorted into a success list or a failure list, and these are
 * read through the getters once call() returns. An error for one user does not stop the rest of
 * the batch.
 */
package com.oe.jca.tasks;

import com.oe.common.model.LoginContext;
import com.oe.common.tasks.CommonTask;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.LoginTaskUtil;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.internal.util.collection.MultivaluedStringMap;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserApproveManyTask extends CommonTask<Void> {
  private static final Logger log = LoggerFactory.getLogger(UserApproveManyTask.class);

  /**
   * Runs parallel to userIds: the e-mail at index i labels the user id at index i in the results,
   * so emails must be at least as long as userIds.
   */
  private List<String> emails;
  private List<Long> userIds;

  private List<String> successes = new ArrayList<>();
  private List<String> failures = new ArrayList<>();

  public UserApproveManyTask(List<String> emails, List<Long> userIds) {
    super("UserApproveManyTask", "test");
    this.emails = emails;
    this.userIds = userIds;
  }

  @Override
  public Void call() throws Exception {
    // Walks userIds, not emails; with userIds [5, 9] and emails [a, b], user 5 is recorded under a
    // and user 9 under b.
    for (int i = 0; i < userIds.size(); i++) {
      try {
        String URL = "/v1/users/" + userIds.get(i) + "/approve";

        MultivaluedStringMap map = new MultivaluedStringMap();

        // Refreshed inside the loop, once per user, so a long batch keeps using a current token.
        LoginTaskUtil.freshenAuthenticated();
        String authToken = LoginContext.inst().getAuthUser().getAuthToken();
        Response response = HttpUtil.buildRequest(URL, authToken).put(Entity.form(new Form(map)));

        String result = HttpUtil.getResult(response, true);
        JSONObject json = new JSONObject(result); 
        boolean successful = json != null;

        if (successful) {
          successes.add(emails.get(i));
        } else {
          failures.add(emails.get(i));
        }
      } catch (Exception ex) {
        // Any exception for this user, whether from the request or from parsing, records the
        // e-mail as a failure, prints the stack trace and moves on to the next user.
        failures.add(emails.get(i));
        ex.printStackTrace();
      }
    }
    return null;
  }

  public List<String> getSuccesses() {
    return successes;
  }

  public List<String> getFailures() {
    return failures;
  }

}
