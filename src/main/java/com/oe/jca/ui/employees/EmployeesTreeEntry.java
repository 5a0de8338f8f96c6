/*
 * Represents one node of the employees tree: an EntryType plus the domain objects that kind of
 * node needs. Title and subtitle are JavaFX string properties that are built on first request and
 * bound to those objects. The static factories fill the data fields before anything asks for a
 * property, because the bindings read those fields once, when they are created. isModified asks
 * JcaDocumentManager about the employee or the assessment document behind the node.
 */
package com.oe.jca.ui.employees;

import com.oe.common.model.LoginContext;
import com.oe.common.model.Person;
import com.oe.common.model.RequiredScope;
import com.oe.common.model.references.CommonReference;
import com.oe.jca.auth.AccessControl;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AnnoAttach;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.BreachData;
import com.oe.jca.model.EmployeeInfo;
import com.oe.jca.services.JcaDocumentManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.scene.image.ImageView;

public class EmployeesTreeEntry {

	/**
	 * Each entry has its own formatter, and only the ASSESSMENT_INFO subtitle uses it.
	 */
	SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy");

	/**
	 * Each constant pairs a default title, looked up from resources when the enum is initialised,
	 * with an icon file. An empty title means titleProperty builds the title later or a factory
	 * supplies it.
	 */
	public static enum EntryType {
		LOADING(JcaRes.get("employee.tree.title.loading"), "loader.gif"), ERROR("", "delete_16.png"), 
		EMPLOYEES("", "employees_16.png"), EMPLOYEE("", "user_16.png"),
		ASSESSMENT_INFO("", "investigation_20.png"),
		INVESTIGATION(JcaRes.get("employee.tree.title.investigation"),"threshold_investigation_20.png"),
		BREACH("", "breach_20.png"), 
		ASSESSMENT(JcaRes.get("employee.tree.title.assessment"),"doc_20.png"),
		ACTION(JcaRes.get("employee.tree.title.action"),"action_20.png"),
		REPORT(JcaRes.get("employee.tree.title.report"),"report_16.png"),
		ATTACHMENTS(JcaRes.get("employee.tree.title.attachments"),"attachments_20.png");

		private final String title;//Default title
		private final String image;

		EntryType(String title, String image) {
			this.title = title;
			// The stored path is absolute from the "/image/" folder, so getIcon loads
			// "/image/user_16.png" for EMPLOYEE.
			this.image = "/image/" + image;
		}
	}

	/**
	 * Fixed for the life of the entry; it decides which data fields must be set and which bindings
	 * titleProperty and subTitleProperty build.
	 */
	private final EntryType entryType;

	private EmployeeInfo employeeInfo;// EMPLOYEE, ASSESSMENT_INFO,
											// INVESTIGATION, BREACH,
											// ASSESSMENT, ACTION,REPORT
	private AssessmentData assessmentData;//ASSESSMENT_INFO, INVESTIGATION, BREACH, ASSESSMENT, ACTION, REPORT, ATTACHMENTS

	private BreachData breachData;// 	BREACH, ASSESSMENT, ACTION

	private ObservableList<AnnoAttach> attachments; //ATTACHMENTS

	private Throwable error;// ERROR only
	private Long error_assessment_id;// ERROR on assessment only
	

	enum DisplayMode {
		FIRST_NAME, // John Doe
		LAST_NAME, // Doe, John
		DEPARTMENT // [Maintenance] John Doe
	};

	/**
	 * Observable so the EMPLOYEE title binding recomputes when setDisplayMode changes it.
	 */
	private ObjectProperty<DisplayMode> displayMode = new SimpleObjectProperty<>(DisplayMode.FIRST_NAME);

	/**
	 * Set by the constructor when the type has a default title, replaced by createLoading and
	 * createError, and otherwise built lazily in titleProperty.
	 */
	private SimpleStringProperty titleProperty;
	private SimpleStringProperty subTitleProperty;

	/**
	 * A non-empty default title becomes a plain, unbound property here. INVESTIGATION gets its
	 * resource text, while EMPLOYEE stays null until titleProperty binds it.
	 */
	public EmployeesTreeEntry(EntryType entryType) {
		this.entryType = entryType;
		if (!entryType.title.isEmpty()) {
			titleProperty = new SimpleStringProperty(entryType.title);
		}
	}

	public EntryType getEntryType() {
		return entryType;
	}

