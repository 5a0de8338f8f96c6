/*
 * Holds one server tag in JavaFX properties: id, text, description, creation time in milliseconds
 * and the creator's user id. A tag either comes from the server's JSON, which must carry an id, or
 * is built locally from its text alone or with full details. A locally built tag keeps a null id
 * until a server copy is read.
 */
package com.oe.jca.model;

import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.json.JSONObject;

/**
 * A tag kept on the server under v1/tags. Assessments store only tag ids, so a tag is not written
 * to XML. Server JSON: {"id", "value", "description", "created_at" (ms), "user_id"}.
 */
public class AnnoTag {

	/**
	 * A boxed Long so that "no id" can be null; SimpleObjectProperty starts out null, and the two
	 * local constructors leave it that way.
	 */
	private ObjectProperty<Long> id = new SimpleObjectProperty<>();
	private StringProperty value = new SimpleStringProperty("");
	private StringProperty description = new SimpleStringProperty("");
	/**
	 * Creation time in milliseconds, 0 when the JSON lacks created_at or the tag was built from
	 * text alone.
	 */
	private LongProperty date = new SimpleLongProperty(0L);
	private StringProperty author = new SimpleStringProperty("");

	/**
	 * A tag known only by its text, with no id.
	 */
	public AnnoTag(String value) {
		this.value.set(value);
	}

	/**
	 * A new tag, before the server has given it an id.
	 */
	public AnnoTag(String value, String description, long createdMillis, String creatorUserId) {
		this.value.set(value);
		this.description.set(description);
		this.date.set(createdMillis);
		this.author.set(creatorUserId);
	}

	/**
	 * A tag as the server returns it. Only "id" is required; a missing or null description
	 * becomes "".
	 */
	public AnnoTag(JSONObject json) {
		// getLong throws a JSONException when "id" is absent or not a number, so a server object
		// without an id is refused here.
		this.id.set(json.getLong("id"));
		this.value.set(json.optString("value", ""));
		this.description.set(json.optString("description", ""));
		this.date.set(json.optLong("created_at", 0L));
		this.author.set(json.optString("user_id", ""));
	}

	/**
	 * @return the server id, or null for a tag not stored on the server
	 */
	public Long getId() {
		return id.get();
	}

	/**
	 * @return the tag text
	 */
	public String getValue() {
		return value.get();
	}

	/**
	 * @return the description, never null
	 */
	public String getDescription() {
		return description.get();
	}
}
