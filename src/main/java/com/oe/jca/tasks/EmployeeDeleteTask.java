/*
 * Deletes one employee on the server and, only when the delete succeeds, removes it from the local
 * document manager.
 */
package com.oe.jca.tasks;

import com.oe.common.model.LoginContext;
import com.oe.common.tasks.CommonTask;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.LoginTaskUtil;
import com.oe.jca.App;
import com.oe.jca.model.EmployeeInfo;
import com.oe.jca.services.JcaDocumentManager;

import javax.ws.rs.core.Response;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmployeeDeleteTask extends CommonTask<EmployeeInfo>
{
    private static final Logger log = LoggerFactory.getLogger(EmployeeDeleteTask.class);
    private EmployeeInfo employeeInfo;

    
    public EmployeeDeleteTask(EmployeeInfo employeeInfo)
    {
        // The constructor needs a non-null employee, whose id names the task and which also serves
        // as the task's lock object.
        super("Employee", "Delete", Long.toString(employeeInfo.getId()));
        setLockObject(employeeInfo);
        this.employeeInfo = employeeInfo;
    }
    
    
    @Override public EmployeeInfo call() throws Exception
    {
        // In demo mode no request is sent and the task result is null.
        if (App.isDemoMode()) return null;
        
        String URL = "/v1/people/" + employeeInfo.getId();

        LoginTaskUtil.freshenAuthenticated(); // force user up to date
        
        String authToken = LoginContext.inst().getAuthUser().getAuthToken();
        
        Response response = HttpUtil.buildRequest(URL, authToken).delete();

        // The employee is removed locally only on a 2xx status, and it is looked up by client ID
        // rather than by server id.
        if (response.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL))
        {
            JcaDocumentManager.inst().removeEmployee(employeeInfo.getClientID());
        }
        
        // The response body is then read and parsed as an employee object, which becomes the task
        // result.
        String result = HttpUtil.getResult(response);
        
        JSONObject json = new JSONObject(result);
     
        return new EmployeeInfo(json);
    }
}
