/*
 * Stand-in for the Facebook Android SDK 3 GraphUser (Facebook can't be had here): describes an
 * account. First and last name come from splitting name; username is null, as the Graph API
 * gives for newer accounts.
 */
package com.facebook.model;

public class GraphUser {

    private final String id;
    private final String name;
    private final String email;
    private final String birthday;

    /** birthday is MM/dd/yyyy, or null. */
    public GraphUser(String id, String name, String email, String birthday) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.birthday = birthday;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return null;
    }

    public String getFirstName() {
        int space = name.indexOf(' ');
        return space < 0 ? name : name.substring(0, space);
    }

    public String getLastName() {
        int space = name.lastIndexOf(' ');
        return space < 0 ? null : name.substring(space + 1);
    }

    public String getBirthday() {
        return birthday;
    }

    /** Only "email" is kept beyond the getters. */
    public Object getProperty(String propertyName) {
        return "email".equals(propertyName) ? email : null;
    }
}
