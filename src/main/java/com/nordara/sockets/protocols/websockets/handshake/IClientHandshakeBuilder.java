package com.nordara.sockets.protocols.websockets.handshake;

/**
 * Interface implemented from classes able to build the clienthandshake.
 *
 */
public interface IClientHandshakeBuilder extends IHandshakeBuilder, IClientHandshake {
	/**
	 * Set the resource descriptor for the handshake.
	 * @param resourceDescriptor
	 */
	public void setResourceDescriptor( String resourceDescriptor );

	/**
	 * Sets the HTTP method of the request, for example GET.
	 */
	public void setMethod(String method);

}
