/*
 * Moves a manager's checked direct reports under another supervisor. buildContent lists the
 * manager's direct reports by display string, all checked, and fills a combo box with candidate
 * supervisors. The custom start button is enabled only when a target is chosen, at least one
 * report is checked and no transfer is running. Starting asks for confirmation and then runs
 * TransferTask in the background. Its progress updates remove finished names from the list, and
 * taskIsRunning disables the inputs and shows the progress bar. The dialog returns needRefresh,
 * which becomes true only after a task succeeds with the value true.
 */
package com.oe.jca.ui;

import com.oe.common.bundles.Res;
import com.oe.common.tasks.CommonTask;
import com.oe.common.util.Message;
import com.oe.common.util.TaskUtil;
import com.oe.jca.App;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.EmployeeInfo;
import com.oe.jca.model.references.Department;
import com.oe.jca.services.JcaDocumentManager;
import com.oe.jca.tasks.EmployeeWriteTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.StageStyle;
import javafx.util.StringConverter;

import org.controlsfx.control.CheckListView;

public class TransferSubordinatesDialog extends Dialog<Boolean> {
	private final EmployeeInfo manager;
	/**
	 * Returned as the dialog result by the converter; it is set to true only in the succeeded
	 * handler.
	 */
	private boolean needRefresh = false;
	
	/**
	 * Holds display strings rather than EmployeeInfo objects. runTransfer maps them back by string
	 * equality, so two reports with the same name or email both map to the first match.
	 */
	private CheckListView<String> listView = new CheckListView<>();
	private ComboBox<EmployeeInfo> target = new ComboBox<>();
	/**
	 * Candidate target supervisors; it backs the combo box and is also searched by the converter's
	 * fromString.
	 */
	private final ObservableList<EmployeeInfo> managers = FXCollections.observableArrayList(); 
	
	// button bar controls
	private Button ok;
	private ProgressBar pb;
	private Label progressLabel;
	private HBox left;
	private Button cancel;
	
	/**
	 * Drives the start button's disabled binding and the listener in buildContent that locks the
	 * inputs and shows the progress area.
	 */
	BooleanProperty taskIsRunning = new SimpleBooleanProperty(false);
	
