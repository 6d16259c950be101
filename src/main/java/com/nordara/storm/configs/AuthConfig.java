/*
 * Keeps a list of username and password pairs and answers whether a given pair matches one of them
 * exactly.
 */
package com.nordara.storm.configs;

import java.util.Vector;

public class AuthConfig {
    private Vector<AuthUserItem> authUserItems = new Vector<>();

    public AuthConfig() {
        super();
    }

    public void addAuthItem(String username, String password) {
        authUserItems.add(new AuthUserItem(username, password));
    }

    //Returns true if the username and password are legitimate, or false if not
    public boolean checkIfAuthorized(String username, String password) {
        // The scan stops at the first entry where both strings match, and an empty list answers
        // false. Both arguments must be non-null because equals is called on them.
        boolean isAuthorized = false;
        for (int i = 0; i < authUserItems.size(); i++) {
            if (username.equals(authUserItems.get(i).getUsername()) && password.equals(authUserItems.get(i).getPassword())) {
                isAuthorized = true;
                break;
            }
        }
        return isAuthorized;
    }

}
