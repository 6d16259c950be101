/*
 * Provides fallback handlers for the home page, unknown actions and overload. Each checks the
 * connection's protocol: HTTP gets a control panel HTML page with a matching status, WebSockets
 * gets a JSON error packet, and any other protocol is logged and closed.
 */
package com.nordara.storm.controller;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.http.builders.HTTPResponseBuilder;
import com.nordara.sockets.protocols.websockets.enums.HTTPContentType;
import com.nordara.storm.cpanel.builder.CPanelBuilder;
import com.nordara.urlrouter.SmartRouter;
import com.nordara.urlrouter.URLAddress;

import java.nio.ByteBuffer;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.json.JSONObject;

public class DefaultController extends AbstractController implements ITrafficController {

    public static void initialize(SmartRouter router){
        // Registers no routes; it only sets the shared logger, so these handlers are reached by
        // name from elsewhere.
        logger = LogManager.getLogger(DefaultController.class);
    }

    /**
     * The WebSocket branch answers with an "Action not found" error packet, the same as
     * unknownAction.
     */
    public static void homeAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address){
        if(socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)){
            String header = CPanelBuilder.buildHeader("Storm Streaming Server");
            String content = "<h1>Storm Streaming Server</h1><hr>";
            String footer = CPanelBuilder.buildFooter();

            // The HTML page is the shared header, a title and the shared footer, sent with status
            // 200.
            ByteBuffer answer = HTTPResponseBuilder.createPacket(header + content + footer, 200, HTTPContentType.TEXT_HTML);
            send(socketConnection, answer);
        }else if(socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)) {
            //TODO: Add a websocket functionality
            JSONObject dataBlock = new JSONObject();
            dataBlock.put("description", "Action not found");
            JSONObject packetBlock = new JSONObject();
            packetBlock.put("packetType", "error");
            packetBlock.put("data", dataBlock);
            // The packet has the shape {"packetType":"error","data":{"description":...}}, which
            // all three handlers use.
            send(socketConnection, packetBlock.toString());
        }else{
            logger.warn("Unsupported protocol - closing connection");
            // Closed without any reply, since no response format is defined for other protocols.
            socketConnection.close();
        }
    }

    /**
     * Same three-way protocol split as homeAction, with a 404 page for HTTP.
     */
    public static void unknownAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address){
        if(socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            String header = CPanelBuilder.buildHeader("Action not found - 404");
            String content = "<h1>Action not found: 404</h1><hr>";
            String footer = CPanelBuilder.buildFooter();

            // Status 404 matches the page title.
            ByteBuffer answer = HTTPResponseBuilder.createPacket(header + content + footer, 404, HTTPContentType.TEXT_HTML);
            send(socketConnection, answer);
        }else if(socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)) {
            JSONObject dataBlock = new JSONObject();
            dataBlock.put("description", "Action not found");
            JSONObject packetBlock = new JSONObject();
            packetBlock.put("packetType", "error");
            packetBlock.put("data", dataBlock);
            send(socketConnection, packetBlock.toString());
        }else{
            logger.warn("Unsupported protocol - closing connection");
            socketConnection.close();
        }
    }

    /**
     * Same three-way protocol split, with a 503 page for HTTP.
     */
    public static void overloadAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address){
        if(socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            String header = CPanelBuilder.buildHeader("Service Unavailable - 503");
            String content = "<h1>Service Unavailable: 503</h1><hr>";
            String footer = CPanelBuilder.buildFooter();

            // Status 503 matches the page title.
            ByteBuffer answer = HTTPResponseBuilder.createPacket(header + content + footer, 503, HTTPContentType.TEXT_HTML);
            send(socketConnection, answer);
        }else if(socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)) {
            JSONObject dataBlock = new JSONObject();
            dataBlock.put("description", "Action not Unavailable");
            JSONObject packetBlock = new JSONObject();
            packetBlock.put("packetType", "error");
            packetBlock.put("data", dataBlock);
            // The WebSocket reply carries the error packet instead of a status code.
            send(socketConnection, packetBlock.toString());
        }else{
            logger.warn("Unsupported protocol - closing connection");
            socketConnection.close();
        }
    }
}
