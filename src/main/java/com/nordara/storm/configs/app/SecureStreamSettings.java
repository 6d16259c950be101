/*
 * Holds the secure stream options: an enabled flag, whether the viewer IP is checked, a password
 * and a token lifespan. They are given directly or read from a SecureStream element. When the
 * element is absent, the object stays disabled, with a null password and a lifespan of 0.
 */
package com.nordara.storm.configs.app;

import com.nordara.storm.utilities.XMLParser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SecureStreamSettings {
    private boolean isAvailable = false;

    private boolean isEnabled = false;
    private boolean checkViewerIP;
    private String password;
    private int tokenLifespan;

    /**
     * Sets every field and marks the settings available, unlike the XML constructor, which does so
     * only when the element exists.
     */
    public SecureStreamSettings(boolean isEnabled,
                           boolean checkViewerIP,
                           String password,
                           int tokenLifespan) {
        this.isEnabled = isEnabled;
        this.checkViewerIP = checkViewerIP;
        this.password = password;
        this.tokenLifespan = tokenLifespan;
        isAvailable = true;
    }

    public SecureStreamSettings(NodeList nodeList) {
        Node secureStreamHome = XMLParser.getNode("SecureStream", nodeList);

        if (secureStreamHome != null ) {
            NodeList nodes = secureStreamHome.getChildNodes();

            // The enabled attribute must exist, because equalsIgnoreCase is called on it.
            isEnabled = XMLParser.getNodeAttr("enabled", secureStreamHome).equalsIgnoreCase("true");
            // Stored as returned, without String.valueOf, so a missing Password stays a real null
            // rather than the text "null".
            password = XMLParser.getNodeValue("Password", nodes);
            // CheckViewerIP and TokenLifespan are required: a missing CheckViewerIP fails on
            // equalsIgnoreCase, and a missing or non-numeric TokenLifespan throws
            // NumberFormatException.
            checkViewerIP = XMLParser.getNodeValue("CheckViewerIP", nodes).equalsIgnoreCase("true");
            tokenLifespan = Integer.parseInt(XMLParser.getNodeValue("TokenLifespan", nodes));

            isAvailable = true;
        }
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public boolean isCheckViewerIP() {
        return checkViewerIP;
    }

    public String getPassword() {
        return password;
    }

    public int getTokenLifespan() {
        return tokenLifespan;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public void setCheckViewerIP(boolean checkViewerIP) {
        this.checkViewerIP = checkViewerIP;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setTokenLifespan(int tokenLifespan) {
        this.tokenLifespan = tokenLifespan;
    }
}
