/*
 * Serves the control panel's license page. licenseAction first branches on the connection's
 * protocol. For HTTP it checks the Authorization header and the true socket address against the
 * panel settings, then sends a 200 text/html page. That page joins the shared header, the
 * navigation menu with License marked, two tables read from Config and LicenseManager, and the
 * shared footer. An HTTP caller that fails the check gets the packet from createAuthPacket, a
 * WebSocket caller gets a JSON error packet from onWebSocket, and any other protocol has its
 * connection closed.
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
import com.nordara.storm.licensing.LicenseManager;
import com.nordara.urlrouter.URLAddress;

import java.nio.ByteBuffer;
import java.util.HashMap;

import org.json.JSONObject;

public class CPLicense extends AbstractController implements ITrafficController {

    /**
     * Route handler signature; parameters and address are not read here, since the page depends
     * only on current license state.
     */
    public static void licenseAction(ISocketConnection socketConnection, HashMap<String, String> parameters, URLAddress address) {
        if(socketConnection.getDraft().getProtocolType().equals(DataProtocol.HTTP)) {
            // Authorization
            String authorization = socketConnection.getDraft().getConnectionDataHeaders().getAuthorization();
            String ipAddress = socketConnection.getTrueSocketAddress();
            // Both values go to checkIfAuthorized; a false result skips building the page and
            // sends the auth packet instead.
            if(Config.getCPanelSettings().checkIfAuthorized(authorization, ipAddress)) {

                String header = CPanelBuilder.buildHeader("StormStreaming Server :: Control Panel :: License");
                // The key "license" makes buildNavMenu bold the License link; that menu also
                // carries the auto-refresh selector and its script.
                String content = CPanelBuilder.buildNavMenu("license");

                content += "<h1>License status</h1>";
                content += "<hr>";

                String expireDate;
                // A null expire date shows as "Unknown" instead of the text "null" that string
                // concatenation would produce.
                if(LicenseManager.getClientLicense().getExpireDate()!=null) expireDate = LicenseManager.getClientLicense().getExpireDate().toString();
                else expireDate = "Unknown";

                content += "<h2>License data</h2>";
                content += "<table>";
                content += "    <tr>";
                content += "        <th>License key</th>";
                content += "        <th>License status</th>";
                content += "    </tr>";
                content += "    <tr>";
                // The key comes from Config, while the state and limits below come from
                // LicenseManager at request time, so a page reload shows current values.
                content += "        <td>"+Config.getLicenseSettings().getLicenseKey()+"</td>";
                content += "        <td>"+ LicenseManager.getLicenseState()+"</td>";
                content += "    </tr>";
                content += "</table>";
                content += "<br><br>";
                content += "<h2>License capabilities</h2>";
                content += "<table>";
                content += "    <tr>";
                content += "        <th>Max broadcasts</th>";
                content += "        <th>Max viewers</th>";
                content += "        <th>Max transcoding tasks</th>";
                content += "    </tr>";
                content += "    <tr>";
                content += "        <td>"+LicenseManager.getClientLicense().getMaxStreams()+"</td>";
                content += "        <td>"+LicenseManager.getClientLicense().getMaxConnections()+"</td>";
                content += "        <td>"+LicenseManager.getClientLicense().getMaxTranscoding()+"</td>";
                content += "    </tr>";
                content += "</table>";
                content += "</table>";
                content += "<br><hr>";

                String footer = CPanelBuilder.buildFooter();
                // Header, content and footer together form one full HTML document, from the
                // DOCTYPE to the closing html tag.
                ByteBuffer answer = HTTPResponseBuilder.createPacket((header+content+footer),200, HTTPContentType.TEXT_HTML);
                send(socketConnection, answer);
            } else {
                // Only the address is logged, not the supplied credentials.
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
     * Sends {"packetType":"error","data":{"description":"Action is not supported"}} as text and
     * leaves the connection open.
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
}
