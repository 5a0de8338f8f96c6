/*
 * Models one assessment document, serialized by Simple XML under an AssessmentDoc root in the
 * order that @Order lists. It holds JavaFX properties for the version numbers, a uuid, the
 * document header, incident, employee info, investigation, breaches, analysis and annotations. It
 * also carries runtime-only state that copying and equality ignore: a database id, the server file
 * name, the submitted flag and attachment-transfer status. The readOnly property is bound to the
 * submitted flag at construction and again whenever setDoc runs. The IClientDocument methods route
 * naming through the Doc part and copying through deepCopy, which fills a new instance via
 * setPersistent.
 */
package com.oe.jca.model;

import com.oe.common.framework.Concerns;
import com.oe.common.model.ClientDocumentId;
import com.oe.common.model.IClientDocument;
import com.oe.common.model.ServerFileProperty;
import com.oe.jca.JcaConst;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.services.JcaDocumentManager;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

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
import org.simpleframework.xml.Root;

@Root(name = "AssessmentDoc")
@Order(elements = {
        "xmlVersion", "softwareVersion", "uuid", "doc", "incident", "employeeInfo",
        "investigation", "breaches", "analysis", "annotations" })
public class AssessmentData implements IClientDocument {
    private ClientDocumentId clientDocumentId;

    // Not serialized and not part of equals, hashCode or copies; it defaults to 0.
    Long id = 0L;
    public Long getId() {
        return id;
    }
    public void setId(Long id) {
        this.id = id;
    }

    // Bound to the submitted state; see bindReadOnlyProperty()
    private BooleanProperty readOnly = new SimpleBooleanProperty(false);
    public boolean isReadOnly() {
        return readOnly.get();
    }
    public BooleanProperty readOnlyProperty() {
        return readOnly;
    }
    // While readOnly is bound to submitted, JavaFX rejects set calls with a RuntimeException, so
    // read-only state is changed through setSubmitted.
    public void setReadOnly(boolean readOnly) {
        this.readOnly.set(readOnly);
    }

    // Server file name is used to identify this document on the server when fetching
    // and storing attachments. We always strip .jca.xml from this field
    private String serverFileName;

    public void setServerFileName(String serverFileName) {
        // replace removes every occurrence, so "a1b2.jca.xml" becomes "a1b2". A null argument
        // throws NullPointerException.
        this.serverFileName = serverFileName.replace(".jca.xml", "");
    }

    // Falls back to the uuid when no server name has been set, so a new document is identified by
    // its uuid.
    public String getServerFileName() {return serverFileName != null? serverFileName : getUuid();}

    private ServerFileProperty submitted =
            new ServerFileProperty("submitted", ServerFileProperty.FilePropertyType.BOOLEAN);
    // Returns the ServerFileProperty itself, so callers can handle the submitted flag as a server
    // file property and not only as its boolean.
    public ServerFileProperty getSubmittedFileProperty()  {return submitted;}
    public Boolean isSubmitted() {
        return submitted.getBooleanValue();
    }
    public void setSubmitted(Boolean is) {
        submitted.booleanValueProperty().set(is);
    }
    public BooleanProperty submittedProperty() {
        return submitted.booleanValueProperty();
    }

    // Indicates this AssessmentData has attachments that are being transferred
    private BooleanProperty attachesTransfering = new SimpleBooleanProperty(false);

    public boolean isAttachesTransfering() {
        return attachesTransfering.get();
    }

    public BooleanProperty attachesTransferingProperty() {
        return attachesTransfering;
    }

    public void setAttachesTransfering(boolean attachesTransfering) {
        this.attachesTransfering.set(attachesTransfering);
    }

    // Error text describing a failed attachment transfer
    private StringProperty transferError = new SimpleStringProperty("");

    public String getTransferError() {
        return transferError.get();
    }

    public StringProperty transferErrorProperty() {
        return transferError;
    }

    public void setTransferError(String transferError) {
        this.transferError.set(transferError);
    }

