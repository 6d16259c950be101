package com.nordara.storm.configs.app.rtmp;

/**
 * Where authorization data comes from. Parsing an unmatched type yields UNKNOWN.
 */
public enum RTMPAuthType {
    FILE,       // file-based http authorization configuration
    REQUEST,    // remotely-based from http or https
    GLOBAL,     // user-based auth configuration from file
    LOCAL,      // user-based auth for current application
    UNKNOWN,    // auth is disabled or invalid configuration
    MANAGED     // auth is managed by plugin
}
