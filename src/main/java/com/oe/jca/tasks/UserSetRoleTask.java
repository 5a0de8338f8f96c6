/*
 * Assigns one role to one user, acting as the logged-in user. It sends a PUT to that user's
 * set_role path with a JSON body holding both ids, and returns nothing.
 */
package com.oe.jca.tasks;

import com.oe.common.model.LoginContext;
import com.oe.common.tasks.CommonTask;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.LoginTaskUtil;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserSetRoleTask extends CommonTask<Void> {
  private static final Logger log = LoggerFactory.getLogger(UserSetRoleTask.class);

  private long userId;
  private long roleId;

  public UserSetRoleTask(long userId, long roleId) {
    // The third super argument joins both ids, so user 12 with role 3 gives "12-3".
    super("UserSetRoleTask", "set", "" + userId + "-" + roleId);
    this.userId = userId;
    this.roleId = roleId;
  }

  @Override
  public Void call() throws Exception {

    LoginTaskUtil.freshenAuthenticated();
    String authToken = LoginContext.inst().getAuthUser().getAuthToken();

    JSONObject p = new JSONObject();
    p.put("id", userId);
    p.put("role_id", roleId);
    
    String SET_ROLE = "/v1/users/" + userId +"/set_role" ;

    // The one-argument getResult is used here, and the body it returns is discarded.
    HttpUtil.getResult(HttpUtil.buildRequest(SET_ROLE, authToken)
        .put(Entity.entity(p.toString(), MediaType.APPLICATION_JSON)));
    
    return null;
  }
}
