/*
 * Builds a horizontal bar of five styled buttons. Four of the buttons ask a workspace manager to
 * show a named view: "mainPane", "employeeView", "system" and "messagesView". Callers insert the
 * node from getTopLevelNode into their layout and must call setWorkspaceManager before any button
 * is clicked. The handlers read wsm only when clicked, and wsm stays null until that setter runs.
 */
package com.oe.jca.ui;

import com.oe.common.framework.workspace.WorkspaceManager;
import com.oe.jca.bundles.JcaRes;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;

public class WorkspaceControlsPane {

	private HBox                    pane;
	private Button                  btnHome;
	private Button                  btnEmployees;
	private Button                  btnAlgorithm;
	private Button                  btnSystem;
	private Button                  btnMessages;

	/**
	 * Stays null until setWorkspaceManager is called; each button handler dereferences it on
	 * click.
	 */
	private WorkspaceManager<String> wsm;

	public WorkspaceControlsPane() {
		pane = new HBox();
		pane.getStyleClass().add("workspace-controls-pane");

		btnHome = createButton(JcaRes.get("workspace.controls.tab.home"));
		// The lambda captures this object, not the manager's current value, so setting the manager
		// after construction still works.
		btnHome.setOnAction((ae) -> wsm.show("mainPane"));

		btnEmployees = createButton(JcaRes.get("workspace.controls.tab.employees"));
		btnEmployees.setOnAction((ae) -> wsm.show("employeeView"));

		btnAlgorithm = createButton(JcaRes.get("workspace.controls.tab.begin.algorithm"));

		btnSystem = createButton(JcaRes.get("workspace.controls.tab.system"));
		btnSystem.setOnAction((ae) -> wsm.show("system"));

		btnMessages = createButton(JcaRes.get("workspace.controls.tab.Messages"));
		btnMessages.setOnAction((ae) -> wsm.show("messagesView"));
		
		// The buttons appear in the order they are added here, from left to right.
		pane.getChildren().addAll(btnHome, btnEmployees, btnAlgorithm, btnSystem, btnMessages);
		// A preferred and maximum height of zero keeps the bar from taking vertical space in its
		// parent layout, unless a caller or the stylesheet changes it.
		pane.setPrefHeight(0);
		pane.setMaxHeight(0);
	}

	public Node getTopLevelNode() {
		return pane;
	}
	
	public void setWorkspaceManager(WorkspaceManager<String> wsm) {
		this.wsm = wsm;
	}

	/**
	 * Gives every bar button the same "workspace-controls-button" style class, so all of them can
	 * be styled through that one class.
	 */
	private Button createButton(String text) {
		Button btn = new Button(text);
		btn.getStyleClass().add("workspace-controls-button");
		return btn;
	}
}
