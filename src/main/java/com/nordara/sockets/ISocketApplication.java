/*
 * Callbacks an application gets from a connection: when it is attached, each incoming frame, the
 * closing and closed notices with code, reason and remoteMessage flag, and errors.
 */
package com.nordara.sockets;

import com.nordara.sockets.framing.IFramedata;

public interface ISocketApplication {

  void onApplicationAttach(ISocketConnection socketConnection);

  void onSocketMessage(ISocketConnection socketConnection, IFramedata frameData);

  void onSocketClose(ISocketConnection socketConnection, int originatedFrom, String closeReason,
      boolean remoteMessage);
  
  void onSocketClosing(ISocketConnection socketConnection, int originatedFrom, String closeReason,
      boolean remoteMessage);
  
  void onSocketError(ISocketConnection socketConnection, Exception exception);
}
