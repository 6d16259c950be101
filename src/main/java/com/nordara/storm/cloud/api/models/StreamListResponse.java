/*
 * Jackson-bound wrapper whose single JSON property "list" holds StreamResponse entries; the list
 * stays null until set or deserialized.
 */
package com.nordara.storm.cloud.api.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class StreamListResponse {
    @JsonProperty("list")
    private List<StreamResponse> list;

    public List<StreamResponse> getList() {
        return list;
    }

    public void setList(List<StreamResponse> list) {
        this.list = list;
    }
}
