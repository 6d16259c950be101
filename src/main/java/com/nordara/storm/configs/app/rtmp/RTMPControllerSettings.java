/*
 * Reads RTMP controller options from an <RTMPController> element, or takes them from direct
 * constructor arguments. Five boolean switches cover publishing, overwriting, playback, keeping
 * client streams alive and playback authorization, and an RTMPAuthSettings object is built from
 * the same element's children.
 */
package com.nordara.storm.configs.app.rtmp;

import com.nordara.storm.utilities.XMLParser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RTMPControllerSettings {
    /**
     * Becomes true only once an element was read or the explicit constructor ran; it stays false
     * when <RTMPController> is missing.
     */
    private boolean isAvailable = false;

    private boolean allowStreamPublish, allowStreamOverwrite, allowClientPlayback, keepClientStreamsAlive, playbackAuthRequired;
    private RTMPAuthSettings authSettings;

    public RTMPControllerSettings(NodeList nodeList){
        Node rtmpController = XMLParser.getNode("RTMPController", nodeList);
        if(rtmpController != null) {
            NodeList nodes = rtmpController.getChildNodes();
            // Each flag is true only when its element text equals "true", ignoring case.
            this.allowStreamPublish = XMLParser.getNodeValue("AllowStreamPublish", nodes).equalsIgnoreCase("true");
            this.allowStreamOverwrite = XMLParser.getNodeValue("AllowStreamOverwrite", nodes).equalsIgnoreCase("true");
            this.allowClientPlayback = XMLParser.getNodeValue("AllowClientPlayback", nodes).equalsIgnoreCase("true");
            this.keepClientStreamsAlive = XMLParser.getNodeValue("KeepClientStreamsAlive", nodes).equalsIgnoreCase("true");
            this.playbackAuthRequired = XMLParser.getNodeValue("PlaybackAuthRequired", nodes).equalsIgnoreCase("true");
            // The <Authorization> element must be nested inside <RTMPController> to be found. If
            // the controller element is missing, authSettings stays null and getAuthSettings
            // returns null.
            this.authSettings = new RTMPAuthSettings(nodes);
            this.isAvailable = true;
        }
    }

    public RTMPControllerSettings(boolean allowStreamPublish, boolean allowStreamOverwrite, boolean allowClientPlayback, boolean keepClientStreamsAlive, boolean playbackAuthRequired, RTMPAuthSettings authSettings){
        this.allowStreamPublish = allowStreamPublish;
        this.allowStreamOverwrite = allowStreamOverwrite;
        this.allowClientPlayback = allowClientPlayback;
        this.keepClientStreamsAlive = keepClientStreamsAlive;
        this.playbackAuthRequired = playbackAuthRequired;
        this.authSettings = authSettings;
        this.isAvailable = true;
    }

    public boolean getIfAllowStreamPublish(){
        return allowStreamPublish;
    }

    public boolean getIfAllowStreamOverwrite(){
        return allowStreamOverwrite;
    }

    public boolean getIfAllowClientPlayback(){
        return allowClientPlayback;
    }

    public boolean getIfKeepClientStreamsAlive(){
        return keepClientStreamsAlive;
    }

    public RTMPAuthSettings getAuthSettings(){
        return authSettings;
    }

    public boolean getIfPlaybackAuthRequired(){
        return playbackAuthRequired;
    }
}
