/*
 * Runs one accepted server connection from its first bytes to its end. decode gathers bytes in
 * handshakeBytes until decodeHandshake chooses a copy of one known draft and opens the connection,
 * then hands later bytes to that draft's frame decoding. Outgoing bytes go through write into
 * outQueue plus a listener write demand, and flush drains them on the selector thread. close only
 * marks the connection CLOSING and leaves the end to the next complete flush, while
 * closeConnection ends it at once. The readyState guards in both make onSocketClosing and
 * onSocketClose reach the listener once each.
 */
package com.nordara.sockets;

import com.nordara.sockets.drafts.Draft;
import com.nordara.sockets.drafts.Draft_HTTP;
import com.nordara.sockets.drafts.Draft_RTMP;
import com.nordara.sockets.enums.HandshakeState;
import com.nordara.sockets.enums.ReadyState;
import com.nordara.sockets.enums.Role;
import com.nordara.sockets.exceptions.IncompleteHandshakeException;
import com.nordara.sockets.exceptions.InvalidDataException;
import com.nordara.sockets.exceptions.InvalidHandshakeException;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.websockets.enums.CloseHandshakeType;
import com.nordara.sockets.protocols.websockets.framing.CloseFrame;
import com.nordara.sockets.protocols.websockets.handshake.HandshakeImpl1Client;
import com.nordara.sockets.protocols.websockets.handshake.IHandshakedata;
import com.nordara.sockets.protocols.websockets.handshake.IServerHandshakeBuilder;
import com.nordara.sockets.threads.SocketReadTask;
import com.nordara.sockets.util.ByteBufferUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLSession;

/**
 * The server side of one accepted connection. Its first bytes choose the protocol among the
 * drafts of its port: 0x03 starts an RTMP handshake, an HTTP request with "Upgrade: websocket" a
 * WebSocket one, any other request plain HTTP. Bytes are decoded on the connection's reader
 * thread; writes are queued and flushed by the server's selector thread.
 */
public class SocketConnectionImpl extends AbstractSocketConnection {

    /**
     * C0+C1 is one version byte plus a 1536-byte C1, so 1537 bytes must be present before the
     * client handshake is checked; C2 alone is 1536.
     */
    private static final byte RTMP_VERSION = 0x03;
    private static final int RTMP_C0_C1_SIZE = 1537;
    private static final int RTMP_C2_SIZE = 1536;

    private final ISocketListener listener;
    /**
     * These serve as templates: the draft set on a connection always comes from useDraft, which
     * takes a copyInstance of one of them.
     */
    private final List<Draft> knownDrafts;

    private final BlockingQueue<ByteBuffer> inQueue = new LinkedBlockingQueue<>();
    private final BlockingQueue<ByteBuffer> outQueue = new LinkedBlockingQueue<>();
    private final Object sendLock = new Object();
    /**
     * Must be set through setChannel before flush runs; closeConnection allows it to be null.
     */
    private ByteChannel channel;
    private SelectionKey selectionKey;
    private SocketReadTask readTask;

    /**
     * Bytes received before the handshake completed.
     */
    private ByteBuffer handshakeBytes;

    /**
     * Set by close together with the three fields below, so that flush can end the connection
     * later with the saved code, message and remote flag once outQueue is empty.
     */
    private boolean flushAndClose = false;
    private int closeCode;
    private String closeMessage;
    private boolean closedRemotely;

    /**
     * Drafts are tried in list order, and for HTTP-style requests the first one that answers
     * MATCHED is chosen.
     */
    public SocketConnectionImpl(ISocketListener listener, List<Draft> drafts) {
        this.listener = listener;
        this.knownDrafts = drafts;
    }

    public SocketConnectionImpl(ISocketListener listener, Draft draft) {
        this(listener, Collections.singletonList(draft));
    }

