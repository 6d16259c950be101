/*
 * Lists the audio sample widths, 8 or 16 bit, plus UNKNOWN.
 */
package com.nordara.storm.streaming.containers.types;

public enum AudioSampleSize {
    SND_8BIT, // 0
    SND_16BIT, // 1
    UNKNOWN
}
