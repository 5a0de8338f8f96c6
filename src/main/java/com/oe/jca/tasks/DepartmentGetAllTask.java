/*
 * Fetches every department (people group) from the server, 100 per page, and returns them all in
 * one list.
 */
package com.oe.jca.tasks;

import com.oe.common.model.LoginContext;
import com.oe.common.tasks.CommonTask;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.LoginTaskUtil;
import com.oe.jca.model.references.Department;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DepartmentGetAllTask extends CommonTask<List<Department>>
{
    private static final Logger log = LoggerFactory.getLogger(DepartmentGetAllTask.class);

    public DepartmentGetAllTask()
    {
        super("DepartmentGetAllTask", "get");
    }

    
    @Override public List<Department> call() throws Exception
    {        
        String URL = "/v1/people_groups";

        HashMap<String, String> map = new HashMap<>();
        map.put("page_size", URLEncoder.encode("100", "UTF-8"));
        
        LoginTaskUtil.freshenAuthenticated(); // force user up to date
        
        String authToken = LoginContext.inst().getAuthUser().getAuthToken();
        
        List<Department> departments = new ArrayList<>();
        JSONArray array;
        // The page number is incremented before each request, so counting starts at page 1.
        int page_num = 0;
        do
        {
            map.put("page_number", URLEncoder.encode(String.valueOf(++page_num), "UTF-8"));
            Response response = HttpUtil.buildRequest(URL, map, authToken).get();

            // The server answers with a bare JSON array. Wrapping it as the value of key mykey
            // lets JSONObject parse it so that getJSONArray can read it back.
            String result = "{mykey:" + HttpUtil.getResult(response) + "}";
            JSONObject json = new JSONObject(result);
            array = json.getJSONArray("mykey");
            departments.addAll(Department.toList(array));
        } while (array.length() == 100);
        return departments;
    }
}
