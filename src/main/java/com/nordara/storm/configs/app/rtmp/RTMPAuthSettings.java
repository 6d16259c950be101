/*
 * Reads RTMP publish authorization settings from an <Authorization> element, or takes them from
 * direct constructor arguments. The XML constructor first reads the enabled flag and the type, and
 * the type decides what else is read: LOCAL collects <auth> children into a map of PublishAuthItem
 * entries, REQUEST stores a request URL and secret, and any other type stores nothing more.
 * Callers then query the result through getters, and can add users or tokens afterwards.
 */
package com.nordara.storm.configs.app.rtmp;

import com.nordara.storm.configs.PublishAuthItem;
import com.nordara.storm.utilities.XMLParser;

import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RTMPAuthSettings {
    private boolean isEnabled;
    private RTMPAuthType sourceType;
    private String sourceTarget;
    private HashMap<String, PublishAuthItem>  authUserItems = new HashMap<>();
    private HashMap<String, PublishAuthItem> authTokenItems = new HashMap<>();
    private String requestURL;
    private String secret;

    public RTMPAuthSettings(NodeList nodeList){
        Node rtmpAuth = XMLParser.getNode("Authorization", nodeList);
        if(rtmpAuth != null){
            NodeList nodes = rtmpAuth.getChildNodes();
            // The flag is true only when the attribute text equals "true", ignoring case.
            isEnabled = XMLParser.getNodeAttr("enabled", rtmpAuth).equalsIgnoreCase("true");
            // String.valueOf turns a missing attribute into the text "null" before lowercasing, so
            // sourceTarget is never null on this path.
            sourceTarget = String.valueOf(XMLParser.getNodeAttr("sourceTarget", rtmpAuth)).toLowerCase();
            // authUserItems is created again here; the missing-element path and the three-argument
            // constructor keep the empty map of its field initializer.
            this.authUserItems = new HashMap<>();
            String tempSourceType = XMLParser.getNodeAttr("type", rtmpAuth).toLowerCase();
            // The type is matched after lowercasing, so "Local" and "LOCAL" both give LOCAL;
            // "file" or any other text falls to default.
            switch (tempSourceType) {
                case "request":
                    this.sourceType = RTMPAuthType.REQUEST;
                    break;
                case "local":
                    this.sourceType = RTMPAuthType.LOCAL;
                    break;
                case "global":
                    this.sourceType = RTMPAuthType.GLOBAL;
                    break;
                case "managed":
                    this.sourceType = RTMPAuthType.MANAGED;
                    break;
                default:
                    this.sourceType = RTMPAuthType.UNKNOWN;
                    // An unrecognized type turns authorization off even when enabled="true" was
                    // given.
                    this.isEnabled = false;
            }
            // GLOBAL and MANAGED keep only the type and flag; no child elements are read for them.
            if(isEnabled && sourceType == RTMPAuthType.LOCAL){
                for (int i = 0; i < nodes.getLength(); i++) {
                    if(nodes.item(i).getNodeName().equals("auth")){//Here we process each auth item
                        // Both username and password must be present; one <auth> element may also
                        // carry a token, which then adds a second entry.
                        if(XMLParser.getNodeAttr("username",nodes.item(i)) != null && XMLParser.getNodeAttr("password",nodes.item(i)) != null){
                            String username = String.valueOf(XMLParser.getNodeAttr("username",nodes.item(i)));
                            String password = String.valueOf(XMLParser.getNodeAttr("password",nodes.item(i)));
                            this.authUserItems.put(username, new PublishAuthItem(username, password));
                        }
                        if(XMLParser.getNodeAttr("token",nodes.item(i)) != null){
                            String token = String.valueOf(XMLParser.getNodeAttr("token",nodes.item(i)));
                            if(XMLParser.getNodeAttr("expire",nodes.item(i)) != null) {
                                // An expire value that does not parse as a long, such as "abc",
                                // leaves expire at 0 instead of failing the whole load.
                                long expire = 0;
                                try {
                                    expire = Long.valueOf(XMLParser.getNodeAttr("expire", nodes.item(i)));
                                } catch (NumberFormatException ignored) {}
                                // Tokens read from XML go into authUserItems keyed by the token
                                // text, so getAuthUserByName also finds them; a repeated key
                                // replaces the earlier entry.
                                this.authUserItems.put(token, new PublishAuthItem(token, expire));
                            }else{
                                this.authUserItems.put(token, new PublishAuthItem(token));
                            }
                        }
                    }
                }
            }else if(isEnabled && sourceType == RTMPAuthType.REQUEST){
                this.requestURL = XMLParser.getNodeValue("RequestURL", nodes);
                this.secret = XMLParser.getNodeValue("Secret", nodes);
            }
        }else{
            // With no <Authorization> element, sourceType, sourceTarget, requestURL and secret all
            // stay null.
            this.isEnabled = false;
        }
    }

    /**
     * Builds settings without XML. authUserItems and authTokenItems are created by their field
     * initializers.
     */
    public RTMPAuthSettings(boolean isEnabled, RTMPAuthType sourceType, String sourceTarget){
        // requestURL and secret are not set here and stay null.
        this.isEnabled = isEnabled;
        this.sourceType = sourceType;
        this.sourceTarget = sourceTarget;
    }

    public boolean getIfEnabled(){
        return this.isEnabled;
    }

    public RTMPAuthType getType(){
        return this.sourceType;
    }

    public String getSourceTarget(){
        return this.sourceTarget;
    }

    public void addAuthUser(String username, String password){
        this.authUserItems.put(username, new PublishAuthItem(username, password));
    }

    /**
     * Tokens added here go into authTokenItems, a map kept apart from authUserItems and not
     * returned by getAuthUserItems.
     */
    public void addAuthToken(String token){
        this.authTokenItems.put(token, new PublishAuthItem(token));
    }

    public void addAuthToken(String token, long expire){
        this.authTokenItems.put(token, new PublishAuthItem(token, expire));
    }

    public PublishAuthItem getAuthUserByName(String username){
        return this.authUserItems.get(username);
    }

    /**
     * Returns the live map, so changes made by the caller change these settings too.
     */
    public HashMap<String, PublishAuthItem> getAuthUserItems(){
        return this.authUserItems;
    }

    public String getRequestURL(){
        return this.requestURL;
    }

    public String getSecret(){
        return this.secret;
    }
}
