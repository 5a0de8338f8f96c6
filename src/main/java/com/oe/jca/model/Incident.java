/*
 * Holds one incident record as JavaFX properties that screens can bind to, while the annotated
 * getters and setters let Simple XML read and write it. Dates are kept as epoch milliseconds, with
 * 0 meaning unknown. The breach and event-ended setters clamp future values to the current
 * instant. The LocalDate and LocalTime views convert to and from those millis in the system
 * default zone. The constructor adds a listener so the submit date also appears as formatted text,
 * and deepCopy, equals and hashCode all work through the plain getters rather than the property
 * objects.
 */
package com.oe.jca.model;

import com.oe.common.Const;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ElementList
@Order(
    elements = {"name", "description", "location", "dateBreach", "dateAnalysis", "dateSubmit"}
)
public class Incident {

  private static final Logger log = LoggerFactory.getLogger(Incident.class);
  private StringProperty name = new SimpleStringProperty("");
  private StringProperty description = new SimpleStringProperty("");
  private StringProperty location = new SimpleStringProperty("");
  private LongProperty dateBreach = new SimpleLongProperty(0);
  private LongProperty eventEndedDate = new SimpleLongProperty(0);
  // Defaults to the construction time, unlike the other dates, which start at 0 (unknown);
  // deepCopy overwrites it with the source's value.
  private LongProperty dateAnalysis = new SimpleLongProperty(System.currentTimeMillis());
  private LongProperty dateSubmit = new SimpleLongProperty(0);
  // Holds null until the submit date first changes, because only the listener added in the
  // constructor fills it in.
  private StringProperty dateSubmitAsStringProperty = new SimpleStringProperty();


  // Properties Time is miliseconds since epoch (Java standard) - 0 means unknown.

  @Element(required = false)
  public String getName() {
    return name.get();
  }
  
  public StringProperty nameProperty() {
    return name;
  }

  @Element(required = false)
  public void setName(String name) {
    this.name.set(name);
  }

  @Element(required = false)
  public String getDescription() {
    return description.get();
  }
  
  public StringProperty descriptionProperty() {
    return description;
  }

  @Element(required = false)
  public void setDescription(String description) {
    this.description.set(description);
  }

  @Element(required = false)
  public String getLocation() {
    return location.get();
  }
  
  public StringProperty locationProperty() {
    return location;
  }

  @Element(required = false)
  public void setLocation(String location) {
    this.location.set(location);
  }

  @Element(required = false)
  public long getDateBreach() {
    return dateBreach.get();
  }

  public LongProperty dateBreachProperty() {
    return dateBreach;
  }


  @Element(required = false)
  public void setDateBreach(long dateBreach) {
    // A breach time later than now is replaced with the current instant, so the stored value is
    // never in the future at the moment of setting; a value one hour ahead, for example, stores
    // now instead. Zero and negative values pass through unchanged.
    if (Instant.ofEpochMilli(dateBreach).isAfter(Instant.now())) {
      this.dateBreach.set(Instant.now().toEpochMilli());
    } else {
      this.dateBreach.set(dateBreach);
    }
  }

  @Element(required = false)
  public long getEventEndedDate() {
    return eventEndedDate.get();
  }

  public LongProperty eventEndedDateProperty() {
    return eventEndedDate;
  }


  @Element(required = false)
  public void setEventEndedDate(long eventEndedDate) {
    // Same clamp as the breach date: a future instant is stored as the current instant.
    if (Instant.ofEpochMilli(eventEndedDate).isAfter(Instant.now())) {
      this.eventEndedDate.set(Instant.now().toEpochMilli());
    } else {
      this.eventEndedDate.set(eventEndedDate);
    }
  }


  @Element(required = false)
  public long getDateAnalysis() {
    return dateAnalysis.get();
  }

  public LongProperty dateAnalysisProperty() {
    return dateAnalysis;
  }


  @Element(required = false)
  public void setDateAnalysis(long dateAnalysis) {
    // No clamp applies here or in setDateSubmit, so future values are stored exactly as given.
    this.dateAnalysis.set(dateAnalysis);
  }


  @Element(required = false)
  public long getDateSubmit() {
    return dateSubmit.get();
  }

  public LongProperty dateSubmitProperty() {
    return dateSubmit;
  }


  @Element(required = false)
  public void setDateSubmit(long dateSubmit) {
    this.dateSubmit.set(dateSubmit);
  }

  public Incident() {
    // Fires only when the value actually changes, so setting dateSubmit to the value it already
    // holds, such as 0 on a fresh incident, leaves the text property untouched; deepCopy relies on
    // this listener to fill the copy's text when the source has a non-zero submit date.
    this.dateSubmitProperty().addListener((observable, oldValue, newValue) -> {
      this.dateSubmitAsStringProperty.set(Const.UNIV_DATE_FORMATTER.format(newValue));
    });
  }


  public LocalDate getDateBreachAsLocalDate() {
    // 0 is the unknown marker, so it maps to null rather than to the epoch date.
    if (getDateBreach() == 0) {
      return null;
    }
    return Instant.ofEpochMilli(getDateBreach()).atZone(ZoneId.systemDefault()).toLocalDate();
  }

