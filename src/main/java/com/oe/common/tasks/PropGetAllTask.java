/*
 * Refreshes the user session, sends a GET for the global properties and turns the returned array
 * into a HashMap. No filtering or merging is done; every element becomes one map entry.
 */
package com.oe.common.tasks;

import com.oe.common.model.LoginContext;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.LoginTaskUtil;

import java.util.HashMap;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the server's global properties as key → text: GET /v1/global_properties, an array of
 * {"key", "string_value", …}, with the user's session.
 */
public class PropGetAllTask extends CommonTask<HashMap<String, String>> {

    public PropGetAllTask() {
        super("PropGetAllTask", "get");
    }

    @Override
    public HashMap<String, String> call() throws Exception {
        LoginTaskUtil.freshenAuthenticated();
        String authToken = LoginContext.inst().getAuthUser().getAuthToken();
        Response response = HttpUtil.buildRequest("/v1/global_properties", authToken).get();

        // The body is a bare JSON array; wrapped under a key so JSONObject can parse it.
        JSONArray array = new JSONObject("{mykey:" + HttpUtil.getResult(response) + "}").getJSONArray("mykey");
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject prop = array.getJSONObject(i);
            // A missing string_value maps to null, a missing key throws and fails the task, and
            // for a duplicate key the later element wins.
            map.put(prop.getString("key"), prop.optString("string_value", null));
        }
        return map;
    }
}
