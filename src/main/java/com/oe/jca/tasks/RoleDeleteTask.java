/*
 * Deletes one role on the server by its id, acting as the logged-in user, and returns nothing.
 */
package com.oe.jca.tasks;

import com.oe.common.model.LoginContext;
import com.oe.common.tasks.CommonTask;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.LoginTaskUtil;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoleDeleteTask extends CommonTask<Void> {
  @SuppressWarnings("unused")
  private static final Logger log = LoggerFactory.getLogger(RoleDeleteTask.class); 
  
  private long id;
  
  public RoleDeleteTask(long id) {
    super("RoleDeleteTask", "delete", String.valueOf(id));
    this.id = id;
    // Hands the id to CommonTask as this task's lock object.
    setLockObject(id);
  }
  
  @Override
  protected Void call() throws Exception {
    
    String URL = "/v1/roles/" + id;

    // Refreshes the authenticated login first so that the token read next is current.
    LoginTaskUtil.freshenAuthenticated();
    String authToken = LoginContext.inst().getAuthUser().getAuthToken();
    Response response = HttpUtil.buildRequest(URL, authToken).delete();
    
    // The body that comes back is not used, so only the request itself and any exception it raises
    // matter to callers.
    HttpUtil.getResult(response, true);
    return null;

  }

}
