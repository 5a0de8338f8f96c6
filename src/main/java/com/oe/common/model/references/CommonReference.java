/*
 * Models a named server reference that goes to and from JSON through the JSONObject constructor
 * and toJson, and to and from XML through the Simple XML @Element annotations on its accessors.
 * Equality and the hash both combine id and name. As a result, two unsaved references (id 0) with
 * the same name are equal.
 */
package com.oe.common.model.references;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONObject;
import org.simpleframework.xml.Element;

/**
 * A server reference entity with an id and a name (organization, location, department, role).
 * An id of 0 means not stored on the server yet.
 */
public class CommonReference {
    private long id;
    private String name;

    public CommonReference() {
    }

    public CommonReference(String name) {
        this.name = name;
    }

    /**
     * Unboxes the Long id, so passing a null id throws NullPointerException.
     */
    public CommonReference(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads "id" and "name"; a missing or null name becomes "".
     */
    public CommonReference(JSONObject jo) {
        this.id = jo.getLong("id");
        this.name = jo.optString("name", "");
    }

    @Element(required = false)
    public long getId() {
        return id;
    }

    @Element(required = false)
    public void setId(long id) {
        this.id = id;
    }

    @Element(required = false)
    public String getName() {
        return name;
    }

    @Element(required = false)
    public void setName(String name) {
        this.name = name;
    }

    /**
     * {"id", "name"}, with the id only when it is stored (greater than 0).
     */
    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        // An unsaved reference (id 0 or below) sends no id, so its JSON holds only the name.
        if (id > 0) {
            jo.put("id", id);
        }
        jo.put("name", name);
        return jo;
    }

    /**
     * The name, as lists and combo boxes show it.
     */
    @Override
    public String toString() {
        // Returns null when the name was never set, for example after the no-argument constructor.
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes instead of using instanceof means a RoleReference never equals a plain
        // CommonReference that has the same id and name.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CommonReference that = (CommonReference) o;
        return new EqualsBuilder().append(id, that.id).append(name, that.name).isEquals();
    }

    @Override
    public int hashCode() {
        // 17 and 37 are the builder's seed and multiplier. The hash uses the same two fields as
        // equals, which keeps the two consistent.
        return new HashCodeBuilder(17, 37).append(id).append(name).toHashCode();
    }
}
