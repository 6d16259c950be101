/*
 * Speaks WebSocket for one connection: it checks and builds the upgrade handshake on either side,
 * turns incoming bytes into frames, and turns frames into bytes. translateFrame pulls whole frames
 * out of the byte stream with translateSingleFrame. It carries any unfinished tail between calls
 * through prependIncomplete and keepIncomplete, and joins fragments using fragmentedFrame and
 * fragments, which also live across calls. processFrame then routes each result to the
 * connection's listener by opcode. On the way out, createFrames wraps text or binary in a single
 * frame and createBinaryFrame encodes it, choosing masking from role.
 */
package com.nordara.sockets.drafts;

import com.nordara.sockets.ISocketListener;
import com.nordara.sockets.SocketConnectionImpl;
import com.nordara.sockets.enums.HandshakeState;
import com.nordara.sockets.enums.Role;
import com.nordara.sockets.exceptions.InvalidDataException;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.websockets.enums.CloseHandshakeType;
import com.nordara.sockets.protocols.websockets.enums.Opcode;
import com.nordara.sockets.protocols.websockets.framing.BinaryFrame;
import com.nordara.sockets.protocols.websockets.framing.CloseFrame;
import com.nordara.sockets.protocols.websockets.framing.ContinuousFrame;
import com.nordara.sockets.protocols.websockets.framing.FramedataImpl1;
import com.nordara.sockets.protocols.websockets.framing.IWebSocketFrame;
import com.nordara.sockets.protocols.websockets.framing.PingFrame;
import com.nordara.sockets.protocols.websockets.framing.PongFrame;
import com.nordara.sockets.protocols.websockets.framing.TextFrame;
import com.nordara.sockets.protocols.websockets.handshake.IClientHandshake;
import com.nordara.sockets.protocols.websockets.handshake.IClientHandshakeBuilder;
import com.nordara.sockets.protocols.websockets.handshake.IHandshakeBuilder;
import com.nordara.sockets.protocols.websockets.handshake.IServerHandshake;
import com.nordara.sockets.protocols.websockets.handshake.IServerHandshakeBuilder;
import com.nordara.sockets.util.Charsetfunctions;
import com.nordara.sockets.util.RandomByteGenerator;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * WebSocket (RFC 6455). translateFrame gives whole messages: fragments are joined, and control
 * frames between them come out on their own. Frames are masked when this side is the client,
 * whatever the frame asks for.
 */
public class Draft_6455 extends Draft {

    /**
     * Fixed string appended to the client's Sec-WebSocket-Key before SHA-1 hashing in
     * getAcceptKey; both sides must use the same string or the accept check fails.
     */
    private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    /**
     * The first frame of a fragmented message, and the payload gathered so far.
     */
    private FramedataImpl1 fragmentedFrame;
    /**
     * Cleared only when a new fragmented message starts, not by reset(). That is harmless, because
     * a CONTINUOUS frame with no open message is rejected before anything is appended here.
     */
    private final ByteArrayOutputStream fragments = new ByteArrayOutputStream();

    public Draft_6455() {
        // Tags this draft as WEBSOCKETS in the protocolType field inherited from Draft.
        this.protocolType = DataProtocol.WEBSOCKETS;
    }

    /**
     * Client-side check: the server must answer 101, and its Sec-WebSocket-Accept must equal
     * getAcceptKey of the key this client sent, so an answer computed from any other key is
     * NOT_MATCHED.
     */
    @Override
    public HandshakeState acceptHandshakeAsClient(IClientHandshake request, IServerHandshake response) {
        boolean accepted = response.getHttpStatus() == 101
                && getAcceptKey(request.getFieldValue("Sec-WebSocket-Key")).equals(response.getFieldValue("Sec-WebSocket-Accept"));
        return accepted ? HandshakeState.MATCHED : HandshakeState.NOT_MATCHED;
    }

