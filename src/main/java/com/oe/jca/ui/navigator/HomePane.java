/*
 * Adapts the employees view to the workspace manager's pane lifecycle: it creates one
 * EmployeesController, hands it out as the top-level node, and forwards load, unload, reset and
 * verify calls to it.
 */
package com.oe.jca.ui.navigator;

import com.oe.common.framework.Concerns;
import com.oe.common.framework.workspace.CantUnloadPaneException;
import com.oe.common.framework.workspace.IWorkspaceController;
import com.oe.common.framework.workspace.WorkspaceManager;
import com.oe.jca.ui.employees.EmployeesController;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.layout.Pane;

public class HomePane implements IWorkspaceController {

   private final EmployeesController pane;
   private final WorkspaceManager<String> wsm;

   public HomePane(WorkspaceManager<String> wsm) {
      this.wsm = wsm;
      this.pane = new EmployeesController();
   }

   public Node getTopLevelNode() {
      return this.pane;
   }

   /**
    * The manager passed here is ignored; the only one kept is the one given to the constructor.
    */
   @Override
   public void setManager(WorkspaceManager mgr) {
   }

   @Override
   public void setRoot(Parent root) {
      // Do nothing
   }

   @Override
   public void onBeforeLoad() {
      // Do nothing
   }

   @Override
   public void onAfterLoad(Pane pane) {
      // The employee tree is loaded first, then the controller's own afterLoad hook runs.
      this.pane.loadEmployeesTree();
      this.pane.afterLoad();
   }

   @Override
   public void onBeforeUnload() throws CantUnloadPaneException {
      // A CantUnloadPaneException thrown from this call propagates to the caller, which is how
      // unloading can be refused.
      pane.beforeUnload();
   }

   @Override
   public void onAfterUnload() {
      // Do nothing
   }

   public IWorkspaceController getWorkspaceController() {
      return this;
   }

   public void reset() {
      pane.reset();
   }

   public void verify(Concerns concerns) {
      pane.verify( concerns );
   }
}
