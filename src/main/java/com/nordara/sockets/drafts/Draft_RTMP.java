/*
 * Implements RTMP over the socket library's Draft abstraction, in two phases: a handshake
 * (building C0/C1, S0/S1/S2 and C2 and checking what the peer sent) and a chunk phase that splits
 * incoming bytes into chunks, reassembles message bodies per chunk stream ID and decodes them into
 * RTMP frames. Both phases share incompleteframe, which carries unread bytes from one call to the
 * next when input ends partway through a message. Decoded frames go to processFrame, which counts
 * received bytes for acknowledgements and passes data, command, user control and media frames to
 * the connection's listener. Set Chunk Size and Window Acknowledgement Size frames found while
 * decoding change how later chunks are read and when acknowledgements are sent.
 */
package com.nordara.sockets.drafts;

import com.nordara.sockets.SocketConnectionImpl;
import com.nordara.sockets.enums.HandshakeState;
import com.nordara.sockets.enums.Role;
import com.nordara.sockets.exceptions.IncompleteException;
import com.nordara.sockets.exceptions.IncompleteHandshakeException;
import com.nordara.sockets.exceptions.IncompleteRTMPHandshakeException;
import com.nordara.sockets.exceptions.InvalidDataException;
import com.nordara.sockets.exceptions.InvalidHandshakeException;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.rtmp.RTMPHeader;
import com.nordara.sockets.protocols.rtmp.RTMPMessageDecoder;
import com.nordara.sockets.protocols.rtmp.RTMPMessageEncoder;
import com.nordara.sockets.protocols.rtmp.enums.RTMPChunkType;
import com.nordara.sockets.protocols.rtmp.enums.RTMPFrameType;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPAcknowledgementFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPSetChunkFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPWindowAckFrame;
import com.nordara.sockets.protocols.websockets.enums.CloseHandshakeType;
import com.nordara.sockets.protocols.websockets.framing.BinaryFrame;
import com.nordara.sockets.protocols.websockets.handshake.IClientHandshake;
import com.nordara.sockets.protocols.websockets.handshake.IClientHandshakeBuilder;
import com.nordara.sockets.protocols.websockets.handshake.IHandshakeBuilder;
import com.nordara.sockets.protocols.websockets.handshake.IServerHandshake;
import com.nordara.sockets.protocols.websockets.handshake.IServerHandshakeBuilder;
import com.nordara.sockets.util.ByteBufferUtils;
import com.nordara.sockets.util.RandomByteGenerator;
import com.nordara.utilities.bytes.ByteBufferUtilities;
import com.nordara.utilities.time.TimeConverter;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds per-connection parser and handshake state, so each connection needs its own instance;
 * copyInstance gives a fresh one that keeps role, chunk sizes and timestamps.
 */
public class Draft_RTMP extends Draft {

    /**
     * Shared by all instances; each constructor call takes the next value, and in this class the
     * id appears only in diagnostic output.
     */
    private static AtomicInteger instanceID = new AtomicInteger(0);
    /**
     * IS_DEBUG switches the handshake println output on; COMPLETE_HEADERS decides whether FMT_1
     * and FMT_2 headers inherit the timestamp of the previous header on the same chunk stream.
     */
    private static boolean IS_DEBUG = false;
    private static boolean COMPLETE_HEADERS = false;

    /**
     * Random block carried in X1 and X2; with the 4-byte timestamp and 4-byte echo it makes each
     * of those packets 1536 bytes.
     */
    private static final int RTMP_RANDOM_ECHO_SIZE = 1528;
    private static final int RTMP_X1_X2_PACKET_SIZE = (4 + 4 + RTMP_RANDOM_ECHO_SIZE); // packet X1 and X2 have a timestamp (4 bytes), an echo (4 bytes) and a random data field of 1528 bytes (for a total of 1536 bytes).

    private int id;

	/**
	 * previousHeaders keeps the last FMT_0/1/2 header of each chunk stream, from which compressed
	 * headers are filled in; inCompletePayload keeps a body until it reaches the length that
	 * header declares.
	 */
	private HashMap<Integer, RTMPHeader> previousHeaders = new HashMap<>(4); // ChunkStreamID -> RTMPHeader
	private HashMap<Integer, ByteBuffer> inCompletePayload = new HashMap<>(4); // ChunkStreamID -> ByteBuffer

    /**
     * Client steps: 0 expects X0, 1 expects C1, 2 means done; server steps: 0 expects X0, 1 S1, 2
     * S2, 3 done; the create methods also move these steps forward.
     */
    private int clientHandshakeStep = 0;
    private int serverHandshakeStep = 0;

    /**
     * Random bytes kept so they can be echoed back in S2 or C2; checkClient1Message and
     * checkServer1Message fill them from received data.
     */
    private ByteBuffer clientHandshakeRandomBytes;
    private ByteBuffer serverHandshakeRandomBytes;
	/**
	 * clientTimestamp starts at construction time and is sent in C1; the Arrival fields record
	 * when C1 or S1 was read.
	 */
	private long clientTimestamp = 0, clientTimestampArrival;
    private long serverTimestamp, serverTimestampArrival;

