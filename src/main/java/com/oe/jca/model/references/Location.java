/*
 * Represents a location as a plain common reference with no fields of its own; its constructors
 * pass straight to the base class, and toList builds one Location per object in a JSON array,
 * keeping array order.
 */
package com.oe.jca.model.references;

import com.oe.common.model.references.CommonReference;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Location extends CommonReference {

    public Location() {
    }

    public Location(String name) {
        super(name);
    }

    public Location(Long id, String name) {
        super(id, name);
    }

    public Location(JSONObject jo) {
        super(jo);
    }

    public static List<Location> toList(JSONArray ja) {
        ArrayList<Location> locList = new ArrayList<>();
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jo = ja.getJSONObject(i);
            Location o = new Location(jo);
            locList.add(o);
        }
        return locList;
    }
}
