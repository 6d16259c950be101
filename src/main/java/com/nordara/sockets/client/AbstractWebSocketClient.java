/*
 * Connects to a WebSocket server with a client-role Draft_6455. handshake sends the upgrade
 * request built from the URI, reads until the complete response head has arrived, and opens only
 * on a MATCHED answer. decode then sorts frames by opcode into the text and binary callbacks, pong
 * replies and the close exchange. In that exchange, the current state decides which side began the
 * close.
 */
package com.nordara.sockets.client;

import com.nordara.sockets.drafts.Draft;
import com.nordara.sockets.drafts.Draft_6455;
import com.nordara.sockets.enums.HandshakeState;
import com.nordara.sockets.enums.Role;
import com.nordara.sockets.exceptions.IncompleteHandshakeException;
import com.nordara.sockets.exceptions.InvalidDataException;
import com.nordara.sockets.exceptions.InvalidHandshakeException;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.websockets.framing.CloseFrame;
import com.nordara.sockets.protocols.websockets.framing.IWebSocketFrame;
import com.nordara.sockets.protocols.websockets.framing.PingFrame;
import com.nordara.sockets.protocols.websockets.framing.PongFrame;
import com.nordara.sockets.protocols.websockets.handshake.HandshakeImpl1Client;
import com.nordara.sockets.protocols.websockets.handshake.IServerHandshake;
import com.nordara.sockets.util.ByteBufferUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A WebSocket client (ws or wss) on its own thread. Pings are answered, and a close frame from the
 * server is answered before the connection ends.
 */
public abstract class AbstractWebSocketClient extends AbstractSocketClient {

    public AbstractWebSocketClient(URI serverUri) {
        this.uri = serverUri;
        this.draft = new Draft_6455();
        this.draft.setRole(Role.CLIENT);
    }

    /**
     * Connects on a new thread; the outcome arrives through onOpen, or onError and onClose.
     */
    public void connect() {
        new Thread(this, "WebSocketClient " + uri.getHost()).start();
    }

    public abstract void onMessage(String message);

    /**
     * Binary messages are dropped unless a subclass overrides this.
     */
    public void onMessage(ByteBuffer bytes) {
    }

    @Override
    protected int getDefaultPort() {
        return "wss".equals(uri.getScheme()) ? 443 : 80;
    }

    @Override
    protected ByteBuffer handshake(InputStream in) throws IOException, InvalidDataException {
        HandshakeImpl1Client request = new HandshakeImpl1Client();
        // Example: a URI with path /chat, query room=1 and port 8080 gives the resource
        // /chat?room=1 and a Host value of the host name plus :8080. An empty path becomes /.
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        request.setResourceDescriptor(uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery());
        request.put("Host", uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort());
        writeBytes(Draft.createHandshake(draft.postProcessHandshakeRequestAsClient(request)));

        ByteBuffer received = null;
        byte[] bytes = new byte[4096];
        while (true) {
            int read = in.read(bytes);
            // End of stream before a complete head is a failure, and run reports it through
            // onError and onClose.
            if (read < 0) {
                throw new EOFException("The server closed the connection during the handshake");
            }
            // copyOf takes only the bytes just read, because the read array is reused by the next
            // read.
            received = ByteBufferUtils.join(received, ByteBuffer.wrap(Arrays.copyOf(bytes, read)));
            try {
                // An incomplete head leaves the position unchanged, so the next pass parses the
                // joined bytes again from the start.
                IServerHandshake response = (IServerHandshake) Draft.translateHandshake(received, Role.CLIENT);
                if (draft.acceptHandshakeAsClient(request, response) != HandshakeState.MATCHED) {
                    throw new InvalidHandshakeException("The server refused the upgrade: " + response.getHttpStatus());
                }
                open(response);
                // received now stands just after the head, so frames sent right behind the
                // response reach run's first decode.
                return received;
            } catch (IncompleteHandshakeException e) {
                // the response head has not fully arrived
            }
        }
    }

    @Override
    protected void decode(ByteBuffer buffer) throws InvalidDataException {
        for (IFramedata frame : draft.translateFrame(buffer)) {
            switch (((IWebSocketFrame) frame).getOpcode()) {
                case TEXT:
                    onMessage(StandardCharsets.UTF_8.decode(frame.getPayloadData()).toString());
                    break;
                case BINARY:
                    onMessage(frame.getPayloadData());
                    break;
                case PING:
                    // Pings are answered at once, from the reading thread.
                    sendFrame(new PongFrame((PingFrame) frame));
                    break;
                case CLOSING:
                    CloseFrame closeFrame = (CloseFrame) frame;
                    // If the state is still OPEN, the server began the close: its code and message
                    // are echoed back and the close is reported as remote. Otherwise this frame
                    // answers a close this client began, so nothing is sent and remote is false.
                    boolean remote = isOpen();
                    if (remote) {
                        sendFrame(new CloseFrame(closeFrame.getCloseCode(), closeFrame.getMessage()));
                    }
                    closeConnection(closeFrame.getCloseCode(), closeFrame.getMessage(), remote);
                    break;
                // Pong frames and other opcodes are ignored.
                default:
                    break;
            }
        }
    }

    @Override
    public void sendPing() {
        sendFrame(new PingFrame());
    }
}