    // New documents start at the current format and software versions; a loaded file overwrites
    // both through the required setters.
    private IntegerProperty xmlVersion = new SimpleIntegerProperty(JcaConst.DOC_VERSION_CURRENT);
    private IntegerProperty softwareVersion = new SimpleIntegerProperty(JcaConst.SOFTWARE_VERSION_CURRENT);
    // Generated randomly at construction, so every new instance has a distinct uuid, including one
    // built by deepCopy before setPersistent overwrites it.
    private String uuid = UUID.randomUUID().toString();
    private ObjectProperty<Doc> doc = new SimpleObjectProperty<>(new Doc());
    private ObjectProperty<Incident> incident = new SimpleObjectProperty<>(new Incident());
    private ObjectProperty<EmployeeInfo> employeeInfo = new SimpleObjectProperty<>(new EmployeeInfo());
    private ObjectProperty<Investigation> investigation = new SimpleObjectProperty<>(new Investigation());

    private ListProperty<BreachData> breaches = new SimpleListProperty<>(FXCollections.<BreachData>observableArrayList());
    // A plain field rather than a property, so nothing can observe the analysis being replaced.
    private Analysis analysis = new Analysis();

    // Returns a localized label from the resource bundle, not a stored value.
    public String getTerm() {
        return JcaRes.get("term.assessment.data");
    }

    public String getPath() {
        // Throws NullPointerException until setClientDocumentId has supplied an id.
        return clientDocumentId.getValue();
    }

    // Optional in XML: when a file has no annotations element, the setter is not called and this
    // default empty instance remains.
    private ObjectProperty<Annotations> annotations = new SimpleObjectProperty<>(new Annotations());

    @Element(required = false)
    public Annotations getAnnotations() {
        return annotations.get();
    }

    public ObjectProperty<Annotations> annotationsProperty() {
        return annotations;
    }

    @Element(required = false)
    public void setAnnotations(Annotations annotations) {
        this.annotations.set(annotations);
    }

    @Override
    public ClientDocumentId getClientDocumentId() {
        return clientDocumentId;
    }

    @Override
    public void setClientDocumentId(ClientDocumentId clientDocumentId) {
        this.clientDocumentId = clientDocumentId;
    }

    @Override
    public void onAfterLoad() {
    }

    @Override
    public IClientDocument documentCopy() {
        // Keeps the original uuid; uniqueCopy is the variant that assigns a new one, which also
        // makes the two documents compare unequal.
        return deepCopy();
    }

    @Override
    public IClientDocument uniqueCopy() {
        AssessmentData copy = deepCopy();
        // The copy gets its own uuid.
        copy.setUuid(UUID.randomUUID().toString());
        return copy;
    }

    @Override
    public void documentSetName(String name) {
        getDoc().setName(name);
    }

    @Override
    public StringProperty documentNameProperty() {
        // Returns the current Doc's own name property, so a binding made here stops following the
        // name once setDoc replaces the Doc.
        return getDoc().nameProperty();
    }

    @Override
    public String documentGetName() {
        return getDoc().getName();
    }

    @Element
    public int getXmlVersion() {
        return xmlVersion.get();
    }

    public IntegerProperty xmlVersionProperty() {
        return xmlVersion;
    }

    @Element
    public void setXmlVersion(int xmlVersion) {
        this.xmlVersion.set(xmlVersion);
    }

    @Element
    public int getSoftwareVersion() {
        return softwareVersion.get();
    }

    public IntegerProperty softwareVersionProperty() {
        return softwareVersion;
    }

    @Element
    public void setSoftwareVersion(int softwareVersion) {
        this.softwareVersion.set(softwareVersion);
    }

    @Element
    public String getUuid() {
        return uuid;
    }

    @Element
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Element
    public Doc getDoc() {
        return doc.get();
    }

    public ObjectProperty<Doc> docProperty() {
        return doc;
    }

    @Element
    public void setDoc(Doc doc) {
        this.doc.set(doc);
        // Re-establishes the binding from readOnly to submitted each time the Doc part is
        // replaced, including during copying and XML loading.
        bindReadOnlyProperty();
    }

    @Element
    public Incident getIncident() {
        return incident.get();
    }

    public ObjectProperty<Incident> incidentProperty() {
        return incident;
    }

    @Element
    public void setIncident(Incident incident) {
        this.incident.set(incident);
    }

    @Element
    public EmployeeInfo getEmployeeInfo() {
        return employeeInfo.get();
    }

    public ObjectProperty<EmployeeInfo> employeeInfoProperty() {
        return employeeInfo;
    }

    @Element
    public void setEmployeeInfo(EmployeeInfo employeeInfo) {
        this.employeeInfo.set(employeeInfo);
    }

    @Element
    public Investigation getInvestigation() {
        return investigation.get();
    }

