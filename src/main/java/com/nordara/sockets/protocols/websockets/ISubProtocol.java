package com.nordara.sockets.protocols.websockets;

/**
 * Interface to providing sub protocols.
 *
 */
public interface ISubProtocol  {
	/**
	 * Called when a connection should use this sub protocol
	 * @param providedProtocol the protocol sent within the handshake
	 * @return true if this protocol should be used
	 */
	public boolean acceptProvidedProtocol( String providedProtocol );
	/**
	 * Returns the name of the provided sub protocol.
	 * @return the protocol provided by this sub protocol
	 */
	public String getProvidedProtocol();

	/**
	 * Creates a fresh instance of this sub protocol.
	 * @return a new instance of the sub protocol
	 */
	public ISubProtocol copyInstance();

	/**
	 * Redeclaring toString adds no requirement, since every object already inherits one from
	 * Object.
	 */
	@Override
	public String toString();
}
