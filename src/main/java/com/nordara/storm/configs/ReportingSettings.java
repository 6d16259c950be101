package com.nordara.storm.configs;

/**
 * Reporting is available only when built through the three-argument constructor. The no-arg form
 * leaves reporting off, with null key, secret and users.
 */
public class ReportingSettings {
	private boolean isAvailable = false;
	private String apiKey;
	private String apiSecret;
	private ReportingUserItem[] reportingUserItem;
	
	public ReportingSettings(String apiKey, String apiSecret, ReportingUserItem[] reportingUserItem) {
		this.apiKey = apiKey;
		this.apiSecret = apiSecret;
		this.reportingUserItem = reportingUserItem;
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
}