  public void setDateBreachAsLocalDate(LocalDate date) {
    // A null date clears the breach to unknown (0), which also makes both the date and time
    // getters return null.
    if (date == null) {
      setDateBreach(0);
    } else {
      // Keeps the stored time of day and swaps only the date, falling back to midnight when no
      // breach time is known. A breach stored at 14:30:15.250 plus a new date gives that date at
      // 14:30:15 local time, because the time getter drops the milliseconds. The result still
      // passes through the future clamp.
      setDateBreach(date.atTime(getDateBreachAsLocalTime() == null ? LocalTime.MIDNIGHT
          : getDateBreachAsLocalTime()).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }
  }

  public LocalTime getDateBreachAsLocalTime() {
    if (getDateBreach() == 0) {
      return null;
    }
    // Truncated to whole seconds, so the millisecond part of the stored value never shows here.
    return Instant.ofEpochMilli(getDateBreach()).atZone(ZoneId.systemDefault())
        .truncatedTo(ChronoUnit.SECONDS).toLocalTime();
  }

  public void setDateBreachAsLocalTime(LocalTime time) {
    // Without a stored date, the time is placed on today's date, so setting a time later than now
    // on an unknown breach stores the current instant after the clamp.
    LocalDate localDate =
        getDateBreachAsLocalDate() == null ? LocalDate.now() : getDateBreachAsLocalDate();
    if (time == null) {
      // The offset used is the one in effect at that date's midnight.
      setDateBreach(localDate.atTime(LocalTime.MIDNIGHT)
          .toInstant(ZoneId.systemDefault().getRules().getOffset(localDate.atTime(LocalTime.MIDNIGHT))).toEpochMilli());
    } else {
      // The offset is looked up for the new local date-time itself, so a time on the other side of
      // a daylight-saving change from the old value gets that side's offset; seconds are truncated
      // before conversion.
      setDateBreach(localDate.atTime(time).truncatedTo(ChronoUnit.SECONDS)
          .toInstant(ZoneId.systemDefault().getRules().getOffset(localDate.atTime(time))).toEpochMilli());
    }
  }

  // The event-ended conversions mirror the breach ones exactly: 0 maps to null, midnight is the
  // fallback time, today is the fallback date, and setEventEndedDate applies the future clamp.
  public LocalDate getEventEndedDateAsLocalDate() {
    if (getEventEndedDate() == 0) {
      return null;
    }
    return Instant.ofEpochMilli(getEventEndedDate()).atZone(ZoneId.systemDefault()).toLocalDate();
  }

  public void setEventEndedDateAsLocalDate(LocalDate date) {
    if (date == null) {
      setEventEndedDate(0);
    } else {
      setEventEndedDate(date
          .atTime(getEventEndedDateAsLocalTime() == null ? LocalTime.MIDNIGHT : getEventEndedDateAsLocalTime())
          .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }
  }

  public LocalTime getEventEndedDateAsLocalTime() {
    if (getEventEndedDate() == 0) {
      return null;
    }
    return Instant.ofEpochMilli(getEventEndedDate()).atZone(ZoneId.systemDefault())
        .truncatedTo(ChronoUnit.SECONDS).toLocalTime();
  }

  public void setEventEndedDateAsLocalTime(LocalTime time) {
    LocalDate localDate =
        getEventEndedDateAsLocalDate() == null ? LocalDate.now() : getEventEndedDateAsLocalDate();
    if (time == null) {
      setEventEndedDate(localDate.atTime(LocalTime.MIDNIGHT)
          .toInstant(ZoneId.systemDefault().getRules().getOffset(localDate.atTime(LocalTime.MIDNIGHT))).toEpochMilli());
    } else {
      setEventEndedDate(localDate.atTime(time).truncatedTo(ChronoUnit.SECONDS)
          .toInstant(ZoneId.systemDefault().getRules().getOffset(localDate.atTime(time))).toEpochMilli());
    }
  }



  public StringProperty dateSubmitAsStringProperty() {
    return dateSubmitAsStringProperty;
  }

  public Incident deepCopy() {
    // The new instance starts with its analysis date set to now and its own submit listener;
    // setPersistent then overwrites the seven copied fields.
    Incident copy = new Incident();
    setPersistent(copy);
    return copy;
  }

  // Copies name, description, location and the analysis, breach, event-ended and submit dates. The
  // breach and event-ended dates pass through the clamp again, which leaves an already stored value
  // unchanged.
  private void setPersistent(Incident dest) {
    dest.setName(getName());
    dest.setDescription(getDescription());
    dest.setDateAnalysis(getDateAnalysis());
    dest.setDateBreach(getDateBreach());
    dest.setEventEndedDate(getEventEndedDate());
    dest.setDateSubmit(getDateSubmit());
    dest.setLocation(getLocation());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    Incident that = (Incident) o;

    // Compares the seven stored values through their getters and ignores the formatted submit
    // text; the exact class check means a subclass instance never equals an Incident.
    return new EqualsBuilder().append(getName(), that.getName())
        .append(getDescription(), that.getDescription())
        .append(getDateAnalysis(), that.getDateAnalysis())
        .append(getDateBreach(), that.getDateBreach()).append(getEventEndedDate(), that.getEventEndedDate())
        .append(getDateSubmit(), that.getDateSubmit())
        .append(getLocation(), that.getLocation()).isEquals();
  }

  @Override
  public int hashCode() {
    // Hashes only name, description, analysis date, breach date and location, a subset of what
    // equals compares, so equal incidents still hash alike, while incidents that differ only in
    // event-ended or submit date share a hash.
    return new HashCodeBuilder(17, 37).append(getName()).append(getDescription())
        .append(getDateAnalysis()).append(getDateBreach()).append(getLocation()).toHashCode();
  }
}
