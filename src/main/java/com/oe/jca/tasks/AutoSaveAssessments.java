/*
 * Saves all open assessments in the background and keeps the document manager busy from the start
 * until every save task has finished, successfully or not.
 */
package com.oe.jca.tasks;

import com.oe.common.framework.workspace.WorkspaceManager;
import com.oe.common.tasks.CommonTask;
import com.oe.common.util.TaskUtil;
import com.oe.jca.App;
import com.oe.jca.services.JcaDocumentManager;

import javafx.collections.ObservableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Auto-saves assessments
 *
 */
public class AutoSaveAssessments implements Runnable
{
    private static final Logger log = LoggerFactory.getLogger(AutoSaveAssessments.class);

    @Override
    public void run()
    {
        log.info("Auto-saving data started");
        
        // Set Busy state while auto-save is running
        JcaDocumentManager.inst().setBusy(true); 
        
        // The current workspace controller is unloaded before saveAll builds its tasks; this step
        // is skipped when there is no workspace manager.
        WorkspaceManager wsm = App.getCurrentWorkspaceManager();
        if (wsm != null)
        {
            wsm.unloadCurrentController();
        }

        ObservableList<CommonTask> tasks = JcaDocumentManager.inst().saveAll();
        
        // Both the success and the error callback clear the busy flag, so it drops once every task
        // has ended, whatever the outcome.
        TaskUtil.startAllTasks(tasks, () ->
        {
            log.info("Auto-saving data finished successfully");
            JcaDocumentManager.inst().setBusy(false);
        }, (errors) ->
        {
            log.error("Auto-saving data finished with errors");
            JcaDocumentManager.inst().setBusy(false);
        });
    }
}
