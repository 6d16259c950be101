package com.nordara.sockets.protocols.websockets.handshake;

/**
 * Interface implemented from classes able to build a server-handshake.
 *
 */
public interface IServerHandshakeBuilder extends IHandshakeBuilder, IServerHandshake  {
	/**
	 * Sets the http-status of the handshake.
	 * @param status
	 */
	public void setHttpStatus( short status );
	/**
	 * Sets the http-status-message of the handshake
	 * @param message
	 */
	public void setHttpStatusMessage( String message );
}
