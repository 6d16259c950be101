/*
 * Common view that drafts hand to listeners and to createBinaryFrame: the payload bytes plus their
 * protocol.
 */
package com.nordara.sockets.framing;

import com.nordara.sockets.protocols.DataProtocol;

import java.nio.ByteBuffer;

/**
 * One decoded unit of any protocol: an RTMP message, a WebSocket frame or an HTTP request.
 */
public interface IFramedata {

	DataProtocol getDataProtocol();

	ByteBuffer getPayloadData();

	void setPayloadData(ByteBuffer payload);
}
