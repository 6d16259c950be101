/*
 * Holds a DVR on/off flag and a cache size, given either directly or read from a DVRSettings
 * element. When the element is absent, DVR is off and the cache size is 0.
 */
package com.nordara.storm.configs.app;

import com.nordara.storm.utilities.XMLParser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DVRSettings {
	private boolean isAvailable = false;

	private boolean isEnabled;
	private int cacheSize;

	public DVRSettings(boolean isEnabled, int dataStreamCacheSize) {
		this.isEnabled = isEnabled;
		this.cacheSize = dataStreamCacheSize;
	}

	DVRSettings(NodeList nodeList) {
		Node dvrHome = XMLParser.getNode("DVRSettings", nodeList);

		if (dvrHome != null ) {
			NodeList nodes = dvrHome.getChildNodes();

			// The enabled attribute must exist, since equalsIgnoreCase is called on it; "TRUE"
			// also enables DVR.
			isEnabled = XMLParser.getNodeAttr("enabled", dvrHome).equalsIgnoreCase("true");
			// CacheSize is required and must parse as an int, otherwise NumberFormatException is
			// thrown.
			cacheSize = Integer.parseInt(XMLParser.getNodeValue("CacheSize", nodes));

			isAvailable = true;
		}
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public int getCacheSize() {
		return cacheSize;
	}

	public void setEnabled(boolean enabled) {
		isEnabled = enabled;
	}

	public void setCacheSize(int cacheSize) {
		this.cacheSize = cacheSize;
	}
}
