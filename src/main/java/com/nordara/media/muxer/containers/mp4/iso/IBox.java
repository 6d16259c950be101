package com.nordara.media.muxer.containers.mp4.iso;

/**
 * Implemented by single boxes and by box collections, so either can be nested inside a collection.
 */
public interface IBox {

	/**
	 * getTitle is a method that will return the current identifier which is 4-Bytes long.
	 */
	String getTitle();
	
	/**
	 * build must construct the entirety of the box, in terms of the interface type.
	 * @return A byte array.
	 */
	byte[] build();
	
}
