/*
 * Holds one breach record as JavaFX properties so UI controls can bind to it, and maps its
 * persistent fields to XML through Simple XML annotations on the getters and setters. Two fields,
 * finding and duty, are derived: listeners set up in the constructor recompute them from path and
 * start, and they are not written to XML. Setting start may reset path to the start's branch, and
 * setting path records the next step in the annotation for each prefix, creating annotations on
 * demand through getOrCreate. deepCopy and equals work from the persistent fields only.
 */
package com.oe.jca.model;

import com.oe.jca.bundles.JcaRes;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;

/**
 * Fixes the XML element order; finding and duty are absent because their accessors carry no Simple
 * XML annotation.
 */
@Order(elements = {"id", "description", "harm", "encroached", "expectation", "start", "path", "annotations", "systemAction", "employeeAction", "modifyShapingFactors", "acceptOrConsole", "remedialAction"})
public class BreachData {

  // Derived from path by calcFinding and rewritten by the path listener, so a value given to
  // setFinding only holds until path next changes.
  private StringProperty finding = new SimpleStringProperty("");
  // Derived from start by calcDuty and rewritten by the start listener, so a value given to
  // setDuty only holds until start next changes.
  private StringProperty duty = new SimpleStringProperty("");

  private IntegerProperty id = new SimpleIntegerProperty(0);
  private StringProperty description = new SimpleStringProperty("");
  private StringProperty harm = new SimpleStringProperty("");
  private StringProperty encroached = new SimpleStringProperty("");
  private StringProperty expectation = new SimpleStringProperty("");
  // start and path both begin at JcaId.A, so calcFinding and calcDuty have a value to work from
  // when the constructor runs.
  private ObjectProperty<JcaId> start = new SimpleObjectProperty<>(JcaId.A);
  private ObjectProperty<JcaId> path = new SimpleObjectProperty<>(JcaId.A);
  // setAnnotations replaces this list, and getOrCreate keeps at most one entry per key as long as
  // entries are added only through it.
  private ListProperty<Annotations> annotations = new SimpleListProperty<>(FXCollections.observableArrayList());
  private StringProperty systemAction = new SimpleStringProperty("");
  private StringProperty employeeAction = new SimpleStringProperty("");
  private BooleanProperty modifyShapingFactors = new SimpleBooleanProperty(false);
  private BooleanProperty acceptOrConsole = new SimpleBooleanProperty(false);
  private BooleanProperty remedialAction = new SimpleBooleanProperty(false);

  public BreachData() {
    // Computed once before the listeners are added, because a change listener fires only on later
    // changes and never for the initial value.
    finding.set(calcFinding());
    path.addListener((ob, oldValue, newValue) -> finding.set(calcFinding()));

    duty.set(calcDuty());
    start.addListener((ob, oldValue, newValue) -> duty.set(calcDuty()));
  }

  @SuppressWarnings("unused")
  public String getFinding() {
    return finding.get();
  }

  @SuppressWarnings("unused")
  public void setFinding(String finding) {
    this.finding.set(finding);
  }

  public String getDuty() {
    return duty.get();
  }

  public void setDuty(String duty) {
    this.duty.set(duty);
  }

  // id and start are required XML elements; the text and flag fields are optional.
  @Element
  @SuppressWarnings("unused")
  public int getId() {
    return id.get();
  }

  public IntegerProperty idProperty() {
    return id;
  }

  @Element
  @SuppressWarnings("unused")
  public void setId(int id) {
    this.id.set(id);
  }

  @Element(required = false)
  @SuppressWarnings("unused")
  public String getDescription() {
    return description.get();
  }

  @SuppressWarnings("unused")
  public StringProperty descriptionProperty() {
    return description;
  }

  @Element(required = false)
  @SuppressWarnings("unused")
  public void setDescription(String description) {
    this.description.set(description);
  }

  @Element(required = false)
  public String getHarm() {
    return harm.get();
  }

  public StringProperty harmProperty() {
    return harm;
  }

  @Element(required = false)
  @SuppressWarnings("unused")
  public void setHarm(String harm) {
    this.harm.set(harm);
  }

  @Element(required = false)
  @SuppressWarnings("unused")
  public String getEncroached() {
    return encroached.get();
  }

  @SuppressWarnings("unused")
  public StringProperty encroachedProperty() {
    return encroached;
  }

  @Element(required = false)
  @SuppressWarnings("unused")
  public void setEncroached(String encroached) {
    this.encroached.set(encroached);
  }

  @Element(required = false)
  @SuppressWarnings("unused")
  public String getExpectation() {
    return expectation.get();
  }

  @SuppressWarnings("unused")
  public StringProperty expectationProperty() {
    return expectation;
  }

  @Element(required = false)
  @SuppressWarnings("unused")
  public void setExpectation(String expectation) {
    this.expectation.set(expectation);
  }

  @Element
  public JcaId getStart() {
    return start.get();
  }