    private int currentChunkStreamID;

    /**
     * Both start at 128 bytes until a Set Chunk Size message arrives; a CLIENT reads incoming
     * chunks with serverChunkSize, a SERVER with clientChunkSize.
     */
    private int clientChunkSize = 128;
	private int serverChunkSize = 128;

	/**
	 * bytesReceived counts bytes of decoded frames, and lastSentbackSize is the count carried by
	 * the last acknowledgement sent.
	 */
	private int clientAckWindowSize, serverAckWindowsSize;
    private int lastSentbackSize, bytesReceived;

    /**
     * Set when a Set Chunk Size message arrives and reported by wasChunkSizeChanged; the server
     * flag starts true.
     */
    private boolean clientChunkSizeChanged = false;
    private boolean serverChunkSizeChanged = true;

	/**
	 * incompleteframe holds leftover input from the previous translateFrame or handshake call and
	 * is prepended to the next input; currentPayload is the body buffer of the chunk stream being
	 * read.
	 */
	private IFramedata currentContinuousFrame;
	private ByteBuffer incompleteframe;
	private ByteBuffer currentPayload;

	private RTMPMessageEncoder encoder;

	/**
	 * readSequenceNum counts translateFrame calls; receivedPackets counts fully assembled
	 * messages.
	 */
	private int readSequenceNum = 0;
    private int receivedPackets = 0;

    private Object synchrObject = new Object();

	/**
	 * Binds the encoder to this draft and stamps clientTimestamp with the current time, which
	 * createC0C1Messages then sends in C1.
	 */
	public Draft_RTMP() {
		super();
		this.protocolType = DataProtocol.RTMP;
		this.encoder = new RTMPMessageEncoder( this );
        this.clientTimestamp = System.currentTimeMillis();
        this.id = instanceID.incrementAndGet();
	}

    /**
     * Returns no state; the RTMP handshake bytes are built and checked by the create and verify
     * methods of this class.
     */
    @Override
	public HandshakeState acceptHandshakeAsClient(IClientHandshake request, IServerHandshake response) throws InvalidHandshakeException {
        return null;
    }

    @Override
    public HandshakeState acceptHandshakeAsServer(IClientHandshake handshakedata) throws InvalidHandshakeException {
        return null;
    }

    /**
     * Bytes are counted for acknowledgements before dispatch, so frames the listener never sees,
     * such as Set Chunk Size, still count. The cast happens outside the try, so a frame that is
     * not an IRTMPFrame throws to the caller; runtime exceptions from the listener go to
     * onSocketError instead.
     */
    @Override
    public void processFrame(SocketConnectionImpl webSocketImpl, IFramedata frame) {
        IRTMPFrame rtmpFrame = (IRTMPFrame) frame;
        checkForAcknowledgment(webSocketImpl, (IRTMPFrame) frame);
        try {
            switch (rtmpFrame.getRTMPFrameType()) {
                case DATA_AMF0:
                case DATA_AMF3:
                case COMMAND_AMF0:
                case USER_CONTROL_MESSAGE:
                case VIDEO:
                case AUDIO:
                    webSocketImpl.getSocketListener().onSocketMessage( webSocketImpl, frame, DataProtocol.RTMP );
                default:
                    break;
            }
        } catch (RuntimeException e) {
            logRuntimeException(webSocketImpl, e);
        }
    }

	private ByteBuffer createByteBufferFromFramedata(IFramedata framedata) {
		return ByteBuffer.allocate(0);
	}

	/**
	 * Clears chunk parsing state, chunk sizes and acknowledgement counters, but leaves handshake
	 * steps, timestamps, window sizes and the chunk size flags unchanged.
	 */
	@Override
	public void reset() {
		incompleteframe = null;
		currentPayload = null;
		this.clientChunkSize = 128;
		this.serverChunkSize = 128;
		this.previousHeaders.clear();
		this.inCompletePayload.clear();
		this.bytesReceived = 0;
		this.lastSentbackSize = 0;
	}

	@Override
	public IClientHandshakeBuilder postProcessHandshakeRequestAsClient(IClientHandshakeBuilder request) throws InvalidHandshakeException {
		return null;
	}

	@Override
	public IHandshakeBuilder postProcessHandshakeResponseAsServer(IClientHandshake request, IServerHandshakeBuilder response) throws InvalidHandshakeException {
		return null;
	}

