/*
 * Contract for one socket connection. It covers closing with an optional code and message, sending
 * text, bytes, frames or fragments, pings, and reading state, addresses, draft and SSL session. It
 * also holds event listeners, a generic attachment, and the linked application and wrapper that
 * receive its callbacks, plus its listener and queues.
 */
package com.nordara.sockets;

import com.nordara.sockets.drafts.Draft;
import com.nordara.sockets.enums.ReadyState;
import com.nordara.sockets.events.ISocketEventHandler;
import com.nordara.sockets.events.SocketEventType;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.websockets.enums.Opcode;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;

import javax.net.ssl.SSLSession;

public interface ISocketConnection {

  /**
   * Overloads allow closing with a code and message, a code alone, or no arguments.
   */
  void close( int code,  String message);
  
  void close( int code);
  
  void close();
  
  void closeConnection( int code,  String message);
  
  void send( String message) ;

  void send( ByteBuffer bytes);
  
  void send( byte[] bytes);

  void sendFrame( IFramedata frame);

  void sendFrame( Collection<IFramedata> frames);
  
  void write( ByteBuffer buffer);

  void sendPing();

  /**
   * fin marks whether this buffer is the last fragment of the message sent with opcode op.
   */
  void sendFragmentedFrame( Opcode op,  ByteBuffer buffer,  boolean fin);

  boolean hasBufferedData();

  InetSocketAddress getRemoteSocketAddress();
  
  String getTrueSocketAddress();

  InetSocketAddress getLocalSocketAddress();

  boolean isOpen();

  boolean isClosing();

  boolean isFlushAndClose();

  boolean isClosed();

  Draft getDraft();

  ReadyState getReadyState();

  String getResourceDescriptor();

  void setResourceDescription(String descriptor);

  <T> void setAttachment( T attachment);

  <T> T getAttachment();

  boolean hasSSLSupport();

  SSLSession getSSLSession() throws IllegalArgumentException;
  
  void addEventListener(SocketEventType messageType, ISocketEventHandler handler);
  
  void dispatchEvent(SocketEventType messageType);
  
  ISocketListener getSocketListener();
  
  ISocketApplication getSocketApplication();
  
  boolean hasSocketApplication();
  
  boolean hasSocketWrapper();
  
  void setSocketApplication(ISocketApplication application);
  
  void attachSocketWrapper(ISocketWrapper socketWrapper);
  
  void acceptConnection();
  
  ISocketWrapper getSocketWrapper();
  
  void clearBuffers();
  
  int getOutQueueSize();
  
  /**
   * Exposes the inbound queue of ByteBuffers itself, so callers share it with the connection.
   */
  BlockingQueue<ByteBuffer> getInQueue();

}
