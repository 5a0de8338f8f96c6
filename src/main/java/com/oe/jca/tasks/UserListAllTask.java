/*
 * Fetches all users from the users endpoint as the logged-in user and returns them as User
 * objects. Unlike the role and organization lists, it sends no paging parameters.
 */
package com.oe.jca.tasks;

import com.oe.common.model.LoginContext;
import com.oe.common.model.User;
import com.oe.common.tasks.CommonTask;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.LoginTaskUtil;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserListAllTask extends CommonTask<List<User>> {
  @SuppressWarnings("unused")
  private static final Logger log = LoggerFactory.getLogger(UserListAllTask.class); 
  private List<User> users = new ArrayList<>();

  public UserListAllTask() {
    super("UserListAllTask", "list");
  }

  @Override
  public List<User> call() throws Exception {

    String URL = "/v1/users";

    // Refreshed before the token is read so that the request carries a current token.
    LoginTaskUtil.freshenAuthenticated();
    String authToken = LoginContext.inst().getAuthUser().getAuthToken();
    Response response = HttpUtil.buildRequest(URL, authToken).get();

    // A reply of [{..}] is wrapped into {mykey:[{..}]} so that the top-level JSON array can be
    // taken out with getJSONArray.
    String result = "{mykey:" + HttpUtil.getResult(response) + "}";

    JSONObject json = new JSONObject(result);
    JSONArray array = json.getJSONArray("mykey");
    return User.toList(array);
  }
}