	/**
	 * Reads as many complete chunks as the input holds; a chunk that only adds to a message yields
	 * null and is skipped. When a chunk is incomplete, the bytes from that chunk's start are kept
	 * in incompleteframe. Example: 200 bytes arrive, the first chunk uses 140 and the second runs
	 * short, so those last 60 bytes are joined to the front of the next call's input.
	 */
	@Override
	public List<IFramedata> translateFrame(ByteBuffer buffer) throws InvalidDataException {

        readSequenceNum++;

		List<IFramedata> frames = new LinkedList<>();
		IFramedata cur;

        if( incompleteframe != null ) {
            /* complete the incomplete frame payload buffer from the prior frame */
            ByteBuffer subBuffer = ByteBuffer.allocate( incompleteframe.remaining() + buffer.remaining() );
                        subBuffer.put( incompleteframe );
                        subBuffer.put( buffer );
                        subBuffer.position(0);
            incompleteframe = null; // reset incomplete frame
            buffer = subBuffer;
        }

		while( buffer.hasRemaining() ) {
			// The mark records the start of each chunk so the reset below can rewind to it.
			buffer.mark();
			try {
				cur = translateSingleFrame( buffer );

				if (cur != null)
					frames.add(cur);
			} catch ( IncompleteException e ) {

				// keep the unread rest of the buffer for the next call
                buffer.reset();
				incompleteframe = ByteBuffer.allocate( buffer.remaining() );
				incompleteframe.put( buffer );
                incompleteframe.position( 0 );
				break;
			}
		}

		return frames;
	}

	/**
	 * Reads one chunk: header, fields inherited from the last full header, the skipped FMT_3
	 * extended timestamp, then up to one chunk size of body. It returns a decoded frame only when
	 * the body reaches the declared message length and otherwise null, while acting on Set Chunk
	 * Size and Window Acknowledgement Size frames as they complete.
	 */
	private IFramedata translateSingleFrame( ByteBuffer buffer ) throws IncompleteException {

		if (buffer == null)
			throw new IllegalArgumentException();

		int maxPacketSize = buffer.remaining();

        IRTMPFrame rtmpFrame = null;

		int oldBufferLimit = buffer.limit();


		// A CLIENT reads what the server sends, so it uses the server's chunk size, and the
		// reverse for a SERVER.
		int chunkSize = ( role.equals(Role.CLIENT) ) ? serverChunkSize : clientChunkSize;

		try {

			final RTMPHeader rtmpHeader = new RTMPHeader();

			// Read in the header
			RTMPHeader.readHeader( rtmpHeader, buffer );
			completeHeader( rtmpHeader );

			this.currentChunkStreamID = rtmpHeader.getChunkSteamID();

			// an FMT3 chunk repeats the extended timestamp of the header it continues
			final RTMPHeader continuedHeader = this.previousHeaders.get( this.currentChunkStreamID );
			if( rtmpHeader.getChunkType() == RTMPChunkType.FMT_3 && continuedHeader != null && continuedHeader.hasExtendedTimestamp() ) {
				if( buffer.remaining() < 4 )
					throw new IncompleteException( 4 - buffer.remaining() );
				buffer.position( buffer.position() + 4 );
			}

			// Any header other than FMT_3 starts a new message on its chunk stream, replacing a
			// partial body there and becoming the header later FMT_3 chunks continue. Example:
			// length 300 with chunk size 128 gives a 128-byte buffer that grows later.
			if( rtmpHeader.getChunkType() != RTMPChunkType.FMT_3 ) {
				final ByteBuffer subBuffer = ByteBuffer.allocate( Math.min( rtmpHeader.getMessageLength(), chunkSize ) );
				this.inCompletePayload.put( currentChunkStreamID, subBuffer );
				this.previousHeaders.put( currentChunkStreamID, rtmpHeader );
			}

			this.currentPayload = this.inCompletePayload.get( this.currentChunkStreamID );

            // TODO: check for existing packets on the SAME chunk_stream_id but different types e.g. audio/video
            if( currentPayload == null ) {
				RTMPHeader previousHeader = this.previousHeaders.get( rtmpHeader.getChunkSteamID() );

				final ByteBuffer subBuffer = ByteBuffer.allocate( Math.min( rtmpHeader.getMessageLength(), chunkSize ) );
				this.inCompletePayload.put( rtmpHeader.getChunkSteamID(), subBuffer );
				this.currentPayload = subBuffer;
			}

            // Waits until the buffer holds at least as many bytes as the message still lacks, not
            // just one chunk's worth; example: length 300 with 128 stored needs 172 remaining
            // bytes.
            if( rtmpHeader.getMessageLength() - currentPayload.position() > buffer.remaining() ) {
                int missingBytes = rtmpHeader.getMessageLength() - buffer.remaining();
                throw new IncompleteException( missingBytes );
            }

			currentPayload.mark();

            // A chunk ends after chunkSize bytes or at the end of the message; with length 300 and
            // chunk size 128 the reads are 128, 128 and 44.
            final int bytesToRead = Math.min( chunkSize, rtmpHeader.getMessageLength() - currentPayload.position() );
			final int newLimit = buffer.position() + bytesToRead;

			if( currentPayload.remaining() < bytesToRead ) {
				// the body buffer grows with the chunks that arrive, up to the length the header declares
				final ByteBuffer grownPayload = ByteBuffer.allocate( Math.min( rtmpHeader.getMessageLength(), Math.max( 2 * currentPayload.capacity(), currentPayload.position() + bytesToRead ) ) );
				grownPayload.put( currentPayload.flip() );
				this.inCompletePayload.put( this.currentChunkStreamID, grownPayload );
				this.currentPayload = grownPayload;
			}

            // The temporary limit makes put copy only this chunk's body; restoring it keeps the
            // following chunks readable.
            buffer.limit( newLimit );
			currentPayload.put( buffer );
            buffer.limit( oldBufferLimit );

            // The body is complete: it is rewound and decoded with the stored header that began
            // the message, then dropped so the next FMT_3 on this stream starts a new body.
            if( currentPayload.position() == rtmpHeader.getMessageLength() ) {
				currentPayload.position( 0 ); // reset buffer position to 0

                this.receivedPackets++;

				rtmpFrame = RTMPMessageDecoder.decode( this.previousHeaders.get( this.currentChunkStreamID ), currentPayload );

				this.inCompletePayload.remove( this.currentChunkStreamID );

				// As SERVER the sender is the client, so clientChunkSize changes; the new size
				// applies to the very next chunk read, even within the same translateFrame call.
				if( rtmpFrame.getRTMPFrameType().equals(RTMPFrameType.SET_CHUNK_SIZE) ) {
					final RTMPSetChunkFrame setChunkFrame = (RTMPSetChunkFrame) rtmpFrame;
					final int newChunkSize = setChunkFrame.getChunkSize();
					if( newChunkSize <= 0 ) {
						// a chunk size must be at least 1 byte; keep the current one
					} else if( this.role.equals( Role.SERVER ) ) {
						this.clientChunkSize = newChunkSize;
						this.clientChunkSizeChanged = true;
					} else {
						this.serverChunkSize = newChunkSize;
						this.serverChunkSizeChanged = true;
					}
				}

				if( rtmpFrame.getRTMPFrameType().equals(RTMPFrameType.WINDOW_ACKNOWLEDGEMENT_SIZE) ) {
					// the peer wants an acknowledgement each time this many more bytes have arrived;
					// checkForAcknowledgment reads the field of our own role
					final int windowSize = ( (RTMPWindowAckFrame) rtmpFrame ).getAckSize();
					if( this.role.equals( Role.SERVER ) ) {
						this.serverAckWindowsSize = windowSize;
					} else {
						this.clientAckWindowSize = windowSize;
					}
				}
			}

		} catch( NullPointerException e ) {
			System.out.println( "NullPointerException " + this.role + " " + clientChunkSize + " " + serverChunkSize + " " + this.id );
            System.out.println( e.getMessage() );
            e.printStackTrace();
            // the data can not be decoded; drop the rest of the buffer
            buffer.limit( oldBufferLimit );
            buffer.position( oldBufferLimit );
        } catch( IllegalArgumentException e ) {
            System.out.println( "IllegalArgumentException " + this.role + " " + clientChunkSize + " " + serverChunkSize + " " + this.id );
            e.printStackTrace();
            // the data can not be decoded; drop the rest of the buffer
            buffer.limit( oldBufferLimit );
            buffer.position( oldBufferLimit );
		} catch( BufferOverflowException e ) {
			System.out.println( "BufferOverflowException " + this.role + " " + clientChunkSize + " " + serverChunkSize + " " + this.id );
			throw new IncompleteException( 0 );
		} catch( IncompleteException e ) {
			throw new IncompleteException( 0 );
		} catch( Exception e ) {
			System.out.println( "Exception " + this.role + " " + clientChunkSize + " " + serverChunkSize + " " + e.getMessage() );
			e.printStackTrace();
		}

		return rtmpFrame;
	}

