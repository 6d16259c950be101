/*
 * Holds connection details for a message broker, read from a CloudMQTTSettings element. Host, port
 * and isSSL come from attributes; the credentials, pool size, exchange, vhost and three
 * frequencies come from child elements. When the element is absent, the strings stay null, the
 * ints stay 0, isSSL is false and the three frequencies keep their default of 1.
 */
package com.nordara.storm.configs.app;

import com.nordara.storm.utilities.XMLParser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CloudMQTTSettings {
	/**
	 * Becomes true only when the element exists and every field before it parses without throwing.
	 */
	private boolean isAvailable = false;

	private String hostname;
	private int port;
	private String username;
	private String password;
	private int channelPoolSize;
	private String exchangeName;
	private String vhost;
	private boolean isSSL;
	/**
	 * These defaults of 1 survive only when the element is absent, because all three are
	 * overwritten from required child elements.
	 */
	private int reportFrequency = 1;
	private int usageStatsFrequency = 1;
	private int streamStatsFrequency = 1;

	public CloudMQTTSettings(NodeList nodeList) {
		Node cloudMQTTHome = XMLParser.getNode("CloudMQTTSettings", nodeList);

		if (cloudMQTTHome != null) {
			NodeList nodes = cloudMQTTHome.getChildNodes();
			hostname = XMLParser.getNodeAttr("host", cloudMQTTHome);
			// Integer.parseInt throws NumberFormatException on a missing or non-numeric port,
			// which also aborts the enclosing ApplicationSettings constructor.
			port = Integer.parseInt(XMLParser.getNodeAttr("port", cloudMQTTHome));
			// Boolean.valueOf gives true only for "true" in any letter case; any other text, or
			// null, gives false.
			isSSL = Boolean.valueOf(XMLParser.getNodeAttr("isSSL", cloudMQTTHome));
			// String.valueOf turns a missing value into the four-letter text "null" rather than a
			// null reference, so callers cannot test these strings for null.
			username = String.valueOf(XMLParser.getNodeValue("Username", nodes));
			password = String.valueOf(XMLParser.getNodeValue("Password", nodes));
			channelPoolSize = Integer.valueOf(XMLParser.getNodeValue("ChannelPoolSize", nodes));
			exchangeName = String.valueOf(XMLParser.getNodeValue("ExchangeName", nodes));
			vhost = String.valueOf(XMLParser.getNodeValue("VHost", nodes));
			// The element names are singular ("UsageStatFrequency"), unlike the getters. All three
			// frequencies are required integers.
			usageStatsFrequency = Integer.parseInt(XMLParser.getNodeValue("UsageStatFrequency", nodes));
			streamStatsFrequency = Integer.parseInt(XMLParser.getNodeValue("StreamStatFrequency", nodes));
			reportFrequency = Integer.parseInt(XMLParser.getNodeValue("ReportFrequency", nodes));

			isAvailable = true;
		}
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getChannelPoolSize() {
		return channelPoolSize;
	}

	public void setChannelPoolSize(int channelPoolSize) {
		this.channelPoolSize = channelPoolSize;
	}

	public String getExchangeName() {
		return exchangeName;
	}

	public int getReportFrequency() {
		return reportFrequency;
	}

	public int getUsageStatsFrequency() {
		return usageStatsFrequency;
	}

	public int getStreamStatsFrequency() {
		return streamStatsFrequency;
	}

	public void setExchangeName(String exchangeName) {
		this.exchangeName = exchangeName;
	}

	public boolean isSSL() {
		return isSSL;
	}

	public void setSSL(boolean SSL) {
		isSSL = SSL;
	}

	public String getVhost() {
		return vhost;
	}

	@Override
	public String toString() {
		return "hostname: " + hostname + " | port: " + port
				+ " | isSSL: " + isSSL + " | username: " + username
				+ " | password: " + password + " | exchangeName: "
				+ exchangeName + " | vhost: " + vhost;

	}
}
