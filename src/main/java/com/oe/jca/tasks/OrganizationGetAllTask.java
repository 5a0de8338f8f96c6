/*
 * Fetches the first page of organizations from the organizations endpoint as the logged-in user
 * and returns them as Organization objects. The raw reply is wrapped so that org.json can read its
 * top-level JSON array through a JSONObject.
 */
package com.oe.jca.tasks;

import com.oe.common.model.LoginContext;
import com.oe.common.tasks.CommonTask;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.LoginTaskUtil;
import com.oe.jca.model.references.Organization;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrganizationGetAllTask extends CommonTask<List<Organization>> {
  @SuppressWarnings("unused")
  private static final Logger log = LoggerFactory.getLogger(OrganizationGetAllTask.class); 
  
  public OrganizationGetAllTask() {
    super("OrganizationGetAllTask", "get");
  }
  
  @Override
  public List<Organization> call() throws Exception {
    
    String URL = "/v1/organizations";
    
    HashMap<String, String> map = new HashMap<String, String>();
    // Paging is fixed at page 1 with a page size of 100, so at most the first 100 organizations
    // come back.
    map.put("page_size", URLEncoder.encode("100", "UTF-8"));
    map.put("page_number", URLEncoder.encode("1", "UTF-8"));
    
    // Runs before the token is read so that the token taken from LoginContext is current.
    LoginTaskUtil.freshenAuthenticated();
    String authToken = LoginContext.inst().getAuthUser().getAuthToken();
    Response response = HttpUtil.buildRequest(URL, map, authToken).get();
    
    // The reply is a JSON array, so a reply of [{...},{...}] becomes {mykey:[{...},{...}]}, which
    // org.json parses because it accepts unquoted keys.
    String result = "{mykey:" + HttpUtil.getResult(response) + "}";
    JSONObject json = new JSONObject(result);
    JSONArray array = json.getJSONArray("mykey");
    return Organization.toList(array);
  }

}
