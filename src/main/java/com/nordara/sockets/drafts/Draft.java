/*
 * Base for the protocols a connection can speak. Subclasses supply handshake checks for both
 * roles, frame translation and encoding, and copyInstance. The shared parts here are reading and
 * writing HTTP heads, which the WebSocket and HTTP handshakes use, and a single slot that holds a
 * frame cut off at the end of a read until the next buffer arrives.
 */
package com.nordara.sockets.drafts;

import com.nordara.sockets.SocketConnectionImpl;
import com.nordara.sockets.enums.HandshakeState;
import com.nordara.sockets.enums.Role;
import com.nordara.sockets.exceptions.IncompleteHandshakeException;
import com.nordara.sockets.exceptions.InvalidDataException;
import com.nordara.sockets.exceptions.InvalidHandshakeException;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.websockets.enums.CloseHandshakeType;
import com.nordara.sockets.protocols.websockets.handshake.HandshakeImpl1Client;
import com.nordara.sockets.protocols.websockets.handshake.HandshakeImpl1Server;
import com.nordara.sockets.protocols.websockets.handshake.HandshakedataImpl1;
import com.nordara.sockets.protocols.websockets.handshake.IClientHandshake;
import com.nordara.sockets.protocols.websockets.handshake.IClientHandshakeBuilder;
import com.nordara.sockets.protocols.websockets.handshake.IHandshakeBuilder;
import com.nordara.sockets.protocols.websockets.handshake.IHandshakedata;
import com.nordara.sockets.protocols.websockets.handshake.IServerHandshake;
import com.nordara.sockets.protocols.websockets.handshake.IServerHandshakeBuilder;
import com.nordara.sockets.server.ConnectionDataHeaders;
import com.nordara.sockets.util.ByteBufferUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

/**
 * One protocol spoken on a connection: its handshake, and the translation between bytes and
 * frames. Each connection works on its own copy (copyInstance) with its role set.
 */
public abstract class Draft {

    /**
     * Set by subclasses. SocketConnectionImpl compares it with DataProtocol.HTTP to decide whether
     * to consume a request body or write a handshake response.
     */
    protected DataProtocol protocolType;
    protected Role role;

    /**
     * Bytes of a frame that has not fully arrived, put in front of the next buffer.
     */
    private ByteBuffer incompleteBytes;

    public abstract HandshakeState acceptHandshakeAsClient(IClientHandshake request, IServerHandshake response) throws InvalidHandshakeException;

    public abstract HandshakeState acceptHandshakeAsServer(IClientHandshake handshakedata) throws InvalidHandshakeException;

    public abstract void processFrame(SocketConnectionImpl webSocketImpl, IFramedata frame);

    public abstract void reset();

    public abstract IClientHandshakeBuilder postProcessHandshakeRequestAsClient(IClientHandshakeBuilder request) throws InvalidHandshakeException;

    public abstract IHandshakeBuilder postProcessHandshakeResponseAsServer(IClientHandshake request, IServerHandshakeBuilder response) throws InvalidHandshakeException;

    public abstract List<IFramedata> translateFrame(ByteBuffer buffer) throws InvalidDataException;

    public abstract CloseHandshakeType getCloseHandshakeType();

    public abstract List<IFramedata> createFrames(String text, boolean mask);

    public abstract List<IFramedata> createFrames(ByteBuffer binary, boolean mask);

    public abstract ByteBuffer createBinaryFrame(IFramedata framedata);

    public abstract Draft copyInstance();

