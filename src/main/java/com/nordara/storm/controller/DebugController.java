/*
 * Serves a /debug HTML page that lists each registered application with its streams. Every stream
 * entry shows its key, its state and the printed audio time chain, wrapped in the control panel
 * header and footer.
 */
package com.nordara.storm.controller;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.protocols.http.builders.HTTPResponseBuilder;
import com.nordara.sockets.protocols.websockets.enums.HTTPContentType;
import com.nordara.storm.cpanel.builder.CPanelBuilder;
import com.nordara.storm.server.ApplicationManager;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.urlrouter.SmartRouter;
import com.nordara.urlrouter.URLAddress;
import com.nordara.urlrouter.URLScheme;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;

public class DebugController extends AbstractController implements ITrafficController {

    public static void initialize(SmartRouter router){
        logger = LogManager.getLogger(DebugController.class);
        try {
            // The handler is named by string, so renaming htmlAction requires changing this route.
            router.addRoute(new URLScheme("/debug",   DebugController.class, "htmlAction"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The page is built in order of application and then stream: one <h2> per application, and
     * under it one <h3> heading and the audio time chain output per stream.
     */
    public static void htmlAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address){
        StringBuilder content = new StringBuilder("<h1>Debug</h1><hr>");
        for (IApplication application : ApplicationManager.getAsArray()) {
            content.append("<h2>").append(application.getName()).append("</h2>");
            for (IStreamPipeline stream : application.getStreamList()) {
                content.append("<h3>").append(stream.getStreamKey()).append(" (").append(stream.getState()).append(")</h3>");
                content.append(stream.getAudioTimeChain().print());
            }
        }
        String page = CPanelBuilder.buildHeader("Debug") + content + CPanelBuilder.buildFooter();
        // Sent with status 200 through the sender pool.
        send(socketConnection, HTTPResponseBuilder.createPacket(page, 200, HTTPContentType.TEXT_HTML));
    }
}
