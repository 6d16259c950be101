/*
 * Drives a client connection on the thread that calls run. It creates a socket, lets the
 * subclass's handshake open the connection, then passes every read to decode until the connection
 * is closed or the stream ends. writeBytes, sendFrame, close and closeConnection synchronize on
 * the client, so writes from other threads do not interleave with each other or with a close.
 * readyState moves from OPEN through an optional CLOSING to CLOSED. The CLOSED guard in
 * closeConnection and the isClosed check in fail keep onClose to a single call.
 */
package com.nordara.sockets.client;

import com.nordara.sockets.AbstractSocketConnection;
import com.nordara.sockets.enums.ReadyState;
import com.nordara.sockets.exceptions.InvalidDataException;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.websockets.enums.CloseHandshakeType;
import com.nordara.sockets.protocols.websockets.framing.CloseFrame;
import com.nordara.sockets.protocols.websockets.handshake.IServerHandshake;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * What the two socket clients share: run() connects, lets the protocol shake hands, then reads and
 * decodes on the calling thread until the connection ends. Frames are written at once under one
 * lock. A failure calls onError, and every connection ends with one onClose.
 */
public abstract class AbstractSocketClient extends AbstractSocketConnection implements Runnable {

    protected URI uri;
    private SocketFactory socketFactory;
    private Socket socket;
    private OutputStream out;

    protected abstract int getDefaultPort();

    /**
     * Runs the handshake on the connected socket, then opens; returns the bytes read past it.
     */
    protected abstract ByteBuffer handshake(InputStream in) throws IOException, InvalidDataException;

    protected abstract void decode(ByteBuffer buffer) throws InvalidDataException;

    public abstract void onOpen(IServerHandshake handshakedata);

    public abstract void onClose(int code, String reason, boolean remote);

    public abstract void onError(Exception ex);

    /**
     * The factory that makes the socket; by default a plain one, or TLS for wss.
     */
    public void setSocketFactory(SocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }

    @Override
    public void run() {
        try {
            if (socketFactory == null) {
                // Only the wss scheme picks TLS by default. A factory set earlier is kept, and the
                // default chosen here is kept for later runs.
                socketFactory = "wss".equals(uri.getScheme()) ? SSLSocketFactory.getDefault() : SocketFactory.getDefault();
            }
            // A URI without a port reports -1, which is replaced by the protocol's default port.
            socket = socketFactory.createSocket(uri.getHost(), uri.getPort() == -1 ? getDefaultPort() : uri.getPort());
            out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            // Bytes that arrived together with the handshake reply are decoded before anything
            // more is read.
            decode(handshake(in));
            // The same array is reused for every read, so decode must be done with the wrapped
            // bytes by the time it returns.
            byte[] bytes = new byte[16384];
            int read;
            // The loop ends when decode has closed the connection or the server has closed the
            // stream. In the first case the closeConnection below returns early.
            while (!isClosed() && (read = in.read(bytes)) != -1) {
                decode(ByteBuffer.wrap(bytes, 0, read));
            }
            // Reaching end of stream without a close means the server left, so the close is
            // abnormal and remote.
            closeConnection(CloseFrame.ABNORMAL_CLOSE, "", true);
        } catch (IOException | InvalidDataException | RuntimeException e) {
            // A closeConnection from another thread closes the socket, which makes a blocked read
            // throw. fail then stays silent because the connection is already closed.
            fail(e);
        }
    }

    /**
     * The state is OPEN before onOpen, so the callback can send at once.
     */
    protected void open(IServerHandshake handshake) {
        readyState = ReadyState.OPEN;
        onOpen(handshake);
    }

    private void fail(Exception e) {
        if (!isClosed()) {
            onError(e);
            closeConnection(CloseFrame.ABNORMAL_CLOSE, String.valueOf(e.getMessage()), false);
        }
    }

    /**
     * Writes the remaining bytes straight from the backing array and does not move the buffer's
     * position, so the buffer must be array-backed. A failed write closes the connection through
     * fail.
     */
    protected synchronized void writeBytes(ByteBuffer buffer) {
        try {
            out.write(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
        } catch (IOException e) {
            fail(e);
        }
    }

    @Override
    public synchronized void sendFrame(IFramedata frame) {
        writeBytes(draft.createBinaryFrame(frame));
    }

    /**
     * A WebSocket peer gets a close frame and its answer ends the connection; other protocols end
     * at once.
     */
    @Override
    public synchronized void close(int code, String message) {
        // Only a two-way protocol waits for an answer: CLOSING tells the subclass's decode that
        // the reply close frame ends the connection. A second call while CLOSING does nothing, and
        // on a closed client, closeConnection's guard returns at once.
        if (readyState == ReadyState.OPEN && draft.getCloseHandshakeType() == CloseHandshakeType.TWOWAY) {
            readyState = ReadyState.CLOSING;
            sendFrame(new CloseFrame(code, message));
        } else if (readyState != ReadyState.CLOSING) {
            closeConnection(code, message, false);
        }
    }

    @Override
    public synchronized void closeConnection(int code, String message, boolean remote) {
        if (readyState == ReadyState.CLOSED) {
            return;
        }
        readyState = ReadyState.CLOSED;
        try {
            if (socket != null) {
                // Closing the socket also ends a read blocked in run.
                socket.close();
            }
        } catch (IOException e) {
            onError(e);
        }
        onClose(code, message, remote);
    }

    /**
     * Writes go straight to the socket, so nothing waits in a queue.
     */
    @Override
    public boolean hasBufferedData() {
        return false;
    }

    @Override
    public InetSocketAddress getRemoteSocketAddress() {
        return socket == null ? null : (InetSocketAddress) socket.getRemoteSocketAddress();
    }

    @Override
    public InetSocketAddress getLocalSocketAddress() {
        return socket == null ? null : (InetSocketAddress) socket.getLocalSocketAddress();
    }

    @Override
    public boolean isFlushAndClose() {
        return false;
    }

    @Override
    public boolean hasSSLSupport() {
        return socket instanceof SSLSocket;
    }

    @Override
    public SSLSession getSSLSession() throws IllegalArgumentException {
        if (!hasSSLSupport()) {
            throw new IllegalArgumentException("This connection has no TLS session");
        }
        return ((SSLSocket) socket).getSession();
    }

    /**
     * The client decodes on its reading thread, so nothing is buffered.
     */
    @Override
    public void clearBuffers() {
    }

    @Override
    public int getOutQueueSize() {
        return 0;
    }

    @Override
    public BlockingQueue<ByteBuffer> getInQueue() {
        // Returns a fresh empty queue on every call, so anything added to it is not kept.
        return new LinkedBlockingQueue<>();
    }
}
