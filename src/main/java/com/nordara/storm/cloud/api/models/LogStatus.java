/*
 * Four status constants; their declaration order fixes each ordinal value.
 */
package com.nordara.storm.cloud.api.models;

public enum LogStatus {
    SUCCESS,
    WARNING,
    INFO,
    ERROR
}
