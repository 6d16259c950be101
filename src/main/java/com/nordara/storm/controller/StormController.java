/*
 * Registers the player routes with the SmartRouter and dispatches each request by protocol. A
 * WebSocket on the player route gets a WSWrapper, and an HTTP request with a link parameter gets
 * an HLSPlaybackHarness. Anything else goes to DefaultController.unknownAction.
 */
package com.nordara.storm.controller;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.storm.server.sockets.wrappers.WSWrapper;
import com.nordara.storm.streaming.pipeline.harness.HLSPlaybackHarness;
import com.nordara.urlrouter.SmartRouter;
import com.nordara.urlrouter.URLAddress;
import com.nordara.urlrouter.URLScheme;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;

/**
 * Routes the web player: its WebSocket on "/storm" gets a WSWrapper, and the linking path that the
 * wrapper's HLSControlHarness hands out, "/storm_hls/v2/<app>/<key>.m3u8?link=…", gets the fMP4
 * stream over HTTP.
 */
public class StormController extends AbstractController implements ITrafficController {

    public static void initialize(SmartRouter router){
        // Assigns the logger field that this class takes from AbstractController.
        logger = LogManager.getLogger(StormController.class);
        // Both routes share one try, so if the first addRoute throws the second is skipped; the
        // error is only printed and initialize returns normally.
        try {
            router.addRoute(new URLScheme("/storm",                            StormController.class, "playerAction"));
            router.addRoute(new URLScheme("/storm_hls/v2/:appName/:streamKey", StormController.class, "hlsAction"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void playerAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address){
        // Nothing here keeps a reference to the new WSWrapper.
        if(socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS))
            new WSWrapper(socketConnection);
        else
            DefaultController.unknownAction(socketConnection, parameters, address);
    }

    /**
     * The link alone finds the control harness; the application and key in the path are for the
     * reader.
     */
    public static void hlsAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address){
        // Requires HTTP and a non-null link parameter; the link is passed on as its raw value, not
        // the decoded one.
        if(socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP) && address.hasParameters()
                && address.getParameters().get("link") != null)
            new HLSPlaybackHarness(socketConnection, address.getParameters().get("link").getRAWValue());
        else
            DefaultController.unknownAction(socketConnection, parameters, address);
    }
}
