package com.nordara.sockets.protocols.websockets.handshake;

/**
 * Trait to allow classes as Clienthandshake.
 *
 */
public interface IClientHandshake extends IHandshakedata {
	/**
	 * Getter for the resource descriptor.
	 * @return the resource descriptor.
	 */
	public String getResourceDescriptor();

	/**
	 * Holds the handshake as one string; the getter returns what was last set.
	 */
	void setRAWHandshake(String handshake);
	String getRAWHandshake();
}
