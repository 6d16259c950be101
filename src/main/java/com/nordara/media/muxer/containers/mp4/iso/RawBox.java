/*
 * Wraps prebuilt bytes under a box title. build returns the stored array itself, or null if no
 * data was ever given.
 */
package com.nordara.media.muxer.containers.mp4.iso;

public class RawBox extends AbstractBox {

	private byte[] data;

	public RawBox(String title, byte[] data) {
		super(title, 0, 0);
		this.data = data;
	}

	public RawBox(String title) {
		super(title, 0, 0);
	}

	public final void setData(byte[] data) {
		this.data = data;
	}

	@Override public final byte[] build() {
		return this.data;
	}
}