	/**
	 * Counts the header length plus payload capacity of each decoded frame rather than raw bytes
	 * read. With no window size known yet (0) it counts but sends nothing.
	 */
	private void checkForAcknowledgment( SocketConnectionImpl webSocketImpl, IRTMPFrame frame ) {
		// TODO : Handle case where message length > chunk size: add to message length to bytes received
		final int receiveBytes = frame.getHeader().getHeaderLength() + frame.getPayloadData().capacity();
		// Reads the field translateSingleFrame fills for the same role.
		final int ackWindowSize = ( this.role.equals( Role.SERVER ) ) ? serverAckWindowsSize : clientAckWindowSize;

		this.bytesReceived += receiveBytes; // add the message length to the current bytes received

		if( ackWindowSize <= 0 ) {
			return;
		}

		// reset the bytes received once it reaches its limit
		if( this.bytesReceived > 0x70000000 ) {
			new RTMPAcknowledgementFrame( this.bytesReceived );
			this.bytesReceived = 0;
			this.lastSentbackSize = 0;
			return;
		}
		// Example: window 2500000 and lastSentbackSize 0; once the count reaches 2500000 an
		// acknowledgement carrying that total is sent and the next is due at 5000000.
		if( this.bytesReceived - this.lastSentbackSize >= ackWindowSize ) {
			this.lastSentbackSize = this.bytesReceived;
			final RTMPAcknowledgementFrame ackFrame = new RTMPAcknowledgementFrame( this.lastSentbackSize );
			webSocketImpl.send( encoder.encode( ackFrame ) );
		}
	}

