/*
 * Drives a SmartRouter whose invokeCallback is overridden to record each chosen callback and its
 * parameters instead of running it. The first case checks a control-panel route with path
 * parameters and the fallback to the 404 action. The second case passes a proxy connection that
 * logs method names, to see what the router does with an unknown path when no 404 action is set.
 */
package com.nordara.urlrouter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.storm.controller.CPanelController;
import com.nordara.storm.controller.DefaultController;
import com.nordara.urlrouter.element.RouteCallback;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/**
 * The router as the server sets it up: control-panel routes with their parameters, and the 404
 * action; without one, an unknown path is closed.
 */
class SmartRouterTest {

	@Test
	void routesPathsToTheirActionsWithParametersAndUnknownPathsTo404() throws Exception {
		List<String> calls = new ArrayList<>();
		SmartRouter router = new SmartRouter() {
			@Override
			protected void invokeCallback(RouteCallback callback, ISocketConnection connection, HashMap<String, String> parameters,
					URLAddress address) {
				// TreeMap sorts the parameters by key, so the recorded text has a fixed order for
				// the assertion.
				calls.add(callback + " " + new TreeMap<>(parameters));
			}
		};
		router.setDefault404(new RouteCallback(DefaultController.class, "unknownAction"));
		CPanelController.initialize(router);

		router.proceed(null, new URLAddress(DataProtocol.HTTP, "localhost", "/cpanel/applications/live/streams/cam1/metadata"));
		router.proceed(null, new URLAddress(DataProtocol.HTTP, "localhost", "/nope"));
		// The app and stream names are taken from the path segments of the metadata route. The
		// unknown path gets the 404 callback with no parameters.
		assertEquals(List.of("CPVideoStream.streamMetadataAction {appName=live, streamName=cam1}", "DefaultController.unknownAction {}"),
				calls);
	}

	@Test
	void unknownPathWithout404IsClosed() throws Exception {
		List<String> calls = new ArrayList<>();
		// Every call on the proxy is logged by name and answered with null, so the assertion shows
		// that close is the only method the router calls.
		ISocketConnection connection = (ISocketConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ISocketConnection.class }, (proxy, method, arguments) -> {
					calls.add(method.getName());
					return null;
				});
		new SmartRouter().proceed(connection, new URLAddress(DataProtocol.HTTP, "localhost", "/nope"));
		assertEquals(List.of("close"), calls);
	}
}
