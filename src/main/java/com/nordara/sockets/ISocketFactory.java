/*
 * Creates connections bound to a SocketAdapter listener from one draft or a list of drafts.
 */
package com.nordara.sockets;

import com.nordara.sockets.drafts.Draft;

import java.util.List;

public interface ISocketFactory {

  ISocketConnection createSocket(SocketAdapter listener, Draft draft);

  ISocketConnection createSocket(SocketAdapter listener, List<Draft> drafts);

}
