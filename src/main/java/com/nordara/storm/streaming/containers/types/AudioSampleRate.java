/*
 * Lists the sample rates an audio packet can declare, plus UNKNOWN.
 */
package com.nordara.storm.streaming.containers.types;

public enum AudioSampleRate {
    SR_05KHZ,
    F_11KHZ,
    F_22KHZ,
    F_44KHZ,
    UNKNOWN
}
