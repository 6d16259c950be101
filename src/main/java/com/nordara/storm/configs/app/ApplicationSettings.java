/*
 * Builds one application's configuration from an XML element. The name and type attributes are
 * read first, and the type text is mapped to an ApplicationType. The same child node list is then
 * handed to each settings class, and each one looks up its own element by name. The public
 * constructor is the XML path. The package-private constructor assembles the object from
 * ready-made settings and leaves the type, muxer, MQTT and cloud API settings null. Setters exist
 * only for the name, DVR and secure stream settings.
 */
package com.nordara.storm.configs.app;

import com.nordara.storm.configs.app.rtmp.RTMPControllerSettings;
import com.nordara.storm.streaming.applications.ApplicationType;
import com.nordara.storm.utilities.XMLParser;

import org.w3c.dom.Node;

public class ApplicationSettings {
	private String name;
	private ApplicationType type;
	private DVRSettings dvrSettings;
	private RecordingSettings recordingSettings;
	private SecureStreamSettings secureStreamSettings;
	private RTMPControllerSettings rtmpControllerSettings;
	private MP4MuxerSettings mp4MuxerSettings;
	private CloudMQTTSettings cloudMQTTSettings;
	private CloudAPISettings cloudAPISettings;
	private LiveTranscodingSettings liveTranscodingSettings;

	/**
	 * Only five settings objects are taken here, so type, mp4MuxerSettings, cloudMQTTSettings and
	 * cloudAPISettings stay null and their getters return null.
	 */
	ApplicationSettings(String name,
	                               RTMPControllerSettings rtmpControllerSettings,
	                               DVRSettings dvrSettings,
	                               SecureStreamSettings secureStreamSettings,
	                               RecordingSettings recordSettings, LiveTranscodingSettings liveTranscodingSettings) {
		this.name = name;
		this.rtmpControllerSettings = rtmpControllerSettings;
		this.dvrSettings = dvrSettings;
		this.secureStreamSettings = secureStreamSettings;
		this.recordingSettings = recordSettings;
		this.liveTranscodingSettings = liveTranscodingSettings;
	}

	public ApplicationSettings(Node node) {
		name = XMLParser.getNodeAttr("name", node);
		String applicationType = XMLParser.getNodeAttr("type", node);

		// toLowerCase is called on the attribute, so it must be non-null. Matching ignores case,
		// so "CloudOrigin" gives CLOUD_ORIGIN, while any unlisted text, such as "vod", gives
		// UNKNOWN.
		switch (applicationType.toLowerCase()) {
			case "live":
				this.type = ApplicationType.LIVE;
				break;
			case "edge":
				this.type = ApplicationType.EDGE;
				break;
			case "origin":
				this.type = ApplicationType.ORIGIN;
				break;
			case "cloudorigin":
				this.type = ApplicationType.CLOUD_ORIGIN;
				break;
			case "cloudedge":
				this.type = ApplicationType.CLOUD_EDGE;
				break;
			default:
				this.type = ApplicationType.UNKNOWN;
				break;
		}

		// Every settings class receives the full child list and finds its own element by name, so
		// the order of these calls does not matter. For the classes shown, a missing element
		// leaves that object at its defaults rather than null. A parse exception in any of them
		// aborts this constructor.
		secureStreamSettings = new SecureStreamSettings(node.getChildNodes());
		rtmpControllerSettings = new RTMPControllerSettings(node.getChildNodes());
		mp4MuxerSettings = new MP4MuxerSettings(node.getChildNodes());
		dvrSettings = new DVRSettings(node.getChildNodes());
		recordingSettings = new RecordingSettings(node.getChildNodes());
		cloudMQTTSettings = new CloudMQTTSettings(node.getChildNodes());
		cloudAPISettings = new CloudAPISettings(node.getChildNodes());
		liveTranscodingSettings = new LiveTranscodingSettings(node.getChildNodes());
	}

	public String getName() {
		return name;
	}

	public ApplicationType getType(){
		return this.type;
	}

	public DVRSettings getDvrSettings() {
		return dvrSettings;
	}

	public SecureStreamSettings getSecureStreamSettings() {
		return secureStreamSettings;
	}

	public RecordingSettings getRecordingSettings() {
		return recordingSettings;
	}

	public RTMPControllerSettings getRTMPControllerSettings() {
		return rtmpControllerSettings;
	}

	public MP4MuxerSettings getMP4MuxerSettings() {
		return mp4MuxerSettings;
	}

	public CloudMQTTSettings getCloudMQTTSettings() {
		return cloudMQTTSettings;
	}
	public CloudAPISettings getCloudAPISettings() {
		return cloudAPISettings;
	}

	public LiveTranscodingSettings getLiveTranscoderSettings() {
		return liveTranscodingSettings;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDvrSettings(DVRSettings dvrSettings) {
		this.dvrSettings = dvrSettings;
	}

	public void setSecureStreamSettings(SecureStreamSettings secureStreamSettings) {
		this.secureStreamSettings = secureStreamSettings;
	}
}
