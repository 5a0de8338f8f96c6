/*
 * Holds a department reference that adds a parent id, a group type and a list of supervisors to
 * the common id-and-name reference, and converts it to and from org.json objects and Simple XML
 * elements. The JSON constructor fills fields over defaults of parent 0 and type "department".
 * toJson writes parent and type only for records with an id of 0 or less. toList filters a mixed
 * array down to the department entries.
 */
package com.oe.jca.model.references;

import com.oe.common.model.references.CommonReference;
import com.oe.jca.model.EmployeeInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;

/**
 * Fixes the order in which Simple XML writes these three elements.
 */
@Order(elements = {
        "parent_id",
        "group_type",
        "supervisors"
})
public class Department extends CommonReference {

    // Zero stands for no parent; every constructor except the copy one defaults to it, and toJson
    // leaves a zero parent out.
    private Long parent_id;
    private String group_type;
    private List<EmployeeInfo> supervisors = new ArrayList<>();

    public Department() {
        this.parent_id = 0L;
        this.group_type = "department";
        setName("");
    }

    // Copies id, name, parent and type; the supervisor list is new but holds the same EmployeeInfo
    // objects as the source.
    public Department(Department from) {
        setId(from.getId());
        setName(from.getName());
        parent_id = from.parent_id;
        group_type = from.group_type;
        supervisors.addAll(from.getSupervisors());
    }

    public Department(String name) {
        super(name);
        this.parent_id = 0L;
        this.group_type = "department";
    }

    public Department(Long id, String name) {
        super(id, name);
        this.parent_id = 0L;
        this.group_type = "department";
    }

    public Department(JSONObject jo) {
        super(jo);
        this.parent_id = 0L;
        this.group_type = "department";
        if (jo.has("parent_id")) {
            // A JSON null parent maps to 0, the no-parent value.
            parent_id = jo.isNull("parent_id") ? 0L : jo.getLong("parent_id");
        }
        if (jo.has("group_type")) {
            // Unlike the parent, a JSON null group type is kept as null; toJson later writes
            // "department" in its place.
            group_type = jo.isNull("group_type") ? null : jo.getString("group_type");
        }
        if (jo.has("supervisors")) {
            // Each array entry is cast to JSONObject, so the array must hold objects.
            if (jo.getJSONArray("supervisors").length() > 0) {
                jo.getJSONArray("supervisors").forEach(item -> {
                    JSONObject jsup = (JSONObject)item;
                    supervisors.add(new EmployeeInfo(jsup));
                });
            }
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject jo = super.toJson();
        // Parent and group type are added only when the id is not positive; for an id of 5 only
        // name and id are written on top of the base fields.
        if (getId() <= 0) {
            if (!parent_id.equals(0L)) {
                jo.put("parent_id", parent_id);
            }
            if (group_type != null) {
                jo.put("group_type", group_type);
            } else {
                jo.put("group_type", "department");
            }
        }
        // Name is always written and id only when positive, replacing whatever the base toJson put
        // under these keys.
        jo.put("name", this.getName());
        if (this.getId() > 0) {
            jo.put("id", this.getId());
        }
        return jo;
    }

    public JSONObject toJsonLongForm() {
        // Writes id, name and parent whatever the id; group type is always "department" even when
        // the field holds another value, and supervisors are never included.
        JSONObject jo = super.toJson();
        jo.put("id", getId());
        jo.put("name", getName());
        jo.put("parent_id", this.parent_id);
        jo.put("group_type", "department");
        return jo;
    }

    @Element(required = false)
    public Long getParent_id() {
        return parent_id;
    }

    @Element(required = false)
    public void setParent_id(Long parent_id) {
        this.parent_id = parent_id;
    }

    @Element(required = false)
    public String getGroup_type() {
        return group_type;
    }

    @Element(required = false)
    public void setGroup_type(String group_type) {
        this.group_type = group_type;
    }

    @ElementList(required = false)
    public List<EmployeeInfo> getSupervisors() {
        return supervisors;
    }

    @ElementList(required = false)
    public void setSupervisors(List<EmployeeInfo> supervisors) {
        this.supervisors = supervisors;
    }

    public static List<Department> toList(JSONArray ja) {
        ArrayList<Department> deptList = new ArrayList<>();
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jo = ja.getJSONObject(i);
            // Keeps only entries whose group_type is exactly "department"; an array with one
            // department entry and one entry of another type yields a one-element list.
            if (jo.getString("group_type").equals("department")) {
                Department d = new Department(jo);
                deptList.add(d);
            }
        }
        return deptList;
    }
}
