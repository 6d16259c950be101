/*
 * Authentication modes AuthData can carry; NONE is what its empty constructor sets.
 */
package com.nordara.storm.streaming.authorization;

public enum AuthMethod {
    NONE,
    CREDENTIALS,
    TOKEN,
    ADOBE
}