	/**
	 * Fills in the fields a compressed chunk header leaves out, copying them from the last full
	 * header on the same chunk stream; without one the header stays as read. FMT_1 inherits only
	 * the message stream ID, FMT_2 also length and type, and FMT_3 every field including timestamp
	 * delta; timestamps are copied for FMT_1 and FMT_2 only when COMPLETE_HEADERS is set.
	 */
	private void completeHeader( RTMPHeader rtmpHeader ) {
		RTMPHeader previousHeader = this.previousHeaders.get( rtmpHeader.getChunkSteamID() );

		if( previousHeader == null )
			return;

		switch( rtmpHeader.getChunkType() ) {
			case FMT_0: // (11 bytes) nothing needed
				break;
			case FMT_1:
				if( COMPLETE_HEADERS ) {
					rtmpHeader.setTimestamp( previousHeader.getTimestamp() );
				}
				rtmpHeader.setMessageStreamID( previousHeader.getMessageStreamID() );
				break;
			case FMT_2:
				if( COMPLETE_HEADERS ) {
                    rtmpHeader.setTimestamp( previousHeader.getTimestamp() );
				}
				rtmpHeader.setMessageLength( previousHeader.getMessageLength() );
				rtmpHeader.setMessageStreamID( previousHeader.getMessageStreamID() );
				rtmpHeader.setMessageType( previousHeader.getMessageType() );
				break;
			case FMT_3:
				rtmpHeader.setTimestamp( previousHeader.getTimestamp() );
				rtmpHeader.setTimestampDelta( previousHeader.getTimestampDelta() );
				rtmpHeader.setMessageStreamID( previousHeader.getMessageStreamID() );
				rtmpHeader.setMessageType( previousHeader.getMessageType() );
				rtmpHeader.setMessageLength( previousHeader.getMessageLength() );
				break;
			default:
				break;
		}

	}

	/**
	 * Same encoding as createBinaryFrame, but typed to take an RTMP frame directly.
	 */
	public ByteBuffer encodePackage( IRTMPFrame framedata ) {
		return this.encoder.encode( framedata );
	}

	@Override
	public CloseHandshakeType getCloseHandshakeType() {
		return null;
	}

	@Override
	public List<IFramedata> createFrames(String text, boolean mask) {
		return null;
	}

	@Override
	public List<IFramedata> createFrames(ByteBuffer binary, boolean mask) {
		// The whole buffer becomes a single frame; nothing here splits it by chunk size.
		BinaryFrame curframe = new BinaryFrame();
		curframe.setPayloadData( binary );
		curframe.setTransferemasked( mask );
		return Collections.singletonList( curframe );
	}

	// CREATE THE RTMP FRAME
	@Override
	public ByteBuffer createBinaryFrame(IFramedata framedata) {
		// framedata must be an IRTMPFrame, or the cast throws ClassCastException.
		return this.encoder.encode((IRTMPFrame) framedata);
	}

	@Override
	public Draft copyInstance() {
		// The copy gets a new id and empty parser state; handshake steps, random bytes and window
		// sizes are not carried over.
		Draft_RTMP draft = new Draft_RTMP();
		draft.setRole( this.role );
		draft.setClientChunkSize( clientChunkSize );
		draft.setServerChunkSize( serverChunkSize );
		draft.setClientTimestamp( clientTimestamp );
		draft.setServerTimestamp( serverTimestamp );
		return draft;
	}

	public int getClientStep() {
		return clientHandshakeStep;
	}

	/**
	 * Checks X0 and then C1, resuming at the saved step. Each loop runs at most once because the
	 * step changes inside it; when a check throws, the step stays, so the next call repeats that
	 * check on the joined bytes. checkX0Message passes only when all 1536 bytes of C1 follow, so
	 * checkClient1Message always has them in the same call.
	 */
	public void verifyClientHandShake(ByteBuffer buffer) throws InvalidHandshakeException, IncompleteHandshakeException {

        if( this.incompleteframe != null ) {
            /* complete the incomplete frame payload buffer from the prior frame */
            ByteBuffer tempBuffer = ByteBuffer.allocate( buffer.remaining() + this.incompleteframe.remaining() );
            tempBuffer.put( this.incompleteframe );
            tempBuffer.put( buffer );
            tempBuffer.position(0);

            this.incompleteframe = null; // reset incomplete frame
            buffer = tempBuffer;
        }

		while (this.clientHandshakeStep == 0) {
			checkX0Message(buffer);
			this.clientHandshakeStep = 1;
		}

		while (this.clientHandshakeStep == 1) {
			checkClient1Message(buffer);
			this.clientHandshakeStep = 2;
		}

	}

