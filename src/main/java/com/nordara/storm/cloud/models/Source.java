/*
 * Jackson model of a PULL stream's origin with value equality over all four fields. Two sources
 * are equal only when id, host, application and stream name all match, and a null field equals
 * only null.
 */
package com.nordara.storm.cloud.models;

import java.util.Objects;

/**
 * Where a PULL stream comes from: the RTMP server (host, as "rtmp://host:port"), its application
 * and the stream name on it.
 */
public class Source {
    /**
     * Boxed, so an absent id stays null rather than 0 and still takes part in equals.
     */
    private Integer id;
    private String host;
    private String applicationName;
    private String streamName;

    public Source() {

    }

    public Integer getId() {
        return id;
    }

    public String getHost() {
        return host;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getStreamName() {
        return streamName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Source source = (Source) o;
        return Objects.equals(id, source.id) &&
                Objects.equals(host, source.host) &&
                Objects.equals(applicationName, source.applicationName) &&
                Objects.equals(streamName, source.streamName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, host, applicationName, streamName);
    }
}
