/*
 * Loads the first page of roles, up to 100, and keeps them inside the task instead of returning
 * them. call() returns null, and listRoles() hands back the list afterwards; before call() runs,
 * it gives an empty list.
 */
package com.oe.jca.tasks;

import com.oe.common.model.LoginContext;
import com.oe.common.model.Role;
import com.oe.common.tasks.CommonTask;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.LoginTaskUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoleListAllTask extends CommonTask<Void> {
  @SuppressWarnings("unused")
  private static final Logger log = LoggerFactory.getLogger(RoleListAllTask.class); 
  
  /**
   * Starts empty and is replaced, not appended to, by each run of call().
   */
  private List<Role> roles = new ArrayList<>();
  
  public RoleListAllTask() {
    super("RoleListAllTask", "list");
  }
  
  @Override
  public Void call() throws Exception {
    
    String URL = "/v1/roles";
    
    HashMap<String, String> map = new HashMap<String, String>();
    map.put("page_size", URLEncoder.encode("100", "UTF-8"));
    map.put("page_number", URLEncoder.encode("1", "UTF-8"));
    
    LoginTaskUtil.freshenAuthenticated();
    String authToken = LoginContext.inst().getAuthUser().getAuthToken();
    Response response = HttpUtil.buildRequest(URL, map, authToken).get();
    
    // Uses the same wrapping as the other list tasks: a reply of [..] becomes {mykey:[..]}, so the
    // top-level array can be taken out with getJSONArray.
    String result = "{mykey:" + HttpUtil.getResult(response) + "}";
    
    JSONObject json = new JSONObject(result);
    JSONArray array = json.getJSONArray("mykey");    
    roles = Role.toList(array);
    
    return null;
  }
    
  /**
   * Returns the task's own list object, so the caller and the task share it.
   */
  public List<Role> listRoles() {
    return roles;
  }
}
