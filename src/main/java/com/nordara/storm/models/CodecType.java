/*
 * The media kind a codec handles, as stored in CodecInfo.
 */
package com.nordara.storm.models;

public
enum CodecType
{
    VIDEO, AUDIO
}
