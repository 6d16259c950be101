/*
 * Jackson model of a stream's countdown with value equality, so Stream.equals notices a change to
 * the flag, the start date or the timezone.
 */
package com.nordara.storm.cloud.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.Objects;

/**
 * A stream's countdown: when isCountdown is set, players count down to startDate, shown in
 * timezone. A new Countdown is off.
 */
public class Countdown {
    /**
     * Without the explicit name, Jackson would bind the isCountdown() getter to a property called
     * "countdown", and the JSON key "isCountdown" would not be read.
     */
    @JsonProperty(value = "isCountdown")
    private boolean isCountdown;

    private Date startDate;
    private String timezone;

    public Countdown() {

    }

    public boolean isCountdown() {
        return isCountdown;
    }

    public Date getStartDate() {
        return startDate;
    }

    public String getTimezone() {
        return timezone;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Countdown countdown = (Countdown) o;
        return isCountdown == countdown.isCountdown &&
                Objects.equals(startDate, countdown.startDate) &&
                Objects.equals(timezone, countdown.timezone);
    }

    @Override
    public int hashCode() {
        return Objects.hash(isCountdown, startDate, timezone);
    }
}
