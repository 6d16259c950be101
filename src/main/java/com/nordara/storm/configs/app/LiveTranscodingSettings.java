/*
 * Records whether live transcoding is enabled and the names of the presets listed under the
 * LiveTranscoding element. Presets can also be appended afterwards through addPresetName.
 */
package com.nordara.storm.configs.app;

import com.nordara.storm.utilities.XMLParser;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * represents "LiveTranscoding" element inside "Application" element inside conf file
 */
public class LiveTranscodingSettings {

	private boolean isEnabled = false;
	private Vector<String> enabledPresets = new Vector<>();

	public LiveTranscodingSettings() {
		isEnabled = false;
	}

	public LiveTranscodingSettings(NodeList nodeList) {
		Node transcodingNode = XMLParser.getNode("LiveTranscoding", nodeList);
		if (transcodingNode != null) {
			isEnabled = XMLParser.getNodeAttr("enabled", transcodingNode).equalsIgnoreCase("true");
			//getPresets
			NodeList presetListNodes = transcodingNode.getChildNodes();
			// Only direct children named exactly "Preset" are taken, so text and whitespace nodes
			// are skipped. Document order is kept, and duplicate names are kept too.
			for(int i = 0 ; i < presetListNodes.getLength() ; i++) {
				if(presetListNodes.item(i).getNodeName().equals("Preset")){
					String name = XMLParser.getNodeAttr("name", presetListNodes.item(i));
					enabledPresets.add(name);
				}
			}
		}
	}

	public void addPresetName(String presetName){
		enabledPresets.add(presetName);
	}

	/**
	 * Returns the internal Vector itself, so changes the caller makes show up in this object.
	 */
	public Vector<String> getEnabledPresets() {
		return enabledPresets;
	}

	public boolean isEnabled() {
		return isEnabled;
	}
}
