/*
 * Handles the first command of each RTMP connection. It checks for an AMF0 connect, splits the
 * query off the app name and looks up the application. It then builds AuthData from whichever
 * credentials the query carries and, when the application has authorization enabled, asks it to
 * authorize. A refusal goes out through reject; an accepted connect is handed to an
 * RTMPDefaultWrapper. The challenge map is shared by all connections because the challenge and the
 * answer arrive on different connections.
 */
package com.nordara.storm.controller;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.protocols.rtmp.amf.Amf0Object;
import com.nordara.sockets.protocols.rtmp.enums.RTMPFrameType;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.sockets.protocols.rtmp.framing.RTMPCommandAMF0Frame;
import com.nordara.storm.server.ApplicationManager;
import com.nordara.storm.server.sockets.rtmp.builders.RTMPAuthFrameBuilder;
import com.nordara.storm.server.sockets.wrappers.RTMPDefaultWrapper;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.authorization.AuthData;
import com.nordara.storm.streaming.authorization.AuthMethod;
import com.nordara.utilities.charset.RandomStringGenerator;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Takes the AMF0 "connect" of a new RTMP connection. The application name may carry the client's
 * credentials as a query ("live?token=abc", "live?username=u&password=p", or the Adobe
 * "live?authmod=adobe&user=u[&challenge=c&response=r&opaque=o]"). An unknown application, or
 * credentials the application refuses, get a reject frame and the connection is closed; otherwise
 * an RTMPDefaultWrapper serves the connection from then on.
 */
public class RTMPController {

    /**
     * Null until initialize runs, so initialize must be called before any connect is handled.
     */
    private static Logger logger;

    /**
     * Adobe challenges handed out, by opaque. The client answers on a new connection.
     */
    private static final ConcurrentHashMap<String, AuthData> adobeChallenges = new ConcurrentHashMap<>();

    public static void initialize() {
        logger = LogManager.getLogger(RTMPController.class);
    }

    public static void onConnectPackage(ISocketConnection socketConnection, IRTMPFrame frame) {
        // Any other frame returns with no effect; command element 0 is the command name and
        // element 2 is the object that holds "app".
        if (frame.getRTMPFrameType() != RTMPFrameType.COMMAND_AMF0 || !"connect".equals(((RTMPCommandAMF0Frame) frame).getCommand().get(0)))
            return;

        // String.valueOf turns a missing "app" entry into the text "null", which is then looked up
        // like any other name.
        String appName = String.valueOf(((Amf0Object) ((RTMPCommandAMF0Frame) frame).getCommand().get(2)).get("app"));
        HashMap<String, String> query = new HashMap<>();
        if (appName.indexOf('?') >= 0) {
            // Each pair splits at its first '=': "a=b=c" gives key a and value "b=c", a bare
            // "flag" gives an empty value, and a repeated key keeps its last value.
            for (String pair : appName.substring(appName.indexOf('?') + 1).split("&"))
                query.put(pair.split("=", 2)[0], pair.indexOf('=') >= 0 ? pair.split("=", 2)[1] : "");
            // Only the text before the first '?' names the application, so "live?token=abc" looks
            // up "live".
            appName = appName.substring(0, appName.indexOf('?'));
        }

        IApplication application = ApplicationManager.get(appName);
        if (application == null) {
            logger.warn("Connection refused, no application \"" + appName + "\": " + socketConnection.getTrueSocketAddress());
            reject(socketConnection, RTMPAuthFrameBuilder.createAMF0ConnectRejectResult(3, 0, "[ AccessManager.Reject ] : [ code=404 application not found: " + appName + " ] : "));
            return;
        }

        // A query without credentials keeps this empty AuthData, whose method leads to the default
        // reject case below.
        AuthData authData = new AuthData();
        // The checks run in this order, so a query that has both a token and a username is treated
        // as a token login.
        if (query.containsKey("token"))
            authData = new AuthData(query.get("token"));
        else if (query.containsKey("username"))
            authData = new AuthData(query.get("username"), query.get("password"), AuthMethod.CREDENTIALS);
        else if ("adobe".equals(query.get("authmod")) && query.containsKey("response")) {
            // remove makes each opaque usable once; an unknown or reused opaque gives a null salt,
            // and the application decides with that.
            AuthData challenge = adobeChallenges.remove(String.valueOf(query.get("opaque")));
            authData = new AuthData(query.get("user"), challenge != null ? challenge.getSalt() : null, query.get("challenge"), query.get("opaque"), query.get("response"));
        } else if ("adobe".equals(query.get("authmod"))) {
            // Second step: the client names its user and gets the salt, challenge and opaque.
            AuthData challenge = new AuthData(query.get("user"), RandomStringGenerator.generateString(8), RandomStringGenerator.generateString(8), RandomStringGenerator.generateString(8), null);
            // Salt, challenge and opaque are three separate eight-character random strings, all
            // sent back in this reject.
            adobeChallenges.put(challenge.getOpaque(), challenge);
            reject(socketConnection, RTMPAuthFrameBuilder.createAMF0ConnectAdobeReject2Frame(3, 0, challenge.getUsername(), challenge.getSalt(), challenge.getChallenge(), challenge.getOpaque()));
            return;
        }

        boolean isAuthorized = false;
        // With authorization disabled, the connect is accepted whatever the query held, and
        // isAuthorized stays false.
        if (application.getRTMPControllerSettings().getAuthSettings().getIfEnabled()) {
            isAuthorized = application.makePublishAuthorization(authData, null, socketConnection.getTrueSocketAddress());
            if (!isAuthorized) {
                logger.warn("Connection to \"" + appName + "\" not authorized (" + authData.getAuthMethod() + "): " + socketConnection.getTrueSocketAddress());
                // The reject is chosen by the method the client used; a connect without
                // credentials falls to the default case.
                switch (authData.getAuthMethod()) {
                    case TOKEN:
                        reject(socketConnection, RTMPAuthFrameBuilder.createAMF0ConnectTokenReject1Frame(3, 0));
                        break;
                    case CREDENTIALS:
                        reject(socketConnection, RTMPAuthFrameBuilder.createAMF0ConnectCredentialsReject1Frame(3, 0));
                        break;
                    case ADOBE:
                        reject(socketConnection, RTMPAuthFrameBuilder.createAMF0ConnectRejectResult(3, 0, "[ AccessManager.Reject ] : [ authmod=adobe ] : ?reason=authfailed&opaque=" + authData.getOpaque()));
                        break;
                    default:
                        // First step of Adobe authentication: the client is told to authenticate.
                        reject(socketConnection, RTMPAuthFrameBuilder.createAMF0ConnectAdobeReject1Frame(3, 0));
                }
                return;
            }
        }

        // Reached when authorization is disabled or granted; the wrapper receives the AuthData and
        // the result before initiate.
        RTMPDefaultWrapper wrapper = new RTMPDefaultWrapper(socketConnection, application);
        wrapper.setAuthData(authData);
        wrapper.setIfAuthorized(isAuthorized);
        wrapper.initiate();
    }

    /**
     * The reject goes out before the close, on the calling thread.
     */
    private static void reject(ISocketConnection socketConnection, IRTMPFrame rejectFrame) {
        // Sending first lets the client receive the reason before the socket closes.
        socketConnection.sendFrame(rejectFrame);
        socketConnection.close();
    }
}