	/**
	 * Checks S0, S1 and S2 in turn. Example: of the 3073 bytes only 2000 arrive; X0 passes since
	 * 1999 bytes follow, S1 is read, and checkServer2Message keeps the other 463 bytes, so the
	 * next call joins them with new input and resumes at step 2.
	 */
	public void verifyServerHandShake(ByteBuffer buffer) throws InvalidHandshakeException, IncompleteHandshakeException {

		// complete the handshake bytes kept by the prior call
		buffer = ByteBufferUtils.join( this.incompleteframe, buffer );
		this.incompleteframe = null;

		while (this.serverHandshakeStep == 0) {
			checkX0Message(buffer);
			this.serverHandshakeStep = 1;
		}

		while (this.serverHandshakeStep == 1) {
			checkServer1Message(buffer);
			this.serverHandshakeStep = 2;
		}

		while (this.serverHandshakeStep == 2) {
			checkServer2Message(buffer);
			this.serverHandshakeStep = 3;
		}

	}

	/**
	 * Builds the 3073-byte reply: version byte, S1 with the server time, a zero echo and new
	 * random bytes, then S2 echoing C1's time, its arrival time and its random bytes. Must run
	 * after checkClient1Message has stored C1's random bytes.
	 */
	public ByteBuffer createS0S1S2Messages() {

		this.serverTimestamp = System.currentTimeMillis();

		final ByteBuffer message = ByteBuffer.allocate(1 + 2 * RTMP_X1_X2_PACKET_SIZE); // packet X0 has a protocol version field of 1 byte, followed by S1 and S2
		// 1 byte for the protocol version: X0
		message.put( (byte) 0x03 );
		message.put( ByteBufferUtils.timestampTo4Bytes(this.serverTimestamp) );
		message.putInt(0); // the echo of RTMP/RTMPE; it takes 4 bytes.
		this.serverHandshakeRandomBytes = ByteBuffer.allocate(RTMP_RANDOM_ECHO_SIZE);
		this.serverHandshakeRandomBytes.put( RandomByteGenerator.generateRandomData( RTMP_RANDOM_ECHO_SIZE ) );
        this.serverHandshakeRandomBytes.position(0);

		message.put( this.serverHandshakeRandomBytes );
		message.put( ByteBufferUtils.timestampTo4Bytes( this.clientTimestamp ) ); // add C1 epoch
		message.put( ByteBufferUtils.timestampTo4Bytes( this.clientTimestampArrival) ); // add C1 arrival time
        // checkClient1Message leaves this buffer's position at its end, so it is rewound before
        // copying.
        this.clientHandshakeRandomBytes.position(0);
		message.put( this.clientHandshakeRandomBytes ); // add C1 random bytes
        message.position(0);

		if( IS_DEBUG ) System.out.println( "Server S0S1S2 :: generated!" );

		this.serverHandshakeStep = 2;

		return message;
	}

	/**
	 * Builds the 1537-byte C0 plus C1 and keeps the random bytes so the client side has them for
	 * later.
	 */
	public ByteBuffer createC0C1Messages() {

	    final ByteBuffer message = ByteBuffer.allocate( RTMP_X1_X2_PACKET_SIZE + 1 ); // packet X0 has a protocol version field of 1 byte
		// 1 byte for the RTMP version: X0
		// 4 byte for the timestamp, 4 byte zero and 1528 byte random data: X1
		// C0 -> X0, C1 -> X1
		message.put( (byte) 0x03 ); // add RTMP version
		message.put( ByteBufferUtils.timestampTo4Bytes( this.clientTimestamp ) );
		message.putInt(0); // the echo of RTMP/RTMPE; takes 4 bytes.
		this.clientHandshakeRandomBytes = ByteBuffer.allocate(RTMP_RANDOM_ECHO_SIZE);
		this.clientHandshakeRandomBytes.put( RandomByteGenerator.generateRandomData( RTMP_RANDOM_ECHO_SIZE ) );
        this.clientHandshakeRandomBytes.position(0);
		message.put( this.clientHandshakeRandomBytes );
        message.position(0);

		this.clientHandshakeStep = 1;

		return message;
	}

	/**
	 * Builds the 1536-byte C2 echoing S1's time, the time S1 arrived and S1's random bytes; needs
	 * checkServer1Message to have run first.
	 */
	public ByteBuffer createC2Message() {

		ByteBuffer message = ByteBuffer.allocate(RTMP_X1_X2_PACKET_SIZE);
		message.put( ByteBufferUtils.timestampTo4Bytes(this.serverTimestamp) );
		message.put( ByteBufferUtils.timestampTo4Bytes(this.serverTimestampArrival) );
        // checkServer1Message leaves the stored random bytes positioned at their end, so they are
        // rewound before copying.
        this.serverHandshakeRandomBytes.position(0);
        message.put( this.serverHandshakeRandomBytes );
        message.position(0);

        this.serverHandshakeStep = 2;

		return message;
	}

