/*
 * Routes /h5live/stream WebSocket connections to a video application's player path. The "url"
 * query parameter names the application and the "stream" parameter names the stream to play. Plain
 * HTTP requests get a 500 HTML page, and connections over other protocols are closed.
 */
package com.nordara.storm.controller;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.http.builders.HTTPResponseBuilder;
import com.nordara.sockets.protocols.websockets.enums.HTTPContentType;
import com.nordara.storm.cpanel.builder.CPanelBuilder;
import com.nordara.storm.server.ApplicationManager;
import com.nordara.storm.server.sockets.wrappers.WSWrapper;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.urlrouter.SmartRouter;
import com.nordara.urlrouter.URLAddress;
import com.nordara.urlrouter.URLScheme;

import java.nio.ByteBuffer;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;

public class H5liveController extends AbstractController implements ITrafficController {

    public static void initialize(SmartRouter router){
        // Replaces the logger shared by all controllers.
        logger = LogManager.getLogger(DefaultController.class);
        try {
            // The handler is named by string, so renaming wsAction requires changing this route.
            router.addRoute(new URLScheme("/h5live/stream",   H5liveController.class, "wsAction"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void wsAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address){
        // The endpoint only works over WebSockets, so a plain HTTP request gets an error page.
        if(socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            String header = CPanelBuilder.buildHeader("Incorrect Request Type");
            String content = "<h1>Incorrect Request Type: 500</h1><hr>";
            String footer = CPanelBuilder.buildFooter();

            ByteBuffer answer = HTTPResponseBuilder.createPacket(header + content + footer, 500, HTTPContentType.TEXT_HTML);
            send(socketConnection, answer);
        }else if(socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)) {
            // The url value is taken decoded and the stream name raw; an absent parameter gives
            // null.
            String url = address.hasParameters() && address.getParameters().get("url") != null ? address.getParameters().get("url").getDecodedValue() : null;
            String streamName = address.hasParameters() && address.getParameters().get("stream") != null ? address.getParameters().get("stream").getRAWValue() : null;
            // 1935 stays the port when the url carries none.
            int port = 1935;
            if(url != null && streamName != null){
                if(url.indexOf("rtmp://") == 0){
                    url = url.substring(7);
                }
                // tempUrl keeps the text before the port is cut off, and the application name is
                // taken from it.
                String tempUrl = url;
                // A port needs a '/' after it and must be numeric. For example, "host:1936/live"
                // gives port 1936 and url "host". Without a '/' after the ':' no port is read, and a
                // port that is no number closes the connection.
                if(url.indexOf(":") > 0 && url.indexOf("/") > url.indexOf(":")){
                    String tempPort = url.substring(url.indexOf(":")+1, url.indexOf("/"));
                    try {
                        port = Integer.valueOf(tempPort);
                    } catch (NumberFormatException e) {
                        socketConnection.closeConnection(500, "Incorrect port");
                        return;
                    }
                    url = url.substring(0, url.indexOf(":"));
                }
                String application = tempUrl.substring(tempUrl.lastIndexOf("/")+1);
                IApplication videoApplication = ApplicationManager.get(application);
                // An unknown application closes the connection with code 404.
                if(videoApplication == null){
                    socketConnection.closeConnection(404, "Unknown application");
                }else{
                    // Handed to the player's WebSocket path, playing "stream".
                    WSWrapper wrapper = new WSWrapper(socketConnection);
                    // play runs only when authorization returns true.
                    if(wrapper.authorize(videoApplication, null))
                        wrapper.play(streamName);
                }
            }else {
                // A missing url or stream closes the connection with code 500.
                socketConnection.closeConnection(500, "Missing parameters");
            }
        }else{
            logger.warn("Unsupported protocol - closing connection");
            socketConnection.close();
        }
    }
}
