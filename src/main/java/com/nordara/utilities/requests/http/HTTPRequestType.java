/*
 * Request methods HTTPRequestRemapper recognizes; UNKOWN covers any other method or first line.
 */
package com.nordara.utilities.requests.http;

public enum HTTPRequestType {
    GET,
    POST,
    PUT,
    DELETE,
    UNKOWN
}
