/*
 * Holds two MP4 muxer flags, variable frame rate and key-frame compensation, given directly or
 * read from an MP4MuxerSettings element. When the element is absent, both flags stay false.
 */
package com.nordara.storm.configs.app;

import com.nordara.storm.utilities.XMLParser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MP4MuxerSettings {
	private boolean isAvailable = false;

	private boolean isVariableFPS;
	private boolean keyFrameCompensation;

	public MP4MuxerSettings(boolean isVariableFPS, boolean keyFrameCompensation) {
		this.isVariableFPS = isVariableFPS;
		this.keyFrameCompensation = keyFrameCompensation;

		isAvailable = true;
	}

	public MP4MuxerSettings(NodeList nodeList) {
		Node muxerSettingsHome = XMLParser.getNode("MP4MuxerSettings", nodeList);

		if (muxerSettingsHome != null) {
			NodeList nodes = muxerSettingsHome.getChildNodes();
			// Both child elements are required, since equalsIgnoreCase is called on each value.
			// Any text other than "true" in any case gives false.
			isVariableFPS = XMLParser.getNodeValue("VariableFPS", nodes).equalsIgnoreCase("true");
			keyFrameCompensation = XMLParser.getNodeValue("KeyFrameCompensation", nodes).equalsIgnoreCase("true");

			isAvailable = true;
		}
	}

	public boolean getIfVariableFPS() {
		return isVariableFPS;
	}

	public boolean getIfKeyFrameCompensation() {
		return keyFrameCompensation;
	}
}