	/**
	 * Built at most once, so a later setEmployeeInfo or setAssessmentData does not re-target an
	 * existing binding. Types with a preset property skip the switch, and unhandled types keep "".
	 */
	public final StringProperty titleProperty() {
		if (titleProperty == null) {
			titleProperty = new SimpleStringProperty("");
			switch (entryType) {
			case EMPLOYEES:
				// With no logged-in user the title is "". A user with organisation-wide read scope
				// on "user" sees the generic header; anyone else sees their own full name, or
				// their email when they have no Person. The dependencies are picked once: the auth
				// user property, plus that user's email property if someone is already logged in.
				titleProperty.bind(Bindings.createStringBinding(new Callable<String>() {
					@Override
					public String call() throws Exception {
						if (LoginContext.inst().getAuthUser() == null) {
							return "";
						}
						if (AccessControl.hasAccessForScope("user","read",  RequiredScope.ORGANIZATION)) {
							return JcaRes.get("employees.header");
						} else {

							Person person = LoginContext.inst().getAuthUser().getUser().getPerson();
							if (person != null) {
								return person.formatFullName();
							} else {
								return LoginContext.inst().getAuthUser().getUser().getEmail();
							}
						}
					}
				}, LoginContext.inst().authUserProperty(), LoginContext.inst().authUserProperty().get() == null ? LoginContext.inst().authUserProperty()
						: LoginContext.inst().authUserProperty().get().getUser().emailProperty()));

				break;
			case EMPLOYEE:
				// Recomputes on first name, last name, departments or display mode, and needs
				// employeeInfo to be set. With first name F, last name L and departments X and Y:
				// LAST_NAME gives "L, F", FIRST_NAME gives "F L", and DEPARTMENT gives "[X, Y] F
				// L".
				titleProperty.bind(Bindings.createStringBinding(new Callable<String>() {
					@Override
					public String call() throws Exception {
						switch (displayMode.get()) {
						case LAST_NAME:
							return employeeInfo.getLastName() + ", " + employeeInfo.getFirstName();
						case FIRST_NAME:
							return employeeInfo.getFirstName() + " " + employeeInfo.getLastName();
						case DEPARTMENT:
						// Any mode not matched above falls through to the department form.
						default:
							return "[" + employeeInfo.getDepartments().stream().map(CommonReference::getName)
									.collect(Collectors.joining(", ")) + "] " + employeeInfo.getFirstName() + " "
									+ employeeInfo.getLastName();
						}
					}
				}, employeeInfo.firstNameProperty(), employeeInfo.lastNameProperty(), employeeInfo.departmentsProperty(),
				displayMode));
				break;
			case ASSESSMENT_INFO:
				// Needs assessmentData to be set; the title then tracks the document name.
				titleProperty.bind(assessmentData.documentNameProperty());
				break;
			case BREACH:
				// Needs breachData, which only createBreach, createAssessment and createAction
				// set.
				titleProperty.bind(breachData.descriptionProperty());
				break;
			default:
				break;
			}
		}
		return titleProperty;
	}

	/**
	 * Same lazy, build-once pattern as titleProperty; types other than EMPLOYEE, ASSESSMENT_INFO
	 * and BREACH keep "".
	 */
	public final StringProperty subTitleProperty() {
		if (subTitleProperty == null) {
			subTitleProperty = new SimpleStringProperty("");
			switch (entryType) {
			case EMPLOYEE:
				subTitleProperty.bind(getEmployeeInfo().titleProperty());
				break;
			case ASSESSMENT_INFO:
				// Combines the incident location and breach date. Location alone gives "loc", date
				// alone gives the formatted date, both give "loc @ date", and neither gives "". A
				// date of 0 or below counts as unset, and the location must be non-null for
				// isEmpty.
				subTitleProperty.bind(Bindings.createStringBinding(() -> {
					String result = "";
					String location = getAssessmentData().getIncident().getLocation();
					if (!location.isEmpty()) {
						result = location;
					}
					long date = getAssessmentData().getIncident().getDateBreach();
					if (date > 0) {
						String dateString = formatter.format(new Date(date));
						result = (result.isEmpty()) ? dateString : result + " @ " + dateString;
					}
					return result;
				}, getAssessmentData().getIncident().locationProperty(), getAssessmentData().getIncident().dateBreachProperty()));
				break;
			case BREACH:
				subTitleProperty.bind(Bindings.createStringBinding(() -> {
					// The subtitle is a resource lookup keyed by the start's path: a path p reads
					// "jcaid.p.subTitle". It refreshes when the start property changes.
					return JcaRes.get("jcaid." + getBreachData().getStart().getPath() + ".subTitle");
				}, getBreachData().startProperty()));
				break;
			default:
				break;
			}
		}
		return subTitleProperty;
	}

	/**
	 * Goes through titleProperty, so the first call creates the binding.
	 */
	public String getTitle() {
		return titleProperty().get();
	}

	public void setDisplayMode(DisplayMode displayMode) {
		this.displayMode.set(displayMode);
	}

	/**
	 * A new node is made on each call, because a JavaFX node can sit under only one parent. The
	 * fit width is set to the image's natural width.
	 */
	public ImageView getIcon() {
		ImageView result = new ImageView(entryType.image);
		result.setFitWidth(result.getImage().getWidth());
		return result;
	}
	
	public Throwable getError() {
		return error;
	}

	public Long getError_assessment_id() {
		return error_assessment_id;
	}

	public EmployeeInfo getEmployeeInfo() {
		return employeeInfo;
	}

	public void setEmployeeInfo(EmployeeInfo employeeInfo) {
		this.employeeInfo = employeeInfo;
	}

	public AssessmentData getAssessmentData() {
		return assessmentData;
	}

