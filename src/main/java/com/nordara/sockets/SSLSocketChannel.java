/*
 * Adapts an SSLEngine to the byte-channel interface used by the socket code. Between calls the
 * three buffers keep fixed modes: netIn is ready for channel reads, while netOut and appIn are
 * ready for draining. unwrap and wrap switch these modes around each engine call and then switch
 * them back. One read or write may leave records unsent or plaintext undelivered, so callers keep
 * calling writeMore or readMore while isNeedWrite or isNeedRead is true.
 */
package com.nordara.sockets;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;

/**
 * TLS over a non-blocking socket channel. Reads unwrap what has arrived, writes wrap what is
 * given; the TLS handshake runs inside both. Records that could not all be sent stay buffered
 * (isNeedWrite), and decrypted data that did not fit the reader's buffer waits (isNeedRead).
 */
public class SSLSocketChannel implements IWrappedByteChannel {

    private final SocketChannel channel;
    private final SSLEngine engine;

    /**
     * Received TLS records not yet unwrapped (write mode).
     */
    private final ByteBuffer netIn;
    /**
     * Wrapped records not yet sent, and decrypted data not yet read (both read mode).
     */
    private final ByteBuffer netOut;
    private final ByteBuffer appIn;
    /**
     * Set when the engine needs more bytes than netIn holds, so a leftover partial record does not
     * count as readable; cleared once new bytes arrive.
     */
    private boolean underflow = false;

    public SSLSocketChannel(SocketChannel channel, SSLEngine engine) throws SSLException {
        this.channel = channel;
        this.engine = engine;
        netIn = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        netOut = ByteBuffer.allocate(engine.getSession().getPacketBufferSize()).flip();
        appIn = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize()).flip();
        // The handshake starts here and advances inside the first reads and writes.
        engine.beginHandshake();
    }

    public SSLEngine getSSLEngine() {
        return engine;
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        // Decrypted data left from earlier is served before the network is read again.
        if (!appIn.hasRemaining()) {
            int read = channel.read(netIn);
            if (read > 0) {
                underflow = false;
            }
            unwrap();
            // End of stream is reported only once no decrypted data is left; otherwise the call
            // may return 0.
            if (read < 0 && !appIn.hasRemaining()) {
                return -1;
            }
        }
        int length = Math.min(appIn.remaining(), dst.remaining());
        int limit = appIn.limit();
        // The limit is lowered so that put copies only what fits; ByteBuffer.put throws when the
        // source has more remaining than the destination.
        appIn.limit(appIn.position() + length);
        dst.put(appIn);
        appIn.limit(limit);
        return length;
    }

    /**
     * Unwraps received records and answers the handshake until more bytes are needed from the
     * peer, the decrypted data fills appIn, or a record waits to be sent.
     */
    private void unwrap() throws IOException {
        while (true) {
            HandshakeStatus status = engine.getHandshakeStatus();
            if (status == HandshakeStatus.NEED_TASK) {
                Runnable task;
                while ((task = engine.getDelegatedTask()) != null) {
                    task.run();
                }
            } else if (status == HandshakeStatus.NEED_WRAP) {
                // A handshake record that did not go out in full stops the loop; writeMore sends
                // the rest later.
                if (!wrap(ByteBuffer.allocate(0))) {
                    return;
                }
            } else {
                // netIn is flipped for reading and appIn opened for writing around the call, and
                // both are restored afterwards.
                netIn.flip();
                appIn.compact();
                SSLEngineResult result = engine.unwrap(netIn, appIn);
                appIn.flip();
                netIn.compact();
                if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                    underflow = true;
                    return;
                }
                // Stops on BUFFER_OVERFLOW or CLOSED, or when nothing was consumed, so the loop
                // cannot spin.
                if (result.getStatus() != SSLEngineResult.Status.OK || result.bytesConsumed() == 0) {
                    return;
                }
            }
        }
    }

    /**
     * Wraps src into one record and sends it; returns whether all of it went out.
     */
    private boolean wrap(ByteBuffer src) throws IOException {
        // New records are appended after any unsent ones, keeping their order.
        netOut.compact();
        engine.wrap(src, netOut);
        netOut.flip();
        channel.write(netOut);
        return !netOut.hasRemaining();
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        if (isNeedWrite()) {
            writeMore();
            // Nothing new is wrapped while earlier records wait, so the caller sees 0 and must try
            // again.
            if (isNeedWrite()) {
                return 0;
            }
        }
        int start = src.position();
        int before;
        do {
            before = src.position();
        } while (wrap(src) && src.hasRemaining() && src.position() > before);
        // Counts the plaintext consumed, even if its records still sit in netOut.
        return src.position() - start;
    }

    @Override
    public boolean isNeedWrite() {
        return netOut.hasRemaining();
    }

    @Override
    public void writeMore() throws IOException {
        channel.write(netOut);
    }

    @Override
    public boolean isNeedRead() {
        return appIn.hasRemaining() || (netIn.position() > 0 && !underflow);
    }

    @Override
    public int readMore(ByteBuffer buffer) throws IOException {
        return read(buffer);
    }

    @Override
    public boolean isBlocking() {
        return channel.isBlocking();
    }

    @Override
    public boolean isOpen() {
        return channel.isOpen();
    }

    @Override
    public void close() throws IOException {
        engine.closeOutbound();
        try {
            // After closeOutbound, this empty wrap sends the close notification.
            wrap(ByteBuffer.allocate(0));
        } catch (IOException e) {
            // the peer may already be gone; the socket is closed below all the same
        } finally {
            channel.close();
        }
    }
}
