/*
 * Jackson model of one image variant; Stream.getImage picks an entry only when its name and size
 * both match exactly.
 */
package com.nordara.storm.cloud.models;

/**
 * One stored size of a stream image: name is the image's name (a stream's thumbnail names one),
 * size is "WIDTHxHEIGHT", path is where it is served.
 */
public class Image {
    private String name;
    private String size;
    private String path;

    public Image() {

    }

    public String getName() {
        return name;
    }

    public String getSize() {
        return size;
    }

    public String getPath() {
        return path;
    }
}
