/*
 * Adds nothing to the base frame and only passes the header through.
 */
package com.nordara.sockets.protocols.rtmp.framing;

import com.nordara.sockets.protocols.rtmp.RTMPHeader;

public class AbstractRTMPMediaFrame extends AbstractRTMPFrame {

    public AbstractRTMPMediaFrame(RTMPHeader header){
        super(header);
    }
}
