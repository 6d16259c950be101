/*
 * Names four HTTP content kinds, including HTML, plain text and MP4 video.
 */
package com.nordara.sockets.protocols.websockets.enums;

public enum HTTPContentType
{
    TEXT_HTML, APPLICATION, VIDEO_MP4, TEXT_PLAIN;
}
