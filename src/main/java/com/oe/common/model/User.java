/*
 * Builds users from the server's JSON, one at a time or as a list via toList, and keeps the e-mail
 * in a JavaFX StringProperty for binding. formatFullName chooses the display text: the person's
 * name when it is non-empty, otherwise the e-mail.
 */
package com.oe.common.model;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A login account, identified by e-mail, with an optional person record.
 */
public class User {
    private final long id;
    private final StringProperty email = new SimpleStringProperty("");
    private final Person person;

    /**
     * Reads id, email and the nested "person" object, which may be absent or null.
     */
    public User(JSONObject json) {
        // getLong throws when id is missing, so one record without an id makes the whole toList
        // call fail.
        id = json.getLong("id");
        // A missing or null email becomes the empty string, so getEmail never returns null for a
        // parsed user.
        email.set(json.optString("email", ""));
        JSONObject jp = json.optJSONObject("person");
        person = jp == null ? null : new Person(jp);
    }

    public static List<User> toList(JSONArray array) {
        List<User> users = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            users.add(new User(array.getJSONObject(i)));
        }
        return users;
    }

    public long getId() {
        return id;
    }

    public String getEmail() {
        return email.get();
    }

    public StringProperty emailProperty() {
        return email;
    }

    /**
     * May be null when the account has no person record.
     */
    public Person getPerson() {
        return person;
    }

    /**
     * The person's full name, or the e-mail when there is no name.
     */
    public String formatFullName() {
        String name = person == null ? "" : person.formatFullName();
        // With no person, or with a person whose formatted name is empty, the e-mail is shown
        // instead.
        return name.isEmpty() ? getEmail() : name;
    }
}