  @SuppressWarnings("unused")
  public ObjectProperty<JcaId> startProperty() {
    return start;
  }

  @Element
  @SuppressWarnings("unused")
  public void setStart(JcaId start) {
    this.start.set(start);
    // Runs after start is stored so the check compares the current path against the new start.
    checkPath();
  }

  @Element(required = false)
  public JcaId getPath() {
    return path.get();
  }

  @SuppressWarnings("unused")
  public ObjectProperty<JcaId> pathProperty() {
    return path;
  }

  // Must not be null. After storing, each proper prefix of the stored path (the start's own path
  // when checkPath resets it) gets an annotation whose next is the following step. For path "ABC",
  // the annotation for "A" gets next "B" and the one for "AB" gets next "C". A one-character path
  // adds nothing.
  @Element(required = false)
  public void setPath(JcaId path) {
    this.path.set(path);
    checkPath();

    // point each annotation along the stored path to the next step taken
    char[] chars = getPath().getPath().toCharArray();
    for (int i = 0; i < chars.length - 1; i++) {
      Annotations anno = getOrCreate(JcaId.byPath(getPath().getPath().substring(0, i + 1)));
      anno.setNext(String.valueOf(chars[i + 1]));
    }
  }

  // Resets path to the start's own path when start has a non-empty path and path does not begin
  // with it: start "AB" with path "AC" resets path to "AB", while path "ABD" is kept. The reset
  // goes through setPath, whose own checkPath call then finds the prefix matching and stops.
  private void checkPath() {
    if (!getStart().getPath().isEmpty() && !getPath().getPath().startsWith(getStart().getPath())) {
      setPath(JcaId.byPath(getStart().getPath()));  // default the path to the start since the start has changed to a different branch
    }
  }

  @SuppressWarnings("unused")
  @ElementList(entry = "annotations", inline = true, required = false)
  public ObservableList<Annotations> getAnnotations() {
    return annotations.get();
  }

  @SuppressWarnings("unused")
  public ListProperty<Annotations> annotationsProperty() {
    return annotations;
  }

  @ElementList(entry = "annotations", inline = true, required = false)
  public void setAnnotations(ObservableList<Annotations> annotations) {
    this.annotations.set(annotations);
  }

  @Element(required = false)
  public String getSystemAction() {
    return systemAction.get();
  }

  @SuppressWarnings("unused")
  public StringProperty systemActionProperty() {
    return systemAction;
  }

  @Element(required = false)
  @SuppressWarnings("unused")
  public void setSystemAction(String systemAction) {
    this.systemAction.set(systemAction);
  }

  @Element(required = false)
  @SuppressWarnings("unused")
  public String getEmployeeAction() {
    return employeeAction.get();
  }

  @SuppressWarnings("unused")
  public StringProperty employeeActionProperty() {
    return employeeAction;
  }

  @Element(required = false)
  @SuppressWarnings("unused")
  public void setEmployeeAction(String employeeAction) {
    this.employeeAction.set(employeeAction);
  }

  @Element(required = false)
  @SuppressWarnings("unused")
  public boolean isModifyShapingFactors() {
    return modifyShapingFactors.get();
  }

  @SuppressWarnings("unused")
  public BooleanProperty modifyShapingFactorsProperty() {
    return modifyShapingFactors;
  }

  @Element(required = false)
  @SuppressWarnings("unused")
  public void setModifyShapingFactors(boolean modifyShapingFactors) {
    this.modifyShapingFactors.set(modifyShapingFactors);
  }

  @Element(required = false)
  @SuppressWarnings("unused")
  public boolean isAcceptOrConsole() {
    return acceptOrConsole.get();
  }

  @SuppressWarnings("unused")
  public BooleanProperty acceptOrConsoleProperty() {
    return acceptOrConsole;
  }

  @Element(required = false)
  @SuppressWarnings("unused")
  public void setAcceptOrConsole(boolean acceptOrConsole) {
    this.acceptOrConsole.set(acceptOrConsole);
  }

  @Element(required = false)
  @SuppressWarnings("unused")
  public boolean isRemedialAction() {
    return remedialAction.get();
  }

  @SuppressWarnings("unused")
  public BooleanProperty remedialActionProperty() {
    return remedialAction;
  }

  @Element(required = false)
  @SuppressWarnings("unused")
  public void setRemedialAction(boolean remedialAction) {
    this.remedialAction.set(remedialAction);
  }

  public StringProperty findingProperty() {
    return finding;
  }

  public StringProperty dutyProperty() {
    return duty;
  }

  // The add methods share getOrCreate, so the first note, tag or attachment for a key creates that
  // key's Annotations entry.
  public void addNote(JcaId key, AnnoNote note) {
    Annotations myAnnotations = getOrCreate(key);
    myAnnotations.getNotes().add(note);
  }

