/*
 * Sends a new-user request for each e-mail in a list, one at a time, using the unauthenticated
 * login rather than a signed-in user's. An optional manager e-mail, role id and provider are added
 * to every request when they are set. Each e-mail is recorded as a success or a failure, and the
 * results are read through the getters after call() returns. An error on one e-mail does not stop
 * the rest.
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

public class UserRequestManyTask extends CommonTask<Void> {
  private static final Logger log = LoggerFactory.getLogger(UserRequestManyTask.class);

  private List<String> emails;
  private String managerEmail;
  private long roleId;
  private String provider;

  private List<String> successes = new ArrayList<>();
  private List<String> failures = new ArrayList<>();

  /**
   * This constructor leaves the manager e-mail and provider null and the role id 0, so none of the
   * three is sent.
   */
  public UserRequestManyTask(List<String> emails) {
    super("UserRequestManyTask", "test");
    this.emails = emails;
  }

  public UserRequestManyTask(List<String> emails, String managerEmail, long roleId, String provider) {
    this(emails);
    this.managerEmail = managerEmail;
    this.roleId = roleId;
    this.provider = provider;
  }

  @Override
  public Void call() throws Exception {
    String URL = "/v1/users/new_user_request";
    for (int i = 0; i < emails.size(); i++) {
      try {
        MultivaluedStringMap map = new MultivaluedStringMap();
        map.putSingle("email", emails.get(i));
        if (managerEmail != null && !managerEmail.isBlank()) {
          map.putSingle("manager_email", managerEmail.trim());
        }
        // A role id of 0 (none chosen) is left out.
        if (roleId != 0) {
          map.putSingle("role_id", String.valueOf(roleId));
        }
        if (provider != null) {
          map.putSingle("provider", provider);
        }

        // Uses the unauthenticated login and its token, refreshed once per e-mail, not the
        // signed-in user's.
        LoginTaskUtil.freshenUnauthenticated();
        String authToken = LoginContext.inst().getUnAuthUser().getAuthToken();
        Response response = HttpUtil.buildRequest(URL, authToken).put(Entity.form(new Form(map)));

        String result = HttpUtil.getResult(response, true);
        JSONObject json = new JSONObject(result); 
        String emailConfirmed = (String)json.get("email");
        boolean successful = emails.get(i).equalsIgnoreCase(emailConfirmed);

        if (successful) {
          successes.add(emails.get(i));
        } else {
          failures.add(emails.get(i));
        }
      } catch (Exception ex) {
        // Any exception for this e-mail, including a reply with no email key or a non-string
        // value, records it as a failure; nothing is printed.
        failures.add(emails.get(i));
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
