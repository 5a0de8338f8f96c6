/*
 * Holds a document reference as four JavaFX string properties that UI controls can bind to and
 * that Simple XML writes as optional elements in the order given by @Order. deepCopy, equals and
 * hashCode all cover the same four fields, so a copy compares equal to its source until either is
 * edited.
 */
package com.oe.jca.model;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;

@ElementList
@Order(elements = {"name", "description", "title", "author"})
public class Doc {
  // Each field starts as an empty string, so a new Doc returns "" rather than null from its
  // getters.
  private StringProperty name = new SimpleStringProperty("");
  private StringProperty description = new SimpleStringProperty("");
  private StringProperty title = new SimpleStringProperty("");
  private StringProperty author = new SimpleStringProperty("");

  @Element(required = false)
  @SuppressWarnings("unused")
  public String getName() {
    return name.get();
  }

  @SuppressWarnings("unused")
  public StringProperty nameProperty() {
    return name;
  }

  @Element(required = false)
  @SuppressWarnings("unused")
  public void setName(String name) {
    this.name.set(name);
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
  @SuppressWarnings("unused")
  public String getTitle() {
    return title.get();
  }

  @SuppressWarnings("unused")
  public StringProperty titleProperty() {
    return title;
  }

  @Element(required = false)
  @SuppressWarnings("unused")
  public void setTitle(String title) {
    this.title.set(title);
  }

  @Element(required = false)
  @SuppressWarnings("unused")
  public String getAuthor() {
    return author.get();
  }

  @SuppressWarnings("unused")
  public StringProperty authorProperty() {
    return author;
  }

  @Element(required = false)
  @SuppressWarnings("unused")
  public void setAuthor(String author) {
    this.author.set(author);
  }

  // Copies the four string values into a fresh Doc with its own properties, so bindings on the
  // source do not follow the copy.
  public Doc deepCopy() {
    Doc copy = new Doc();
    setPersistent(copy);
    return copy;
  }

  private void setPersistent(Doc dest) {
    dest.setName(getName());
    dest.setDescription(getDescription());
    dest.setTitle(getTitle());
    dest.setAuthor(getAuthor());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Doc that = (Doc) o;

    // Field-by-field comparison through the getters; an instance of a subclass never equals a Doc
    // because of the getClass check above.
    return new EqualsBuilder()
        .append(getName(), that.getName())
        .append(getDescription(), that.getDescription())
        .append(getTitle(), that.getTitle())
        .append(getAuthor(), that.getAuthor())
        .isEquals();
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields as equals with fixed seeds 17 and 37, so equal Docs hash alike;
    // the value changes whenever any field is edited.
    return new HashCodeBuilder(17, 37)
        .append(getName())
        .append(getDescription())
        .append(getTitle())
        .append(getAuthor())
        .toHashCode();
  }

}
