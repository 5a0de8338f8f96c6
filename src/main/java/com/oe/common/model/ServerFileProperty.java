/*
 * Holds one key/value property of a server file and keeps its value in a JavaFX BooleanProperty so
 * UI controls can bind to it. toJson builds the body sent to the server and loadFromJson refreshes
 * only the value from a reply. The key and type are fixed when the object is constructed.
 */
package com.oe.common.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.json.JSONObject;

/**
 * A typed key/value property of a server file, stored under /v1/files/{id}/properties.
 * Its JSON is {"key": k, "type": "boolean", "boolean_value": b}.
 */
public class ServerFileProperty {

    public enum FilePropertyType {
        BOOLEAN
    }

    private final String key;
    private final FilePropertyType type;
    /**
     * Starts false until it is set or loaded.
     */
    private final BooleanProperty booleanValue = new SimpleBooleanProperty(false);

    public ServerFileProperty(String key, FilePropertyType type) {
        this.key = key;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public FilePropertyType getType() {
        return type;
    }

    public boolean getBooleanValue() {
        return booleanValue.get();
    }

    public void setBooleanValue(boolean value) {
        booleanValue.set(value);
    }

    public BooleanProperty booleanValueProperty() {
        return booleanValue;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("key", key);
        // The lower-cased enum name gives the wire type, so BOOLEAN becomes "boolean".
        json.put("type", type.name().toLowerCase());
        json.put("boolean_value", booleanValue.get());
        return json;
    }

    /**
     * Only the value is read; key and type stay as constructed.
     */
    public void loadFromJson(JSONObject json) {
        // getBoolean throws a JSONException when boolean_value is missing or is neither a boolean
        // nor the string true or false; the old value then stays.
        booleanValue.set(json.getBoolean("boolean_value"));
    }
}
