/*
 * Base class for single MP4 boxes; it keeps a title, a version, flags and a payload buffer. Its
 * build returns null unless a subclass overrides it.
 */
package com.nordara.media.muxer.containers.mp4.iso;

import java.nio.ByteBuffer;

public abstract class AbstractBox implements IBox {

	protected String title; // A 4-byte String
	protected int flags;
	protected int version;
	protected ByteBuffer payload;

	public AbstractBox(String title, int version, int flags) {
		this.title = title;
		this.version = version;
		this.flags = flags;
	}

	@Override public String getTitle() {
		return this.title;
	}

	@Override public byte[] build() {
		return null;
	}
}
