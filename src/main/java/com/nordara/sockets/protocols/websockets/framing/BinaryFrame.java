package com.nordara.sockets.protocols.websockets.framing;

import com.nordara.sockets.protocols.websockets.enums.Opcode;

/**
 * The binary frame represented by opcode 0x2
 */
public class BinaryFrame extends DataFrame {
	/**
	 * Constructor for a binary frame
	 */
	public BinaryFrame() {
		// Every instance starts with the BINARY opcode; the constructor takes no argument.
		super( Opcode.BINARY );
	}
}
