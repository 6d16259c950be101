/*
 * Reads the cloud API connection settings from configuration XML through XMLParser. All values are
 * fixed at construction and exposed only through getters.
 */
package com.nordara.storm.configs.app;

import com.nordara.storm.utilities.XMLParser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Address and access token of the cloud REST API, read from an optional "CloudAPISettings"
 * element: &lt;CloudAPISettings host="..." port="..." isSSL="..."&gt;&lt;Token&gt;...&lt;/Token&gt;&lt;/CloudAPISettings&gt;.
 * All fields keep their defaults when the element is absent.
 */
public class CloudAPISettings {
	private String hostname;
	private int port;
	private boolean isSSL;
	private String token;

	public CloudAPISettings(NodeList nodeList) {
		// The element is searched only among the given nodes; the defaults are null hostname and
		// token, port 0 and isSSL false.
		Node cloudAPIHome = XMLParser.getNode("CloudAPISettings", nodeList);

		if (cloudAPIHome != null) {
			hostname = XMLParser.getNodeAttr("host", cloudAPIHome);
			// A non-numeric port attribute makes parseInt throw NumberFormatException out of the
			// constructor.
			port = Integer.parseInt(XMLParser.getNodeAttr("port", cloudAPIHome));
			// Boolean.valueOf is true only for "true" in any letter case; any other text, or null,
			// gives false.
			isSSL = Boolean.valueOf(XMLParser.getNodeAttr("isSSL", cloudAPIHome));
			token = String.valueOf(XMLParser.getNodeValue("Token", cloudAPIHome.getChildNodes()));
		}
	}

	public String getHostname() {
		return hostname;
	}

	public int getPort() {
		return port;
	}

	public boolean isSSL() {
		return isSSL;
	}

	public String getToken() {
		return token;
	}
}
