/*
 * Fetches role names with the unauthenticated user's token and keeps them for listRoles; call
 * itself returns null.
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

public class ListRoleNamesTask extends CommonTask<Void>
{
    private static final Logger log = LoggerFactory.getLogger(ListRoleNamesTask.class);
    private List<Role> roles = new ArrayList<>();


    public ListRoleNamesTask()
    {
        super("ListRoleNamesTask", "get");
    }

    
    @Override
    protected Void call() throws Exception
    {
        String URL = "/v1/roles/names";

        HashMap<String, String> map = new HashMap<>();
        map.put("page_size", URLEncoder.encode("100", "UTF-8"));
        // Only page 1 with a page size of 100 is requested, so at most one page of roles is read.
        map.put("page_number", URLEncoder.encode("1", "UTF-8"));

        // Unlike the other tasks here, this one refreshes and uses the unauthenticated user rather
        // than the authenticated one.
        LoginTaskUtil.freshenUnauthenticated(); // force user up to date

        String authToken = LoginContext.inst().getUnAuthUser().getAuthToken();

        Response response = HttpUtil.buildRequest(URL, map, authToken).get();

        // Make correct JSon array out of returned list
        String result = "{mykey:" + HttpUtil.getResult(response) + "}";
        JSONObject json = new JSONObject(result);
        JSONArray array = json.getJSONArray("mykey");

        // The field is replaced as a whole, so listRoles returns the empty initial list until call
        // has completed.
        roles = Role.toList(array);

        return null;
    }

    public List<Role> listRoles()
    {
        return roles;
    }
}
