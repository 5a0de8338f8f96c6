/*
 * Saves a Role to the server and returns a Role built from the server's JSON reply. A non-zero id
 * updates the existing role with a PUT to that role's own path, and an id of 0 creates a new role
 * with a POST.
 */
package com.oe.jca.tasks;

import com.oe.common.model.LoginContext;
import com.oe.common.model.Role;
import com.oe.common.tasks.CommonTask;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.LoginTaskUtil;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoleWriteTask extends CommonTask<Role> {
  @SuppressWarnings("unused")
  private static final Logger log = LoggerFactory.getLogger(RoleWriteTask.class); 

  private Role role;

  public RoleWriteTask(Role role) {
    super("RoleWriteTask", "write", role.getName());
    this.role = role;
    // The role object itself serves as the lock object handed to CommonTask.
    setLockObject(role);
  }

  @Override
  public Role call() throws Exception {

    String URL = "/v1/roles/";
    JSONObject params = role.toJson();

    LoginTaskUtil.freshenAuthenticated();
    String authToken = LoginContext.inst().getAuthUser().getAuthToken();
    Response response;
    // For example, id 7 sends a PUT to /v1/roles/7 with "id":7 added to the body, while id 0 sends
    // the body unchanged by POST.
    if (role.getId() != 0) {
      params.put("id", role.getId());
      URL = URL + role.getId();
      response = HttpUtil.buildRequest(URL, authToken).put(Entity.entity(params.toString(), MediaType.APPLICATION_JSON));
    } else {
      response = HttpUtil.buildRequest("v1/roles", authToken).post(Entity.entity(params.toString(), MediaType.APPLICATION_JSON));
    }

    // The reply is parsed as a single JSON object, so the Role returned is the server's copy, not
    // the object that was passed in.
    String result = HttpUtil.getResult(response, true);
    return new Role(new JSONObject(result));
  }
}
