package com.oe.jca.model;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

/**
 * A link to an external file that is associated with the annotation.
 *
 */
@Order(attributes = { "date", "author" })
public class AnnoAttach {
	private StringProperty author = new SimpleStringProperty("");
	private LongProperty date = new SimpleLongProperty(0L);
	private StringProperty filename = new SimpleStringProperty("");

	/**
	 * Construct an empty AnnoAttach instance.
	 */
	public AnnoAttach() {
		this("");
	}

	/**
	 * Construct an AnnoAttach instance with the supplied filename.
	 */
	public AnnoAttach(String filename) {
		// A new attachment is stamped with the current time and the user.name system property.
		// Author is null if that property is absent.
		this.filename.set(filename);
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
	 * @return the filename
	 */
	@Element
	public String getFilename() {
		return filename.get();
	}

	public StringProperty filenameProperty() {
		return filename;
	}

	/**
	 * @param filename the filename to set
	 */
	@Element
	public void setFilename(String filename) {
		this.filename.set(filename);
	}

	/**
	 * Create a copy of this object; the copy is detached in that it does not have any
	 * ties to the current instance.
	 *
	 * @return a copy of this object
	 */
	public AnnoAttach deepCopy() {
		// The constructor stamps the current time and user, so date and author must be copied
		// afterwards. Otherwise the copy would carry the copier's time and name.
		AnnoAttach annoAttach = new AnnoAttach(this.filename.get());
		annoAttach.setDate(this.date.get());
		annoAttach.setAuthor(this.author.get());
		return annoAttach;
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
		AnnoAttach annoAttach = (AnnoAttach) o;
		// Date and author take part in equality, so the same filename attached at different times
		// or by different users gives unequal objects. hashCode uses the same fields.
		return new EqualsBuilder().append(getFilename(), annoAttach.getFilename()).append(getDate(), annoAttach.getDate())
				.append(getAuthor(), annoAttach.getAuthor()).isEquals();
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 37).append(getFilename()).append(getDate()).append(getAuthor()).toHashCode();
	}
}
