/*
 * Immutable username and password pair; subclasses add a token or an encoded form, and token-only
 * items pass null for both fields.
 */
package com.nordara.storm.configs;

/**
 * One username and password pair.
 */
public class AuthUserItem {
    private final String username;
    private final String password;

    public AuthUserItem(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
