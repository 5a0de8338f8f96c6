/*
 * Manages roles and their privileges in one pane: a role list with add and delete buttons on the
 * left, and a scrollable grid of privilege checkboxes in the centre. getRoles loads the roles from
 * the server, and selecting a role triggers RoleChangeListener, which sets the checkboxes to match
 * that role's privileges. Ticking or clearing a checkbox edits the selected role's privilege set
 * in place and writes the whole role back with RoleWriteTask. Adding and deleting roles also go
 * through server tasks, whose success handlers update the shared roles list behind the ListView.
 * Write tasks mask the optional parent while they run.
 */
package com.oe.jca.ui;

import com.oe.common.bundles.Res;
import com.oe.common.model.Privilege;
import com.oe.common.model.Role;
import com.oe.common.model.Scope;
import com.oe.common.ui.Forms;
import com.oe.common.ui.IMaskable;
import com.oe.common.util.Message;
import com.oe.common.util.TaskUtil;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.tasks.RoleDeleteTask;
import com.oe.jca.tasks.RoleListAllTask;
import com.oe.jca.tasks.RoleWriteTask;

import java.util.List;
import java.util.Optional;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoleSettingsPane {

	private static final Logger log = LoggerFactory.getLogger(RoleSettingsPane.class);
	private BorderPane content;
	private final VBox vBox;
	private Role role;
	private GridPane grid=new GridPane();
	private final ObservableList<Privilege> privileges;
	private ListView<Role> roleList = new ListView<Role>();
	/**
	 * Backing list for roleList: getRoles refills it, addRole appends the server's copy of a new
	 * role, and deleteRole removes a deleted one.
	 */
	private ObservableList<Role> roles = FXCollections.observableArrayList();

	/**
	 * Keyed by privilege; createGrid gives each key a one-element list holding the checkbox built
	 * for it, and RoleChangeListener uses the map to find which boxes to tick. Each put replaces
	 * any earlier list for that key.
	 */
	private final MultivaluedMap<Privilege, CheckBox> privilegeCheckBoxMap = new MultivaluedHashMap<Privilege, CheckBox>();

	/**
	 * May stay null, in which case setBusy does nothing.
	 */
	private IMaskable maskableParent;

	/**
	 * Sets the parent that gets masked while this pane is busy.
	 */
	public void setMaskableParent(IMaskable maskableParent) {
		this.maskableParent = maskableParent;
	}

	public RoleSettingsPane() {
		content=new BorderPane();
		vBox=new VBox();
		content.prefWidthProperty();

		privileges = FXCollections.observableArrayList(Privilege.TAG_APPROVE, Privilege.ROLE_ASSIGN_ORG,
				Privilege.SUPERUSER_ASSIGN, Privilege.FORM_FILL, Privilege.JCA_READ_DIRECT, Privilege.JCA_READ_INDIRECT,
				Privilege.JCA_READ_ORG, 
				Privilege.AUDIT_READ_DIRECT, Privilege.AUDIT_READ_INDIRECT, Privilege.AUDIT_READ_ORG,
				Privilege.ORPHAN_READ_ORG, 
				Privilege.USER_READ_DIRECT, Privilege.USER_READ_INDIRECT,Privilege.USER_READ_ORG,
				Privilege.SYSTEM_MESSAGES, Privilege.SYSTEM_VARIABLES, Privilege.JCA_UNLOCK_DIRECT,
				Privilege.JCA_UNLOCK_INDIRECT, Privilege.JCA_UNLOCK_WORLD,
				Privilege.USER_WRITE_DIRECT,Privilege.USER_WRITE_INDIRECT, 
				Privilege.USER_WRITE_ORG,Privilege.JCA_WRITE_DIRECT, Privilege.JCA_WRITE_INDIRECT,Privilege.JCA_WRITE_ORG,
				Privilege.ORPHAN_WRITE_ORG, Privilege.AUDIT_WRITE_ORG, Privilege.ROLE_WRITE,Privilege.TAG_WRITE,
				Privilege.ACCOUNT_ALERTS_RECEIVE);
		
		// The grid must exist before the listener is attached, because the listener reads
		// privilegeCheckBoxMap and the grid's children.
		ScrollPane scroller = new ScrollPane(createGrid());
		roleTable();
		content.setCenter(scroller);	
		// Registered last, so every later selection change refreshes the checkboxes, including
		// selectFirst in getRoles and select in addRole.
		roleList.getSelectionModel().selectedItemProperty().addListener(new RoleChangeListener());
	}

	/**
	 * Must be called for the list to fill, since the constructor loads no roles. On success the
	 * list contents are replaced as a whole, and selecting the first role fires RoleChangeListener
	 * so the grid shows its privileges. An empty result leaves nothing selected and the checkboxes
	 * unchanged.
	 */
	public void getRoles() {
		RoleListAllTask task = new RoleListAllTask();
		task.setOnSucceeded(event -> {
			roles.clear();
			roles.addAll(task.listRoles());
			roleList.setItems(roles);
			roleList.getSelectionModel().selectFirst();
		});
		TaskUtil.start(task);		
	}

	/**
	 * Puts the role list on the left, with the add and delete buttons in a row under it.
	 */
	private void roleTable() {
		Label btnAdd = Forms.createClickableLabel("", "image/IconFinder/add_comment.png", event -> addRole());
		Label btnDelete = Forms.createClickableLabel("", "/image/IconFinder/delete_comment.png",event -> deleteRole());
		HBox hBoxBtn = new HBox();
		hBoxBtn.getChildren().addAll(btnAdd, btnDelete);
		vBox.getChildren().addAll(roleList,hBoxBtn);
		content.setLeft(vBox);	
	}
	
	/**
	 * Builds one row per privilege family. A DIRECT privilege and the INDIRECT and ORGANIZATION
	 * privileges that follow it share a row, in columns 1 to 3, while a UTILITY privilege gets a
	 * row of its own with its box in column 4. The loop depends on Privilege.values() listing each
	 * family next to each other in that order.
	 */
	private GridPane createGrid(){
		int COL_HDR = 0;
		int COL_DIR = 1;
		int COL_IND = 2;
		int COL_WOR = 3;
		int COL_UTL = 4;
		
		grid.getStyleClass().add("grid-priv");
		
		int row = 0;
		grid.add(new Label(JcaRes.get("priv.col0")), COL_HDR, row);
		addCenteredHeader(grid, "priv.col1", COL_DIR, row);
		addCenteredHeader(grid, "priv.col2", COL_IND, row);
		addCenteredHeader(grid, "priv.col3", COL_WOR, row);
		addCenteredHeader(grid, "priv.col4", COL_UTL, row);

		row++;
		
		// Each row's header label comes from the first privilege placed on that row, for example
		// the DIRECT one of a family.
		List<Privilege> allPrivileges = Privilege.values();
		for (int i = 0; i < allPrivileges.size(); i++) {
			Privilege priv = allPrivileges.get(i);
			grid.add(new Label(priv.getHeader()), COL_HDR, row);
			
			CheckBox checkbox = null;
			CheckBox checkbox1 = null;
			CheckBox checkbox2 = null;
			CheckBox checkbox3 = null;

			if (priv.getScope() == Scope.UTILITY) {
				checkbox = createCheckbox(priv);
				addCenteredCheckbox(grid, checkbox, COL_UTL, row);
				privilegeCheckBoxMap.put(priv, FXCollections.observableArrayList(checkbox));
			} else {
				// Places the DIRECT entry and advances i so the INDIRECT check below sees the next
				// privilege. If values() lists USER_READ_DIRECT, USER_READ_INDIRECT, USER_READ_ORG
				// one after another, i advances twice inside this branch, and the loop's own i++
				// then moves past USER_READ_ORG, so all three share one row.
				if (priv.getScope() == Scope.DIRECT) {
					checkbox1 = createCheckbox(priv);
					addCenteredCheckbox(grid, checkbox1, COL_DIR, row);
					privilegeCheckBoxMap.put(priv, FXCollections.observableArrayList(checkbox1));
					i++;
					priv = allPrivileges.get(i);
				}

				// Reached either after a DIRECT entry or directly when a row starts with an
				// INDIRECT privilege, so a family without a DIRECT member still lands in column 2.
				if (priv.getScope() == Scope.INDIRECT) {
					checkbox2 = createCheckbox(priv);
					addCenteredCheckbox(grid, checkbox2, COL_IND, row);
					privilegeCheckBoxMap.put(priv, FXCollections.observableArrayList(checkbox2));
					i++;
					priv = allPrivileges.get(i);
				}

				// There is no advance here, because the outer loop's i++ steps past this entry.
				if (priv.getScope() == Scope.ORGANIZATION) {					
					checkbox3 = createCheckbox(priv);
					addCenteredCheckbox(grid, checkbox3, COL_WOR, row);
					privilegeCheckBoxMap.put(priv, FXCollections.observableArrayList(checkbox3));
				}
			}
			row++;
		}
		return grid;
	}
	
	/**
	 * The privilege is stored in the checkbox's user data, so the action handler and
	 * RoleChangeListener can recover it from the control alone.
	 */
	private CheckBox createCheckbox(Privilege privilege) {
		CheckBox cb = new CheckBox();
		cb.setUserData(privilege);
		cb.setAlignment(Pos.CENTER);
		// The action event fires on user clicks but not on setSelected, so when RoleChangeListener
		// syncs the grid it does not start any writes.
		cb.setOnAction(event-> {
			if(cb.isSelected()) {
				addPrivilegeToCurrentRole((Privilege) cb.getUserData());
			} else if (!cb.isSelected()) {
				removePrivilegeFromCurrentRole((Privilege) cb.getUserData());
			}
		});
		return cb;
	}
	
	/**
	 * Nothing happens when no role is selected. The local privilege set changes before the write,
	 * so the server gets the new set.
	 */
	private void addPrivilegeToCurrentRole(Privilege privilege) {
		Role role = roleList.getSelectionModel().getSelectedItem();
		if (role == null) {
			return;
		}		
		
		role.getPrivileges().add(privilege);
		RoleWriteTask task = new RoleWriteTask(role);
		task.setOnRunning(event -> {
			setBusy(true);
		});
		task.setOnSucceeded(event -> {
			setBusy(false);
		});
		task.setOnFailed(event -> {
			setBusy(false);
			Message.error(task, JcaRes.get("role.save.failed"));
		});
		TaskUtil.start(task);
	}
	
	/**
	 * Mirrors addPrivilegeToCurrentRole: it removes the privilege from the local set first and
	 * then sends the whole role, so the server receives the reduced set. The click is ignored when
	 * no role is selected.
	 */
	private void removePrivilegeFromCurrentRole(Privilege privilege) {
		Role role = roleList.getSelectionModel().getSelectedItem();
		if (role == null) {
			return;
		}
		role.getPrivileges().remove(privilege);
		RoleWriteTask task = new RoleWriteTask(role);
		task.setOnRunning(event -> {
			setBusy(true);
		});
		task.setOnSucceeded(event -> {
			setBusy(false);
		});
		task.setOnFailed(event -> {
			setBusy(false);
			Message.error(task, JcaRes.get("role.save.failed"));
		});
		TaskUtil.start(task);
	}
	
	private void addCenteredHeader(GridPane grid, String key, int col, int row) {
		Label label = new Label(JcaRes.get(key));
		grid.add(label, col, row);
		GridPane.setHalignment(label, HPos.CENTER);
		GridPane.setValignment(label, VPos.CENTER);
	}

	private void addCenteredCheckbox(GridPane grid, CheckBox cb, int col, int row) {
		grid.add(cb, col, row);
		GridPane.setHalignment(cb, HPos.CENTER);
		GridPane.setValignment(cb, VPos.CENTER);
	}
	
	/**
	 * Syncs the grid to the newly selected role: it clears every checkbox, then ticks the mapped
	 * box for each privilege the role holds. A null selection leaves the boxes as they were.
	 */
	private class RoleChangeListener implements ChangeListener<Role> {
		@Override
		public void changed(ObservableValue<? extends Role> observable, Role oldValue, Role newValue) {
			
			role = observable.getValue();
			if(role != null) {
				// Clearing first is needed because the previous role's ticks would otherwise
				// remain on privileges the new role lacks.
				grid.getChildren().stream().forEach(cell -> {
					if(cell instanceof CheckBox) {
						CheckBox cb = ((CheckBox) cell);
						cb.setSelected(false);
					}
				});
				role.getPrivileges().forEach(privilege -> {
					List<CheckBox> checkBoxes = privilegeCheckBoxMap.get(privilege);
					if(checkBoxes != null) {						
						checkBoxes.forEach(cb -> {
							if(cb != null) {
								Privilege p = (Privilege) cb.getUserData();							
								// Each mapped list holds the box created for that same privilege,
								// so the name comparison selects it.
								cb.setSelected(p.getName().equals(privilege.getName()));
							}
						});
					}
				});
			}
		}
	}

	/**
	 * Asks for a name, rejects one that Role.findRoleByName already finds in roles, and otherwise
	 * saves a new Role. Cancelling the dialog does nothing.
	 */
	private void addRole() {
		TextInputDialog addDialog = new TextInputDialog("");
		addDialog.setTitle(JcaRes.get("roleSetting.role.add.title"));
		addDialog.setHeaderText(JcaRes.get("roleSetting.role.add.header"));
		addDialog.setContentText(JcaRes.get("roleSetting.role.add.message"));
		addDialog.showAndWait().ifPresent(text -> {
			Optional<Role> found = Role.findRoleByName(roles, text);
			if(found.isPresent()) {
				Message.error(JcaRes.get("message.type.input.error"), JcaRes.get("roleSetting.role.duplicate.header"), JcaRes.get("roleSetting.role.duplicate.message"));
				return;
			} else {
				Role addNewRole = new Role();
				addNewRole.setName(text);
				
				RoleWriteTask task = new RoleWriteTask(addNewRole);
				task.setOnRunning(event -> {
					setBusy(true);
				});
				task.setOnSucceeded(event -> {
					setBusy(false);
					// Uses the role returned by the task rather than addNewRole, so the list holds
					// the server's copy. Selecting it fires RoleChangeListener, which clears the
					// grid for the new role.
					roles.add(task.getValue());
					roleList.getSelectionModel().select(task.getValue());
				});
				task.setOnFailed(event -> {
					setBusy(false);
					log.error("Error saving role: " + task.getException().getMessage());
					Message.error(task, JcaRes.get("roleSetting.add.failed"));
				});
				TaskUtil.start(task);
			}
		});
	}
	
	/**
	 * Deletes the selected role on the server and drops it from the list on success. On failure it
	 * shows the role name and the task's exception message.
	 */
	private void deleteRole() {
		Role role = roleList.getSelectionModel().getSelectedItem();
		if (role == null) {
			return;
		}
		// The role named Superuser is refused by an exact name match before any server call.
		if(role.getName().equals("Superuser")) {
			Message.info(Res.get("message.title.error"), role.getName() + " " + JcaRes.get("roleSetting.role.delete.info"));
			return;
		}
		RoleDeleteTask task = new RoleDeleteTask(role.getId());
		task.setOnSucceeded(event -> {
			// removeAll drops every element equal to role from the backing list.
			roles.removeAll(role);
		});
		task.setOnFailed(event -> {
			String msg = String.format(JcaRes.get("role.delete.failed"), role.getName());
			Message.error(JcaRes.get("message.type.error"), msg, task.getException().getMessage());
		});
		TaskUtil.start(task);
	}
	
	/**
	 * Masks or unmasks the parent around the write tasks. getRoles and deleteRole do not call it.
	 */
	private void setBusy(boolean busy) {
		if (maskableParent != null) {
			maskableParent.setMaskEnabled(busy);
		}
	}

	/**
	 * This is the BorderPane to embed in a window, because this class is not itself a Node.
	 */
	public Node getTopLevelNode() {
		return content;
	}

}
