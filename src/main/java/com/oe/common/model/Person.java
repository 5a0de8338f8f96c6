/*
 * Reads a person from JSON: the id is required and the names default to empty.
 */
package com.oe.common.model;

import org.json.JSONObject;

/**
 * The person (employee) record of a user; its id is the /v1/people id.
 */
public class Person {
    private final long id;
    private final String firstName;
    private final String lastName;

    public Person(JSONObject json) {
        // getLong throws JSONException when id is missing or not a number.
        id = json.getLong("id");
        firstName = json.optString("first_name", "");
        lastName = json.optString("last_name", "");
    }

    public long getId() {
        return id;
    }

    /**
     * "First Last"; either name alone has no extra space, and two empty names give "".
     */
    public String formatFullName() {
        // Example: first name X and an empty last name give "X " trimmed to "X".
        return (firstName + " " + lastName).trim();
    }
}
