/*
 * Callbacks that a connection's listener handles over its life. These are the handshake in server
 * or client role, open, each message with its DataProtocol, ping and pong, the stages of closing,
 * errors and fatal failures. The listener also supplies ping frames, reacts to write demand, and
 * reports local and remote addresses for a connection.
 */
package com.nordara.sockets;

import com.nordara.sockets.drafts.Draft;
import com.nordara.sockets.exceptions.InvalidDataException;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.websockets.framing.PingFrame;
import com.nordara.sockets.protocols.websockets.handshake.IClientHandshake;
import com.nordara.sockets.protocols.websockets.handshake.IHandshakedata;
import com.nordara.sockets.protocols.websockets.handshake.IServerHandshake;
import com.nordara.sockets.protocols.websockets.handshake.IServerHandshakeBuilder;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public interface ISocketListener {

  /**
   * In server role the listener returns the builder for the handshake response; the method is
   * declared to throw InvalidDataException.
   */
  IServerHandshakeBuilder onSocketHandshakeReceivedAsServer(ISocketConnection connection,
      Draft draft, IClientHandshake clientHandshake) throws InvalidDataException;

  void onSocketHandshakeReceivedAsClient(ISocketConnection connection,
      IClientHandshake clientHandshake, IServerHandshake serverHandshake) throws InvalidDataException;

  void onSocketHandshakeSentAsClient(ISocketConnection connection, IClientHandshake clientHandshake)
      throws InvalidDataException;

  void onSocketMessage(ISocketConnection connection, IFramedata frame, DataProtocol protocol);

  void onSocketOpen(ISocketConnection connection, IHandshakedata handshakedata);

  void onSocketClose(ISocketConnection connection, int originatedFrom, String closeReason,
      boolean remoteMessage);
  
  void onSocketClosing(ISocketConnection connection, int originatedFrom, String closeReason,
      boolean remoteMessage);

  void onSocketCloseInitiated(ISocketConnection connection, int code, String reason);

  void onSocketError(ISocketConnection connection, Exception exception);

  void onSocketPing(ISocketConnection connection, IFramedata ping);

  /**
   * Declares InterruptedException, so callers must deal with an interrupted push.
   */
  void pushBuffer( ByteBuffer buffer) throws InterruptedException;

  void handleFatal(ISocketConnection connection, Exception ex);

  /**
   * Returns the frame the connection sends as its ping.
   */
  PingFrame onPreparePing(ISocketConnection connection);

  void onSocketPong(ISocketConnection connection, IFramedata pong);
  
  void onWriteDemand(ISocketConnection conn);
  
  InetSocketAddress getLocalSocketAddress(ISocketConnection connection);
  
  InetSocketAddress getRemoteSocketAddress(ISocketConnection connection);
}
