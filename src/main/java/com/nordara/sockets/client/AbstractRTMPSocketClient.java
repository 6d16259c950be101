/*
 * Speaks the client side of RTMP over the blocking read loop of AbstractSocketClient. create must
 * set the URI and a client-role Draft_RTMP before run. handshake then exchanges the fixed-size
 * handshake messages, and decode casts each translated frame to an RTMP frame and passes it to
 * onMessage.
 */
package com.nordara.sockets.client;

import com.nordara.sockets.ISocketListener;
import com.nordara.sockets.drafts.Draft_RTMP;
import com.nordara.sockets.enums.Role;
import com.nordara.sockets.exceptions.InvalidDataException;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.rtmp.enums.RTMPUserControlType;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPUserControlFrame;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;

/**
 * An RTMP client: run() connects (port 1935 unless the URI names one), shakes hands, calls onOpen
 * and then hands every received message to onMessage.
 */
public abstract class AbstractRTMPSocketClient extends AbstractSocketClient {

    private static final int RTMP_DEFAULT_PORT = 1935;
    /**
     * S0 is one byte and S1 and S2 are 1536 bytes each: 1 + 1536 + 1536 = 3073.
     */
    private static final int RTMP_S0_S1_S2_SIZE = 3073;

    protected String applicationName;
    protected String streamKey;

    public void create(URI uri, String applicationName, String streamKey) {
        this.uri = uri;
        this.applicationName = applicationName;
        this.streamKey = streamKey;
        this.draft = new Draft_RTMP();
        this.draft.setRole(Role.CLIENT);
    }

    public abstract void onMessage(IRTMPFrame frame);

    @Override
    protected int getDefaultPort() {
        return RTMP_DEFAULT_PORT;
    }

    /**
     * C0+C1 out, S0+S1+S2 in, C2 out.
     */
    @Override
    protected ByteBuffer handshake(InputStream in) throws IOException, InvalidDataException {
        Draft_RTMP rtmp = (Draft_RTMP) draft;
        writeBytes(rtmp.createC0C1Messages());
        byte[] s0s1s2 = new byte[RTMP_S0_S1_S2_SIZE];
        // readFully blocks until all 3073 bytes have arrived, and throws EOFException if the
        // server closes first; run turns that into onError and onClose.
        new DataInputStream(in).readFully(s0s1s2);
        rtmp.verifyServerHandShake(ByteBuffer.wrap(s0s1s2));
        writeBytes(rtmp.createC2Message());
        open(null);
        // The exchange is read by exact count, so no bytes past it have been read, and run's first
        // decode gets an empty buffer.
        return ByteBuffer.allocate(0);
    }

    @Override
    protected void decode(ByteBuffer buffer) throws InvalidDataException {
        for (IFramedata frame : draft.translateFrame(buffer)) {
            onMessage((IRTMPFrame) frame);
        }
    }

    @Override
    public void sendPing() {
        // The millisecond clock is cast to int, which keeps only its low 32 bits, so the value
        // wraps instead of holding absolute time.
        sendFrame(new RTMPUserControlFrame(RTMPUserControlType.PING_REQUEST, (int) System.currentTimeMillis()));
    }

    @Override
    public void write(ByteBuffer buffer) {
        // Bytes go straight to the socket under the lock of writeBytes; there is no queue to
        // flush.
        writeBytes(buffer);
    }

    /**
     * A client has no server listening for its events.
     */
    @Override
    public ISocketListener getSocketListener() {
        return null;
    }
}
