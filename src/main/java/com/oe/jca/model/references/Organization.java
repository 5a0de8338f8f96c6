/*
 * Represents an organization as a plain common reference with no fields of its own, whose
 * constructors all pass straight to the base class.
 */
package com.oe.jca.model.references;

import com.oe.common.model.references.CommonReference;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Organization extends CommonReference {

    public Organization() {
    }

    public Organization(String name) {
        super(name);
    }

    public Organization(Long id, String name) {
        super(id, name);
    }


    public Organization(JSONObject jo) {
        super(jo);
    }

    /**
     * Converts every element of the array in order, with no filtering by type, unlike the
     * department list, which keeps only department entries.
     */
    public static List<Organization> toList(JSONArray ja) {
        ArrayList<Organization> orgList = new ArrayList<>();
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jo = ja.getJSONObject(i);
            Organization o = new Organization(jo);
            orgList.add(o);
        }
        return orgList;
    }
}
