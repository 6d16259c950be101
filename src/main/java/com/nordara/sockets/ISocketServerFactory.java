/*
 * Server-side factory whose createSocket overloads narrow the result to SocketConnectionImpl. It
 * also wraps an accepted SocketChannel and its SelectionKey into a ByteChannel, and can be closed.
 */
package com.nordara.sockets;

import com.nordara.sockets.drafts.Draft;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.List;

public interface ISocketServerFactory extends ISocketFactory {

  @Override
  SocketConnectionImpl createSocket(SocketAdapter listener, Draft draft);

  @Override
  SocketConnectionImpl createSocket(SocketAdapter listener, List<Draft> drafts);

   /**
    * Wrapping is declared to throw IOException.
    */
   ByteChannel wrapChannel(SocketChannel channel, SelectionKey key)
      throws IOException;

   void close();

}
