/*
 * Builds a centered vertical panel that reports an error for an assessment. The constructor reads
 * the error's message as XML or JSON. When that message holds an Error object with a Message, the
 * panel quotes that text and offers two buttons: one shows the full exception, the other deletes
 * the assessment and removes its tree node from the given controller. Any other message, or one
 * that fails to parse, gets the generic text and details button from addCommonErrorMessage.
 */
package com.oe.jca.ui.navigator;

import com.oe.common.tasks.CommonTask;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;
import com.oe.common.util.TaskUtil;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.services.JCAAppControlService;
import com.oe.jca.services.JcaDocumentManager;
import com.oe.jca.ui.employees.EmployeesController;
import com.oe.jca.ui.employees.EmployeesTreeNode;

import java.io.PrintWriter;
import java.io.StringWriter;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class ErrorEditor extends VBox{

    JcaDocumentManager mgr = JcaDocumentManager.inst();
    JCAAppControlService appControlService = ServiceUtil.get(JCAAppControlService.class);

    public ErrorEditor(Long error_assessment_id, Throwable error, EmployeesController controller, EmployeesTreeNode node) {
        super(10f);
        setAlignment(Pos.CENTER);
        StringWriter writer = new StringWriter();
        error.printStackTrace(new PrintWriter(writer));
        try{
            // The message is parsed as XML first. If that gives an empty object, it is parsed
            // again as JSON text. A JSON parse failure is swallowed, so the empty object falls
            // through to the generic message, as it does for an error that carries no message.
            String message = error.getMessage() == null ? "" : error.getMessage();
            // Example: the message <Error><Message>Disk full</Message></Error> becomes
            // {"Error":{"Message":"Disk full"}}, so the second label below ends in 'Disk full'.
            // Malformed XML throws JSONException, which the outer catch turns into the generic
            // message.
            JSONObject json = XML.toJSONObject(message);
            try {
                if (json.length() == 0){
                    json = new JSONObject(message);
                }
            }catch (JSONException e){}

            // getJSONObject throws JSONException if Error is not an object, and that also ends in
            // the generic message.
            if (json.has("Error")){
                if (json.getJSONObject("Error").has("Message")){
                    getChildren().add(new Label(JcaRes.get("employees.error")));
                    getChildren().add(new Label(JcaRes.get("employees.error.header")+" '"+json.getJSONObject("Error").getString("Message")+"'"));
                    Button button = new Button(JcaRes.get("employees.error.unknown.button"));
                    button.setOnAction(event -> Message.exception(JcaRes.get("employees.error.unknown"), error));
                    HBox hBox = new HBox(50d);
                    hBox.setAlignment(Pos.CENTER);
                    Button remove = new Button(JcaRes.get("employees.error.remove.button"));
                    // Deletion runs as a background task while the app is marked busy. On success
                    // the node for this assessment leaves the tree; on failure busy is cleared and
                    // the task's error is shown.
                    remove.setOnAction(event -> {
                        CommonTask<Void> task = mgr.deleteAssessment(error_assessment_id);
                        appControlService.setBusy(true);
                        task.setOnSucceeded(e -> controller.removeNode(node));
                        task.setOnFailed(e -> {
                            appControlService.setBusy(false);
                            Message.error(task, e.getSource().getMessage());
                        });
                        TaskUtil.start(task);
                    });
                    hBox.getChildren().addAll(button, remove);
                    getChildren().add(hBox);
                    // Returning here skips the generic message added after the checks.
                    return;
                }
            }
            addCommonErrorMessage(error);
        }catch (JSONException e){
            addCommonErrorMessage(error);
        }
    }

    /**
     * Adds the generic unknown-error label and a button that opens the full exception; used for
     * every message without Error.Message, including unparsable ones.
     */
    public void addCommonErrorMessage(Throwable error){
        getChildren().add(new Label(JcaRes.get("employees.error.unknown")));
        Button button = new Button(JcaRes.get("employees.error.unknown.button"));
        button.setOnAction(event -> Message.exception(JcaRes.get("employees.error.unknown"), error));
        getChildren().add(button);
    }
}
