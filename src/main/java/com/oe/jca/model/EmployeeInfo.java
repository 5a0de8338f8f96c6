/*
 * Holds one employee record as JavaFX properties so editors can bind to each field, and maps it to
 * and from the server's JSON, to XML through the Simple framework annotations, and out to a CSV
 * export. The JSON constructor fills a fresh instance and toJson writes the matching shape back.
 * loadFromJson and deepCopy both go through setPersistent to copy the persisted fields from one
 * instance to another. A client id starts as a random UUID and becomes the numeric id once a
 * nonzero id is set; equals and hashCode compare managers by that client id rather than field by
 * field. verify collects validation messages into a Concerns object instead of throwing.
 */
package com.oe.jca.model;

import com.oe.common.framework.Concerns;
import com.oe.common.util.TextUtil;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.references.Department;
import com.oe.jca.model.references.Location;
import com.oe.jca.model.references.Organization;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Properties ...
 * id
 * firstName
 * lastName
 * email
 * number
 * title
 * dateHired
 * isManager
 * isSupervisor
 * organization
 * locations
 * departments
 * managers
 */
@org.simpleframework.xml.Order(elements = {"firstName", "lastName", "email", "number", "title", "dateHired", "organization", "locations", "departments", "managers", "isManager", "photo", "user_id", "provider", "role_id"})
@org.simpleframework.xml.ElementList
public class EmployeeInfo {
    // Used only by toFile, to log a write failure before rethrowing it.
    private static final Logger log = org.apache.log4j.Logger.getLogger(EmployeeInfo.class);

    /*
     * Contains (firstName + lastName) which is updated when either name changes.
     */
    private final StringProperty fullNameAsSubtitle = new SimpleStringProperty();

    // Identifies the instance until the server assigns an id. setId replaces it with the decimal
    // id, so setId(42) makes it "42", while setId(0) keeps the UUID. Manager comparisons in equals
    // and hashCode use this value.
    private String clientID = java.util.UUID.randomUUID().toString();//This is our on uuid before we know an id
    public String getClientID() {
        return clientID;
    }
    private void setClientID(String clientID) {
        this.clientID = clientID;
    }

    // Kept outside the persisted fields: the JSON constructor, toJson, setPersistent, equals and
    // hashCode neither read nor write it. A deepCopy therefore starts with an empty list, and
    // loadFromJson leaves this list unchanged.
    private final javafx.collections.ObservableList<AssessmentData> assessments = FXCollections.observableArrayList();
    public ObservableList<AssessmentData> getAssessments() {
        return assessments;
    }

    private LongProperty id = new SimpleLongProperty(0L);
    @org.simpleframework.xml.Element(required = false)
    public long getId() {
        return id.get();
    }
    public LongProperty idProperty() {
        return id;
    }
    @org.simpleframework.xml.Element(required = false)
    public void setId(long id) {
        this.id.set(id);
        // Zero means no server id yet, so the UUID client id is kept; any other value, negative
        // included, becomes the client id.
        if (id != 0) {
            setClientID(Long.toString(id));
        }
    }

    private StringProperty firstName = new SimpleStringProperty("");
    @org.simpleframework.xml.Element(required = false)
    public String getFirstName() {
        return firstName.get();
    }
    public StringProperty firstNameProperty() {
        return firstName;
    }
    @org.simpleframework.xml.Element(required = false)
    public void setFirstName(String firstName) {
        this.firstName.set(firstName);
    }

    private StringProperty lastName = new SimpleStringProperty("");
    @org.simpleframework.xml.Element(required = false)
    public String getLastName() {
        return lastName.get();
    }
    public StringProperty lastNameProperty() {
        return lastName;
    }
    @org.simpleframework.xml.Element(required = false)
    public void setLastName(String lastName) {
        this.lastName.set(lastName);
    }

    private StringProperty email = new SimpleStringProperty("");
    @org.simpleframework.xml.Element(required = false)
    public String getEmail() {
        return email.get();
    }
    public StringProperty emailProperty() {
        return email;
    }
    @org.simpleframework.xml.Element(required = false)
    public void setEmail(String email) {
        this.email.set(email);
    }

