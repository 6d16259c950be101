/*
 * Packet kind: UPDATE for a still-running record, FINISH for one that has an end time.
 */
package com.nordara.storm.cloud.statistics.models;

public enum Type {
    UPDATE, FINISH
}
