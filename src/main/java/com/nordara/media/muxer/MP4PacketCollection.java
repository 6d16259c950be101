/*
 * A linked list of cached MP4 packets under its own type name.
 */
package com.nordara.media.muxer;

import java.util.LinkedList;

public class MP4PacketCollection extends LinkedList<MP4CachedPacket> {

    private static final long serialVersionUID = 1L;

}
