/*
 * Jackson-bound pair of a Cloud and a Stream, read from or written to the JSON properties "cloud"
 * and "stream"; both stay null until set, and StreamListResponse carries a list of these.
 */
package com.nordara.storm.cloud.api.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.nordara.storm.cloud.models.Cloud;
import com.nordara.storm.cloud.models.Stream;

public class StreamResponse {
    @JsonProperty("cloud")
    private Cloud cloud;

    @JsonProperty("stream")
    private Stream stream;

    public Cloud getCloud() {
        return cloud;
    }

    public void setCloud(Cloud cloud) {
        this.cloud = cloud;
    }

    public Stream getStream() {
        return stream;
    }

    public void setStream(Stream stream) {
        this.stream = stream;
    }
}
