/*
 * Treats a connection as plain HTTP: any request that is not a WebSocket upgrade matches, and the
 * draft adds nothing to handshakes. translateFrame parses each request head with
 * translateHandshake and adds its Content-Length to find where the request ends. It hands each
 * whole request to processFrame as a RawFrame and keeps a partial one for the next call.
 * updateConnectionDataHeaders parses a request again to copy selected fields into the headers of
 * the connection's draft. Outgoing data is neither framed nor masked.
 */
package com.nordara.sockets.drafts;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.SocketConnectionImpl;
import com.nordara.sockets.enums.HandshakeState;
import com.nordara.sockets.enums.Role;
import com.nordara.sockets.exceptions.IncompleteHandshakeException;
import com.nordara.sockets.exceptions.InvalidDataException;
import com.nordara.sockets.exceptions.InvalidHandshakeException;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.websockets.enums.CloseHandshakeType;
import com.nordara.sockets.protocols.websockets.framing.RawFrame;
import com.nordara.sockets.protocols.websockets.handshake.HandshakeImpl1Client;
import com.nordara.sockets.protocols.websockets.handshake.IClientHandshake;
import com.nordara.sockets.protocols.websockets.handshake.IClientHandshakeBuilder;
import com.nordara.sockets.protocols.websockets.handshake.IHandshakeBuilder;
import com.nordara.sockets.protocols.websockets.handshake.IHandshakedata;
import com.nordara.sockets.protocols.websockets.handshake.IServerHandshake;
import com.nordara.sockets.protocols.websockets.handshake.IServerHandshakeBuilder;
import com.nordara.sockets.server.ConnectionDataHeaders;
import com.nordara.sockets.util.Charsetfunctions;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Plain HTTP on a kept-alive connection. The first request opens the connection with no reply
 * from the draft; each later one is a frame holding exactly that request. Replies are written as
 * they are.
 */
public class Draft_HTTP extends Draft {

    /**
     * Header fields of the latest request stored by updateConnectionDataHeaders; each draft
     * instance has its own, and copyInstance makes a new one.
     */
    private final ConnectionDataHeaders connectionDataHeaders = new ConnectionDataHeaders();

    public Draft_HTTP() {
        this.protocolType = DataProtocol.HTTP;
    }

    /**
     * Sets the connection's resource and headers from the request in message.
     */
    public static void updateConnectionDataHeaders(ISocketConnection connection, String message) {
        HandshakeImpl1Client request;
        try {
            // Parses the message the way a server reads a request. A message that is incomplete or
            // not a valid request leaves the stored headers as they were.
            request = (HandshakeImpl1Client) translateHandshake(ByteBuffer.wrap(message.getBytes(StandardCharsets.ISO_8859_1)), Role.SERVER);
        } catch (InvalidHandshakeException | IncompleteHandshakeException e) {
            return;
        }
        // Writes into whatever getConnectionDataHeaders returns for the connection's current
        // draft.
        ConnectionDataHeaders headers = connection.getDraft().getConnectionDataHeaders();
        headers.setCompleteHeader(request.getRAWHandshake());
        headers.setMethod(request.getMethod());
        // Absent fields are stored as null through getField; Range is the exception and becomes
        // "0".
        headers.setAuthorization(getField(request, "Authorization"));
        headers.setForwardedIP(getField(request, "X-Forwarded-For"));
        headers.setUserAgent(getField(request, "User-Agent"));
        headers.setOriginHost(getField(request, "Origin"));
        headers.setAccept(getField(request, "Accept"));
        headers.setContentType(getField(request, "Content-Type"));
        headers.setRange(request.hasFieldValue("Range") ? request.getFieldValue("Range") : "0");
        connection.setResourceDescription(request.getResourceDescriptor());
    }

    private static String getField(IHandshakedata request, String name) {
        return request.hasFieldValue(name) ? request.getFieldValue(name) : null;
    }

    /**
     * The length of the body following a request head.
     */
    public static int getContentLength(IHandshakedata request) throws InvalidHandshakeException {
        // A request without Content-Length has no body; "Content-Length: 12" gives 12. A value
        // that is not a decimal int, such as "12a", becomes an InvalidHandshakeException carrying
        // close code 1002.
        try {
            return request.hasFieldValue("Content-Length") ? Integer.parseInt(request.getFieldValue("Content-Length")) : 0;
        } catch (NumberFormatException e) {
            throw new InvalidHandshakeException("Malformed Content-Length");
        }
    }

