/*
 * Serves the HTTP playback side of a viewer. It binds itself to a socket connection and finds the
 * control harness registered under the request's link hash. Once linked, it writes each MP4 chunk
 * it is given as a body in HTTP chunked transfer encoding, and the first chunk also carries the
 * response headers in front of it.
 */
package com.nordara.storm.streaming.pipeline.harness;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.ISocketWrapper;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.http.builders.ResponseHeaderBuilder;
import com.nordara.storm.controller.HLSController;

import java.nio.ByteBuffer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HLSPlaybackHarness implements ISocketWrapper {

    private ISocketConnection socketConnection;
    private HLSControlHarness hlsControlHarness;
    /**
     * True until the first chunk is sent, since only that chunk carries the response headers.
     */
    private boolean firstPacket = true;
    private Logger logger;

    public HLSPlaybackHarness(ISocketConnection socketConnection, String hashLink) {
        logger = LogManager.getLogger(HLSPlaybackHarness.class);
        socketConnection.attachSocketWrapper(this);
        // On a hit the control harness attaches this object and starts sending to it; on a miss
        // the connection is closed.
        hlsControlHarness = HLSController.getLink(hashLink);
        if (hlsControlHarness != null) {
            hlsControlHarness.attachPlaybackConnection(this);
            logger.info("Playback Harness has been link with Control Harness");
        } else {
            logger.info("HashLink for HLSPlaybackHarness has not been found - terminating");
            this.socketConnection.close();
        }
    }

    public void sendChunk(ByteBuffer buffer) {

        ByteBuffer finalPackage;
        // Rewinds the chunk so that put(buffer) copies it from the start.
        buffer.position(0);
        if (firstPacket) {
            firstPacket = false;

            ResponseHeaderBuilder builder = new ResponseHeaderBuilder();
            builder.addHeader("Content-Type", "video/mp4");
            builder.addHeader("status", "ok");
            builder.addHeader("accept-ranges", "none");
            builder.addHeader("Transfer-Encoding", "chunked");
            builder.addHeader("Cache-Control", "no-cache, no-store, must-revalidate");
            builder.addHeader("Content-Encoding", "none");
            builder.addHeader("access-control-allow-origin", "*");

            // The header bytes from ResponseHeaderBuilder are placed ahead of the first chunk's
            // framing.
            ByteBuffer header = ByteBuffer.wrap(builder.getHeader());
            // Each chunk is framed as its length in hex, CRLF, the data, CRLF; a 1000-byte array
            // gives the prefix 3e8 followed by CRLF.
            ByteBuffer front = ByteBuffer.wrap(new String(Integer.toHexString(buffer.array().length) + "\r\n").getBytes());
            ByteBuffer end = ByteBuffer.wrap(new String("\r\n").getBytes());

            finalPackage = ByteBuffer.allocate(buffer.array().length + header.array().length + front.array().length
                    + end.array().length)
                    .put(header)
                    .put(front.array())
                    .put(buffer)
                    .put(end.array())
                    .position(0);

        } else {
            ByteBuffer front = ByteBuffer.wrap(new String(Integer.toHexString(buffer.array().length) + "\r\n").getBytes());
            ByteBuffer end = ByteBuffer.wrap(new String("\r\n").getBytes());

            finalPackage = ByteBuffer.allocate(buffer.array().length + front.array().length + end.array().length)
                    .put(front.array())
                    .put(buffer.array())
                    .put(end.array())
                    .position(0);
        }

        // The framed chunk is written only while the connection is not closing; otherwise it is
        // dropped.
        if (!socketConnection.isClosing() && !socketConnection.isClosing()) {
            socketConnection.write(finalPackage);
        }
    }

    @Override
    public ISocketConnection getSocketConnection() {
        return socketConnection;
    }

    @Override
    public void onWrapperAttach(ISocketConnection conn) {
        // Stores the connection this wrapper is bound to; getSocketConnection and sendChunk use
        // it.
        this.socketConnection = conn;
    }

    @Override
    public void onSocketMessage(IFramedata frame) {

    }

    @Override
    public void onSocketClose(int code, String reason, boolean remote) {
        System.out.println("HLS Playback onSocketClose");
    }

    @Override
    public void onSocketClosing(int code, String reason, boolean remote) {

    }

    @Override
    public void onSocketError(Exception e) {
        System.out.println("HLS Playback onSocketError");
    }
}
