/*
 * Per-connection receiver attached to a connection, getting its messages, closing and closed
 * notices and errors without the connection argument the application callbacks take.
 */
package com.nordara.sockets;

import com.nordara.sockets.framing.IFramedata;

public interface ISocketWrapper {

  ISocketConnection getSocketConnection();

  void onWrapperAttach(ISocketConnection connection);

  void onSocketMessage(IFramedata frame);

  void onSocketClose(int originatedFrom, String closeReason, boolean remoteMessage);
  
  void onSocketClosing(int originatedFrom, String closeReason, boolean remoteMessage);

  void onSocketError(Exception exception);

}
