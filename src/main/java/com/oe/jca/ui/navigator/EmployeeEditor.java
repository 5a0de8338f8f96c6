/*
 * Edits one employee in a form pane whose fields reflect the EmployeeInfo held in the employee
 * property. Setting that property triggers bindEmployee: text fields and organization are bound
 * both ways, while date, location, supervisor flag, manager and department are copied once and
 * written back by their own handlers or by flushEmployee. Saving runs validate, then flushEmployee
 * (manager, department, supervisor flag and tree move), then saveEmployee, which writes a modified
 * manager before the employee. loadReferences fills the shared department list that bindEmployee,
 * setDepartment and createNewDepartment read and extend. beforeClose runs the same
 * validate-and-flush path and refuses to close on failure.
 */
package com.oe.jca.ui.navigator;

import com.oe.common.bundles.Res;
import com.oe.common.framework.workspace.CantUnloadPaneException;
import com.oe.common.model.AuthService;
import com.oe.common.model.RequiredScope;
import com.oe.common.services.references.RoleReferenceService;
import com.oe.common.ui.components.ReferenceComboBox;
import com.oe.common.util.FxmlHelper;
import com.oe.common.util.LocalDateConverter;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;
import com.oe.common.util.TaskUtil;
import com.oe.common.util.TextUtil;
import com.oe.jca.App;
import com.oe.jca.auth.AccessControl;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.EmployeeInfo;
import com.oe.jca.model.references.Department;
import com.oe.jca.model.references.Location;
import com.oe.jca.model.references.Organization;
import com.oe.jca.services.JCAAppControlService;
import com.oe.jca.services.JcaDocumentManager;
import com.oe.jca.services.references.DepartmentService;
import com.oe.jca.services.references.LocationService;
import com.oe.jca.services.references.OrganizationService;
import com.oe.jca.tasks.EmployeeWriteTask;
import com.oe.jca.ui.components.Base64ImageLabel;
import com.oe.jca.ui.employees.EmployeesController;
import com.oe.jca.util.PhotoUtil;