    /**
     * Never matches: this draft does not act as an HTTP client.
     */
    @Override
    public HandshakeState acceptHandshakeAsClient(IClientHandshake request, IServerHandshake response) {
        return HandshakeState.NOT_MATCHED;
    }

    /**
     * Any request but a WebSocket upgrade.
     */
    @Override
    public HandshakeState acceptHandshakeAsServer(IClientHandshake handshakedata) {
        // The compare ignores case, so an Upgrade of "WebSocket" is refused here as well.
        return "websocket".equalsIgnoreCase(handshakedata.getFieldValue("Upgrade")) ? HandshakeState.NOT_MATCHED : HandshakeState.MATCHED;
    }

    @Override
    public void processFrame(SocketConnectionImpl webSocketImpl, IFramedata frame) {
        // Each request frame goes to onSocketMessage tagged HTTP; there are no control frames to
        // route.
        webSocketImpl.getSocketListener().onSocketMessage(webSocketImpl, frame, DataProtocol.HTTP);
    }

    @Override
    public void reset() {
        // The kept partial request is the only per-connection decoding state, so reset only hands
        // keepIncomplete an empty buffer.
        keepIncomplete(ByteBuffer.allocate(0));
    }

    /**
     * HTTP handshakes pass through unchanged in both directions.
     */
    @Override
    public IClientHandshakeBuilder postProcessHandshakeRequestAsClient(IClientHandshakeBuilder request) {
        return request;
    }

    @Override
    public IHandshakeBuilder postProcessHandshakeResponseAsServer(IClientHandshake request, IServerHandshakeBuilder response) {
        return response;
    }

    /**
     * One frame per whole request (head and body); a partial request waits for the next buffer.
     */
    @Override
    public List<IFramedata> translateFrame(ByteBuffer buffer) throws InvalidDataException {
        // Example: a 100-byte buffer holding a 60-byte head with Content-Length: 20, its body,
        // then 20 bytes of a second head, gives one 80-byte frame and keeps the last 20 bytes.
        buffer = prependIncomplete(buffer);
        List<IFramedata> frames = new LinkedList<>();
        int limit = buffer.limit();
        while (buffer.hasRemaining()) {
            int start = buffer.position();
            try {
                // The position after translateHandshake, minus start, is counted as the head
                // length; the body length is then added to get the whole request.
                IHandshakedata request = translateHandshake(buffer, Role.SERVER);
                int length = buffer.position() - start + getContentLength(request);
                // Rewinds so that a break keeps the whole request, head included, for the next
                // call.
                buffer.position(start);
                if (buffer.remaining() < length) {
                    break;
                }
                ByteBuffer payload = ByteBuffer.allocate(length);
                // The limit is narrowed so put copies exactly one request and moves the position
                // to its end. It is then restored so the loop sees the bytes that follow.
                buffer.limit(start + length);
                payload.put(buffer).flip();
                buffer.limit(limit);
                // The request bytes, head and body, go into one RawFrame.
                frames.add(createFrames(payload, false).get(0));
            } catch (IncompleteHandshakeException e) {
                break;
            }
        }
        keepIncomplete(buffer);
        return frames;
    }

    @Override
    public CloseHandshakeType getCloseHandshakeType() {
        // NONE: HTTP has no close frames to exchange.
        return CloseHandshakeType.NONE;
    }

    @Override
    public List<IFramedata> createFrames(String text, boolean mask) {
        return createFrames(ByteBuffer.wrap(Charsetfunctions.utf8Bytes(text)), mask);
    }

    @Override
    public List<IFramedata> createFrames(ByteBuffer binary, boolean mask) {
        // mask has no effect, since HTTP data is never masked.
        RawFrame frame = new RawFrame();
        frame.setPayloadData(binary);
        return Collections.singletonList(frame);
    }

    /**
     * HTTP has no framing: the payload is sent as it is.
     */
    @Override
    public ByteBuffer createBinaryFrame(IFramedata framedata) {
        return framedata.getPayloadData();
    }

    @Override
    public Draft copyInstance() {
        return new Draft_HTTP();
    }

    @Override
    public ConnectionDataHeaders getConnectionDataHeaders() {
        return connectionDataHeaders;
    }
}
