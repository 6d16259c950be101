/*
 * Serves two control panel pages about the transcoding tasks held by FFMPEGManager.
 * transcodingAction lists each task in a table row with its source and target stream states and a
 * link to its output page. taskInfoAction shows the output lines of the task whose id comes from
 * the taskID parameter, in reverse of the queue's order. Both use the same protocol branch: HTTP
 * callers who pass checkIfAuthorized get a 200 HTML page built from CPanelBuilder's header,
 * navigation menu and footer, and HTTP callers who fail it get the auth packet. WebSocket callers
 * get a JSON error packet, and other protocols are closed. Stream names, keys, the task id and
 * output lines pass through escapeHtml before entering the page.
 */
package com.nordara.storm.cpanel;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.http.builders.HTTPResponseBuilder;
import com.nordara.sockets.protocols.websockets.enums.HTTPContentType;
import com.nordara.storm.Config;
import com.nordara.storm.controller.AbstractController;
import com.nordara.storm.controller.ITrafficController;
import com.nordara.storm.cpanel.builder.CPanelBuilder;
import com.nordara.storm.ffmpeg.FFMPEGManager;
import com.nordara.storm.ffmpeg.FFMPEGUnit;
import com.nordara.urlrouter.URLAddress;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class CPTranscoding extends AbstractController implements ITrafficController {

    /**
     * parameters and address are not read; the table reflects the task list as it is at the moment
     * of the request.
     */
    public static void transcodingAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {

        if(socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            // Authorization
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
            String ipAddress = socketConnection.getTrueSocketAddress();
            if(Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress)) {
                String header = CPanelBuilder.buildHeader("StormStreaming Server :: Control Panel :: Transcoding");
                String content = CPanelBuilder.buildNavMenu("transcoding");
                content += "<h1>Transcoding</h1>";
                content += "<hr>";

                content += "<h2>Transcoding Task</h2>";
                content += "<table>";
                content += "    <tr>";
                content += "        <th>ID</th>";
                content += "        <th>Application</th>";
                content += "        <th>Origin streamKey</th>";
                content += "        <th>Origin state</th>";
                content += "        <th>Target streamKey</th>";
                content += "        <th>Target state</th>";
                content += "        <th>Process</th>";
                content += "        <th>Output</th>";
                content += "    </tr>";

                // The list comes straight from FFMPEGManager; when it is empty, the table keeps
                // only its header row.
                CopyOnWriteArrayList<FFMPEGUnit> taskList = FFMPEGManager.getTasks();
                for(int i=0; i<taskList.size(); i++) {
                    content += "<tr>";
                        // Each row reads the unit's source and target stream. Application names
                        // and stream keys go through escapeHtml, while the ID, the two states and
                        // getIfAlive are inserted as their plain string form.
                        content += "<td>"+taskList.get(i).getID()+"</td>";
                        content += "<td>"+escapeHtml(taskList.get(i).getSourceStream().getApplication().getName())+"</td>";
                        content += "<td>"+escapeHtml(taskList.get(i).getSourceStream().getStreamKey())+"</td>";
                        content += "<td>"+taskList.get(i).getSourceStream().getState()+"</td>";
                        content += "<td>"+escapeHtml(taskList.get(i).getTargetStream().getStreamKey())+"</td>";
                        content += "<td>"+taskList.get(i).getTargetStream().getState()+"</td>";
                        content += "<td>"+taskList.get(i).getIfAlive()+"</td>";
                        // The link puts the task's ID at the end of /cpanel/transcoding/;
                        // taskInfoAction expects a numeric ID in its taskID parameter.
                        content += "<td><a href=\"/cpanel/transcoding/"+taskList.get(i).getID()+"\">[Output]</a></td>";
                    content += "</tr>";
                }
                content += "</table>";
                content += "<br><hr>";

                String footer = CPanelBuilder.buildFooter();
                ByteBuffer answer = HTTPResponseBuilder.createPacket((header+content+footer),200,HTTPContentType.TEXT_HTML);
                send(socketConnection, answer);
            } else {
                logger.warn("Unauthorized access: " + ipAddress);
                ByteBuffer answer = HTTPResponseBuilder.createAuthPacket();
                send(socketConnection, answer);
            }
        } else if(socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)) {
            logger.warn("Unsupported protocol - sending error");
            onWebSocket(socketConnection);
        } else {
            logger.warn("Unsupported protocol - closing connection");
            socketConnection.close();
        }
    }
    /**
     * Renders one task's output queue as escaped lines, or a "Task not found!" line; parameters
     * must be non-null because taskID is read from it.
     */
    public static void taskInfoAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        if(socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            // Authorization
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
            String ipAddress = socketConnection.getTrueSocketAddress();
            if(Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress)) {
                String header = CPanelBuilder.buildHeader("StormStreaming Server :: Control Panel :: Transcoding");
                String content = CPanelBuilder.buildNavMenu("transcoding");
                String taskID = parameters.get("taskID");
                // When taskID is absent, String.valueOf turns null into "null", so the heading
                // reads "Transcoding Task null Output:".
                content += "<h1>Transcoding Task "+escapeHtml(taskID)+" Output:</h1>";
                content += "<hr>";

                // A taskID that is missing, not a decimal int or unknown gives the "Task not
                // found!" line.
                FFMPEGUnit unit = null;
                try {
                    // Integer.parseInt throws NumberFormatException for null, "", " 7" or "7a",
                    // and the empty catch leaves unit null; "007" and "+7" both parse to 7.
                    unit = FFMPEGManager.getTaskByID(Integer.parseInt(taskID));
                } catch (NumberFormatException e) {
                }
                if(unit!=null) {
                    // The queue is copied into a new list before reversing, so the unit's own
                    // queue keeps its order; for example, a queue a, b, c prints c, b, a.
                    List<String> list = new ArrayList<String>(unit.getOutputQueue());
                    Collections.reverse(list);
                    for(String element : list) {
                        // Each line is escaped and followed by <br>; an empty queue leaves only
                        // the heading on the page.
                        content += "<span>"+escapeHtml(element)+"</span><br>";
                    }
                } else {
                    content += "<span>Task not found!</span>";
                }

                String footer = CPanelBuilder.buildFooter();
                ByteBuffer answer = HTTPResponseBuilder.createPacket((header+content+footer),200,HTTPContentType.TEXT_HTML);
                send(socketConnection, answer);
            } else {
                logger.warn("Unauthorized access: " + ipAddress);
                ByteBuffer answer = HTTPResponseBuilder.createAuthPacket();
                send(socketConnection, answer);
            }
        } else if(socketConnection.getDraft().getProtocolType().equals(DataProtocol.WEBSOCKETS)) {
            logger.warn("Unsupported protocol - sending error");
            onWebSocket(socketConnection);
        } else {
            logger.warn("Unsupported protocol - closing connection");
            socketConnection.close();
        }
    }
    /**
     * Sends the JSON text {"packetType":"error","data":{"description":"Action is not supported"}}
     * and leaves the connection open; both actions' WebSocket branches use it.
     */
    private static void onWebSocket(ISocketConnection socketConnection) {
        // Create packet data block
        JSONObject dataBlock = new JSONObject();
        dataBlock.put("description", "Action is not supported");
        // Create packet
        JSONObject packetBlock = new JSONObject();
        packetBlock.put("packetType", "error");
        packetBlock.put("data", dataBlock);
        // Send packet
        socketConnection.send(packetBlock.toString());
    }
    /**
     * Replaces the five HTML-special characters with entities, so text is safe to place in element
     * content or in quoted attributes. A null value becomes "null" through String.valueOf.
     * Example: a<b & "c" gives a&lt;b &amp; &quot;c&quot;.
     */
    private static String escapeHtml(Object value) {
        String text = String.valueOf(value);
        // The builder's capacity starts at the input length and grows when a character expands
        // into an entity, for example one '&' becoming five characters.
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
