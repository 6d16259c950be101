/*
 * Base listener with default behaviour. It answers a server handshake with a new
 * HandshakeImpl1Server, replies to each ping with a PongFrame built from it, and does nothing on
 * pong, fatal errors, pushed buffers or client handshakes. One PingFrame is reused for every ping
 * it prepares. It is abstract, and the other ISocketListener methods are left to subclasses.
 */
package com.nordara.sockets;

import com.nordara.sockets.drafts.Draft;
import com.nordara.sockets.exceptions.InvalidDataException;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.websockets.framing.PingFrame;
import com.nordara.sockets.protocols.websockets.framing.PongFrame;
import com.nordara.sockets.protocols.websockets.handshake.HandshakeImpl1Server;
import com.nordara.sockets.protocols.websockets.handshake.IClientHandshake;
import com.nordara.sockets.protocols.websockets.handshake.IServerHandshake;
import com.nordara.sockets.protocols.websockets.handshake.IServerHandshakeBuilder;

import java.nio.ByteBuffer;

public abstract class SocketAdapter implements ISocketListener {
  /**
   * Cached ping frame, made on the first onPreparePing call.
   */
  private PingFrame pingFrame;
  @Override
  public IServerHandshakeBuilder onSocketHandshakeReceivedAsServer(ISocketConnection connection,
      Draft draft, IClientHandshake clientHandshake) throws InvalidDataException {
    return new HandshakeImpl1Server();
  }

  @Override
  public void onSocketHandshakeReceivedAsClient(ISocketConnection connection,
      IClientHandshake clientHandshake, IServerHandshake serverHandshake) throws InvalidDataException {

  }

  @Override
  public void onSocketHandshakeSentAsClient(ISocketConnection connection,
      IClientHandshake clientHandshake) throws InvalidDataException {

  }

  @Override
  public void onSocketPing(ISocketConnection connection, IFramedata frame) {
	  // The cast needs the incoming frame to be a PingFrame; any other IFramedata throws
	  // ClassCastException.
	  connection.sendFrame(new PongFrame((PingFrame)frame));
  }

  @Override
  public void onSocketPong(ISocketConnection connection, IFramedata frame) {

  }

  @Override
  public void handleFatal(ISocketConnection connection, Exception ex) {

  }

  @Override
  public void pushBuffer( ByteBuffer buffer) throws InterruptedException {

  }

  @Override
  public PingFrame onPreparePing(ISocketConnection connection) {
    // Made on the first call; every later call returns the same instance.
    if(pingFrame == null)
      pingFrame = new PingFrame();
    return pingFrame;
  }

}
