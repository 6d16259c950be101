/*
 * Describes one listening virtual host: host, port, SSL with certificate path and password, and
 * the data protocols it serves. Each constructor turns a comma-separated protocol string into a
 * DataProtocol array with filterProtocols, then builds a display label from that array, so the
 * array must exist before the label. The Node constructor reads the same values from XML and takes
 * certificate details only when isSSL is true. Every constructor assigns the logger first, because
 * filterProtocols uses it to warn about unknown names.
 */
package com.nordara.storm.configs;

import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.storm.utilities.XMLParser;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class VHostSettings {
    private String host;
    private int port;
    private boolean isSSL;
    private DataProtocol[] protocols;
    private String certificatePath;
    private String certificatePassword;
    private String labeledProtocols;
    private Logger logger;

    public VHostSettings(String host, int port, String rawProtocols, String certificatePath, String certificatePassword) {
        logger = LogManager.getLogger(VHostSettings.class);
        this.host = host;
        this.port = port;
        // Only this constructor marks the host as SSL; the three-argument one turns SSL off and
        // sets both certificate fields to null.
        this.isSSL = true;
        this.certificatePath = certificatePath;
        this.certificatePassword = certificatePassword;

        protocols = filterProtocols(rawProtocols);

        labeledProtocols = makeProtocolLabel(protocols);
    }

    public VHostSettings(String host, int port, String rawProtocols) {
        logger = LogManager.getLogger(VHostSettings.class);
        this.host = host;
        this.port = port;
        this.isSSL = false;
        this.certificatePath = null;
        this.certificatePassword = null;

        protocols = filterProtocols(rawProtocols);
        labeledProtocols = makeProtocolLabel(protocols);
    }

    public VHostSettings(Node node) {
        logger = LogManager.getLogger(VHostSettings.class);
        host = XMLParser.getNodeAttr("host", node);
        port = Integer.parseInt(XMLParser.getNodeAttr("port", node));
        // Boolean.valueOf returns true only for "true" in any letter case, so a missing or
        // misspelled value gives a host without SSL.
        isSSL = Boolean.valueOf(XMLParser.getNodeAttr("isSSL", node));
        Node protocolNode = XMLParser.getNode("Protocols", node.getChildNodes());
        NodeList protocolNodeList = protocolNode.getChildNodes();
        // The first child of Protocols is read as its text, for example "http, rtmp".
        String rawProtocols = protocolNodeList.item(0).getNodeValue();
        protocols = filterProtocols(rawProtocols);

        labeledProtocols = makeProtocolLabel(protocols);

        // Without SSL the certificate fields keep their default null.
        if (isSSL) {
            Node certNode = XMLParser.getNode("Certificate", node.getChildNodes());
            certificatePath = XMLParser.getNodeAttr("path", certNode);
            certificatePassword = XMLParser.getNodeAttr("password", certNode);
        }
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isSSL() {
        return this.isSSL;
    }

    public String getCertificatePath() {
        return certificatePath;
    }

    public String getCertificatePassword() {
        return certificatePassword;
    }

    public String getLabeledProtocols() {
        return labeledProtocols;
    }

    public DataProtocol[] getProtocols() {
        return protocols;
    }

    private DataProtocol[] filterProtocols(String rawProtocols) {
        ArrayList<DataProtocol> protocolList = new ArrayList<>();

        //Make low case, and erase everything except latin letters and commas
        rawProtocols = rawProtocols.toLowerCase();
        // Spaces and digits are stripped as well, so " RTMP , WebRTC" becomes "rtmp,webrtc", and a
        // name containing a digit or hyphen loses those characters.
        rawProtocols = rawProtocols.replaceAll("[^qwertyuiopasdfghjklzxcvbnm,]", "");
        // split drops trailing empty entries, but a doubled or leading comma, or an empty string,
        // yields an empty entry that is logged as unknown. A name listed twice is added twice.
        String[] tempProtocolList = rawProtocols.split(",");
        for (int i = 0; i < tempProtocolList.length; i++) {
            switch (tempProtocolList[i]) {
                case "http": {
                    protocolList.add(DataProtocol.HTTP);
                    break;
                }
                case "websockets": {
                    protocolList.add(DataProtocol.WEBSOCKETS);
                    break;
                }
                case "rtmp": {
                    protocolList.add(DataProtocol.RTMP);
                    break;
                }
                case "rtsp": {
                    protocolList.add(DataProtocol.RTSP);
                    break;
                }
                case "webrtc": {
                    protocolList.add(DataProtocol.WEBRTC);
                    break;
                }
                // Unknown names are logged and skipped, so the array can be shorter than the list
                // or empty.
                default: {
                    logger.warn("Unknown protocol: " + tempProtocolList[i] + " (misspell maybe?)");
                }
            }
        }

        // The array is sized to the recognized protocols only.
        DataProtocol[] finalProtList = new DataProtocol[protocolList.size()];

        for (int i = 0; i < protocolList.size(); i++) {
            finalProtList[i] = protocolList.get(i);
        }

        return finalProtList;
    }

    /**
     * Joins the protocols' toString forms with a comma and a space between neighbours, with no
     * trailing separator; an empty array gives an empty string.
     */
    private String makeProtocolLabel(DataProtocol[] protocolList) {
        String label = "";

        if (protocolList.length > 0) {
            for (int i = 0; i < protocolList.length; i++) {
                label += protocolList[i];
                if (i < (protocolList.length - 1)) {
                    label += ", ";
                }
            }
        }

        return label;
    }
}
