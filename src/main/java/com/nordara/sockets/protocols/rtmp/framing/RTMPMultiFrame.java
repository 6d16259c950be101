/*
 * A frame with no header, no message type and no payload of its own. Every field keeps its base
 * default.
 */
package com.nordara.sockets.protocols.rtmp.framing;

public class RTMPMultiFrame extends AbstractRTMPFrame {

    public RTMPMultiFrame(){
        super(null);
    }

}
