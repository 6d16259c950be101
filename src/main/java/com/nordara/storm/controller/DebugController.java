package com.nordara.storm.controller;

import com.nordara.sockets.ISocketConnection;
import com.nordara.urlrouter.SmartRouter;
import com.nordara.urlrouter.URLAddress;
import com.nordara.urlrouter.URLScheme;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;

public class DebugController extends AbstractController implements ITrafficController {

    /**
     * Maps "/debug" to htmlAction. A failing addRoute is printed and ignored.
     */
    public static void initialize(SmartRouter router){
        logger = LogManager.getLogger(DebugController.class);
        try {
            router.addRoute(new URLScheme("/debug",   DebugController.class, "htmlAction"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routed actions take this signature: connection, parameters and parsed address.
     */
    public static void htmlAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address){
    }
}
