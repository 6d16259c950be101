/*
 * Holds one license's limits (viewer connections, broadcast streams and concurrent transcoding)
 * plus an expiry date and a disabled flag, all as plain mutable state. LicenseReader fills an
 * instance through the setters after it verifies a signed license, and LicenseManager builds fixed
 * instances directly. The manager logs a limit of -1 as unlimited and installs an all-zero
 * instance when a license is rejected. isExpired needs an expiry date to have been set first.
 */
package com.nordara.storm.licensing;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ClientLicense {

	private int maxConnections;
	private int maxStreams;
	private int maxTranscoding;
	private Date expireDate;
	/**
	 * Set only through the five-argument constructor or setDisabled and read back with
	 * getIfDisabled; LicenseManager exits the process when it is true after reading the license
	 * file.
	 */
	private boolean isDisabled;

	/**
	 * Leaves every limit at 0, the expiry null and the flag false, so callers must set the fields
	 * before isExpired is used.
	 */
	public ClientLicense() {

	}

	/**
	 *
	 * @param maxConnections Max viewers connected to your Server
	 * @param maxStreams     Max broadcasters streaming content to your Server
	 */
	public ClientLicense(int maxConnections, int maxStreams) {
		// The transcoding limit stays 0 and the expiry stays null with this constructor.
		this.maxConnections = maxConnections;
		this.maxStreams = maxStreams;
	}

	/**
	 *
	 * @param maxConnections Max viewers connected to your Server
	 * @param maxStreams     Max broadcasters streaming content to your Server
	 * @param maxTranscoding Max concurrent transcoding streams
	 */
	public ClientLicense(int maxConnections, int maxStreams, int maxTranscoding) {
		this.maxConnections = maxConnections;
		this.maxStreams = maxStreams;
		this.maxTranscoding = maxTranscoding;
	}

	/**
	 *
	 * @param maxConnections Max viewers connected to your Server
	 * @param maxStreams     Max broadcasters streaming content to your Server
	 * @param maxTranscoding Max concurrent transcoding streams
	 * @param expireDate     Expire date for this software.
	 * @param isDisabled     Whether license is disabled or not
	 */
	public ClientLicense(int maxConnections, int maxStreams, int maxTranscoding, Date expireDate,
			boolean isDisabled) {
		this.maxConnections = maxConnections;
		this.maxStreams = maxStreams;
		this.expireDate = expireDate;
		this.maxTranscoding = maxTranscoding;
		this.isDisabled = isDisabled;
	}

	/**
	 *
	 * @return Expire date for this software
	 */
	public Date getExpireDate() {
		return expireDate;
	}

	/**
	 *
	 * @param expireDate Expire date for this software.
	 */
	public void setExpireDate(Date expireDate) {
		this.expireDate = expireDate;
	}

	/**
	 *
	 * @param expireDate Expire date for this software.
	 */
	public void setExpireDate(String expireDate) {
		try {
			// Parses local time as year-month-day hour:minute:second. A string that fails to parse
			// is only printed, and the previous expiry stays in place.
			this.expireDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(expireDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 *
	 * @return Max viewers
	 */
	public int getMaxConnections() {
		return maxConnections;
	}

	/**
	 *
	 * @param maxConnections Max viewers connected to your Server
	 */
	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}

	/**
	 *
	 * @param maxTranscoding Max concurrent transcoding streams
	 */
	public void setMaxTranscoding(int maxTranscoding) {
		this.maxTranscoding = maxTranscoding;
	}

	/**
	 *
	 * @return Max transcoding streams concurrently
	 */
	public int getMaxTranscoding() {
		return maxTranscoding;
	}

	/**
	 *
	 * @return Max concurrent broadcasters
	 */
	public int getMaxStreams() {
		return maxStreams;
	}

	/**
	 *
	 * @param maxStreams Max broadcasters streaming content to your Server
	 */
	public void setMaxStreams(int maxStreams) {
		this.maxStreams = maxStreams;
	}

	/**
	 * Checks if license has expired
	 *
	 * @return True if expired, false if not
	 */
	public boolean isExpired() {
		// Uses a strict comparison with the current clock, so a license still counts at the exact
		// millisecond of its expiry and is expired from the next one.
		return expireDate.getTime() < new Date().getTime();
	}

	/**
	 * 
	 * @param disabled Whether license is disabled or not
	 */
	public void setDisabled(boolean disabled) {
		this.isDisabled = disabled;
	}

	public boolean getIfDisabled() {
		return this.isDisabled;
	}

}
