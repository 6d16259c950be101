/*
 * Holds either credentials, through the superclass, or a token with an expiry; isExpired compares
 * that expiry with the current wall-clock time.
 */
package com.nordara.storm.configs;

/**
 * Publish credentials: either a username and password, or a token. A token made without an expiry
 * never expires; otherwise it expires after the given Unix time in milliseconds, so an unreadable
 * expire value (stored as 0) has always expired.
 */
public class PublishAuthItem extends AuthUserItem {
    private final String token;
    private final long expire;

    public PublishAuthItem(String username, String password) {
        super(username, password);
        this.token = null;
        // Credential items get Long.MAX_VALUE, so isExpired is always false for them.
        this.expire = Long.MAX_VALUE;
    }

    public PublishAuthItem(String token) {
        this(token, Long.MAX_VALUE);
    }

    public PublishAuthItem(String token, long expire) {
        super(null, null);
        this.token = token;
        this.expire = expire;
    }

    public String getToken() {
        return token;
    }

    public boolean isExpired() {
        // The comparison is strictly greater, so a token is still valid in the millisecond of its
        // expiry; expire 1000 counts as expired from 1001.
        return System.currentTimeMillis() > expire;
    }
}
