/*
 * Checked signal that a reader ran out of bytes before finishing.
 */
package com.nordara.sockets.exceptions;

/**
 * Thrown when a buffer ends before a whole frame; the caller keeps the bytes and waits for more.
 */
public class IncompleteException extends Exception {

	/**
	 * How many more bytes were missing, as computed by RTMPHeader.require.
	 */
	private final int preferredSize;

	public IncompleteException(int preferredSize) {
		this.preferredSize = preferredSize;
	}

	public int getPreferredSize() {
		return preferredSize;
	}
}
