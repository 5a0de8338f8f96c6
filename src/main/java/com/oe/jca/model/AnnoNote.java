package com.oe.jca.model;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

/**
 * Persistent representation of a note.
 *
 */
public class AnnoNote {

	private StringProperty author = new SimpleStringProperty("");
	private LongProperty date = new SimpleLongProperty(0L);
	private StringProperty value = new SimpleStringProperty("");

	/**
	 * Construct an empty AnnoNote instance.
	 */
	public AnnoNote() {
		this("");
	}

	/**
	 * Construct an AnnoNote instance with the supplied text.
	 *
	 * @param initialValue the initial text value
	 */
	public AnnoNote(String initialValue) {
		// A new note takes the current time and the user.name system property as its date and
		// author. Author is null if that property is absent.
		this.value.set(initialValue);
		this.date.set(System.currentTimeMillis());
		this.author.set(System.getProperty("user.name"));
	}

	/**
	 * @return the author
	 */
	@Attribute
	public String getAuthor() {
		return author.get();
	}

	public StringProperty authorProperty() {
		return author;
	}

	/**
	 * @param author the author to set
	 */
	@Attribute
	public void setAuthor(String author) {
		this.author.set(author);
	}

	/**
	 * @return the date
	 */
	@Attribute
	public long getDate() {
		return date.get();
	}

	public LongProperty dateProperty() {
		return date;
	}

	/**
	 * @param date the date to set
	 */
	@Attribute
	public void setDate(long date) {
		this.date.set(date);
	}

	/**
	 * @return the value
	 */
	@Element(required=false)
	public String getValue() {
		return value.get();
	}

	public StringProperty valueProperty() {
		return value;
	}

	/**
	 * @param value the value to set
	 */
	@Element(required=false)
	public void setValue(String value) {
		this.value.set(value);
	}

	/**
	 * Produce a deep copy of this object.
	 *
	 * @return a deep copy
	 */
	public AnnoNote deepCopy() {
		// Author and date are set after construction to replace the constructor's stamp. The copy
		// then matches this note and is equal to it.
		AnnoNote annoNote = new AnnoNote(this.value.get());
		annoNote.setAuthor(this.author.get());
		annoNote.setDate(this.date.getValue());
		return annoNote;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		AnnoNote annoNote = (AnnoNote) o;
		// Equality includes date and author, so identical text written at different times or by
		// different users gives unequal notes. hashCode uses the same fields.
		return new EqualsBuilder().append(getValue(), annoNote.getValue()).append(getDate(), annoNote.getDate())
				.append(getAuthor(), annoNote.getAuthor()).isEquals();
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 37).append(getValue()).append(getDate()).append(getAuthor()).toHashCode();
	}
}
