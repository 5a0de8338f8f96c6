/*
 * Returns one employee by server id. It takes the employee from the document manager's cache when
 * present, and otherwise fetches it and caches it.
 */
package com.oe.jca.tasks;

import com.oe.common.model.LoginContext;
import com.oe.common.tasks.CommonTask;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.LoginTaskUtil;
import com.oe.jca.model.EmployeeInfo;
import com.oe.jca.services.JcaDocumentManager;

import javax.ws.rs.core.Response;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmployeeGetTask extends CommonTask<EmployeeInfo>
{
    private static final Logger log = LoggerFactory.getLogger(EmployeeGetTask.class);
    private long id;

    public EmployeeGetTask(long id)
    {
        super("Employee", "get", String.valueOf(id));
        this.id = id;
    }

    
    @Override public EmployeeInfo call() throws Exception
    {
        // fetch from cache
        EmployeeInfo employee = JcaDocumentManager.inst().getEmployee(Long.toString(id));
        // The cache is queried with the decimal string of the id, and a hit skips both the login
        // refresh and the network request.
        if (employee != null)
        {
            return employee;
        }
        
        String URL = "/v1/people/" + id;

        LoginTaskUtil.freshenAuthenticated(); // force user up to date
        
        String authToken = LoginContext.inst().getAuthUser().getAuthToken();
        
        Response response = HttpUtil.buildRequest(URL, authToken).get();

        String result = HttpUtil.getResult(response);
        
        JSONObject json = new JSONObject(result);
        
        EmployeeInfo employeeInfo = new EmployeeInfo(json);        
        // The fetched employee is stored so that a later request for the same id is served from
        // the cache.
        JcaDocumentManager.inst().putEmployee(employeeInfo);        
        return employeeInfo;
    }
}
