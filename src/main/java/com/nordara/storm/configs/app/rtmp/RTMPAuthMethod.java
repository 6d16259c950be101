/*
 * Marks which RTMP authorization method applies, with UNKNOWN as the fallback value.
 */
package com.nordara.storm.configs.app.rtmp;

public enum RTMPAuthMethod {
    TOKEN,
    ADOBE, // Adobe method
    UNKNOWN
}
