/*
 * Gives the concrete connection classes the shared parts of a connection. The close and send
 * overloads reduce to closeConnection, close(int, String), sendFrame and write, which are left to
 * subclasses. The draft decides each binary send: on RTMP the bytes are written raw, otherwise the
 * draft turns them into frames. The application and the wrapper are each told of their attachment
 * right after being stored.
 */
package com.nordara.sockets;

import com.nordara.sockets.drafts.Draft;
import com.nordara.sockets.enums.ReadyState;
import com.nordara.sockets.enums.Role;
import com.nordara.sockets.events.ISocketEventHandler;
import com.nordara.sockets.events.SocketEventType;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.websockets.enums.Opcode;
import com.nordara.sockets.protocols.websockets.framing.CloseFrame;
import com.nordara.sockets.protocols.websockets.framing.DataFrame;
import com.nordara.sockets.server.ConnectionDataHeaders;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Collection;

/**
 * What the server's connections and the clients share: state, draft, the attached application or
 * wrapper, and the sends that come down to sendFrame or write.
 */
public abstract class AbstractSocketConnection implements ISocketConnection {

    protected Draft draft;
    /**
     * Volatile, so a change is seen by threads that read it through isOpen, isClosing or isClosed
     * without a lock.
     */
    protected volatile ReadyState readyState = ReadyState.NOT_YET_CONNECTED;
    private String resourceDescriptor;
    private Object attachment;
    private ISocketApplication socketApplication;
    private ISocketWrapper socketWrapper;

    /**
     * Ends the connection at once; remote tells whether the peer ended it.
     */
    public abstract void closeConnection(int code, String message, boolean remote);

    @Override
    public void closeConnection(int code, String message) {
        // Treated as ended by this side.
        closeConnection(code, message, false);
    }

    @Override
    public void close(int code) {
        close(code, "");
    }

    @Override
    public void close() {
        // A normal closure with an empty reason.
        close(CloseFrame.NORMAL, "");
    }

    @Override
    public void send(String message) {
        // Text always goes through the draft's framing, even on RTMP; the flag tells the draft
        // whether this side is the client.
        sendFrame(draft.createFrames(message, draft.getRole() == Role.CLIENT));
    }

    /**
     * A binary frame on WebSocket; on RTMP and HTTP the bytes are written as they are.
     */
    @Override
    public void send(ByteBuffer bytes) {
        if (draft.getProtocolType() == DataProtocol.RTMP) {
            write(bytes);
        } else {
            sendFrame(draft.createFrames(bytes, draft.getRole() == Role.CLIENT));
        }
    }

    @Override
    public void send(byte[] bytes) {
        send(ByteBuffer.wrap(bytes));
    }

    @Override
    public void sendFrame(Collection<IFramedata> frames) {
        // Frames are sent one at a time, in the collection's order.
        for (IFramedata frame : frames) {
            sendFrame(frame);
        }
    }

    @Override
    public void sendFragmentedFrame(Opcode op, ByteBuffer buffer, boolean fin) {
        // A message is split by passing fin false on every part but the last.
        DataFrame frame = new DataFrame(op);
        frame.setFin(fin);
        frame.setPayloadData(buffer);
        sendFrame(frame);
    }

    /**
     * The client's address as a proxy forwarded it, else the peer's IP address.
     */
    @Override
    public String getTrueSocketAddress() {
        // Before a draft is chosen there are no headers, so the peer's address is used.
        ConnectionDataHeaders headers = draft == null ? null : draft.getConnectionDataHeaders();
        if (headers != null && headers.getForwardedIP() != null) {
            return headers.getForwardedIP();
        }
        InetSocketAddress remote = getRemoteSocketAddress();
        // Null when no remote address is known.
        return remote == null ? null : remote.getAddress().getHostAddress();
    }

    @Override
    public boolean isOpen() {
        return readyState == ReadyState.OPEN;
    }

    @Override
    public boolean isClosing() {
        return readyState == ReadyState.CLOSING;
    }

    @Override
    public boolean isClosed() {
        return readyState == ReadyState.CLOSED;
    }

    /**
     * On the server side null until the first bytes have chosen the protocol.
     */
    @Override
    public Draft getDraft() {
        return draft;
    }

    @Override
    public ReadyState getReadyState() {
        return readyState;
    }

    @Override
    public String getResourceDescriptor() {
        return resourceDescriptor;
    }

    @Override
    public void setResourceDescription(String descriptor) {
        this.resourceDescriptor = descriptor;
    }

    @Override
    public <T> void setAttachment(T attachment) {
        this.attachment = attachment;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getAttachment() {
        // The cast is unchecked: a wrong type surfaces as a ClassCastException where the caller
        // uses the result.
        return (T) attachment;
    }

    /**
     * No part of the server dispatches connection events yet.
     */
    @Override
    public void addEventListener(SocketEventType messageType, ISocketEventHandler handler) {
    }

    @Override
    public void dispatchEvent(SocketEventType messageType) {
    }

    @Override
    public ISocketApplication getSocketApplication() {
        return socketApplication;
    }

    @Override
    public boolean hasSocketApplication() {
        return socketApplication != null;
    }

    @Override
    public void setSocketApplication(ISocketApplication application) {
        // Stored before the callback, so the application already sees itself attached when the
        // callback runs.
        this.socketApplication = application;
        application.onApplicationAttach(this);
    }

    /**
     * The wrapper replaces any earlier one and receives the connection's frames from now on.
     */
    @Override
    public void attachSocketWrapper(ISocketWrapper socketWrapper) {
        this.socketWrapper = socketWrapper;
        socketWrapper.onWrapperAttach(this);
    }

    @Override
    public ISocketWrapper getSocketWrapper() {
        return socketWrapper;
    }

    @Override
    public boolean hasSocketWrapper() {
        // Goes through the getter, so an override of it in a subclass counts.
        return getSocketWrapper() != null;
    }

    /**
     * Connections are taken when accepted or connected; there is nothing left to accept.
     */
    @Override
    public void acceptConnection() {
    }
}
