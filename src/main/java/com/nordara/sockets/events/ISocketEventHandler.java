package com.nordara.sockets.events;

/**
 * Receiver for ISocketConnection.dispatchEvent; no part of the server dispatches events yet.
 */
public interface ISocketEventHandler {
}
