package com.nordara.sockets.events;

/**
 * Event kinds for ISocketConnection.addEventListener. No part of the server dispatches events yet,
 * so no kind is defined.
 */
public enum SocketEventType {
}
