/*
 * Holds recording options, given directly or read from a RecordingSettings element. The enabled
 * flag, SavePath and CacheSize are required. MaxStorageSize and RemoveOldFiles are optional and
 * keep 0 and false when missing.
 */
package com.nordara.storm.configs.app;

import com.nordara.storm.utilities.XMLParser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RecordingSettings {
	private boolean isAvailable = false;

	private boolean isEnabled;
	private String recordPath;
	private int cacheSize;
	/**
	 * 0 means no storage limit; getIfMaxStorageSize reports a limit only when this value is above
	 * 0.
	 */
	private int maxStorageSize = 0;
	private boolean removeOldFiles = false;


	/**
	 * This constructor leaves maxStorageSize at 0 and removeOldFiles at false.
	 */
	RecordingSettings(boolean isEnabled, String recordPath, int cacheSize) {
		this.isEnabled = isEnabled;
		this.recordPath = recordPath;
		this.cacheSize = cacheSize;
		isAvailable = true;
	}

	RecordingSettings(NodeList nodeList) {
		Node recordHome = XMLParser.getNode("RecordingSettings", nodeList);

		if (recordHome != null) {
			NodeList nodes = recordHome.getChildNodes();
			isEnabled = XMLParser.getNodeAttr("enabled", recordHome).equalsIgnoreCase("true");
			// A missing SavePath becomes the text "null" through String.valueOf.
			recordPath = String.valueOf(XMLParser.getNodeValue("SavePath", nodes));
			cacheSize = Integer.valueOf(XMLParser.getNodeValue("CacheSize", nodes));
			// A negative cache size is clamped, so -5 becomes 0.
			if (cacheSize < 0) {
				cacheSize = 0;
			}

			// Each optional value is looked up twice, once to test for presence and once to parse
			// it. A present but non-numeric MaxStorageSize still throws NumberFormatException.
			if(XMLParser.getNodeValue("MaxStorageSize", nodes) != null) {
				maxStorageSize = Integer.valueOf(XMLParser.getNodeValue("MaxStorageSize", nodes));
			}
			if(XMLParser.getNodeValue("RemoveOldFiles", nodes) != null) {
				removeOldFiles = Boolean.valueOf(XMLParser.getNodeValue("RemoveOldFiles", nodes));
			}

			isAvailable = true;
		}
	}

	public boolean getIfMaxStorageSize(){
		return maxStorageSize > 0;
	}

	public boolean getIfRemoveOldFiles(){
		return removeOldFiles;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public String getRecordPath() {
		return recordPath;
	}

	public int getCacheSize() {
		return cacheSize;
	}

	public int getMaxStorageSize() { return  maxStorageSize; }

	public void setEnabled(boolean enabled) {
		isEnabled = enabled;
	}

	public void setRecordPath(String recordPath) {
		this.recordPath = recordPath;
	}

	public void setCacheSize(int cacheSize) {
		this.cacheSize = cacheSize;
	}
}