	public void setAssessmentData(AssessmentData assessmentData) {
		this.assessmentData = assessmentData;
	}

	public BreachData getBreachData() {
		return breachData;
	}


	public ObservableList<AnnoAttach> getAttachments() {
		return attachments;
	}


	/**
	 * Root, loading and error nodes never count as modified. EMPLOYEE checks the employee by
	 * client ID. Every other type checks the assessment document's dirty flag, so it relies on
	 * assessmentData, which all their factories set.
	 */
	public boolean isModified() {

		if (entryType.equals(EntryType.EMPLOYEES) || entryType.equals(EntryType.LOADING) || entryType.equals(EntryType.ERROR)) {
			return false;
		}  else if (entryType.equals(EntryType.EMPLOYEE)) {
			return JcaDocumentManager.inst().isModifiedEmployee(employeeInfo.getClientID());
		} else {
			return JcaDocumentManager.inst().isDirty(assessmentData.getClientDocumentId());
		}
	}

	public static EmployeesTreeEntry createRoot() {
		return new EmployeesTreeEntry(EntryType.EMPLOYEES);
	}

	/**
	 * Overwrites the default loading title that the constructor created with the caller's text.
	 */
	public static EmployeesTreeEntry createLoading(String text) {
		EmployeesTreeEntry entry = new EmployeesTreeEntry(EntryType.LOADING);
		entry.titleProperty = new SimpleStringProperty(text);
		return entry;
	}
	
	/**
	 * Stores the cause and the assessment id, which may be null when the error is not tied to an
	 * assessment, for readers via getError and getError_assessment_id.
	 */
	public static EmployeesTreeEntry createError(String text, Throwable ex, Long id) {
		EmployeesTreeEntry entry = new EmployeesTreeEntry(EntryType.ERROR);
		entry.titleProperty = new SimpleStringProperty(text);
		entry.error = ex;
		entry.error_assessment_id = id;
		return entry;
	}

	public static EmployeesTreeEntry createEmployee(EmployeeInfo employeeInfo) {
		EmployeesTreeEntry entry = new EmployeesTreeEntry(EntryType.EMPLOYEE);
		entry.setEmployeeInfo(employeeInfo);
		return entry;
	}

	/**
	 * Copies the employee from the assessment so the node can reach both its person and its
	 * document.
	 */
	public static EmployeesTreeEntry createAssessmentInfo(AssessmentData data) {
		EmployeesTreeEntry entry = new EmployeesTreeEntry(EntryType.ASSESSMENT_INFO);
		entry.setEmployeeInfo(data.getEmployeeInfo());
		entry.setAssessmentData(data);
		return entry;
	}

	public static EmployeesTreeEntry createInvestigation(AssessmentData data) {
		EmployeesTreeEntry entry = new EmployeesTreeEntry(EntryType.INVESTIGATION);
		entry.setEmployeeInfo(data.getEmployeeInfo());
		entry.setAssessmentData(data);
		return entry;
	}

	/**
	 * Also keeps the breach, which the BREACH title and subtitle bindings read.
	 */
	public static EmployeesTreeEntry createBreach(AssessmentData assessmentData, BreachData data) {
		EmployeesTreeEntry entry = new EmployeesTreeEntry(EntryType.BREACH);
		entry.setEmployeeInfo(assessmentData.getEmployeeInfo());
		entry.setAssessmentData(assessmentData);
		entry.breachData = data;
		return entry;
	}

	public static EmployeesTreeEntry createAssessment(AssessmentData assessmentData, BreachData data) {
		EmployeesTreeEntry entry = new EmployeesTreeEntry(EntryType.ASSESSMENT);
		entry.setEmployeeInfo(assessmentData.getEmployeeInfo());
		entry.setAssessmentData(assessmentData);
		entry.breachData = data;
		return entry;
	}
	
	public static EmployeesTreeEntry createAction(AssessmentData assessmentData, BreachData data) {
		EmployeesTreeEntry entry = new EmployeesTreeEntry(EntryType.ACTION);
		entry.setEmployeeInfo(assessmentData.getEmployeeInfo());
		entry.setAssessmentData(assessmentData);
		entry.breachData = data;
		return entry;
	}
	public static EmployeesTreeEntry createReport(AssessmentData assessmentData) {
		EmployeesTreeEntry entry = new EmployeesTreeEntry(EntryType.REPORT);
		entry.setEmployeeInfo(assessmentData.getEmployeeInfo());
		entry.setAssessmentData(assessmentData);
		return entry;
	}
	
	/**
	 * Holds the assessment annotations' attachment list itself, not a copy made here. No employee
	 * is set, and isModified still works through the assessment document id.
	 */
	public static EmployeesTreeEntry createAttachments(AssessmentData assessmentData) {
		EmployeesTreeEntry entry = new EmployeesTreeEntry(EntryType.ATTACHMENTS);
		entry.attachments = assessmentData.getAnnotations().getAttachments();
		entry.setAssessmentData(assessmentData);
		return entry;
	}

	

	
}
