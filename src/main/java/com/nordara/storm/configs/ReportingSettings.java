package com.nordara.storm.configs;

/**
 * Reporting is available only when built through the four-argument constructor. The no-arg form
 * leaves reporting off, with null key, secret and users.
 */
public class ReportingSettings {
	private boolean isAvailable = false;
	private String apiKey;
	private String apiSecret;
	private ReportingUserItem[] reportingUserItem;
	private String smsEndpoint;
	
	public ReportingSettings(String apiKey, String apiSecret, ReportingUserItem[] reportingUserItem, String smsEndpoint) {
		this.apiKey = apiKey;
		this.apiSecret = apiSecret;
		this.reportingUserItem = reportingUserItem;
		this.smsEndpoint = smsEndpoint;
		this.isAvailable = true;
	}
	
	public ReportingSettings() {
	}
	
	public boolean isAvailable() {
		return isAvailable;
	}
	
	public String getAPIKey() {
		return apiKey;
	}
	
	public String getAPISecret() {
		return apiSecret;
	}
	
	public ReportingUserItem[] getReportingUserItem() {
		return reportingUserItem;
	}

	/**
	 * Base address of the SMS service ("http://host:port"), or null for the client's default.
	 */
	public String getSMSEndpoint() {
		return smsEndpoint;
	}
}