    /**
     * Consumes the version byte and accepts it only when a full 1536-byte X1 follows; example:
     * 1537 bytes leave 1536, enough. On shorter input it rewinds to index 0, so it expects X0 at
     * the buffer's start, saves everything and throws.
     */
    public void checkX0Message(ByteBuffer buffer) throws InvalidHandshakeException {
        int firstByte = buffer.get();

        if( buffer.remaining() >= RTMP_X1_X2_PACKET_SIZE ) {
            if ( firstByte != 0x03 ) {
                throw new InvalidHandshakeException();
            }
        } else {
            buffer.position( 0 );
            this.incompleteframe = ByteBuffer.allocate( buffer.remaining() );
            this.incompleteframe.put( buffer );
            this.incompleteframe.position( 0 );
            throw new IncompleteRTMPHandshakeException( this );
        }
    }

	/**
	 * Reads C1: the 4-byte time is widened to a full timestamp against the current clock, the
	 * arrival time is recorded, the echo is skipped, and the limit keeps the 1528-byte copy from
	 * running into later data. Short input throws without keeping bytes.
	 */
	public void checkClient1Message(ByteBuffer buffer) throws IncompleteHandshakeException, InvalidHandshakeException {

		if( buffer.remaining() >= RTMP_X1_X2_PACKET_SIZE ) {

            int epoch = ByteBufferUtilities.readUnsignedInt32(buffer);
            this.clientTimestamp = ByteBufferUtils.intToTimestamp( System.currentTimeMillis(), epoch );
            this.clientTimestampArrival = System.currentTimeMillis();

            if( IS_DEBUG ) System.out.println( "Client C1 :: clientTimestamp: " + this.clientTimestamp  + " | " + TimeConverter.unixTimeToShortDate( this.clientTimestamp ) );
            if( IS_DEBUG ) System.out.println( "Client C1 :: clientTimestampArrival: " + this.clientTimestampArrival  + " | " + TimeConverter.unixTimeToShortDate( this.clientTimestampArrival ) );

            ByteBufferUtilities.readUnsignedInt32(buffer); // echo of RTMP

            int oldLimit = buffer.limit();
            buffer.limit( buffer.position() + RTMP_RANDOM_ECHO_SIZE );
            this.clientHandshakeRandomBytes = ByteBuffer.allocate(RTMP_RANDOM_ECHO_SIZE).put(buffer);
            buffer.limit(oldLimit);
        } else {
        	throw new IncompleteHandshakeException();
        }
	}

    /**
     * Same reading as checkClient1Message, applied to S1 and stored in the server fields.
     */
    public void checkServer1Message(ByteBuffer buffer) throws IncompleteHandshakeException, InvalidHandshakeException {

        if( buffer.remaining() >= RTMP_X1_X2_PACKET_SIZE ) {

            int epoch = ByteBufferUtilities.readUnsignedInt32(buffer);
            this.serverTimestamp = ByteBufferUtils.intToTimestamp( System.currentTimeMillis(), epoch );
            this.serverTimestampArrival = System.currentTimeMillis();

            if( IS_DEBUG ) System.out.println( "Server C1 :: clientTimestamp: " + this.serverTimestamp  + " | " + TimeConverter.unixTimeToShortDate( this.serverTimestamp ) );
            if( IS_DEBUG ) System.out.println( "Server C1 :: clientTimestampArrival: " + this.serverTimestampArrival  + " | " + TimeConverter.unixTimeToShortDate( this.serverTimestampArrival ) );

            ByteBufferUtilities.readUnsignedInt32(buffer); // echo of RTMP

            int oldLimit = buffer.limit();
            buffer.limit( buffer.position() + RTMP_RANDOM_ECHO_SIZE );
            this.serverHandshakeRandomBytes = ByteBuffer.allocate(RTMP_RANDOM_ECHO_SIZE).put(buffer);
            buffer.limit(oldLimit);
        } else {
            throw new IncompleteHandshakeException();
        }
    }

    /**
     * Reads C2 and requires its first time, widened against clientTimestamp, to equal
     * serverTimestamp, or throws InvalidHandshakeException; the second field feeds only debug
     * output. The random bytes are copied out so the buffer ends past C2.
     */
    public void checkC2Message(ByteBuffer buffer) throws IncompleteHandshakeException, InvalidHandshakeException {
		
        if( buffer.remaining() >= RTMP_X1_X2_PACKET_SIZE ) {

            // read the C2 message
            int epoch1 = ByteBufferUtilities.readUnsignedInt32(buffer);
            int epoch2 = ByteBufferUtilities.readUnsignedInt32(buffer);
            long returnedTime = ByteBufferUtils.intToTimestamp( clientTimestamp, epoch1 );
            if( returnedTime != this.serverTimestamp  ) {
                throw new InvalidHandshakeException("Returned time for C2 Message did not match!");
            }
            long readTime = ( clientTimestamp + epoch2 );

            if( IS_DEBUG ) System.out.println( "Client C2 :: epoch1: " + epoch1 );
            if( IS_DEBUG ) System.out.println( "Client C2 :: epoch2: " + epoch2 );
            if( IS_DEBUG ) System.out.println( "Client C2 :: returnedTime: " + returnedTime  + " | " + TimeConverter.unixTimeToShortDate( returnedTime ) );
            if( IS_DEBUG ) System.out.println( "Client C2 :: readTime: " + readTime  + " | " + TimeConverter.unixTimeToShortDate( readTime ) );

            int oldLimit = buffer.limit();
            buffer.limit( buffer.position() + RTMP_RANDOM_ECHO_SIZE );
            ByteBuffer returnedHandshakeRandomBytes = ByteBuffer.allocate(RTMP_RANDOM_ECHO_SIZE);
            returnedHandshakeRandomBytes.put(buffer);
            returnedHandshakeRandomBytes.position(0);
            buffer.limit(oldLimit);
        } else {
            throw new IncompleteHandshakeException();
        }
	}

