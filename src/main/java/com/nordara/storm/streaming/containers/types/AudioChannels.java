/*
 * Lists the channel layouts an audio packet can report: mono, stereo, or UNKNOWN.
 */
package com.nordara.storm.streaming.containers.types;

public enum AudioChannels {
    SND_MONO,
    SND_STEREO,
    UNKNOWN
}