	public TransferSubordinatesDialog(EmployeeInfo manager) {
		super();
		this.manager = manager;
		
		this.initStyle(StageStyle.DECORATED);
		this.setTitle(JcaRes.get("home.menuitem.new.transfer.subordinates"));
		
		// Replaces the default button bar with a progress area on the left and the start and
		// cancel buttons on the right; the fields ok, pb, progressLabel, left and cancel are
		// assigned here.
		setDialogPane(new DialogPane() {
			@Override
			protected Node createButtonBar() {
				ok = new Button(JcaRes.get("transfer.subordinates.dialog.button.start"));
				ok.getStyleClass().add("button-blue");
				ok.setOnAction(e -> confirmTransfer());
				// Recomputed whenever the target value, the checked indices or taskIsRunning
				// change. For example, choosing a target while no report is checked still leaves
				// the button disabled.
				ok.disableProperty().bind(Bindings.createBooleanBinding(new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						return taskIsRunning.get() || target.valueProperty().isNull().get() || (listView.getCheckModel().getCheckedIndices().size() == 0);
					}
				}, target.valueProperty(), listView.getCheckModel().getCheckedIndices(), taskIsRunning));
				
				cancel = new Button(Res.get("dialog.button.cancel"));
				cancel.getStyleClass().add("button-blue");
				// At first Cancel only closes the dialog; runTransfer swaps this handler for one
				// that cancels the task.
				cancel.setOnAction(e -> close());
				
				left = new HBox(); 
				left.setSpacing(10);
				pb = new ProgressBar();
				pb.setPrefWidth(300);
				// The placeholder text is replaced with "0/n" when a transfer starts, and the
				// whole left box stays hidden until taskIsRunning becomes true.
				progressLabel = new Label("left part");
				
				left.getChildren().addAll(progressLabel,pb);
				left.setAlignment(Pos.CENTER_LEFT);
				left.setVisible(false);
				HBox.setHgrow(pb, Priority.ALWAYS);
				
				HBox right = new HBox(10);				
				right.setAlignment(Pos.CENTER_RIGHT);				
				right.getChildren().addAll(ok,cancel);
				
				HBox hBox = new HBox();
				hBox.setMaxWidth(Double.MAX_VALUE);
				hBox.setSpacing(10);
				hBox.setPadding(new Insets(5, 10, 10, 10));
				hBox.getChildren().addAll(left, right);
				
				// Letting the left box grow pushes the right-hand buttons to the dialog's edge.
				HBox.setHgrow(left, Priority.ALWAYS);
				return hBox;
			}			
		});
		getDialogPane().getStylesheets().add("style.css");
		getDialogPane().setContent(buildContent());
		
		setResizable(true);
		
		// Whichever way the dialog closes, the result is the current needRefresh flag rather than
		// the button that was pressed.
		setResultConverter(b -> needRefresh);
		// A cancel-type button lets JavaFX close the dialog from its window frame, even though the
		// custom bar only lays out ok and cancel.
		getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
	}
	
	private Node buildContent() {
		VBox vBox = new VBox();
		vBox.setPrefWidth(500);
		vBox.setPrefHeight(350);
		vBox.setSpacing(10);
		
		// Shows the manager's full name, or the email when the full name is empty.
		Label label = new Label(String.format(JcaRes.get("home.menuitem.new.transfer.dialog.comment"),(manager.getFullName().isEmpty() ? manager.getEmail() : manager.getFullName())));
		vBox.getChildren().add(label);
		
		List<String> directReports = JcaDocumentManager.inst().getDirectReports(manager).stream().map(EmployeeInfo::getFullNameOrEmail).collect(Collectors.toList());
		
		listView.getItems().addAll(directReports);
		// Every direct report starts checked, so by default the whole team is transferred.
		listView.getCheckModel().checkAll();
				
		vBox.getChildren().add(listView);
		
		Label lblTarget = new Label(JcaRes.get("transfer.subordinates.manager.label"));
		lblTarget.setLabelFor(target);
		
		// Remove the current manager and everyone who is not a supervisor
		managers.addAll(JcaDocumentManager.inst().loadedEmployees());

		// Drops the manager being emptied, matched through EmployeeInfo.equals, and every employee
		// whose supervisor flag is false.
		managers.removeIf(m -> m.equals(manager) || !m.getIsSupervisor());
		target.setPrefWidth(Double.MAX_VALUE);
		// JavaFX 8's default prompt text: with it null, an empty value goes through the converter.
		target.setPromptText("");
		target.setConverter(new StringConverter<EmployeeInfo>() {
			@Override
			public String toString(EmployeeInfo object) {
				// Only the first department is appended. For example, a name with department Sales
				// shows as "Ann Lee (Sales)", and with no departments just "Ann Lee".
				String dep = object.getDepartments().size() > 0 ? " (" + object.getDepartments().get(0).getName() + ")" : "";
				if(object.getFirstName().isEmpty() && object.getLastName().isEmpty())
					return object.getEmail() + dep;
				else
					return object.getFirstName() + " " + object.getLastName() + dep; 
			}
			@Override 
			public EmployeeInfo fromString(String string) {
				// Strips the department suffix from the last " (" onward, so "Ann Lee (Sales)"
				// becomes "Ann Lee". That text is then matched against "first last" or the email,
				// and null is returned when nothing matches.
				if(string.endsWith(")")) {
					string = string.substring(0, string.lastIndexOf(" ("));
				}
				String finalString = string;
				return managers.stream().filter(m -> (m.getFirstName() + " " + m.getLastName()).equals(finalString) 
								|| m.getEmail().equals(finalString)).findFirst().orElse(null);
			}
		});
		
		target.setItems(managers);
		target.valueProperty().addListener(new ChangeListener<EmployeeInfo>() {
			@Override 
			public void changed(ObservableValue<? extends EmployeeInfo> observable, EmployeeInfo oldValue, EmployeeInfo newValue) { 
			}
		});
		
		vBox.getChildren().addAll(lblTarget, target);
		
		// While a transfer runs, the list and combo are disabled and the progress area is shown.
		// When it stops, Cancel goes back to simply closing.
		taskIsRunning.addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				listView.setDisable(newValue);
				target.setDisable(newValue);	
				left.setVisible(newValue);				
				if(!newValue) {
					cancel.setOnAction(e -> close());	  
				}
			};
		});
				
		return vBox;
	}
	
	private void confirmTransfer() {
		// The arguments are the checked count, "s" when more than one is checked, then the source
		// and target names, each falling back to email when the full name is empty.
		String question = String.format(JcaRes.get("transfer.subordinates.confirm"), 
				listView.getCheckModel().getCheckedIndices().size(),
				(listView.getCheckModel().getCheckedIndices().size() > 1 ? "s" : ""),
				(manager.getFullName().isEmpty() ? manager.getEmail() : manager.getFullName()),
				(target.getValue().getFullName().isEmpty() ? target.getValue().getEmail() : target.getValue().getFullName()));
				
		if(Message.confirm(JcaRes.get("message.type.confirm"), question)) {
			runTransfer();
		}		
	}
	
	private void runTransfer() {	
		// In demo mode nothing is transferred and the dialog stays open as it was.
		if(App.isDemoMode()) {
			return;
		}
		ObservableList<EmployeeInfo> toTransfer = FXCollections.observableArrayList();
		
		List<EmployeeInfo> directReports = JcaDocumentManager.inst().getDirectReports(manager);
		
		// Direct reports are fetched again and each checked display string is mapped to the first
		// report with that string; strings with no match are skipped.
		listView.getCheckModel().getCheckedItems().forEach(item -> {
			directReports.stream().filter(e -> e.getFullNameOrEmail().equals(item)).findFirst().ifPresent(toTransfer::add);
		});
		
		progressLabel.setText("0/" + toTransfer.size());
		pb.setProgress(0);
		CommonTask<Boolean> transferTask = new TransferTask(toTransfer);
		int totalSize = toTransfer.size();
		// An array so the listener lambda can update it; it counts how many list rows have already
		// been removed.
		int[] removed = {0};
		transferTask.progressProperty().addListener((ChangeListener<Number>) (observable, oldValue, newValue) -> {
			// The fraction times the total, rounded, gives the count done. For example, progress
			// 0.4 with 5 employees shows "2/5".
			progressLabel.setText(Math.round(newValue.doubleValue() * totalSize) + "/" + totalSize);
			pb.setProgress(newValue.doubleValue());
			// Updates may be merged into one call, so every employee done since the last one leaves.
			for (; removed[0] < Math.round(newValue.doubleValue() * totalSize); removed[0]++) {
				// Always removes the first checked item. toTransfer follows the checked order and
				// each removal drops that row from the checked list, so the next first item is the
				// next employee processed.
				listView.getItems().remove(listView.getCheckModel().getCheckedItems().get(0));
			}
		});
		// While the task runs, Cancel cancels it and then switches itself back to closing, so a
		// second press closes the dialog.
		cancel.setOnAction(e -> {
			transferTask.cancel();
			cancel.setOnAction(ev -> close());
		});
		transferTask.setOnRunning((e) -> taskIsRunning.set(true));
		transferTask.setOnCancelled((e) -> taskIsRunning.set(false));
		transferTask.setOnFailed((e) -> {
			taskIsRunning.set(false);
			Message.error(Res.get("message.title.error"), transferTask.getException().getLocalizedMessage());
		});
		// Closes and sets the refresh flag only when the task's value is true; taskIsRunning is
		// reset in either case.
		transferTask.setOnSucceeded((e) -> {
			if(transferTask.getValue()) {
				Message.info(Res.get("message.title.info"), JcaRes.get("transfer.subordinates.done"));
				needRefresh = true;
				close();
			}
			taskIsRunning.set(false);
		});
		
		TaskUtil.start(transferTask);
	}
	
	/**
	 * For each employee, it replaces the managers with the target and, for non-supervisors,
	 * replaces the departments with the target's. Each employee is then written synchronously on
	 * the task's thread. An employee whose client ID equals the target's is skipped but still
	 * counted for progress. On cancellation or a failed write, only the current employee's
	 * in-memory changes are rolled back; employees written earlier stay transferred.
	 */
	private class TransferTask extends CommonTask<Boolean> {
		private final ObservableList<EmployeeInfo> toTransfer;
		/**
		 * These two lists hold a snapshot of the current employee only and are overwritten for
		 * each employee, which is why a rollback covers just that one.
		 */
		List<EmployeeInfo> oldManagers; 
		List<Department> oldDeps;
		
		public TransferTask(ObservableList<EmployeeInfo> toTransfer) {
			super("Transfer Employees", "");
			this.toTransfer = toTransfer;
			
			oldManagers = new ArrayList<>();
			oldDeps = new ArrayList<>();
		}

		@Override
		protected Boolean call() throws Exception {
			for(int i=0; i < toTransfer.size(); i++) {
				EmployeeInfo emp = toTransfer.get(i);
					// Skips the target itself, so a supervisor is never made to report to
					// themselves.
					if(!emp.getClientID().equals(target.getValue().getClientID())) {
						saveOldValues(emp);
						emp.getManagers().clear();
						emp.getManagers().add(target.getValue());
						if(!emp.getIsSupervisor()) {
							emp.getDepartments().clear();
							emp.getDepartments().addAll(target.getValue().getDepartments());
						}
						EmployeeWriteTask write = new EmployeeWriteTask(emp);
						// Check to see if task was canceled and roll back any changes
						if(isCancelled()) {
							restoreOldValues(emp);
							return false;
						}
						try {
							write.call();
						} catch(Exception ex) {
							restoreOldValues(emp);
							// Rethrowing fails the task, so onFailed resets taskIsRunning and
							// shows the exception message.
							throw ex;
						}
					}
				// Reports i+1 of the total. For example, with 3 employees progress goes 1/3, 2/3
				// and then 1, which drives the label and the row removal.
				updateProgress(i+1, toTransfer.size());						
			}		
			return true;
		}
		
		private void restoreOldValues(EmployeeInfo emp) {
			emp.getManagers().clear();
			emp.getManagers().addAll(oldManagers);
			emp.getDepartments().clear();
			emp.getDepartments().addAll(oldDeps);
		}
		
		private void saveOldValues(EmployeeInfo emp) {
			oldManagers.clear();
			oldManagers.addAll(emp.getManagers());
			oldDeps.clear();
			oldDeps.addAll(emp.getDepartments());
		}
	}
}