    /**
     * Reads S2; both time fields feed only debug output, and the random bytes are copied out so
     * the buffer ends past S2.
     */
    public void checkServer2Message(ByteBuffer buffer) throws IncompleteHandshakeException, InvalidHandshakeException {

        if( buffer.remaining() >= RTMP_X1_X2_PACKET_SIZE ) {

            // read the S2 message
            int epoch1 = ByteBufferUtilities.readUnsignedInt32(buffer);
            int epoch2 = ByteBufferUtilities.readUnsignedInt32(buffer);
            long returnedTime = ByteBufferUtils.intToTimestamp( serverTimestamp, epoch1 );
            if( returnedTime != this.serverTimestamp  ) {
            }
            long readTime = ( clientTimestamp + epoch2 );

            if( IS_DEBUG ) System.out.println( "Server C2 :: epoch1: " + epoch1 );
            if( IS_DEBUG ) System.out.println( "Server C2 :: epoch2: " + epoch2 );
            if( IS_DEBUG ) System.out.println( "Server C2 :: returnedTime: " + returnedTime  + " | " + TimeConverter.unixTimeToShortDate( returnedTime ) );
            if( IS_DEBUG ) System.out.println( "Server C2 :: readTime: " + readTime  + " | " + TimeConverter.unixTimeToShortDate( readTime ) );

            int oldLimit = buffer.limit();
            buffer.limit( buffer.position() + RTMP_RANDOM_ECHO_SIZE );
            ByteBuffer returnedHandshakeRandomBytes = ByteBuffer.allocate(RTMP_RANDOM_ECHO_SIZE);
            returnedHandshakeRandomBytes.put(buffer);
            returnedHandshakeRandomBytes.position(0);
            buffer.limit(oldLimit);
        } else {
            // keep the partial S2 for the next call
            this.incompleteframe = ByteBuffer.allocate( buffer.remaining() );
            this.incompleteframe.put( buffer );
            this.incompleteframe.position( 0 );
            throw new IncompleteHandshakeException();
        }
    }

    public long getServerTimestamp() {
		return this.serverTimestamp;
	}

	public long getClientTimestamp() {
		return this.clientTimestamp;
	}

	public void setClientTimestamp( long clientTimestamp ) {
		this.clientTimestamp = clientTimestamp;
	}

	public void setServerTimestamp( long serverTimestamp ) {
		this.serverTimestamp = serverTimestamp;
	}

	public int getServerChunkSize() {
		return serverChunkSize;
	}

	public int getClientChunkSize() {
		return clientChunkSize;
	}

	public void setClientChunkSize(int chunkSize) {
		this.clientChunkSize = chunkSize;
	}

	public void setServerChunkSize(int chunkSize) {
		this.serverChunkSize = chunkSize;
	}

	public int getServerHandshakeStep() {
		return serverHandshakeStep;
	}

    /**
     * Sets where the next verifyClientHandShake resumes: 0 checks X0 and C1, 1 only C1, 2 or more
     * checks nothing.
     */
    public void setClientHandshakeStep(int clientHandshakeStep) {
        this.clientHandshakeStep = clientHandshakeStep;
    }

    /**
     * Sets where the next verifyServerHandShake resumes: 0 checks X0, S1 and S2, 1 checks S1 and
     * S2, 2 only S2, 3 or more nothing.
     */
    public void setServerHandshakeStep(int serverHandshakeStep) {
        this.serverHandshakeStep = serverHandshakeStep;
    }

    /**
     * Despite the name, the exception goes to the listener's onSocketError.
     */
    private void logRuntimeException(SocketConnectionImpl webSocketImpl, RuntimeException e) {
		webSocketImpl.getSocketListener().onSocketError(webSocketImpl, e);
	}

	/**
	 * Reports the flag named after this instance's own role, while an incoming Set Chunk Size sets
	 * the flag named after the peer's role.
	 */
	public boolean wasChunkSizeChanged() {
		return ( this.role.equals( Role.SERVER ) ) ? this.serverChunkSizeChanged : this.clientChunkSizeChanged;
	}

	/**
	 * Counts complete messages since construction; reset does not clear it.
	 */
	public int getReceivedPacketsCount() {
        return this.receivedPackets;
    }

}