    private StringProperty title = new SimpleStringProperty("");
    @org.simpleframework.xml.Element(required = false)
    public String getTitle() {
        return title.get();
    }
    public StringProperty titleProperty() {
        return title;
    }
    @org.simpleframework.xml.Element(required = false)
    public void setTitle(String title) {
        this.title.set(title);
    }

    /*
     * Milliseconds since midnight January 1, 1970 UTC
     */
    private LongProperty dateHired = new SimpleLongProperty(0);
    @org.simpleframework.xml.Element(required = false)
    public long getDateHired() {
        return dateHired.get();
    }
    public LongProperty dateHiredProperty() {
        return dateHired;
    }
    @org.simpleframework.xml.Element(required = false)
    public void setDateHired(long dateHired) {
        this.dateHired.set(dateHired);
    }
    public LocalDate getDateHiredAsLocalDate() {
        // Zero is the unset sentinel and maps to null. Otherwise the epoch millis are read in the
        // JVM's default time zone, so the same stored value can give a different day on a machine
        // set to another zone.
        if (getDateHired() == 0) {
            return null;
        }
        return Instant.ofEpochMilli(getDateHired()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public void setDateHiredAsLocalDate(LocalDate date) {
        // Null clears the field to the 0 sentinel. A date is stored as local midnight in the
        // default zone, so getDateHiredAsLocalDate returns the same day on the same machine.
        if (date == null) {
            setDateHired(0L);
        } else {
            setDateHired(date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        }
    }

    // Each list property wraps its own empty observable list at first; the setters store the
    // caller's list object itself in the property.
    private ListProperty<Location> locations = new SimpleListProperty<>(FXCollections.observableArrayList());
    @org.simpleframework.xml.ElementList(entry = "location", required = false)
    public ObservableList<Location> getLocations() {
        return locations.get();
    }
    public ListProperty<Location> locationsProperty() {
        return locations;
    }
    @org.simpleframework.xml.ElementList(entry = "location", required = false)
    public void setLocations(ObservableList<Location> locations) {
        this.locations.set(locations);
    }

    private ListProperty<Department> departments = new SimpleListProperty<>(FXCollections.observableArrayList());
    @org.simpleframework.xml.ElementList(entry = "department", required = false)
    public ObservableList<Department> getDepartments() {
        return departments.get();
    }
    public ListProperty<Department> departmentsProperty() {
        return departments;
    }
    @org.simpleframework.xml.ElementList(entry = "department", required = false)
    public void setDepartments(ObservableList<Department> departments) {
        this.departments.set(departments);
    }

    private ObjectProperty<Organization> organization = new SimpleObjectProperty<>();
    @org.simpleframework.xml.Element(required = false)
    public Organization getOrganization() {
        return organization.get();
    }
    public ObjectProperty<Organization> organizationProperty() {
        return organization;
    }
    @org.simpleframework.xml.Element(required = false)
    public void setOrganization(Organization organization) {
        this.organization.set(organization);
    }

    private StringProperty number = new SimpleStringProperty("");
    @org.simpleframework.xml.Element(required = false)
    public String getNumber() {
        return number.get();
    }
    public StringProperty numberProperty() {
        return number;
    }
    @org.simpleframework.xml.Element(required = false)
    public void setNumber(String number) {
        this.number.set(number);
    }

    private ListProperty<EmployeeInfo> managers = new SimpleListProperty<>(FXCollections.observableArrayList());
    @org.simpleframework.xml.ElementList(entry = "manager", required = false)
    public ObservableList<EmployeeInfo> getManagers() {
        return managers.get();
    }
    public ListProperty<EmployeeInfo> managersProperty() {
        return managers;
    }
    @org.simpleframework.xml.ElementList(entry = "manager", required = false)
    public void setManagers(ObservableList<EmployeeInfo> managers) {
        // contains uses equals, which ignores ids, so a list holding any employee whose compared
        // fields match this one is rejected too. The check runs before anything is stored, so on
        // failure the old managers stay in place.
        if (managers.contains(this)) {
            throw new IllegalStateException(JcaRes.get("employee.edit.pane.error.manager"));
        }
        this.managers.set(managers);
    }

    private BooleanProperty isManager = new SimpleBooleanProperty(false);
    @org.simpleframework.xml.Element(required = false)
    public boolean getIsManager() {
        return isManager.get();
    }
    public BooleanProperty isManagerProperty() {
        return isManager;
    }
    @org.simpleframework.xml.Element(required = false)
    public void setIsManager(boolean isManager) {
        this.isManager.set(isManager);
    }

    // Unlike the other persisted fields, this one has no XML annotations and is not in the element
    // order; it travels only through JSON and setPersistent.
    private BooleanProperty isSupervisor = new SimpleBooleanProperty(false);
    public boolean getIsSupervisor() {
        return isSupervisor.get();
    }
    public BooleanProperty isSupervisorProperty() {
        return isSupervisor;
    }
    public void setIsSupervisor(boolean isSupervisor) {
        this.isSupervisor.set(isSupervisor);
    }

    private StringProperty photo = new SimpleStringProperty("");
    @org.simpleframework.xml.Element(required = false)
    public String getPhoto() {
        return photo.get();
    }
    public StringProperty photoProperty() {
        return photo;
    }
    @org.simpleframework.xml.Element(required = false)
    public void setPhoto(String photo) {
        this.photo.set(photo);
    }

    private LongProperty user_id = new SimpleLongProperty(0L);
    @org.simpleframework.xml.Element(required = false)
    public long getUser_id() {
        return user_id.get();
    }
    public LongProperty user_idProperty() {
        return user_id;
    }
    @org.simpleframework.xml.Element(required = false)
    public void setUser_id(long user_id) {
        this.user_id.set(user_id);
    }

    // Starts as null rather than empty; toJson sends JSON null in that case.
    private StringProperty provider = new SimpleStringProperty();
    @org.simpleframework.xml.Element(required = false)
    public String getProvider() {
        return provider.get();
    }
    public StringProperty providerProperty() {
        return provider;
    }
    @org.simpleframework.xml.Element(required = false)
    public void setProvider(String provider) {
        this.provider.set(provider);
    }

    // Zero means no role: toJson omits it and toFile writes "-".
    private LongProperty role_id = new SimpleLongProperty();
    @org.simpleframework.xml.Element(required = false)
    public long getRole_id() {
        return role_id.get();
    }
    public LongProperty role_idProperty() {
        return role_id;
    }
    @org.simpleframework.xml.Element(required = false)
    public void setRole_id(long role_id) {
        this.role_id.set(role_id);
    }

    public EmployeeInfo() {
        // Recomputes the subtitle from the current values of both names through the localized
        // format string, first name then last name. The listener fires only on an actual change,
        // so fullNameAsSubtitle stays null until either name takes a different value.
        ChangeListener<String> nameChangeListener = (observable, oldValue, newValue) -> {
            String fullName = String.format(JcaRes.get("employee.name.as.subtitle"), firstName.get(), lastName.get());
            fullNameAsSubtitle.set(fullName);
        };

        firstName.addListener(nameChangeListener);
        lastName.addListener(nameChangeListener);
    }

    // Reads the server's employee JSON. "id" is mandatory, because getLong throws JSONException
    // when it is absent. isNull treats a missing key and a JSON null alike, so each optional key
    // is simply skipped when either holds.
    public EmployeeInfo(JSONObject data) {
        this();
        setId(data.getLong("id"));
        if (!data.isNull("email")) {
            setEmail((String) data.get("email"));
        }
        if (!data.isNull("provider")) {
            setProvider((String) data.get("provider"));
        }
        if (!data.isNull("role_id")) {
            setRole_id(data.getInt("role_id"));
        }
        if (!data.isNull("first_name")) {
            setFirstName((String) data.get("first_name"));
        }
        if (!data.isNull("last_name")) {
            setLastName((String) data.get("last_name"));
        }
        if (!data.isNull("title")) {
            setTitle((String) data.get("title"));
        }
        if (!data.isNull("employee_id_string")) {
            setNumber((String) data.get("employee_id_string"));
        }
        if (!data.isNull("photo_base64")) {
            setPhoto((String) data.get("photo_base64"));
        }
        if (!data.isNull("employee_start_date_iso8601")) {
            // ISO_DATE takes a date with an optional offset. The day is then stored as local
            // midnight through setDateHiredAsLocalDate.
            setDateHiredAsLocalDate(LocalDate.parse((String) data.get("employee_start_date_iso8601"), DateTimeFormatter.ISO_DATE));
        }
        if (!data.isNull("is_manager")) {
            // is_manager is read before is_supervisor because the supervisor flag below ORs in the
            // manager flag. If is_supervisor is absent, the supervisor flag stays false even for a
            // manager.
            setIsManager((Boolean) data.get("is_manager"));
        }
         // Whenever a manager is listed, make them a supervisor
         if (!data.isNull("is_supervisor")) {
             setIsSupervisor((Boolean) data.get("is_supervisor") || isManager.get());
         }
        if (!data.isNull("organizations")) {
            if (data.getJSONArray("organizations").length() > 0) {
                // Only the first organization is used; an empty array leaves the organization
                // null.
                setOrganization(new Organization(data.getJSONArray("organizations").getJSONObject(0)));
            }
        }
        if (!data.isNull("locations")) {
            if (data.getJSONArray("locations").length() > 0) {
                // Replaces the default list with a one-element list holding the first location;
                // any others are dropped.
                setLocations(javafx.collections.FXCollections.observableArrayList(new Location(data.getJSONArray("locations").getJSONObject(0))));
            }
        }
        // Departments come only from groups whose group_type equals "department". get throws when
        // a group has no group_type, and groups of other types are skipped.
        getDepartments().clear();
        if (!data.isNull("people_groups_as_member")) {
            if (data.getJSONArray("people_groups_as_member").length() > 0) {
                JSONArray groups = data.getJSONArray("people_groups_as_member");
                if (groups != null) {
                    java.util.stream.StreamSupport.stream(groups.spliterator(), false).filter(json -> {
                        return ((JSONObject) json).get("group_type").equals("department");
                    }).forEach(dep -> {
                        getDepartments().add(new Department((JSONObject) dep));
                    });
                }
            }
        }
        // For example, an employee who is a member of one team group and supervises one department
        // group gets that supervised department, since the member pass found no department.
        if ((getDepartments().size() == 0)) { //if we don't have a department already, fall back to the supervised groups
            if (!data.isNull("people_groups_as_supervisor")) {
                if (data.getJSONArray("people_groups_as_supervisor").length() > 0) {
                    JSONArray groups = data.getJSONArray("people_groups_as_supervisor");
                    if (groups != null) {
                        java.util.stream.StreamSupport.stream(groups.spliterator(), false).filter(json -> {
                            return ((JSONObject) json).get("group_type").equals("department");
                        }).forEach(dep -> {
                            getDepartments().add(new Department((JSONObject) dep));
                        });
                    }
                }
            }
        }
        // The manager is built by this same constructor, so that manager's own first manager is
        // parsed as well. setManagers then rejects the result if it equals this employee.
        if (!data.isNull("managers")) {
            if (data.getJSONArray("managers").length() > 0) {
                // only the first manager is kept
                setManagers(javafx.collections.FXCollections.observableArrayList(new EmployeeInfo(data.getJSONArray("managers").getJSONObject(0))));
            }
        }
        // The nested user object is read last, so its email, provider and role_id override the
        // top-level values read earlier; its id is mandatory. A "user" that is JSON null or not an
        // object is ignored.
        if (data.has("user")) {
            if (data.get("user") instanceof JSONObject) {
                JSONObject user = data.getJSONObject("user");
                setUser_id(user.getLong("id"));
                if (!user.isNull("email")) {
                    setEmail(user.getString("email"));
                }
                if (!user.isNull("provider")) {
                    setProvider(user.getString("provider"));
                }
                if (!user.isNull("role_id")) {
                    setRole_id(user.getInt("role_id"));
                }
            }
        }
    }

    public StringProperty fullNameAsSubtitleProperty() {
        return fullNameAsSubtitle;
    }

    // Builds the body the server expects, using the same keys the JSON constructor reads. An id of
    // 0 is left out, so a record without a server id is sent without one.
    public JSONObject toJson() {
        JSONObject params = new JSONObject();
        if (getId() != 0) {
            params.put("id", getId());
        }
        params.put("first_name", getFirstName());
        params.put("last_name", getLastName());
        params.put("title", getTitle());
        params.put("employee_id_string", getNumber());
        params.put("photo_base64", getPhoto());
        // Only a nonzero hire date is sent, as an ISO date taken in the default time zone.
        if (getDateHiredAsLocalDate() != null) {
            params.put("employee_start_date_iso8601", getDateHiredAsLocalDate().format(DateTimeFormatter.ISO_DATE));
        }
        if (getOrganization() != null) {
            params.put("organizations", new JSONArray(java.util.Arrays.asList(getOrganization().toJson())));
        }

        JSONArray arr = new JSONArray();
        for (Location loc : getLocations()) {
            if (loc == null) {
                continue;
            }
            // Locations with an empty name are dropped from the request.
            if (loc.getName().isEmpty()) {
                continue;
            }
            arr.put(loc.toJson());
        }
        params.put("locations", arr);

        JSONArray deps = new JSONArray();
        for (Department dep : getDepartments()) {
            if (dep == null) {
                continue;
            }
            deps.put(dep.toJson());
        }
        // Departments go into exactly one of the two group arrays, chosen by the supervisor flag,
        // and the other array is sent empty. For example, a supervisor with departments D1 and D2
        // sends people_groups_as_supervisor [D1, D2] and people_groups_as_member [].
        params.put("is_supervisor", getIsSupervisor());
        if (getIsSupervisor()) {
            params.put("people_groups_as_supervisor", deps);
            params.put("people_groups_as_member", new JSONArray());
        } else {
            params.put("people_groups_as_member", deps);
            params.put("people_groups_as_supervisor", new JSONArray());
        }

        // Managers are sent as bare id references; an empty list leaves the key out entirely.
        if (!getManagers().isEmpty()) {
            JSONArray m = new JSONArray();
            getManagers().forEach((man) -> {
                m.put((new JSONObject()).put("id", man.getId()));
            });
            params.put("managers", m);
        }

        if (getUser_id() == 0L) {//If there isn't already a user associated with this then associate one with their email
            params.put("email", getEmail());
            // A missing provider is sent as JSON null rather than omitted.
            params.put("provider", getProvider() != null ? getProvider() : JSONObject.NULL);
            if (getRole_id() != 0L) {
                params.put("role_id", getRole_id());
            }
        }
        return params;
    }

    // Parses into a throwaway instance and copies its persisted fields into this one, so this
    // object's property objects, and any bindings to them, stay the same. Assessments are left
    // unchanged, and the client id is left unchanged too when the parsed id is 0.
    public void loadFromJson(JSONObject data) {
        new EmployeeInfo(data).setPersistent(this);
    }

    // The copy's lists are new, but their elements, the organization and the managers are the same
    // objects as in this one. The copy gets a fresh UUID client id unless the id is nonzero, in
    // which case setId gives both the same id string.
    public EmployeeInfo deepCopy() {
        EmployeeInfo copy = new EmployeeInfo();
        setPersistent(copy);
        return copy;
    }

    // Fills the destination's own list objects with clear and addAll instead of replacing them, so
    // anything observing those lists sees the change. Managers are added directly, so the
    // self-reference check in setManagers does not run here.
    private void setPersistent(EmployeeInfo dest) {
        dest.setFirstName(getFirstName());
        dest.setLastName(getLastName());
        dest.setEmail(getEmail());
        dest.setNumber(getNumber());
        dest.setPhoto(getPhoto());
        dest.setTitle(getTitle());
        dest.setDateHired(getDateHired());
        dest.setIsManager(getIsManager());
        dest.setIsSupervisor(getIsSupervisor());
        dest.setOrganization(getOrganization());
        dest.getLocations().clear();
        dest.getLocations().addAll(getLocations());
        dest.getDepartments().clear();
        dest.getDepartments().addAll(getDepartments());
        dest.getManagers().clear();
        dest.getManagers().addAll(getManagers());

        dest.setId(getId());
        dest.setProvider(getProvider());
        dest.setRole_id(getRole_id());
        dest.setUser_id(getUser_id());
    }

    // Joins the non-empty names with a space only when both are present: first "X" and last "Y"
    // give "X Y", first only gives "X", and neither gives an empty string.
    public String getFullName() {
        StringBuilder stringBuilder = new StringBuilder();
        String firstName = getFirstName();
        String lastName = getLastName();

        if (!firstName.isEmpty()) {
            stringBuilder.append(firstName);
            if (!lastName.isEmpty()) {
                stringBuilder.append(" ");
            }
        }
        if (!lastName.isEmpty()) {
            stringBuilder.append(lastName);
        }
        return stringBuilder.toString();
    }

    // Falls back to the email only when both names are empty. Otherwise it joins both names and
    // the email, so first "X", an empty last name and email "e" give "X  (e)".
    public String getFullNameOrEmail() {
        if (getFirstName().isEmpty() && getLastName().isEmpty()) {
            return getEmail();
        }
        return getFirstName() + " " + getLastName() + " (" + getEmail() + ")";
    }

    // Puts the last name first, with a comma and space only when both exist: first "X" and last
    // "Y" give "Y, X".
    public String getFullNameByLastName() {
        StringBuilder stringBuilder = new StringBuilder();
        String firstName = getFirstName();
        String lastName = getLastName();

        if (!lastName.isEmpty()) {
            stringBuilder.append(lastName);
            if (!firstName.isEmpty()) {
                stringBuilder.append(", ");
            }
        }
        if (!firstName.isEmpty()) {
            stringBuilder.append(firstName);
        }
        return stringBuilder.toString();
    }

    // Compares only the name, contact, hire date, grouping and supervisor fields. Id, client id,
    // isManager, user id, provider and role id are ignored, so two records that differ only in
    // those are equal. Managers are compared by their client ids, order included, which avoids
    // descending into each manager's own fields.
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if ((o == null) || getClass() != o.getClass())
            return false;

        EmployeeInfo that = (EmployeeInfo) o;

        return new EqualsBuilder()
            .append(getFirstName(), that.getFirstName())
            .append(getLastName(), that.getLastName())
            .append(getEmail(), that.getEmail())
            .append(getNumber(), that.getNumber())
            .append(getPhoto(), that.getPhoto())
            .append(getTitle(), that.getTitle())
            .append(getDateHired(), that.getDateHired())
            .append(getDepartments(), that.getDepartments())
            .append(getOrganization(), that.getOrganization())
            .append(getLocations(), that.getLocations())
            .append(getIsSupervisor(), that.getIsSupervisor())
            .append(getManagers().stream().map(EmployeeInfo::getClientID).collect(java.util.stream.Collectors.toList()), that.getManagers().stream().map(EmployeeInfo::getClientID).collect(java.util.stream.Collectors.toList()))
            .isEquals();
    }

    // Uses the same field set as equals, with managers again reduced to client ids, so equal
    // instances hash alike. The fields are mutable, so an instance's hash changes when it is
    // edited.
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
            .append(getFirstName())
            .append(getLastName())
            .append(getEmail())
            .append(getNumber())
            .append(getPhoto())
            .append(getTitle())
            .append(getDateHired())
            .append(getIsSupervisor())
            .append(getOrganization())
            .append(getLocations())
            .append(getDepartments())
            .append(getManagers().stream().map(EmployeeInfo::getClientID).collect(java.util.stream.Collectors.toList()))
            .toHashCode();
    }

    // Appends the property objects themselves, so each field shows in the JavaFX property's own
    // string form rather than as the bare value. Client id, assessments, photo, user id, provider
    // and role id are not included.
    @Override
    public String toString() {
        return "EmployeeInfo{"
            + "id=" + id
            + ", firstName=" + firstName
            + ", lastName=" + lastName
            + ", email=" + email
            + ", number=" + number
            + ", title=" + title
            + ", dateHired=" + dateHired
            + ", isSupervisor=" + isSupervisor
            + ", isManager=" + isManager
            + ", organization=" + organization
            + ", locations=" + locations
            + ", departments=" + departments
            + ", managers=" + managers
            + '}';
    }

    // Adds one localized message per failed rule and never throws. An empty email adds the
    // empty-email message and is then also passed to the format check.
    public void verify(Concerns concerns) {
        if (getEmail().isEmpty()) {
            concerns.add(JcaRes.get("employeeeditor.employee.write.failed.email"));
        }

        if (!TextUtil.isValidEmail(getEmail())) {
            concerns.add(JcaRes.get("login.bad.email.message"));
        }

        // validate the start date is not more than one month into the future nor negative
        long now = System.currentTimeMillis();
        // Thirty days in milliseconds: 1000*60*60*24*30 = 2,592,000,000, computed with long
        // operands so the product does not overflow an int. A hire date of 0, meaning unset,
        // passes both bounds.
        long monthFromNow = now + (1000L * 60L * 60L * 24L * 30L);
        if ((getDateHired() > monthFromNow) || (getDateHired() < 0)) {
            concerns.add(JcaRes.get("employee.edit.pane.validate.date_hired"));
        }
    }

    // Returns the first entry in list order whose email equals the search text exactly, case
    // included, or null when none does. searchEmail must not be null, since equals is called on
    // it.
    public static EmployeeInfo findByEmail(List<EmployeeInfo> list, String searchEmail) {
        for (EmployeeInfo ei : list) {
            if (searchEmail.equals(ei.getEmail())) {
                return ei;
            }
        }

        return null;
    }

    // Writes one CSV header line from AccountUser.COLUMN_NAME, then one row per employee; a text
    // with a comma, quote or line break is quoted.
    // Employees whose role name is "Account Admin", in any case, are skipped. Only the first
    // manager, department and location are written.
    public static void toFile(File file, List<EmployeeInfo> list) throws IOException {
        // The role service is looked up once and queried for each row, both to skip admin rows and
        // to fill the role column.
        com.oe.common.services.references.RoleReferenceService roleSrv = com.oe.common.util.ServiceUtil.get(com.oe.common.services.references.RoleReferenceService.class);

        // try-with-resources closes the file on every path, and FileWriter encodes with the
        // platform default charset. The catch logs the failure and rethrows it unchanged, so
        // callers still see the exception.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            //write the header
            for (int i = 0; i < AccountUser.COLUMN_NAME.length; i++) {
                writer.write(AccountUser.COLUMN_NAME[i]);
                if (i < AccountUser.COLUMN_NAME.length - 1) {
                    writer.write(",");
                }
            }
            writer.write("\n");

            //write the data
            for (EmployeeInfo au : list) {
                com.oe.common.model.references.RoleReference role = roleSrv.getByID(au.getRole_id());

                // A role the service cannot find does not skip the row; only a found role with a
                // matching name is excluded.
                if (role == null || !role.getRole().getName().equalsIgnoreCase("Account Admin")) {
                    writer.write(au.getEmail());
                    writer.write(',');
                    writer.write(AccountUser.csv(au.getFirstName()));
                    writer.write(',');
                    writer.write(AccountUser.csv(au.getLastName()));
                    writer.write(',');
                    writer.write(AccountUser.csv(au.getTitle()));
                    writer.write(',');
                    // An employee without managers leaves this column empty; the comma after it is
                    // still written, so later columns keep their positions.
                    if (au.getManagers().size() > 0) {
                        writer.write(au.getManagers().get(0).getEmail());
                    }

                    writer.write(',');
                    writer.write(Boolean.toString(au.getIsManager()));
                    writer.write(',');
                    if (au.getDepartments().size() > 0) {
                        // A blank or "(unnamed)" department name becomes "-", while no department
                        // at all leaves the column empty.
                        if (au.getDepartments().get(0).getName().isEmpty() || au.getDepartments().get(0).getName().equals("(unnamed)")) {
                            writer.write("-");
                        } else {
                            writer.write(AccountUser.csv(au.getDepartments().get(0).getName()));
                        }
                    }
                    writer.write(',');
                    writer.write(AccountUser.csv(au.getNumber()));
                    writer.write(',');
                    // An unset (0) or negative hire date becomes "-". Other dates are formatted
                    // day-month-year with the default locale's month abbreviation and the default
                    // time zone, so the output can differ between machines.
                    if (au.getDateHired() <= 0) {
                        writer.write("-");
                    } else {
                        SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("dd-MMM-yyyy");
                        String dateHired = dateOnlyFormat.format(au.getDateHired());
                        writer.write(dateHired);
                    }

                    writer.write(',');
                    if (au.getOrganization() != null) {
                        writer.write(AccountUser.csv(au.getOrganization().getName()));
                    }

                    writer.write(',');
                    if (au.getLocations().size() > 0) {
                        writer.write(AccountUser.csv(au.getLocations().get(0).getName()));
                    }

                    writer.write(',');
                    // A role id of 0 or below, or one the role service does not know, is written
                    // as "-".
                    if (au.getRole_id() <= 0 || role == null) {
                        writer.write('-');
                    } else {
                        String roleName = roleSrv.getByID(au.getRole_id()).getName();
                        writer.write(roleName);
                    }
                    writer.write('\n');
                }
            }

        } catch (IOException ioException) {
            log.error(ioException.getMessage(), ioException);
            throw ioException;
        }
    }
}