  public void addTag(JcaId key, Long tag) {
    Annotations myAnnotations = getOrCreate(key);
    myAnnotations.getTags().add(tag);
  }

  public void addAttachment(JcaId key, AnnoAttach attach) {
    Annotations myAnnotations = getOrCreate(key);
    myAnnotations.getAttachments().add(attach);
  }

  // Linear search comparing keys with equals and returning the first match; on a miss a new entry
  // with only its key set is appended to the observable list, which notifies any listeners on
  // annotations.
  public Annotations getOrCreate(JcaId key) {
    for (Annotations a:annotations) {
      if (a.getKey().equals(key)) {
        return a;
      }
    }

    Annotations myAnnotations = new Annotations();
    myAnnotations.setKey(key);
    annotations.add(myAnnotations);
    return myAnnotations;
  }

  // True only when TerminalType maps the current path string to a type other than NONE; a null
  // lookup result also gives false.
  public boolean canSubmit() {
    TerminalType tt = TerminalType.get(path.getValue().getPath());
    return tt != null && tt != TerminalType.NONE;
  }

  // Question paths show the undetermined text from the resource bundle; any other path shows its
  // own text.
  private String calcFinding() {
    return path.get().isQuestion() ? JcaRes.get("jcaid.finding.undetermined") : path.get().getText();
  }

  // Builds the resource key from start's path string, so a start path "AB" gives
  // "breach.classification.AB.normal"; returns "" when start holds no value.
  private String calcDuty() {
    if (start != null && start.get() != null) {
      String key = "breach.classification." + start.get().getPath() + ".normal";
      return JcaRes.get(key);
    }
    return "";
  }

  // finding and duty are not copied: the copy's own listeners recompute them as setPersistent sets
  // start and path.
  public BreachData deepCopy() {
    BreachData copy = new BreachData();
    setPersistent(copy);
    return copy;
  }

  private void setPersistent(BreachData dest) {
    dest.setId(getId());
    dest.setDescription(getDescription());
    dest.setHarm(getHarm());
    dest.setEncroached(getEncroached());
    dest.setExpectation(getExpectation());
    // start is set before path, so a checkPath reset of the copy's still-default path is then
    // overwritten by the real path.
    dest.setStart(getStart());
    dest.setPath(getPath());
    // Cleared first because setStart and setPath above have already added prefix annotations to
    // dest through getOrCreate, which would otherwise sit beside the copied ones.
    dest.getAnnotations().clear();
    for (Annotations annotations:getAnnotations()) {
      dest.getAnnotations().add(annotations.deepCopy());
    }
    dest.setSystemAction(getSystemAction());
    dest.setEmployeeAction(getEmployeeAction());
    dest.setAcceptOrConsole(isAcceptOrConsole());
    dest.setModifyShapingFactors(isModifyShapingFactors());
    dest.setRemedialAction(isRemedialAction());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    BreachData that = (BreachData) o;

    // finding and duty are left out, since they follow from start and path.
    return new EqualsBuilder()
        .append(getId(), that.getId())
        .append(getDescription(), that.getDescription())
        .append(getHarm(), that.getHarm())
        .append(getEncroached(), that.getEncroached())
        .append(getExpectation(), that.getExpectation())
        .append(getStart(), that.getStart())
        .append(getPath(), that.getPath())
        .append(getAnnotations(), that.getAnnotations())
        .append(getSystemAction(), that.getSystemAction())
        .append(getEmployeeAction(), that.getEmployeeAction())
        .append(isAcceptOrConsole(), that.isAcceptOrConsole())
        .append(isModifyShapingFactors(), that.isModifyShapingFactors())
        .append(isRemedialAction(), that.isRemedialAction())
        .isEquals();
  }

  @Override
  public int hashCode() {
    // Uses a subset of the fields compared in equals (encroached and expectation are left out), so
    // equal objects still get equal hashes.
    return new HashCodeBuilder(17, 37)
        .append(getId())
        .append(getDescription())
        .append(getHarm())
        .append(getStart())
        .append(getPath())
        .append(getAnnotations())
        .append(getSystemAction())
        .append(getEmployeeAction())
        .append(isAcceptOrConsole())
        .append(isModifyShapingFactors())
        .append(isRemedialAction())
        .toHashCode();
  }

  // Returns the one character of path that follows jcaId's path, which is the step taken from that
  // point: path "ABC" with jcaId "AB" gives "C", and an empty jcaId path gives "A".
  public String getAnswerTo(JcaId jcaId) {
    // jcaId "AC" is not a prefix of path "ABC", so no step was taken from it.
    if (!getPath().getPath().startsWith(jcaId.getPath())) {
      return "";
    }

    // A jcaId as long as the path, such as "ABC" itself, has no following step, and substring
    // would run past the end.
    if (jcaId.getPath().length() >= getPath().getPath().length()) {
      return "";
    }

    return getPath().getPath().substring(jcaId.getPath().length(), jcaId.getPath().length() + 1);
  }
}
