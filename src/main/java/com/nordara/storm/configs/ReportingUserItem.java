/*
 * Report target holding a phone number, a log4j threshold level and the time of its last report.
 * The time starts at 0 and changes only through setLastReportTime.
 */
package com.nordara.storm.configs;

import org.apache.logging.log4j.Level;

/**
 * One SMS report target. Events at reportLevel or more severe are reported to it; an unknown level
 * name means FATAL only.
 */
public class ReportingUserItem {
    private final String phoneNumber;
    private final Level reportLevel;
    private long lastReportTime = 0;

    public ReportingUserItem(String phoneNumber, String reportLevel) {
        this.phoneNumber = phoneNumber;
        // Level.toLevel returns FATAL for a null or unrecognized name.
        this.reportLevel = Level.toLevel(reportLevel, Level.FATAL);
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Level getReportLevel() {
        return reportLevel;
    }

    public long getLastReportTime() {
        return lastReportTime;
    }

    public void setLastReportTime(long lastReportTime) {
        this.lastReportTime = lastReportTime;
    }
}
