/*
 * Names the audio codecs a packet can declare, with UNKNOWN for any value that matches none.
 */
package com.nordara.storm.streaming.containers.types;

public enum AudioCodecType {
    RAW,
    LINEAR_PCM_ENDIAN,
    ADPCM,
    MP3,
    LINEAR_PCM,
    NELLYMOSE_16,
    NELLYMOSE_8,
    NELLYMOSE,
    G711A,
    G711,
    AAC,
    SPEEX,
    MP3_8,
    UNKNOWN
}
