package com.nordara.sockets.protocols.websockets.handshake;

/**
 * Interface implemented from classes able to buil handshake data.
 *
 */
public interface IHandshakeBuilder extends IHandshakedata {
	/**
	 * Sets the http-content of this http-handshake
	 * @param content
	 */
	public void setContent( byte[] content );

	/**
	 * Adds an fieldname-value mapping to this http handshake.
	 * @param name
	 * @param value
	 */
	public void put( String name, String value );

}