    /**
     * Takes the bytes read from the peer; an empty buffer means the peer has closed.
     */
    public void decode(ByteBuffer buffer) {
        // An empty read means end of stream. A two-way protocol expected a close frame first, so
        // this counts as abnormal. HTTP and RTMP end normally, and so does a peer that leaves
        // before any draft is chosen.
        if (!buffer.hasRemaining()) {
            boolean framed = draft != null && draft.getCloseHandshakeType() == CloseHandshakeType.TWOWAY;
            closeConnection(framed ? CloseFrame.ABNORMAL_CLOSE : CloseFrame.NORMAL, "", true);
            return;
        }
        if (readyState == ReadyState.NOT_YET_CONNECTED) {
            // Earlier partial handshake bytes go in front. handshakeBytes is cleared before
            // decoding, so a failed handshake keeps nothing.
            buffer = ByteBufferUtils.join(handshakeBytes, buffer);
            handshakeBytes = null;
            try {
                if (!decodeHandshake(buffer)) {
                    // The handshake is not complete yet: the buffer is kept from the position
                    // decodeHandshake left it at, and is joined with the next read.
                    handshakeBytes = buffer;
                    return;
                }
            } catch (InvalidDataException e) {
                listener.onSocketError(this, e);
                // No protocol is open yet to carry a close frame, so the connection ends at once
                // instead of through close.
                closeConnection(e.getCloseCode(), e.getMessage(), false);
                return;
            }
        }
        // Bytes that arrived in the same read right after the handshake, such as the first frames,
        // are decoded now instead of waiting for another read.
        if (readyState == ReadyState.OPEN && buffer.hasRemaining()) {
            decodeFrames(buffer);
        }
    }

    /**
     * Returns whether the connection is open; otherwise the buffer stands at the bytes to keep.
     */
    private boolean decodeHandshake(ByteBuffer buffer) throws InvalidDataException {
        // A first byte of 0x03 selects RTMP only if the port has a Draft_RTMP. With several, the
        // last one in the list is kept; with none, the bytes fall through to HTTP parsing. Once a
        // draft is set, later calls skip this test.
        if (draft == null && buffer.get(buffer.position()) == RTMP_VERSION) {
            for (Draft known : knownDrafts) {
                if (known instanceof Draft_RTMP) {
                    useDraft(known);
                }
            }
        }
        if (draft instanceof Draft_RTMP) {
            return decodeRTMPHandshake((Draft_RTMP) draft, buffer);
        }
        // Saved so that a request whose body is still incomplete can be parsed again from its
        // first byte.
        int start = buffer.position();
        HandshakeImpl1Client request;
        try {
            // The cast holds because translateHandshake builds a HandshakeImpl1Client for the
            // server role.
            request = (HandshakeImpl1Client) Draft.translateHandshake(buffer, Role.SERVER);
        } catch (IncompleteHandshakeException e) {
            // The position is left unchanged here, so decode keeps the whole partial head.
            return false;
        }
        // Clears a draft chosen on an earlier call whose body was still arriving, so the request
        // is matched afresh. The draft == null test in the loop then keeps the first match in list
        // order.
        draft = null;
        for (Draft known : knownDrafts) {
            if (draft == null && known.acceptHandshakeAsServer(request) == HandshakeState.MATCHED) {
                useDraft(known);
            }
        }
        if (draft == null) {
            throw new InvalidHandshakeException("No protocol of this port takes the request");
        }
        // Plain HTTP consumes the request body and records the headers, and no response is written
        // here. Any other protocol gets a handshake response built from the listener's reply.
        if (draft.getProtocolType() == DataProtocol.HTTP) {
            int bodyLength = Draft_HTTP.getContentLength(request);
            // Example: with Content-Length 10 and 4 body bytes received, the position goes back to
            // start and the connection waits. With 10 or more, the position moves past the body
            // and any rest goes to frame decoding.
            if (buffer.remaining() < bodyLength) {
                buffer.position(start);
                return false;
            }
            buffer.position(buffer.position() + bodyLength);
            Draft_HTTP.updateConnectionDataHeaders(this, request.getRAWHandshake());
        } else {
            IServerHandshakeBuilder response = listener.onSocketHandshakeReceivedAsServer(this, draft, request);
            write(Draft.createHandshake(draft.postProcessHandshakeResponseAsServer(request, response)));
            setResourceDescription(request.getResourceDescriptor());
        }
        // open sets OPEN before onSocketOpen, so the listener may already send from the callback.
        open(request);
        return true;
    }

