/*
 * Holds a document's annotations as JavaFX properties that UI code can bind to: a key, numeric
 * tags, notes, attachments and a next value. The annotated getter/setter pairs let Simple XML read
 * and write these values, and @Order emits tags, then attachments, then notes. deepCopy builds a
 * fresh instance and fills it through setPersistent, which copies notes and attachments element by
 * element. safeAddAttachment adds an attachment by name only after hasAttachmentNamed finds no
 * existing one, so attachment names stay unique regardless of letter case.
 */
package com.oe.jca.model;

import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;

@Order(elements = { "tags", "attachments", "notes" })
public class Annotations {
    private ObjectProperty<JcaId> key = new SimpleObjectProperty<>();
    // Each list property wraps its own observable list at construction, so the getters do not
    // return null unless a setter has passed null.
    private ListProperty<Long> tags = new SimpleListProperty<>(FXCollections.<Long>observableArrayList());
    private ListProperty<AnnoNote> notes = new SimpleListProperty<>(FXCollections.<AnnoNote>observableArrayList());
    private ListProperty<AnnoAttach> attachments = new SimpleListProperty<>(FXCollections.<AnnoAttach>observableArrayList());
    private StringProperty next = new SimpleStringProperty("");

    @Attribute(required = false)
    public JcaId getKey() {
        return key.get();
    }

    public ObjectProperty<JcaId> keyProperty() {
        return key;
    }

    @Attribute(required = false)
    public void setKey(JcaId key) {
        this.key.set(key);
    }

    @ElementList(entry = "tag", required = false)
    public ObservableList<Long> getTags() {
        return tags.get();
    }

    public ListProperty<Long> tagsProperty() {
        return tags;
    }

    @ElementList(entry = "tag", required = false)
    public void setTags(ObservableList<Long> tags) {
        // Replaces the backing list rather than copying into it, so listeners on tagsProperty see
        // the new list.
        this.tags.set(tags);
    }

    @ElementList(required = false)
    public ObservableList<AnnoNote> getNotes() {
        return notes.get();
    }

    public ListProperty<AnnoNote> notesProperty() {
        return notes;
    }

    @ElementList(required = false)
    public void setNotes(ObservableList<AnnoNote> notes) {
        this.notes.set(notes);
    }

    @ElementList(required = false)
    public ObservableList<AnnoAttach> getAttachments() {
        return attachments.get();
    }

    public ListProperty<AnnoAttach> attachmentsProperty() {
        return attachments;
    }

    @ElementList(required = false)
    public void setAttachments(ObservableList<AnnoAttach> attachments) {
        this.attachments.set(attachments);
    }

    @Attribute(required = false)
    public String getNext() {
        return next.get();
    }

    public StringProperty nextProperty() {
        return next;
    }

    @Attribute(required = false)
    public void setNext(String next) {
        this.next.set(next);
    }

    public Annotations deepCopy() {
        Annotations annos = new Annotations();
        setPersistent(annos);
        return annos;
    }

    // Appends to dest's lists without clearing them, so dest should be freshly built, as deepCopy
    // does. The key instance and the tag values are shared, while notes and attachments get their
    // own deep copies.
    protected void setPersistent(Annotations dest) {
        dest.setKey(getKey());
        for (Long annoTag : tags) {
            dest.getTags().add(annoTag);
        }
        for (AnnoNote annoNote : notes) {
            dest.getNotes().add(annoNote.deepCopy());
        }
        for (AnnoAttach annoAttach : attachments) {
            dest.getAttachments().add(annoAttach.deepCopy());
        }
        dest.setNext(getNext());
    }

    public boolean hasAttachmentNamed(String filename) {
        for (AnnoAttach attach : attachments) {
            // The comparison ignores case, so "Report.PDF" matches an attachment named
            // "report.pdf". A null filename throws NullPointerException here when at least one
            // attachment exists.
            if (filename.equalsIgnoreCase(attach.getFilename())) {
                return true;
            }
        }
        return false;
    }

    public void safeAddAttachment(String filename) {
        if (!hasAttachmentNamed(filename)) {
            attachments.add(new AnnoAttach(filename));
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The class must match exactly, so a subclass instance never equals an Annotations.
        if (o == null || getClass() != o.getClass()) return false;

        Annotations that = (Annotations) o;

        // next is left out of equality and of hashCode, so instances that differ only in next
        // compare equal and hash alike.
        return new EqualsBuilder()
                .append(getKey(), that.getKey())
                .append(getTags(), that.getTags())
                .append(getNotes(), that.getNotes())
                .append(getAttachments(), that.getAttachments())
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(getKey())
                .append(getTags())
                .append(getNotes())
                .append(getAttachments())
                .toHashCode();
    }
}
