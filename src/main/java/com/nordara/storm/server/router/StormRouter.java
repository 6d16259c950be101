/*
 * Hands each matched route callback to the shared worker pool as a RouterExecutor, except requests
 * whose first app segment is "cpanel", which run inline on the calling thread. When the pool
 * rejects the task, the setDefault503 callback answers the request.
 */
package com.nordara.storm.server.router;

import com.nordara.sockets.ISocketConnection;
import com.nordara.storm.server.ThreadPoolManager;
import com.nordara.storm.server.threads.executors.RouterExecutor;
import com.nordara.urlrouter.SmartRouter;
import com.nordara.urlrouter.URLAddress;
import com.nordara.urlrouter.element.RouteCallback;

import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StormRouter extends SmartRouter {
	private static Logger logger;
	
	/**
	 * Must be set before the pool can reject work, since the rejection handler calls it directly.
	 */
	private RouteCallback default503;
	
	public StormRouter(){
		logger = LogManager.getLogger(StormRouter.class);
	}
	
	public void setDefault503(RouteCallback callback){
		this.default503 = callback;
	}
	
	@Override
	protected void invokeCallback(RouteCallback callback,
			ISocketConnection socketConnection,
			HashMap<String, String> parameterMap, URLAddress address) {
		try{
			// A null or empty segment array skips this branch and goes to the pool.
			if(address.getAppSegments() != null && address.getAppSegments().length > 0 && address.getAppSegments()[0].equals("cpanel")){
				callback.invoke(socketConnection, parameterMap, address);
				return;
			}
			ThreadPoolManager.getWorkerThreads().execute(new RouterExecutor(callback, socketConnection, parameterMap, address));
		}catch(RejectedExecutionException e){
			logger.warn("Connection refused due to server overload");
			default503.invoke(socketConnection, parameterMap, address);
		}
	}
}
