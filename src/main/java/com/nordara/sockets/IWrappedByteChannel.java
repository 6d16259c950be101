package com.nordara.sockets;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

/**
 * A ByteChannel that may need extra read or write passes.
 */
public interface IWrappedByteChannel extends ByteChannel {

  public boolean isNeedWrite(); // signals the handling entity to write more bytes to the wrapped channel

  public void writeMore() throws IOException;

  /**
   * Pairs with readMore, as isNeedWrite pairs with writeMore.
   */
  public boolean isNeedRead();

  public int readMore (ByteBuffer buffer) throws IOException;

  public boolean isBlocking();

}
