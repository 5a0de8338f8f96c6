/*
 * Fetches the locations on the first server page, up to 100, and returns them as a list.
 */
package com.oe.jca.tasks;

import com.oe.common.model.LoginContext;
import com.oe.common.tasks.CommonTask;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.LoginTaskUtil;
import com.oe.jca.model.references.Location;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationGetAllTask extends CommonTask<List<Location>>
{
    private static final Logger log = LoggerFactory.getLogger(LocationGetAllTask.class);

    public LocationGetAllTask()
    {
        super("LocationGetAllTask", "get");
    }

    
    @Override public List<Location> call() throws Exception
    {        
        String URL = "/v1/locations";

        HashMap<String, String> map = new HashMap<>();
        map.put("page_size", URLEncoder.encode("100", "UTF-8"));
        // Only page 1 is requested, so locations beyond the first page of 100 are not returned.
        map.put("page_number", URLEncoder.encode("1", "UTF-8"));
        
        LoginTaskUtil.freshenAuthenticated(); // force user up to date
        
        String authToken = LoginContext.inst().getAuthUser().getAuthToken();
        
        Response response = HttpUtil.buildRequest(URL, map, authToken).get();

        // The bare array reply is wrapped under mykey so that JSONObject can parse it and the
        // array can be taken back out.
        String result = "{mykey:" + HttpUtil.getResult(response) + "}";
        JSONObject json = new JSONObject(result);
        JSONArray array = json.getJSONArray("mykey");
        return Location.toList(array);
    }
}
