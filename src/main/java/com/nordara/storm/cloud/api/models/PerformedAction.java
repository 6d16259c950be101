/*
 * Three action constants, PULL, PUSH and TARGET; ordinals follow declaration order.
 */
package com.nordara.storm.cloud.api.models;

public enum PerformedAction {
    PULL,
    PUSH,
    TARGET
}
