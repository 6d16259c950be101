/*
 * Adds a stored Base64 string to a username and password pair; the string is kept as given and is
 * not computed from the two fields here.
 */
package com.nordara.storm.configs;

/**
 * REST or control panel credentials with their precomputed Base64 of "username:password".
 */
public class RestAuthItem extends AuthUserItem {
    private final String base64;

    public RestAuthItem(String username, String password, String base64) {
        super(username, password);
        this.base64 = base64;
    }

    public String getBase64() {
        return base64;
    }
}