    public DataProtocol getProtocolType() {
        return protocolType;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    /**
     * The headers of the last HTTP request; null for protocols other than HTTP.
     */
    public ConnectionDataHeaders getConnectionDataHeaders() {
        return null;
    }

    protected ByteBuffer prependIncomplete(ByteBuffer buffer) {
        // Saved bytes go in front of the new buffer and are then forgotten, so each saved
        // remainder is used once.
        buffer = ByteBufferUtils.join(incompleteBytes, buffer);
        incompleteBytes = null;
        return buffer;
    }

    /**
     * Keeps what is left of buffer for the next translateFrame.
     */
    protected void keepIncomplete(ByteBuffer buffer) {
        // A fully consumed buffer clears any remainder stored earlier.
        incompleteBytes = buffer.hasRemaining() ? ByteBufferUtils.join(ByteBuffer.allocate(0), buffer) : null;
    }

    /**
     * Reads an HTTP head (start line and header fields) at the buffer's position and moves past its
     * blank line: a request (HandshakeImpl1Client) for the server role, a response
     * (HandshakeImpl1Server) for the client role. The buffer stays put while the blank line is
     * missing.
     */
    public static HandshakedataImpl1 translateHandshake(ByteBuffer buffer, Role role) throws InvalidHandshakeException {
        // ISO-8859-1 maps each byte to one char, so indexes in text are byte offsets and the final
        // position arithmetic holds. The whole remainder is decoded, body included.
        String text = new String(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining(), StandardCharsets.ISO_8859_1);
        // Example: a 120-byte head followed by the blank line gives end 120, and the position
        // later advances by 124.
        int end = text.indexOf("\r\n\r\n");
        if (end < 0) {
            throw new IncompleteHandshakeException();
        }
        String head = text.substring(0, end);
        String[] lines = head.split("\r\n");
        // The limit of 3 keeps a status message that contains spaces whole: HTTP/1.1 404 Not Found
        // splits into HTTP/1.1, 404 and Not Found.
        String[] startLine = lines[0].split(" ", 3);
        if (startLine.length < 3) {
            throw new InvalidHandshakeException("Malformed start line: " + lines[0]);
        }
        HandshakedataImpl1 handshake;
        if (role == Role.SERVER) {
            HandshakeImpl1Client request = new HandshakeImpl1Client();
            request.setMethod(startLine[0]);
            request.setResourceDescriptor(startLine[1]);
            // The raw text includes the blank line but not the body.
            request.setRAWHandshake(text.substring(0, end + 4));
            handshake = request;
        } else {
            HandshakeImpl1Server response = new HandshakeImpl1Server();
            try {
                // A status that is not a number, or does not fit in a short, is rejected.
                response.setHttpStatus(Short.parseShort(startLine[1]));
            } catch (NumberFormatException e) {
                throw new InvalidHandshakeException("Malformed status line: " + lines[0]);
            }
            response.setHttpStatusMessage(startLine[2]);
            handshake = response;
        }
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            // A line with no colon, or with an empty name before it, is rejected. A value that
            // contains colons, such as a host with a port, stays whole because the split is at the
            // first colon.
            if (colon <= 0) {
                throw new InvalidHandshakeException("Malformed header field: " + lines[i]);
            }
            handshake.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
        }
        // The position moves only after everything has parsed, so a rejected head leaves it
        // unchanged; body bytes are never consumed here.
        buffer.position(buffer.position() + end + 4);
        return handshake;
    }

    /**
     * Writes a handshake as an HTTP head: a GET request line for a client handshake, a status line
     * for a server one, then its fields and content.
     */
    public static ByteBuffer createHandshake(IHandshakedata handshake) {
        StringBuilder head = new StringBuilder();
        // Any client handshake is written as a GET. Anything else must be an IServerHandshake, or
        // the cast fails.
        if (handshake instanceof IClientHandshake) {
            head.append("GET ").append(((IClientHandshake) handshake).getResourceDescriptor()).append(" HTTP/1.1");
        } else {
            IServerHandshake response = (IServerHandshake) handshake;
            head.append("HTTP/1.1 ").append(response.getHttpStatus()).append(' ').append(response.getHttpStatusMessage());
        }
        head.append("\r\n");
        // Fields are written in the handshake's iteration order, one per line.
        for (Iterator<String> it = handshake.iterateHttpFields(); it.hasNext();) {
            String name = it.next();
            head.append(name).append(": ").append(handshake.getFieldValue(name)).append("\r\n");
        }
        head.append("\r\n");
        byte[] headBytes = head.toString().getBytes(StandardCharsets.ISO_8859_1);
        // Null content counts as no content.
        byte[] content = handshake.getContent() == null ? new byte[0] : handshake.getContent();
        ByteBuffer bytes = ByteBuffer.allocate(headBytes.length + content.length);
        // flip leaves the buffer ready to be read from position 0.
        bytes.put(headBytes).put(content).flip();
        return bytes;
    }
}
