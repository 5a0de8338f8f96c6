/*
 * Moves a department under a new parent on the server and returns the department as the server
 * sends it back.
 */
package com.oe.jca.tasks;

import com.oe.common.model.LoginContext;
import com.oe.common.tasks.CommonTask;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.LoginTaskUtil;
import com.oe.jca.model.references.Department;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DepartmentSetParentTask extends CommonTask<Department>
{
    private static final Logger log = LoggerFactory.getLogger(DepartmentSetParentTask.class);
    private Department parent;
    private Department child;


    public DepartmentSetParentTask(Department parent, Department child)
    {
        super("DepartmentSetParentTask", "setParent");
        this.parent = parent;
        this.child = child;
    }

    
    @Override public Department call() throws Exception
    {        
        Department modified = new Department(child);
        // The parent id is set on a new Department built from child rather than on child itself.
        // Its full long-form JSON is then sent with PUT to that department's id.
        modified.setParent_id(parent.getId());
        
        String URL = "/v1/people_groups/" + modified.getId();
        
        LoginTaskUtil.freshenAuthenticated(); 
        
        String authToken = LoginContext.inst().getAuthUser().getAuthToken();

        JSONObject params = modified.toJsonLongForm();
        Response response = HttpUtil.buildRequest(URL, authToken)
                                    .put(Entity.entity(params.toString(), "application/json"));

        // The reply is wrapped under mykey so that it parses as a JSONObject, and the returned
        // Department is built from the server's version, not from the local one.
        String result = "{mykey:" + HttpUtil.getResult(response) + "}";
        JSONObject json = new JSONObject(result);
        return new Department(json.getJSONObject("mykey"));
    }
}
