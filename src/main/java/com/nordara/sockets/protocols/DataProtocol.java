/*
 * Each draft sets its own value; for example, Draft_HTTP uses HTTP.
 */
package com.nordara.sockets.protocols;

/**
 * The protocol a connection speaks, chosen from its first bytes.
 */
public enum DataProtocol {
	HTTP, WEBSOCKETS, RTMP, RTSP, WEBRTC, UNKNOWN
}