    /**
     * C0+C1 is answered with S0+S1+S2, and C2 opens the connection.
     */
    private boolean decodeRTMPHandshake(Draft_RTMP rtmp, ByteBuffer buffer) throws InvalidHandshakeException {
        // The draft's client step gates this block, so once the step has reached 2, a later call
        // goes straight to the C2 check instead of answering a second time.
        if (rtmp.getClientStep() < 2) {
            if (buffer.remaining() < RTMP_C0_C1_SIZE) {
                return false;
            }
            rtmp.verifyClientHandShake(buffer);
            write(rtmp.createS0S1S2Messages());
        }
        if (buffer.remaining() < RTMP_C2_SIZE) {
            return false;
        }
        rtmp.checkC2Message(buffer);
        // RTMP has no handshake data to pass on, so the listener gets null.
        open(null);
        return true;
    }

    private void useDraft(Draft known) {
        draft = known.copyInstance();
        // The role is set on the copy only; the template in knownDrafts is left as it was.
        draft.setRole(Role.SERVER);
    }

    private void open(IHandshakedata handshake) {
        readyState = ReadyState.OPEN;
        listener.onSocketOpen(this, handshake);
    }

    private void decodeFrames(ByteBuffer buffer) {
        try {
            for (IFramedata frame : draft.translateFrame(buffer)) {
                // processFrame may have closed the connection, and the remaining frames of this
                // read are then dropped.
                if (readyState != ReadyState.OPEN) {
                    return;
                }
                draft.processFrame(this, frame);
            }
        } catch (InvalidDataException e) {
            listener.onSocketError(this, e);
            // Unlike a handshake error, this goes through close, so a two-way protocol still sends
            // its close frame before the end.
            close(e.getCloseCode(), e.getMessage(), false);
        }
    }

    /**
     * Writes queued bytes while the channel takes them; called on the selector thread. Returns
     * whether everything was written, and then ends a connection that is closing.
     */
    public boolean flush() throws IOException {
        ByteBuffer buffer;
        // peek leaves a partly written buffer at the head of the queue, and its position records
        // the progress, so the next flush continues from there. poll removes a buffer only once it
        // is empty.
        while ((buffer = outQueue.peek()) != null) {
            channel.write(buffer);
            if (buffer.hasRemaining()) {
                return false;
            }
            outQueue.poll();
        }
        // A wrapping channel, such as the TLS one, may hold bytes of its own after the queue is
        // empty. The connection counts as flushed only when those are written too.
        if (channel instanceof IWrappedByteChannel && ((IWrappedByteChannel) channel).isNeedWrite()) {
            ((IWrappedByteChannel) channel).writeMore();
            if (((IWrappedByteChannel) channel).isNeedWrite()) {
                return false;
            }
        }
        // This is where a close finishes: only after the close frame and everything queued before
        // it have been written.
        if (flushAndClose) {
            closeConnection(closeCode, closeMessage, closedRemotely);
        }
        return true;
    }

    @Override
    public void close(int code, String message) {
        close(code, message, false);
    }