    /**
     * Server-side check: all four conditions must hold. Connection is searched for the token
     * because it may hold a list such as "keep-alive, Upgrade". The version must be exactly "13",
     * so any other version is NOT_MATCHED.
     */
    @Override
    public HandshakeState acceptHandshakeAsServer(IClientHandshake handshakedata) {
        boolean accepted = "websocket".equalsIgnoreCase(handshakedata.getFieldValue("Upgrade"))
                && handshakedata.getFieldValue("Connection").toLowerCase().contains("upgrade")
                && handshakedata.hasFieldValue("Sec-WebSocket-Key")
                && "13".equals(handshakedata.getFieldValue("Sec-WebSocket-Version"));
        return accepted ? HandshakeState.MATCHED : HandshakeState.NOT_MATCHED;
    }

    /**
     * Messages go to the listener, pings and pongs to its ping and pong handlers; a close frame is
     * answered and ends the connection.
     */
    @Override
    public void processFrame(SocketConnectionImpl webSocketImpl, IFramedata frame) {
        ISocketListener listener = webSocketImpl.getSocketListener();
        switch (((IWebSocketFrame) frame).getOpcode()) {
            case PING:
                listener.onSocketPing(webSocketImpl, frame);
                break;
            case PONG:
                listener.onSocketPong(webSocketImpl, frame);
                break;
            case CLOSING:
                CloseFrame closeFrame = (CloseFrame) frame;
                // Passes the code and reason read from the peer's close frame on to the
                // connection's close.
                webSocketImpl.close(closeFrame.getCloseCode(), closeFrame.getMessage(), true);
                break;
            // TEXT and BINARY, including messages joined from fragments, which keep their first
            // frame's opcode.
            default:
                listener.onSocketMessage(webSocketImpl, frame, DataProtocol.WEBSOCKETS);
                break;
        }
    }

    /**
     * Hands keepIncomplete an empty buffer, the same call translateFrame uses to store leftovers,
     * and forgets any open fragmented message.
     */
    @Override
    public void reset() {
        keepIncomplete(ByteBuffer.allocate(0));
        fragmentedFrame = null;
    }

    /**
     * The key is 16 random bytes in Base64, which is 24 characters; acceptHandshakeAsClient later
     * expects the server to return the hash of exactly this value.
     */
    @Override
    public IClientHandshakeBuilder postProcessHandshakeRequestAsClient(IClientHandshakeBuilder request) {
        request.put("Upgrade", "websocket");
        request.put("Connection", "Upgrade");
        request.put("Sec-WebSocket-Key", Base64.getEncoder().encodeToString(RandomByteGenerator.generateRandomData(16)));
        request.put("Sec-WebSocket-Version", "13");
        return request;
    }

    /**
     * Answers the upgrade with 101 and an accept value derived from the client's key, the same
     * value the client side recomputes in acceptHandshakeAsClient.
     */
    @Override
    public IHandshakeBuilder postProcessHandshakeResponseAsServer(IClientHandshake request, IServerHandshakeBuilder response) {
        response.setHttpStatus((short) 101);
        response.setHttpStatusMessage("Switching Protocols");
        response.put("Upgrade", "websocket");
        response.put("Connection", "Upgrade");
        response.put("Sec-WebSocket-Accept", getAcceptKey(request.getFieldValue("Sec-WebSocket-Key")));
        return response;
    }

