package com.nordara.sockets.protocols.websockets.framing;

import com.nordara.sockets.protocols.websockets.enums.Opcode;

/**
 * The continuous frame represented by opcode 0x0
 */
public class ContinuousFrame extends DataFrame {
	/**
	 * Constructor for a continuous frame
	 */
	public ContinuousFrame() {
		// Continuation fragments carry opcode 0x0; their data type comes from the first frame of
		// the message.
		super( Opcode.CONTINUOUS );
	}
}
