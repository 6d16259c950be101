/*
 * Names the two container formats the streaming code distinguishes: FLV and MP4.
 */
package com.nordara.storm.streaming.containers.types;

public enum ContainerType {
    FLV,
    MP4
}
