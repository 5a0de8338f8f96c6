/*
 * Holds the investigation answers of a case as six text properties that screens can bind to, with
 * annotated accessors for Simple XML. Every field starts as an empty string, and deepCopy, equals
 * and hashCode each cover all six values through the getters.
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
@Order(elements = {"actual", "expect", "required", "explain", "respond"})
public class Investigation {

  // Each property starts as "" rather than null, so a getter returns an empty string until its
  // setter is called; setters store null as given.
  private StringProperty actual = new SimpleStringProperty("");
  private StringProperty expect = new SimpleStringProperty("");
  private StringProperty required = new SimpleStringProperty("");
  private StringProperty explain = new SimpleStringProperty("");
  private StringProperty respond = new SimpleStringProperty("");
  private StringProperty additionalComments = new SimpleStringProperty("");

  @Element(required = false)
  public String getActual() {
    return actual.get();
  }

  public StringProperty actualProperty() {
    return actual;
  }

  @Element(required = false)
  public void setActual(String actual) {
    this.actual.set(actual);
  }

  @Element(required = false)
  public String getExpect() {
    return expect.get();
  }

  public StringProperty expectProperty() {
    return expect;
  }

  @Element(required = false)
  public void setExpect(String expect) {
    this.expect.set(expect);
  }

  @Element(required = false)
  public String getRequired() {
    return required.get();
  }

  public StringProperty requiredProperty() {
    return required;
  }

  @Element(required = false)
  public void setRequired(String required) {
    this.required.set(required);
  }

  @Element(required = false)
  public String getExplain() {
    return explain.get();
  }

  public StringProperty explainProperty() {
    return explain;
  }

  @Element(required = false)
  public void setExplain(String explain) {
    this.explain.set(explain);
  }

  @Element(required = false)
  public String getRespond() {
    return respond.get();
  }

  public StringProperty respondProperty() {
    return respond;
  }
  
  @Element(required = false)
  public String getAdditionalComments() {
      return additionalComments.get();
  }

  public StringProperty additionalCommentsProperty() {
      return additionalComments;
  }

  @Element(required = false)
  public void setAdditionalComments(String additionalComments) {
    this.additionalComments.set(additionalComments);
  }

  @Element(required = false)
  public void setRespond(String respond) {
    this.respond.set(respond);
  }

  public Investigation deepCopy() {
    // The copy gets its own property objects, so listeners and bindings on this instance are not
    // carried over, and editing the copy leaves this one unchanged.
    Investigation copy = new Investigation();
    setPersistent(copy);
    return copy;
  }

  private void setPersistent(Investigation dest) {
    // Copies all six values, including additionalComments; a new field has to be added here, in
    // equals and in hashCode so that copies stay equal to their source.
    dest.setActual(getActual());
    dest.setExpect(getExpect());
    dest.setRequired(getRequired());
    dest.setExplain(getExplain());
    dest.setRespond(getRespond());
    dest.setAdditionalComments(getAdditionalComments());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    Investigation that = (Investigation) o;

    // EqualsBuilder compares the strings null-safely, so two investigations whose matching fields
    // are both null are equal; the exact class check excludes subclasses.
    return new EqualsBuilder().append(getActual(), that.getActual())
        .append(getExpect(), that.getExpect()).append(getRequired(), that.getRequired())
        .append(getExplain(), that.getExplain()).append(getRespond(), that.getRespond())
        .append(getAdditionalComments(), that.getAdditionalComments()).isEquals();
  }

  @Override
  public int hashCode() {
    // Hashes the same six values that equals compares, with the fixed seeds 17 and 37, so equal
    // investigations give equal hashes.
    return new HashCodeBuilder(17, 37).append(getActual()).append(getExpect())
        .append(getRequired()).append(getExplain()).append(getRespond())
        .append(getAdditionalComments()).toHashCode();
  }
}
