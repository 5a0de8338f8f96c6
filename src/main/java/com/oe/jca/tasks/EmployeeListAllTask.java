/*
 * Fetches every employee from the server 100 at a time, collecting them into a list and
 * registering each one with the document manager.
 */
package com.oe.jca.tasks;

import com.oe.common.model.LoginContext;
import com.oe.common.tasks.CommonTask;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.LoginTaskUtil;
import com.oe.jca.model.EmployeeInfo;
import com.oe.jca.services.JcaDocumentManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmployeeListAllTask extends CommonTask<List<EmployeeInfo>>
{
    private static final Logger log = LoggerFactory.getLogger(EmployeeListAllTask.class);
    /**
     * call fills this list and also returns it. It is created once per task instance, so a second
     * call on the same instance would append to the same list.
     */
    private List<EmployeeInfo> employees = new ArrayList<>();
    
    public EmployeeListAllTask()
    {
        super("Employees", "list");
    }

    
    @Override public List<EmployeeInfo> call() throws Exception
    {        
        String URL = "/v1/people";

        LoginTaskUtil.freshenAuthenticated(); // force user up to date
        
        String authToken = LoginContext.inst().getAuthUser().getAuthToken();
        
        // page_size is both the request parameter and the loop's stop test, so the two always
        // agree.
        int page_size = 100,
            page_num = 0;
        
        HashMap<String, String> map = new HashMap<>();
        map.put("page_size", URLEncoder.encode(String.valueOf(page_size), "UTF-8"));      
        
        JSONArray array;
        do
        {
            page_num++;
            map.put("page_number", URLEncoder.encode(String.valueOf(page_num), "UTF-8"));      

            Response response = HttpUtil.buildRequest(URL, map, authToken).get();

            String result = HttpUtil.getResult(response);
            array = new JSONArray(result);
            // Each employee is both collected and put into the document manager, so a later
            // EmployeeGetTask for that id finds it there.
            array.forEach(obj ->
                          {
                              EmployeeInfo e = new EmployeeInfo((JSONObject)obj);
                              employees.add(e);
                              JcaDocumentManager.inst().putEmployee(e);
                          });

            
        } while (array.length() == page_size);

        return employees;
    }
}
