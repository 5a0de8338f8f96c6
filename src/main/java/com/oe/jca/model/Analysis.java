package com.oe.jca.model;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;

/**
 * A conclusion, an optional employee response and the annotations that
 * accompany them.
 */
@ElementList
@Order(elements= {"conclusion", "employeeResponse", "annotations"})
public class Analysis {

	private StringProperty conclusion = new SimpleStringProperty("");
	private StringProperty employeeResponse = new SimpleStringProperty("");
	// Annotations default to a non-null instance so setPersistent can call deepCopy on them;
	// setting null here makes deepCopy throw.
	private ObjectProperty<Annotations> annotations = new SimpleObjectProperty<Annotations>(new Annotations());

	/**
	 * @return the conclusion
	 */
	@Element(required=false)
	public String getConclusion() {
		return conclusion.get();
	}

	public StringProperty conclusionProperty() {
		return conclusion;
	}

	/**
	 * @param conclusion the conclusion to set
	 */
	@Element(required=false)
	public void setConclusion(String conclusion) {
		this.conclusion.set(conclusion);
	}

	/**
	 * @return the employeeResponse
	 */
	@Element(required=false)
	public String getEmployeeResponse() {
		return employeeResponse.get();
	}

	public StringProperty employeeResponseProperty() {
		return employeeResponse;
	}

	/**
	 * @param employeeResponse the employeeResponse to set
	 */
	@Element(required=false)
	public void setEmployeeResponse(String employeeResponse) {
		this.employeeResponse.set(employeeResponse);
	}

	/**
	 * @return the annotations
	 */
	@Element(required=false)
	public Annotations getAnnotations() {
		return annotations.get();
	}

	public ObjectProperty<Annotations> annotationsProperty() {
		return annotations;
	}

	/**
	 * @param annotations the annotations to set
	 */
	@Element(required=false)
	public void setAnnotations(Annotations annotations) {
		this.annotations.set(annotations);
	}

	/**
	 * Create a deep copy of this object.
	 *
	 * @return a copy of this object where the property is cloned
	 */
	public Analysis deepCopy() {
		Analysis copy = new Analysis();
		// The copy shares no property objects with this instance, so edits to one never show in
		// the other.
		setPersistent(copy);
		return copy;
	}

	/**
	 * Set the persistent values of the supplied dest Analysis using this
	 * Analysis instance.
	 *
	 * @param dest the destination Analysis
	 */
	private void setPersistent(Analysis dest) {
		dest.setConclusion(getConclusion());
		dest.setEmployeeResponse(getEmployeeResponse());
		// The strings are immutable and can be shared, but Annotations is copied deeply so the two
		// Analysis objects never share one annotation set.
		dest.setAnnotations(getAnnotations().deepCopy());
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// getClass() rather than instanceof means an instance of a subclass is never equal to a
		// plain Analysis.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		Analysis that = (Analysis) o;
		// This compares current values, not property identity. hashCode uses the same three fields
		// so equal objects hash alike.
		return new EqualsBuilder()
				.append(getConclusion(), that.getConclusion())
				.append(getEmployeeResponse(), that.getEmployeeResponse())
				.append(getAnnotations(), that.getAnnotations())
				.isEquals();
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 37)
				.append(getConclusion())
				.append(getEmployeeResponse())
				.append(getAnnotations())
				.toHashCode();
	}
}