    /**
     * A WebSocket peer gets a close frame; the connection ends once what is queued is written.
     */
    public synchronized void close(int code, String message, boolean remote) {
        // Repeated or late calls do nothing, so onSocketClosing fires once.
        if (readyState == ReadyState.CLOSING || readyState == ReadyState.CLOSED) {
            return;
        }
        if (readyState == ReadyState.OPEN && draft.getCloseHandshakeType() == CloseHandshakeType.TWOWAY) {
            // The close frame is queued while the state is still OPEN. write accepts it because it
            // refuses bytes only in CLOSED.
            sendFrame(new CloseFrame(code, message));
        }
        closeCode = code;
        closeMessage = message;
        closedRemotely = remote;
        flushAndClose = true;
        readyState = ReadyState.CLOSING;
        listener.onSocketClosing(this, code, message, remote);
        // Requests a flush even when nothing new was queued, because the end of the connection
        // waits for a complete flush.
        listener.onWriteDemand(this);
    }

    /**
     * Ends the connection at once, dropping what is still queued.
     */
    @Override
    public synchronized void closeConnection(int code, String message, boolean remote) {
        // This guard makes the method idempotent, so the listener gets a single onSocketClose.
        if (readyState == ReadyState.CLOSED) {
            return;
        }
        readyState = ReadyState.CLOSED;
        // Unwritten bytes are dropped here, unlike in close.
        outQueue.clear();
        if (selectionKey != null) {
            selectionKey.cancel();
        }
        try {
            if (channel != null) {
                channel.close();
            }
        } catch (IOException e) {
            // A failing channel close is reported, but the close still reaches the listener.
            listener.onSocketError(this, e);
        }
        listener.onSocketClose(this, code, message, remote);
    }

    /**
     * Encoded and queued under one lock, as the RTMP encoder keeps state between frames.
     */
    @Override
    public void sendFrame(IFramedata frame) {
        synchronized (sendLock) {
            write(draft.createBinaryFrame(frame));
        }
    }

    @Override
    public void write(ByteBuffer buffer) {
        // After the end, bytes are dropped without notice. During CLOSING they are still queued
        // and written before the end.
        if (readyState == ReadyState.CLOSED) {
            return;
        }
        outQueue.add(buffer);
        // Every buffer raises its own write demand.
        listener.onWriteDemand(this);
    }

    @Override
    public void sendPing() {
        sendFrame(listener.onPreparePing(this));
    }

    @Override
    public boolean hasBufferedData() {
        return !outQueue.isEmpty();
    }

    @Override
    public InetSocketAddress getRemoteSocketAddress() {
        return listener.getRemoteSocketAddress(this);
    }

    @Override
    public InetSocketAddress getLocalSocketAddress() {
        return listener.getLocalSocketAddress(this);
    }

    @Override
    public boolean isFlushAndClose() {
        return flushAndClose;
    }

    @Override
    public boolean hasSSLSupport() {
        return channel instanceof SSLSocketChannel;
    }

    @Override
    public SSLSession getSSLSession() throws IllegalArgumentException {
        if (!hasSSLSupport()) {
            throw new IllegalArgumentException("This connection has no TLS session");
        }
        return ((SSLSocketChannel) channel).getSSLEngine().getSession();
    }

    @Override
    public ISocketListener getSocketListener() {
        return listener;
    }

    @Override
    public void clearBuffers() {
        inQueue.clear();
        outQueue.clear();
    }

    @Override
    public int getOutQueueSize() {
        return outQueue.size();
    }

    @Override
    public BlockingQueue<ByteBuffer> getInQueue() {
        return inQueue;
    }

    public ByteChannel getChannel() {
        return channel;
    }

    public void setChannel(ByteChannel channel) {
        this.channel = channel;
    }

    public SelectionKey getSelectionKey() {
        return selectionKey;
    }

    public void setSelectionKey(SelectionKey selectionKey) {
        this.selectionKey = selectionKey;
    }

    /**
     * The reader that decodes this connection's bytes.
     */
    public SocketReadTask getReadTask() {
        return readTask;
    }

    public void setReadTask(SocketReadTask readTask) {
        this.readTask = readTask;
    }
}