    /**
     * SHA-1 over the key followed by ACCEPT_GUID, returned in Base64: the 20-byte digest always
     * encodes to 28 characters. ISO-8859-1 maps each character of the Base64 key to one byte.
     */
    private static String getAcceptKey(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest((key + ACCEPT_GUID).getBytes(StandardCharsets.ISO_8859_1));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this only turns the checked exception
            // into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Prepends the bytes kept from the last call, pulls out every complete frame, and keeps the
     * rest for next time. Example: TEXT (fin 0), PING and CONTINUOUS (fin 1) arriving together
     * come out as PING first, then one TEXT holding both payloads. Control frames pass straight
     * through, while data waits for its last fragment.
     */
    @Override
    public List<IFramedata> translateFrame(ByteBuffer buffer) throws InvalidDataException {
        buffer = prependIncomplete(buffer);
        List<IFramedata> frames = new LinkedList<>();
        FramedataImpl1 frame;
        while ((frame = translateSingleFrame(buffer)) != null) {
            Opcode opcode = frame.getOpcode();
            // Control frames may sit between fragments, so they are emitted at once and skip the
            // order check.
            if (opcode == Opcode.PING || opcode == Opcode.PONG || opcode == Opcode.CLOSING) {
                frames.add(frame);
                continue;
            }
            // A CONTINUOUS frame needs an open fragmented message, and any other data frame needs
            // none. TEXT while a message is open, or CONTINUOUS with none open, fails with 1002.
            if ((opcode == Opcode.CONTINUOUS) != (fragmentedFrame != null)) {
                throw new InvalidDataException(1002, "Fragment out of order");
            }
            // An unfragmented data frame is a whole message by itself.
            if (opcode != Opcode.CONTINUOUS && frame.isFin()) {
                frames.add(frame);
                continue;
            }
            // First fragment: it becomes the frame handed out at the end, and the byte store is
            // cleared of any earlier message.
            if (opcode != Opcode.CONTINUOUS) {
                fragmentedFrame = frame;
                fragments.reset();
            }
            fragments.write(frame.getPayloadData().array(), 0, frame.getPayloadData().limit());
            // On the last fragment, the joined bytes replace the first frame's payload and fin is
            // set, so the listener sees one finished message. Clearing fragmentedFrame lets the
            // next TEXT or BINARY start fresh.
            if (frame.isFin()) {
                fragmentedFrame.setPayloadData(ByteBuffer.wrap(fragments.toByteArray()));
                fragmentedFrame.setFin(true);
                frames.add(fragmentedFrame);
                fragmentedFrame = null;
            }
        }
        // translateSingleFrame leaves the position at the first unfinished frame, so only that
        // frame's bytes are kept for the next call.
        keepIncomplete(buffer);
        return frames;
    }

    /**
     * Reads one frame and unmasks its payload; null, with the buffer unmoved, when it has not
     * fully arrived.
     */
    private FramedataImpl1 translateSingleFrame(ByteBuffer buffer) throws InvalidDataException {
        // Saved so every early return can rewind, leaving the partial frame whole for
        // keepIncomplete.
        int start = buffer.position();
        if (buffer.remaining() < 2) {
            return null;
        }
        byte first = buffer.get();
        byte second = buffer.get();
        // In the second byte, the top bit says a 4-byte masking key follows, and the low 7 bits
        // give the length. The values 126 and 127 mean a 16- or 64-bit length follows; for
        // example, 0xFE means masked with a 16-bit length.
        boolean masked = (second & 0x80) != 0;
        long length = second & 0x7F;
        int lengthBytes = length == 126 ? 2 : length == 127 ? 8 : 0;
        if (buffer.remaining() < lengthBytes) {
            buffer.position(start);
            return null;
        }
        if (lengthBytes == 2) {
            // Masking with 0xFFFF reads the 16-bit length as unsigned, so 0xFFFF gives 65535, not
            // -1.
            length = buffer.getShort() & 0xFFFF;
        } else if (lengthBytes == 8) {
            length = buffer.getLong();
        }
        // A 64-bit length with its top bit set reads as negative. Lengths beyond what one
        // int-sized array can hold are also refused, with close code 1009.
        if (length < 0 || length > Integer.MAX_VALUE - 4) {
            throw new InvalidDataException(1009, "Frame too large");
        }
        // Waits until the key and the whole payload are present; the sum is computed as a long, so
        // it cannot overflow.
        if (buffer.remaining() < (masked ? 4 : 0) + length) {
            buffer.position(start);
            return null;
        }
        byte[] mask = new byte[4];
        if (masked) {
            buffer.get(mask);
        }
        byte[] payload = new byte[(int) length];
        buffer.get(payload);
        // Byte i of the payload is XORed with key byte i % 4.
        for (int i = 0; i < payload.length; i++) {
            payload[i] ^= mask[i % 4];
        }
        // The low nibble of the first byte is the opcode and the top bit is FIN; the three bits in
        // between are not read.
        FramedataImpl1 frame = createFrame(first & 0x0F);
        frame.setFin((first & 0x80) != 0);
        frame.setTransferemasked(masked);
        frame.setPayloadData(ByteBuffer.wrap(payload));
        return frame;
    }

    /**
     * Maps the wire opcode to its frame class; reserved values such as 0x3 fail with 1002.
     */
    private static FramedataImpl1 createFrame(int opcode) throws InvalidDataException {
        switch (opcode) {
            case 0x0: return new ContinuousFrame();
            case 0x1: return new TextFrame();
            case 0x2: return new BinaryFrame();
            case 0x8: return new CloseFrame();
            case 0x9: return new PingFrame();
            case 0xA: return new PongFrame();
            default: throw new InvalidDataException(1002, "Unknown opcode " + opcode);
        }
    }

    /**
     * Reverse of createFrame: BINARY and any opcode without a case encode as 0x2.
     */
    private static int getOpcodeValue(Opcode opcode) {
        switch (opcode) {
            case CONTINUOUS: return 0x0;
            case TEXT: return 0x1;
            case CLOSING: return 0x8;
            case PING: return 0x9;
            case PONG: return 0xA;
            default: return 0x2;
        }
    }

    @Override
    public CloseHandshakeType getCloseHandshakeType() {
        return CloseHandshakeType.TWOWAY;
    }

    /**
     * The whole text goes out as one UTF-8 TextFrame and is never split into fragments.
     */
    @Override
    public List<IFramedata> createFrames(String text, boolean mask) {
        TextFrame frame = new TextFrame();
        frame.setPayloadData(ByteBuffer.wrap(Charsetfunctions.utf8Bytes(text)));
        frame.setTransferemasked(mask);
        return Collections.singletonList(frame);
    }

    @Override
    public List<IFramedata> createFrames(ByteBuffer binary, boolean mask) {
        BinaryFrame frame = new BinaryFrame();
        frame.setPayloadData(binary);
        frame.setTransferemasked(mask);
        return Collections.singletonList(frame);
    }

    /**
     * The frame's bytes, masked with a fresh key when this side is the client.
     */
    @Override
    public ByteBuffer createBinaryFrame(IFramedata framedata) {
        IWebSocketFrame frame = (IWebSocketFrame) framedata;
        // duplicate gives an independent position, so encoding reads the payload without moving
        // the frame's own buffer.
        ByteBuffer payload = frame.getPayloadData().duplicate();
        int length = payload.remaining();
        boolean mask = role == Role.CLIENT;
        // Lengths up to 125 fit in the second byte, lengths up to 65535 take a 16-bit field after
        // 126, and larger ones take a 64-bit field after 127. Example: a 300-byte payload sent by
        // a client needs 2 + 2 + 4 + 300 = 308 bytes.
        int lengthBytes = length > 0xFFFF ? 8 : length > 125 ? 2 : 0;
        ByteBuffer bytes = ByteBuffer.allocate(2 + lengthBytes + (mask ? 4 : 0) + length);
        // The first byte holds FIN in the top bit and the opcode in the low nibble.
        bytes.put((byte) ((frame.isFin() ? 0x80 : 0) | getOpcodeValue(frame.getOpcode())));
        int maskBit = mask ? 0x80 : 0;
        if (lengthBytes == 0) {
            bytes.put((byte) (maskBit | length));
        } else if (lengthBytes == 2) {
            bytes.put((byte) (maskBit | 126)).putShort((short) length);
        } else {
            bytes.put((byte) (maskBit | 127)).putLong(length);
        }
        // Each masked frame gets a new random key, written right after the length and before the
        // payload.
        byte[] key = mask ? RandomByteGenerator.generateRandomData(4) : new byte[4];
        if (mask) {
            bytes.put(key);
        }
        // Byte i of the payload is XORed with key byte i % 4, the same rule translateSingleFrame
        // undoes.
        for (int i = 0; i < length; i++) {
            bytes.put((byte) (payload.get() ^ key[i % 4]));
        }
        // Flipped so the caller reads from the first header byte to the end.
        return bytes.flip();
    }

    /**
     * A new draft, so no fragmented message is open in it.
     */
    @Override
    public Draft copyInstance() {
        return new Draft_6455();
    }
}
