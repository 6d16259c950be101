/*
 * Describes one transcoding preset: name, suffix, video size, video and audio bitrate, key frame
 * interval, and the encoder preset, profile and tune strings. The Node constructor reads all of
 * these from a preset XML element. The six-argument constructor sets only the name, suffix,
 * bitrates and size, and the empty constructor leaves every field at its default.
 */
package com.nordara.storm.configs;

import com.nordara.storm.utilities.XMLParser;

import org.w3c.dom.Node;

public class TranscoderPresetItem {
    private String name;
    private String suffix;

    private int videoBitrate;
    private int audioBitrate;

    private int keyFrameInterval;

    private String CPUUsagePreset;
    private String encodingProfile;
    private String tune;

    private int videoWidth;
    private int videoHeight;


    /**
     * Expects Resolution and Bitrate children with numeric attributes, plus KeyFrameInterval,
     * CPUUsagePreset, Profile and Tune children that contain text. A non-numeric value makes
     * parseInt throw NumberFormatException, which aborts construction.
     */
    public TranscoderPresetItem(Node node) {
        name = XMLParser.getNodeAttr("name", node);
        suffix = XMLParser.getNodeAttr("suffix", node);

        Node resolutionNode = XMLParser.getNode("Resolution", node.getChildNodes());
        // Attributes are parsed as plain integers, so width="1280" gives 1280, while a unit suffix
        // such as "1280px" throws.
        videoWidth = Integer.parseInt(XMLParser.getNodeAttr("width", resolutionNode));
        videoHeight = Integer.parseInt(XMLParser.getNodeAttr("height", resolutionNode));

        Node bitrateNode = XMLParser.getNode("Bitrate", node.getChildNodes());
        videoBitrate = Integer.parseInt(XMLParser.getNodeAttr("video", bitrateNode));
        audioBitrate = Integer.parseInt(XMLParser.getNodeAttr("audio", bitrateNode));

        // The element's first child is taken as its text, so a KeyFrameInterval element containing
        // 60 gives 60.
        keyFrameInterval = Integer.parseInt(XMLParser.getNode("KeyFrameInterval", node.getChildNodes()).getFirstChild().getNodeValue());
        CPUUsagePreset = XMLParser.getNode("CPUUsagePreset", node.getChildNodes()).getFirstChild().getNodeValue();
        encodingProfile = XMLParser.getNode("Profile", node.getChildNodes()).getFirstChild().getNodeValue();

        tune = XMLParser.getNode("Tune", node.getChildNodes()).getFirstChild().getNodeValue();
    }

    /**
     * Leaves keyFrameInterval at 0 and the three encoder strings null.
     */
    public TranscoderPresetItem(String name, String suffix, int videoBitrate, int audioBitrate, int videoWidth, int videoHeight) {
        this.name = name;
        this.suffix = suffix;

        this.videoBitrate = videoBitrate;
        this.audioBitrate = audioBitrate;

        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    public TranscoderPresetItem() {
    }

    public String getName() {
        return name;
    }

    public String getSuffix() {
        return suffix;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }


    public int getAudioBitrate() {
        return audioBitrate;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public String getCPUUsagePreset() {
        return CPUUsagePreset;
    }

    public String getEncodingProfile() {
        return encodingProfile;
    }

    public String getTune() {
        return tune;
    }
}
