/*
 * Base entry holding a protected payload array; its final build returns null.
 */
package com.nordara.media.muxer.containers.mp4.iso.samples;

public class AbstractEntry {

    protected byte[] payload;

    public AbstractEntry() {}

    public final byte[] build() {

        return null;
    }

}
