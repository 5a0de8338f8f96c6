/*
 * Validates an employee, creates or updates it on the server, then reloads it from the server and
 * replaces the local copy. call first checks concerns and fills in a missing department from the
 * first manager. It then sends a PUT for an employee that already has a non-zero id, also updating
 * the e-mail of its user account if it has one, or a POST for a new employee. Finally it reads the
 * stored person back, loads it into the same EmployeeInfo object and registers it again under its
 * earlier client ID.
 */
package com.oe.jca.tasks;

import com.oe.common.framework.Concerns;
import com.oe.common.model.LoginContext;
import com.oe.common.tasks.CommonTask;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.LoginTaskUtil;
import com.oe.jca.model.EmployeeInfo;
import com.oe.jca.services.JcaDocumentManager;

import javafx.concurrent.Worker;

import javax.ws.rs.client.Entity;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmployeeWriteTask extends CommonTask<EmployeeInfo>
{
    private static final Logger log = LoggerFactory.getLogger(EmployeeWriteTask.class);
    private EmployeeInfo employee;

    public EmployeeWriteTask(EmployeeInfo employeeInfo)
    {
        super("Employee", "write", String.valueOf(employeeInfo.getId()));
        this.employee = employeeInfo;
        setLockObject(employeeInfo);
        // The listener logs on every move to SUCCEEDED or FAILED, so a failure is logged both here
        // and in the catch blocks of call.
        stateProperty().addListener((observable, oldValue, newValue) ->
                                    {
                                        if (newValue.equals(Worker.State.SUCCEEDED))
                                        {
                                            log.info("EmployeeTask succeeded");
                                        }
                                        else if (newValue.equals(Worker.State.FAILED))
                                        {
                                            log.error("Error saving employee", getException());
                                        }
                                    });
    }

    @Override public EmployeeInfo call() throws Exception
    {
        try
        {
            // verify collects problems into concerns, and any concern aborts the task before any
            // request, with the formatted text as the IllegalStateException message.
            Concerns concerns = new Concerns();    
            employee.verify(concerns);   
            if (!concerns.isEmpty())
            {
                throw new IllegalStateException(concerns.format());
            }

            // If a non-supervisor's department ID is 0, take the department ID of the first manager
            if (!employee.getIsSupervisor() && employee.getDepartments().size() > 0 &&
                employee.getDepartments().get(0).getId() == 0L && employee.getManagers().size() > 0)
            {
                // The first manager is looked up in the document manager by client ID.
                EmployeeInfo manager = JcaDocumentManager.inst().getEmployee(employee.getManagers().get(0).getClientID());

                // A manager not among the loaded employees is null, and the department stays as it is.
                if (manager != null && manager.getDepartments().size() > 0 &&
                    manager.getDepartments().get(0).getId() != 0L)
                {
                    // The employee's own first department is changed in place before toJson, so
                    // the inferred id is the one sent. For example, an employee department with id
                    // 0 and a manager department with id 7 means 7 is sent.
                    employee.getDepartments().get(0).setId(manager.getDepartments().get(0).getId());
                }
            }

            // Construct JSon object, which we'll send to server. First, get all
            // raw fields

            JSONObject params = employee.toJson();

            LoginTaskUtil.freshenAuthenticated(); // force user up to date

            String authToken = LoginContext.inst().getAuthUser().getAuthToken();

            Long id;
            // An id of 0 marks an employee not yet stored on the server, which takes the POST
            // branch.
            if (employee.getId() != 0L)
            {
                id = employee.getId();

                params.put("id", employee.getId());

                String UPDATE_PERSON = "/v1/people/" + employee.getId();
                HttpUtil.getResult(HttpUtil.buildRequest(UPDATE_PERSON, authToken)
                                           .put(Entity.entity(params.toString(), "application/json")));

                JSONObject p = new JSONObject();

                // Update the e-mail of the employee's user account, if there is one
                if (employee.getUser_id() != 0L)
                {
                    p = new JSONObject();
                    p.put("id", employee.getUser_id());
                    p.put("email", employee.getEmail());
                    // org.json drops a key that is put with a Java null, so JSONObject.NULL is
                    // used to send an explicit null provider instead.
                    p.put("provider", employee.getProvider() == null ? JSONObject.NULL : employee.getProvider());

                    String SET_EMAIL = "/v1/users/" + employee.getUser_id() + "/set_email";
                    HttpUtil.getResult(HttpUtil.buildRequest(SET_EMAIL, authToken)
                                               .put(Entity.entity(p.toString(), "application/json")));
                }
            }
            else
            {
                String CREATE_PERSON = "/v1/people/";
                // The POST reply must carry a numeric id; it becomes the id used for the reload
                // below.
                String result = HttpUtil.getResult(HttpUtil.buildRequest(CREATE_PERSON, authToken)
                                                           .post(Entity.entity(params.toString(), "application/json")));
                JSONObject r = new JSONObject(result);
                id = r.getLong("id");
            }

            // Reloading returns the person as the server stored it rather than as it was sent.
            String GET_MODIFIED_PERSON = "v1/people/" + id;
            String newEmp = HttpUtil.getResult(HttpUtil.buildRequest(GET_MODIFIED_PERSON, authToken).get());
            // The client ID is read before loadFromJson, so replaceEmployee gets the key this
            // employee had before the reload.
            String clientID = employee.getClientID();

            employee.loadFromJson(new JSONObject(newEmp));

            JcaDocumentManager.inst().replaceEmployee(clientID, employee);

            log.info("EmployeeTask succeeded");

            return employee;
        }
        catch (IllegalStateException ise)
        {
            // Validation failures are logged at info level and all other errors at error level
            // with the e-mail. Both are rethrown, so the task ends in FAILED.
            log.info(ise.getMessage());
            throw ise;
        }
        catch (Exception e)
        {
            log.error("Error saving employee [" + employee.getEmail() + "]", e);
            throw e;
        }
    }
}