    public ObjectProperty<Investigation> investigationProperty() {
        return investigation;
    }

    @Element
    public void setInvestigation(Investigation investigation) {
        this.investigation.set(investigation);
    }

    @ElementList
    public ObservableList<BreachData> getBreaches() {
        return breaches.get();
    }

    public ListProperty<BreachData> breachesProperty() {
        return breaches;
    }

    @ElementList
    public void setBreaches(ObservableList<BreachData> breaches) {
        this.breaches.set(breaches);
    }

    @Element
    public Analysis getAnalysis() {
        return analysis;
    }

    @Element
    public void setAnalysis(Analysis analysis) {
        this.analysis = analysis;
    }

    @Override
    public void verify(Concerns concerns) {
    }

    public AssessmentData() {
        // Fields are initialized before this body runs, so submitted already exists when readOnly
        // is bound to it.
        bindReadOnlyProperty();
    }

    private void bindReadOnlyProperty() {
        // Dropping any previous binding first lets this method run repeatedly, from the
        // constructor and from each setDoc.
        readOnlyProperty().unbind();
        readOnlyProperty().bind(submittedProperty());
    }

    public AssessmentData deepCopy() {
        AssessmentData copy = new AssessmentData();
        setPersistent(copy);
        return copy;
    }

    public boolean canSubmit() {
        // An empty breach list counts as submittable. A single incomplete breach is enough to
        // return false, which matches listIncompleteBreaches returning a non-empty list.
        for (BreachData bd : breaches) {
            if (!bd.canSubmit()) {
                return false;
            }
        }
        return true;
    }

    public List<BreachData> listIncompleteBreaches() {
        // Uses the same per-breach test as canSubmit and keeps list order. For example, three
        // breaches where only the second is incomplete yield a one-element list.
        List<BreachData> list = new ArrayList<>();
        for (BreachData bd : breaches) {
            if (!bd.canSubmit()) {
                list.add(bd);
            }
        }
        return list;
    }

    // Each part goes through its own deepCopy rather than being shared. id, serverFileName,
    // clientDocumentId and the submitted flag keep dest's own values.
    private void setPersistent(AssessmentData dest) {
        dest.setXmlVersion(getXmlVersion());
        dest.setSoftwareVersion(getSoftwareVersion());
        dest.setUuid(getUuid());
        dest.setDoc(getDoc().deepCopy());
        dest.setIncident(getIncident().deepCopy());
        dest.setEmployeeInfo(getEmployeeInfo().deepCopy());
        dest.setInvestigation(getInvestigation().deepCopy());
        // Clearing first keeps dest from ending up with its old breaches plus the copied ones.
        dest.getBreaches().clear();
        for (BreachData entry : getBreaches()) {
            dest.getBreaches().add(entry.deepCopy());
        }

        dest.setAnalysis(getAnalysis().deepCopy());
        dest.setAnnotations(annotations.get().deepCopy());

        // Transfer-related status properties are not copied
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AssessmentData that = (AssessmentData) o;

        // Employee info contributes only its client ID, so documents that differ in other employee
        // details still compare equal. Runtime state such as id, submitted and transfer status is
        // left out.
        return new EqualsBuilder()
                .append(getXmlVersion(), that.getXmlVersion())
                .append(getSoftwareVersion(), that.getSoftwareVersion())
                .append(getUuid(), that.getUuid())
                .append(getDoc(), that.getDoc())
                .append(getIncident(), that.getIncident())
                .append(getInvestigation(), that.getInvestigation())
                .append(getEmployeeInfo().getClientID(), that.getEmployeeInfo().getClientID())
                .append(getBreaches(), that.getBreaches())
                .append(getAnalysis(), that.getAnalysis())
                .append(getAnnotations(), that.getAnnotations())
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(getXmlVersion())
                .append(getSoftwareVersion())
                .append(getUuid())
                .append(getDoc())
                .append(getIncident())
                .append(getInvestigation())
                .append(getEmployeeInfo() == null ? null : getEmployeeInfo().getClientID())
                .append(getBreaches())
                .append(getAnalysis())
                .append(getAnnotations())
                .toHashCode();
    }

    public Path getLocalAttachPath() {
        // Attachments live in a folder named after the server file name under the manager's home
        // path. For example, server name "a1b2" gives <home>/a1b2-attach.
        return Paths.get(JcaDocumentManager.inst().homePath.toString(), getServerFileName() + "-attach");
    }
}