import java.net.URL;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Control;
import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Callback;
import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmployeeEditor extends VBox implements Initializable {

	private static final Logger log = LoggerFactory.getLogger(EmployeeEditor.class);

	/**
	 * Placeholder "no manager" entry for the manager combo; it is recognised by identity (!=
	 * nullEmployee) wherever the selection is read, and it is never added to an employee's
	 * managers.
	 */
	private final EmployeeInfo nullEmployee;
	@FXML Label managerLabel;
	@FXML Label departmentLabel;
	@FXML TextField firstNameTextField;
	@FXML TextField lastNameTextField;
	@FXML TextField emailTextField;
	@FXML TextField titleTextField;
	@FXML TextField employeeNumberTextField;
	@FXML DatePicker dateHiredDatePicker;
	@FXML ComboBox<EmployeeInfo> manager;
	@FXML ComboBox<AuthService> authServiceComboBox;
	@FXML ImageView profileImageView;
	@FXML HBox photoBox;
	@FXML ReferenceComboBox<Organization> organization;
	@FXML private ReferenceComboBox<Location> location;
	@FXML private TextField department;
	@FXML CheckBox chkIsSupervisor;
	@FXML Label lblReadOnly;
	private OrganizationService orgService;
	private LocationService locService;
	private DepartmentService depService;
	private RoleReferenceService roleService;
	private Base64ImageLabel base64ImageLabel;
	/**
	 * Each change of this property calls bindEmployee with the old and new values, through the
	 * listener added in the constructor.
	 */
	private ObjectProperty<EmployeeInfo> employee = new SimpleObjectProperty<>(null);
	private JCAAppControlService appControlService;
	/**
	 * Items of the manager combo, rebuilt by setManagers for each bound employee and searched by
	 * the converter's fromString.
	 */
	private final ObservableList<EmployeeInfo> managers = FXCollections.observableArrayList();
	/**
	 * Kept as one instance so bindEmployee can remove it from the previous employee's photo
	 * property.
	 */
	private final ChangeListener<String> photoChangeListener = new PhotoChangeListener();
	/**
	 * Counter for ids given to departments created in this editor before they are saved.
	 */
	private int newDepartmentsCount = 0;
	private EmployeesController employeesController;
	/**
	 * All departments from loadReferences plus any made by createNewDepartment; department lookups
	 * by id go through this list.
	 */
	private List<Department> allDepartments = FXCollections.observableArrayList();
	/**
	 * Department remembered when the supervisor box is unchecked, restored if it is checked again;
	 * bindEmployee resets it for every employee.
	 */
	private Department prevSelectedDepartment = null;

	public EmployeeInfo getEmployee() {
		return employee.get();
	}

	public ObjectProperty<EmployeeInfo> employeeProperty() {
		return employee;
	}

	/**
	 * Setting null first makes the listener fire even when the same instance is passed again, so
	 * bindEmployee unbinds and rebinds it; saveEmployee relies on this to refresh the form after a
	 * write.
	 */
	public void setEmployee(EmployeeInfo employee) {
		this.employee.set(null);
		this.employee.set(employee);
	}

	/**
	 * Services are fetched before the FXML load, and the load must come before any listener wiring
	 * below, because those steps use the injected controls.
	 */
	public EmployeeEditor(EmployeesController controller) {
		employeesController = controller;
		appControlService = ServiceUtil.get(JCAAppControlService.class);
		orgService = ServiceUtil.get(OrganizationService.class);
		locService = ServiceUtil.get(LocationService.class);
		depService = ServiceUtil.get(DepartmentService.class);
		roleService = ServiceUtil.get(RoleReferenceService.class);

		// The localized empty-manager text is stored as the first name so the combo's converter
		// shows it like any other entry.
		nullEmployee = new EmployeeInfo();
		nullEmployee.setFirstName(JcaRes.get("employee.add.pane.manager.empty"));

		// initialize runs during this load and swaps the profile ImageView for the
		// Base64ImageLabel used by later steps.
		new FxmlHelper(this, "/views/employeeEditor.fxml").root(this).controller(this).resources(JcaRes.getBundle()).load();

		// The listener receives both values so the bindings of the employee being replaced can be
		// undone.
		employee.addListener(new ChangeListener<EmployeeInfo>(){
			@Override
			public void changed(ObservableValue<? extends EmployeeInfo> observable, EmployeeInfo oldValue, EmployeeInfo newValue) {
				bindEmployee(oldValue, newValue);
			}
		});

		dateHiredDatePicker.setConverter(new LocalDateConverter());
		// Each day after today is disabled in the picker popup.
		dateHiredDatePicker.setDayCellFactory(new Callback<DatePicker, DateCell>() {
			@Override
			public DateCell call(DatePicker param) {
				return new DateCell() {
					@Override
					public void updateItem(LocalDate item, boolean empty) {
						super.updateItem(item, empty);
						setDisable(item.isAfter(LocalDate.now()));
					}
				};
			}
		});
		// A typed future date is clamped to today, and the date is written straight into the
		// employee, since the picker is not bound.
		dateHiredDatePicker.setOnAction(event -> {
			if (employee.get() == null) return;
			if (dateHiredDatePicker.getValue() != null && dateHiredDatePicker.getValue().isAfter(LocalDate.now())) {
				dateHiredDatePicker.setValue(LocalDate.now());
			}
			employee.get().setDateHiredAsLocalDate(dateHiredDatePicker.getValue());
		});

		manager.getStyleClass().add("combo-box-form");
		manager.setMaxWidth(Double.MAX_VALUE);
		manager.setPromptText(JcaRes.get("employee.add.pane.manager.empty"));
		// Shows "First Last (Dept)", or the email when both names are empty; a department name
		// already starting with "(" is not wrapped again. Example: Ann Lee in Sales gives "Ann Lee
		// (Sales)".
		manager.setConverter(new StringConverter<EmployeeInfo>() {
			@Override
			public String toString(EmployeeInfo object) {
				String dep = "";
				if (object.getDepartments().size() > 0) {
					if(object.getDepartments().get(0).getName().startsWith("(")) {
						dep = " " + object.getDepartments().get(0).getName();
					} else {
						dep = " (" + object.getDepartments().get(0).getName() + ")";
					}
				}
				if (object.getFirstName().isEmpty() && object.getLastName().isEmpty()) {
					return object.getEmail() + dep;
				}
				return object.getFirstName() + " " + object.getLastName() + dep;
			}
			@Override
			public EmployeeInfo fromString(String string) {
				if (string.endsWith(")")) {
					string = string.substring(0, string.lastIndexOf(" ("));
				}
				final String finalString = string;
				return managers.stream().filter(m -> (m.getFirstName() + " " + m.getLastName()).equals(finalString) || m.getEmail().equals(finalString)).findFirst().orElse(null);
			}
		});
		// Delete or Backspace clears the selection; flushEmployee then leaves the employee with no
		// manager.
		manager.setOnKeyPressed(event -> {
			if (event.getCode() == KeyCode.DELETE || event.getCode() == KeyCode.BACK_SPACE) {
				manager.setValue(null);
			}
		});
		// Only the department text follows the selection here; the employee's managers list
		// changes in flushEmployee.
		manager.setOnAction(event -> {
			onManagerChanged();
		});

		// The location choice is written into the employee at once, replacing its whole locations
		// list.
		location.setOnAction(event -> {
			onLocationChanged();
		});

		chkIsSupervisor.setOnAction(action-> onIsSupervisorChanged());

		// The department field is shown only for supervisors; for other employees the department
		// comes from the manager in setDepartment.
		department.visibleProperty().bind(chkIsSupervisor.selectedProperty());
		departmentLabel.visibleProperty().bind(chkIsSupervisor.selectedProperty());
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		if (profileImageView != null) {
			base64ImageLabel = new Base64ImageLabel("", 80, 80);
			base64ImageLabel.setMinSize(80, 80);
			base64ImageLabel.setContentDisplay(ContentDisplay.TEXT_ONLY);
			base64ImageLabel.getStyleClass().add("profile-image");
			// Accepting a copy lets files be dropped onto the label; the drop itself goes to the
			// handler set in bindEmployee.
			base64ImageLabel.setOnDragOver(event ->{
				event.acceptTransferModes(TransferMode.COPY);
			});
			// A 1px border shows only while the label holds no image.
			base64ImageLabel.emptyProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
				if (newValue) {
					base64ImageLabel.setStyle("-fx-border-width: 1px");
				} else {
					base64ImageLabel.setStyle("-fx-border-width: 0");
				}
			});
			// When a drag leaves without a drop, the label goes back to the employee's stored
			// photo, or to blank text if it has none.
			base64ImageLabel.setOnDragExited(event ->{
				if (getEmployee().getPhoto() != null) {
					base64ImageLabel.setImage(getEmployee().getPhoto());
				} else {
					base64ImageLabel.setText("");
				}
			});
			Parent parent = profileImageView.getParent();
			if (parent instanceof HBox) {
				HBox parentHBox = (HBox) parent;
				base64ImageLabel.setAlignment(Pos.CENTER);
				parentHBox.getChildren().remove(profileImageView);
				parentHBox.getChildren().add(0, base64ImageLabel);
			}
		}
	}

	/**
	 * Bidirectional bindings cover only the text fields and organization; the other controls get a
	 * one-time copy of the values, and their edits reach the employee through action handlers or
	 * flushEmployee.
	 */
	protected void bindEmployee(EmployeeInfo oldValue, EmployeeInfo newEmployee) {
		prevSelectedDepartment = null;
		if (oldValue != null) {
			firstNameTextField.textProperty().unbindBidirectional(oldValue.firstNameProperty());
			lastNameTextField.textProperty().unbindBidirectional(oldValue.lastNameProperty());
			emailTextField.textProperty().unbindBidirectional(oldValue.emailProperty());
			titleTextField.textProperty().unbindBidirectional(oldValue.titleProperty());
			employeeNumberTextField.textProperty().unbindBidirectional(oldValue.numberProperty());
			organization.valueProperty().unbindBidirectional(oldValue.organizationProperty());
			// Without this, photo changes on the previous employee would still redraw this editor.
			oldValue.photoProperty().removeListener(photoChangeListener);
		}

		if (newEmployee != null) {
			firstNameTextField.textProperty().bindBidirectional(newEmployee.firstNameProperty());
			lastNameTextField.textProperty().bindBidirectional(newEmployee.lastNameProperty());
			emailTextField.textProperty().bindBidirectional(newEmployee.emailProperty());
			titleTextField.textProperty().bindBidirectional(newEmployee.titleProperty());
			employeeNumberTextField.textProperty().bindBidirectional(newEmployee.numberProperty());
			base64ImageLabel.setImage(newEmployee.getPhoto());
			// A dropped image is stored as the employee's photo, which fires photoChangeListener
			// to redraw the label.
			base64ImageLabel.setDropHandler(newEmployee::setPhoto);
			dateHiredDatePicker.setValue(newEmployee.getDateHiredAsLocalDate());
			organization.valueProperty().bindBidirectional(newEmployee.organizationProperty());
			location.setValue(newEmployee.getLocations().size() > 0 ? newEmployee.getLocations().get(0) : null);
			newEmployee.photoProperty().addListener(photoChangeListener);
			// An employee with direct reports is forced to be a supervisor, and the checkbox is
			// locked so this can't be undone.
			chkIsSupervisor.setSelected(newEmployee.getIsSupervisor());
			final boolean hasReports = JcaDocumentManager.inst().getDirectReports(newEmployee).size() > 0;
			if (hasReports) {
				chkIsSupervisor.setSelected(true);
			}
			chkIsSupervisor.setDisable(hasReports);
			// Replace the stored manager with the matching loaded employee instance, if there is one.
			if (newEmployee.getManagers().size() > 0) {
				EmployeeInfo m = newEmployee.getManagers().get(0);
				newEmployee.getManagers().clear();
				// getEmployeeByExample gives the matching loaded instance, or the stored one if
				// there is none, so the manager shares identity with the combo items.
				newEmployee.getManagers().add(JcaDocumentManager.inst().getEmployeeByExample(m).orElse(m));
			}

			setManagers(newEmployee, JcaDocumentManager.inst().loadedEmployees());
			if (newEmployee.getDepartments().size() > 0) {
				Department d = newEmployee.getDepartments().get(0);
				// A department that is not found in allDepartments by equality is swapped for the
				// entry with the same id, so later renames in setDepartment act on the shared
				// object.
				if (!allDepartments.contains(d)) {
					allDepartments.stream().filter(dep -> dep.getId() == d.getId()).findFirst().ifPresent(allDep ->{
						newEmployee.getDepartments().clear();
						newEmployee.getDepartments().add(allDep);
					});
				}
			}
			department.setText(newEmployee.getDepartments().size() > 0 ? newEmployee.getDepartments().get(0).getName() : null);
			// Runs last so the permission checks see the newly bound employee.
			configureAccess();
		}
	}

	/**
	 * Candidates are loaded employees who are supervisors, minus the employee; the current manager
	 * is kept even if filtered out. Example: loaded [A supervisor, B not, self] gives [A], plus
	 * the current manager if different.
	 */
	private void setManagers(EmployeeInfo employee, List<EmployeeInfo> infoList) {
		managers.clear();
		managers.addAll(infoList);
		managers.removeIf(m -> m.equals(employee) || !m.getIsSupervisor());
		var currentManager = employee.getManagers().size() > 0 ? employee.getManagers().get(0) : null;
		if (currentManager != null && !managers.contains(currentManager)) {
			managers.add(currentManager);
		}
		// Only users with organization-wide write scope get the "no manager" entry at the top of
		// the list.
		if (AccessControl.hasAccessForScope("user", "write", RequiredScope.ORGANIZATION)) {
			managers.add(0, nullEmployee);
		}
		manager.setItems(managers);

		// Selecting the loaded instance makes the value match an item in the list.
		if (currentManager != null) {
			manager.setValue(JcaDocumentManager.inst().getEmployeeByExample(currentManager).orElse(currentManager));
		} else {
			manager.setValue(null);
		}
	}

	/**
	 * Without write access the whole editor is disabled; the manager combo also needs
	 * assign_supervisor and is locked when the employee has direct reports, while its label
	 * follows the permission only.
	 */
	private void configureAccess() {
		// Disable/enable all editing on the view
		diableEditor(!AccessControl.hasAccess("user", "write", getEmployee()));

		// An employee with direct reports keeps their manager selection locked.
		boolean hasReports = JcaDocumentManager.inst().getDirectReports(getEmployee()).size() > 0;

		// restrict manager editing permissions
		manager.setDisable(hasReports || !AccessControl.hasAccess("user", "assign_supervisor", getEmployee()));
		managerLabel.setDisable(!AccessControl.hasAccess("user", "assign_supervisor", getEmployee()));
	}

	/**
	 * Disables the whole pane and shows the read-only label together.
	 */
	private void diableEditor(boolean disable) {
		setDisable(disable);
		lblReadOnly.setVisible(disable);

	}
	/**
	 * Copies form state the bindings don't cover back into the employee, then moves the tree node
	 * if the manager changed. Returns the control to focus when a step rejects the input,
	 * otherwise empty.
	 */
	private Optional<Control> flushEmployee() {
		if (getEmployee() == null) return Optional.empty();

		Optional<Control> invalidControl;

		// Get the previous manager
		EmployeeInfo prevManager = getEmployee().getManagers().size() > 0 ? getEmployee().getManagers().get(0) : null;

		// Remove any current management relationship
		getEmployee().getManagers().clear();
		// Create a new one
		if (manager.getValue() != null && manager.getValue() != nullEmployee) {
			getEmployee().getManagers().add(manager.getValue());
		}

		// Department rules read the manager combo and supervisor box directly, not the employee's
		// fields.
		invalidControl = setDepartment();
		if(!invalidControl.isEmpty()) return invalidControl;

		getEmployee().setIsSupervisor(chkIsSupervisor.isSelected());

		// The tree node is moved only when the chosen manager's client id differs from the manager
		// held before this flush; a manager cleared with Delete or Backspace, or the "no manager"
		// entry, moves nothing.
		if (manager.getValue() != nullEmployee && (prevManager == null && manager.getValue() != null ||
				prevManager != null && manager.getValue() != null && !prevManager.getClientID().equals(manager.getValue().getClientID()))) {
			// When the manager changes, move the employee node under the new manager
			employeesController.moveEmployee(getEmployee().getClientID(),
					manager.getValue().getClientID());
		}

		return Optional.empty();
	}

	/**
	 * With no real manager and no supervisor flag, departments are cleared. A non-supervisor takes
	 * the manager's first department. A supervisor whose department's first supervisor is this
	 * employee renames that shared department; otherwise a new department is made. If the current
	 * id is missing from allDepartments, the employee is left with none.
	 */
	private Optional<Control> setDepartment() {
		Optional<Control> invalidControl = Optional.empty();
		// A null field counts as an empty name.
		String newValue = department.getText() == null ? "" : department.getText();
		if(manager.getValue() != null && manager.getValue() != nullEmployee
				|| chkIsSupervisor.isSelected()) {
			final Department currentDepartment = getEmployee().getDepartments().size() > 0 ? getEmployee().getDepartments().get(0) : null;
			// Case is ignored, so "sales" over "Sales" keeps the existing department unchanged and
			// does not rename it.
			if (currentDepartment != null && currentDepartment.getName().equalsIgnoreCase(newValue)) return invalidControl;
			getEmployee().getDepartments().clear();

			if (!chkIsSupervisor.isSelected()) {
				// if the employee is not a supervisor, then use the department of the current manager
				if (manager.getValue() != null && manager.getValue() != nullEmployee
						&& manager.getValue().getDepartments().size() > 0) {
					getEmployee().getDepartments().add(manager.getValue().getDepartments().get(0));
				}
			} else {
				if (currentDepartment == null) {
					createNewDepartment(newValue);
				} else {
					Department toRename = getDepartmentById(currentDepartment.getId());
					if (toRename != null) {
						if (toRename.getSupervisors().size() > 0 &&
								Objects.equals(toRename.getSupervisors().get(0).getClientID(), getEmployee().getClientID())) {
							toRename.setName(newValue);
							getEmployee().getDepartments().add(toRename);
						} else {
							createNewDepartment(newValue);
						}
					}
				}
			}
		} else {
			// else employee doesn't have manager and isn't a supervisor
			getEmployee().getDepartments().clear();
			return invalidControl;
		}
		return invalidControl;
	}

	/**
	 * The department goes into allDepartments so getDepartmentById finds it later, and the
	 * employee is its supervisor, so the next edit renames it instead of creating another.
	 */
	private void createNewDepartment(String newValue) {
		// Create a new department with a temporary negative id and this employee as supervisor
		Department newDep = new Department(newValue);
		// Post-increment: the id is taken from the current count before the count increases.
		newDep.setId(-newDepartmentsCount++);
		newDep.getSupervisors().add(getEmployee());
		allDepartments.add(newDep);
		getEmployee().getDepartments().add(newDep);
	}

	/**
	 * Linear search over allDepartments by id; returns null when nothing matches.
	 */
	private Department getDepartmentById(Long id) {
		return allDepartments.stream()
				.filter(dep -> dep.getId() == id).findAny().orElse(null);
	}

	/**
	 * The employee is captured before validation; the first control that fails validate or flush
	 * gets focus and nothing is saved.
	 */
	public void doSaveEmployee() {
		final var employee = getEmployee();
		Optional<Control> c =  validate();
		if(c.isPresent()) {
			c.get().requestFocus();
			return;
		}
		c = flushEmployee();
		if(c.isPresent()) {
			c.get().requestFocus();
			return;
		}
		saveEmployee(employee);
	}

	/**
	 * Does nothing in demo mode or for null. On success the server id is copied onto the edited
	 * instance, references are reloaded, saved organization and location ids are pushed into their
	 * combos, and the employee is rebound.
	 */
	public void saveEmployee(EmployeeInfo employee) {
		if (App.isDemoMode()) return;
		if (employee == null) return;

		EmployeeWriteTask task = new EmployeeWriteTask(employee);
		task.setOnRunning(wse -> setBusy(true));
		task.setOnSucceeded(wse -> {
			employee.setId(task.getValue().getId());
			loadReferences();
			// Update the reference ids from the saved employee
			if (task.getValue().getOrganization() != null) {
				organization.updateReferenceId(task.getValue().getOrganization());
			}
			if (task.getValue().getLocations().size() > 0) {
				location.updateReferenceId(task.getValue().getLocations().get(0));
			}
			configureAccess();
			// Clear and set employee to refresh the references
			setEmployee(employee);
			setBusy(false);
		});
		task.setOnFailed(wse -> {
			setBusy(false);
			String msg = JcaRes.get("employeeeditor.employee.write.failed");
			Message.error(task, msg);
		});

		// If the manager has unsaved changes, save the manager first and then the employee.
		EmployeeInfo manager = employee.getManagers().size() > 0 ? employee.getManagers().get(0) : null;
		if (manager != null && JcaDocumentManager.inst().isModifiedEmployee(manager.getClientID())) {
			EmployeeWriteTask mgrTask = new EmployeeWriteTask(manager);
			mgrTask.setOnRunning(wse -> setBusy(true));
			// On success, save the employee
			mgrTask.setOnSucceeded(wse -> TaskUtil.start(task));
			mgrTask.setOnFailed(wse -> {
				setBusy(false);
				String msg = JcaRes.get("employeeeditor.employee.write.failed");
				Message.error(mgrTask, msg);
			});
			TaskUtil.start(mgrTask);
		} else {
			TaskUtil.start(task);
		}
	}

	/**
	 * Checks a non-empty, well-formed email and a hire date from 50 years ago to one month ahead.
	 * Example: a date two months ahead or 51 years back is rejected and the picker gets focus.
	 */
	private Optional<Control> validate() {
		if (emailTextField.getText().isEmpty()) {
			Message.error(Res.get("message.title.error"), JcaRes.get("employee.edit.pane.email.empty"));
			return Optional.of(emailTextField);
		}

		if(!TextUtil.isValidEmail(emailTextField.getText())) {
			Message.error(JcaRes.get("message.type.input.error"), JcaRes.get("login.bad.email.header"), JcaRes.get("login.bad.email.message"));
			return Optional.of(emailTextField);
		}

		if (dateHiredDatePicker.getValue() != null && (dateHiredDatePicker.getValue().isAfter(LocalDate.now().plus(1, ChronoUnit.MONTHS)) ||
			dateHiredDatePicker.getValue().isBefore(LocalDate.now().minus(50, ChronoUnit.YEARS)))) {
			Message.error(JcaRes.get("message.type.input.error"), JcaRes.get("employee.edit.pane.validate.date_hired"));
			return Optional.of(dateHiredDatePicker);
		}

		return Optional.empty();
	}

	/**
	 * Every busy state shows the same localized saving message.
	 */
	private void setBusy(boolean busy) {
		appControlService.setBusy(busy, JcaRes.get("home.saving"));
	}

	/**
	 * A null employee, null photo or empty photo all clear the label.
	 */
	private void updateBase64ImageLabel() {
		if (getEmployee() == null || getEmployee().getPhoto() == null || getEmployee().getPhoto().isEmpty()) {
			base64ImageLabel.setImage(""); // clear
		} else {
			base64ImageLabel.setImage(getEmployee().getPhoto());
		}
	}

	/**
	 * Any exception from the chooser is shown to the user with its message rather than thrown.
	 */
	public void doChoosePhoto() {
		EmployeeInfo employee = getEmployee();
		if (employee == null) {
			log.error("Cannot set photo on a null employee.");
			return;
		}
		try {
			PhotoUtil.choosePhoto(employee);
		} catch (Exception ex) {
			String title = JcaRes.get("message.type.error");
			String msg = JcaRes.get("employee.edit.pane.photo.cannot.save");
			Message.error(title, msg, ex.getMessage());
		}
	}

	/**
	 * The label is cleared even with no employee; the employee's photo becomes empty, not null.
	 */
	public void doClearPhoto() {
		EmployeeInfo employee = getEmployee();
		base64ImageLabel.setImage("");
		if (employee != null) {
			employee.setPhoto("");
		}
	}

	/**
	 * The single selection replaces the whole locations list.
	 */
	private void onLocationChanged() {
		if (employee.get() != null) {
			employee.get().getLocations().clear();
			employee.get().getLocations().add(location.getValue());
		}
	}

	/**
	 * Only the department text changes; the employee's departments are set later by setDepartment.
	 */
	private void onManagerChanged() {
		EmployeeInfo newValue = manager.getValue();
		if (newValue != null && newValue != nullEmployee && newValue.getDepartments().size() > 0) {
			// Supervisors, as the box shows them, keep their own department text. Only others
			// follow the newly selected manager.
			if(!chkIsSupervisor.isSelected())
				department.setText(newValue.getDepartments().get(0).getName());
		}
	}

	/**
	 * Checking restores the remembered department, or clears the text. Unchecking remembers the
	 * current department and shows the manager's. Example: a supervisor of Sales unchecks and sees
	 * the manager's department; checking again brings Sales back.
	 */
	private void onIsSupervisorChanged() {
		if (chkIsSupervisor.isSelected()) {
			// Clear departments and Depend on the department text field to figure out what to do
			getEmployee().getDepartments().clear();
			if (prevSelectedDepartment == null) {
				department.clear();
			} else {
				department.setText(prevSelectedDepartment.getName());
				getEmployee().getDepartments().add(prevSelectedDepartment);
			}
		} else {
			prevSelectedDepartment = getEmployee().getDepartments().size() > 0 ?
					getEmployee().getDepartments().get(0) : null;
			if(manager.getValue() != null && manager.getValue() != nullEmployee
					&& manager.getValue().getDepartments().size() > 0) {
				department.setText(manager.getValue().getDepartments().get(0).getName());
			} else {
				department.clear();
			}
		}
	}

	/**
	 * Load references.
	 */
	public void loadReferences() {
		// Replaces allDepartments and swaps each department's supervisors for the matching loaded
		// employees, so they are the same objects as elsewhere. Failures are reported and don't
		// stop the organization and location combos from reloading with their current values.
		try {
			depService.getList(c ->{
				allDepartments.clear();
				allDepartments.addAll(c);
				allDepartments.forEach(dep ->{
					List<EmployeeInfo> e = new ArrayList<>();
					dep.getSupervisors().forEach(s -> {
						e.add(JcaDocumentManager.inst().getEmployeeByExample(s).orElse(s));
					});
					dep.getSupervisors().clear();
					dep.getSupervisors().addAll(e);
				});
			});
		} catch (Exception e) {
			Message.exception(JcaRes.get("employees.error.departments"), e);
		}
		organization.setService(orgService, organization.getValue());
		location.setService(locService, location.getValue());
	}

	/**
	 * Keeps the pane open by throwing when validate or flushEmployee returns a control, after
	 * scheduling focus on it; otherwise the form is flushed into the employee.
	 */
	public void beforeClose() throws CantUnloadPaneException {
		Optional<Control> validate = validate();
		if (!validate.isPresent()) {
			validate = flushEmployee();
		}
		if (validate.isPresent()) {
			Optional<Control> finalValidate = validate;
			// The focus request is queued on the FX thread to run after the current event
			// finishes.
			Platform.runLater(() -> finalValidate.get().requestFocus());
			throw new CantUnloadPaneException(JcaRes.get("employeeeditor.employee.write.failed"));
		}
		flushEmployee();
	}

	/**
	 * Redraws the label on every photo change, whether from the chooser, a drop or doClearPhoto.
	 */
	private class PhotoChangeListener implements ChangeListener<String> {
		@Override
		public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
			updateBase64ImageLabel();
		}
	}
}
