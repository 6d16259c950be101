/*
 * Checked failure to decode incoming data, carrying the close code to send.
 */
package com.nordara.sockets.exceptions;

/**
 * Data a draft cannot decode; the close code tells the peer why the connection ends.
 */
public class InvalidDataException extends Exception {

    /**
     * WebSocket close code, such as 1002 for a protocol error or 1009 for a frame that is too
     * large.
     */
    private final int closeCode;

    public InvalidDataException(int closeCode) {
        this.closeCode = closeCode;
    }

    public InvalidDataException(int closeCode, String message) {
        super(message);
        this.closeCode = closeCode;
    }

    public int getCloseCode() {
        return closeCode;
    }
}
