package com.nordara.sockets.protocols.websockets.handshake;

/**
 * Interface implemented from classes able to contain data of a server-handshake.
 *
 */
public interface IServerHandshake extends IHandshakedata {
	/**
	 * Gets the http-status code.
	 * @return
	 */
	public short getHttpStatus();
	/**
	 * Gets the message according to the http-status code
	 * @return
	 */
	public String getHttpStatusMessage();
}
