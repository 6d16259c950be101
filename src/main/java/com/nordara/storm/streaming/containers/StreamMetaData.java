/*
 * Holds a stream's descriptive metadata, filled either from a name-to-value map by parse or
 * through setters. parse reads each known key, turns missing or unusable values into 0, 0.0 or
 * "Unknown", and then maps the numeric codec IDs to codec enums. setVideoCodec and setAudioCodec
 * go the other way, writing the ID that matches an enum, so ID and enum stay paired when they
 * change through those setters. copy duplicates the fields into a new instance.
 */
package com.nordara.storm.streaming.containers;

import com.nordara.storm.streaming.containers.types.AudioCodecType;
import com.nordara.storm.streaming.containers.types.VideoCodecType;

import java.util.HashMap;

public class StreamMetaData {
    private double duration;
    private int fileSize;
    private int width;
    private int height;
    /**
     * This is the numeric codec code read from the map or written by setVideoCodec; parse derives
     * videoCodec from it.
     */
    private int videoCodecID;
    private VideoCodecType videoCodec;
    /**
     * Nothing assigns this after declaration, so every instance, copies included, holds 90000.
     */
    private int videoTimeScale = 90000;
    private int videoDataRate;
    private double frameRate;
    /**
     * This is true when parse saw a non-zero frame rate; setFrameRate does not update it.
     */
    private boolean isFrameRateSpecified = false;
    private int audioCodecID;
    private AudioCodecType audioCodec;
    private int audioDataRate;
    /**
     * parse overwrites this default and sets 0 when the map has no usable audiosamplerate.
     */
    private int audioSampleRate = 48000;
    private int audioSampleSize; // bits
    private int audioChannels;
    private String encoderName;
    /**
     * Set only through setLegacyEncoder; parse and toString ignore it.
     */
    private String legacyEncoder;
    /**
     * Set only by assignVideoCodec for the three large codec IDs, and never reset to false on an
     * instance.
     */
    private boolean isExRTMP = false;

    /**
     * Every field is overwritten even when its key is absent, so reparsing a map with fewer keys
     * zeroes earlier values. Keys are matched exactly and case-sensitively.
     */
    public void parse(HashMap<String, Object> data) {
        this.duration = parseAsDouble(data, "duration");
        this.fileSize = parseAsInt(data, "fileSize");
        this.width = parseAsInt(data, "width");
        this.height = parseAsInt(data, "height");
        this.videoCodecID = parseAsInt(data, "videocodecid");
        this.videoDataRate = parseAsInt(data, "videodatarate");
        this.frameRate = parseAsDouble(data, "framerate");
        // Zero means "not given" here: a framerate of 29.97 gives true, and a missing key gives
        // 0.0 and false.
        this.isFrameRateSpecified = this.frameRate != 0;
        this.audioCodecID = parseAsInt(data, "audiocodecid");
        this.audioDataRate = parseAsInt(data, "audiodatarate");
        this.audioSampleRate = parseAsInt(data, "audiosamplerate");
        this.audioSampleSize = parseAsInt(data, "audiosamplesize");
        this.audioChannels = parseAsInt(data, "audiochannels");
        this.encoderName = parseAsString(data, "encoder");
        // Codec enums are derived after the IDs are read; an unmatched ID leaves the previous enum
        // in place.
        assignVideoCodec(this.videoCodecID);
        assignAudioCodec(this.audioCodecID);
    }

    /**
     * Maps IDs 2 to 7 and three large IDs; any other value, including the 0 produced by a missing
     * key, leaves videoCodec unchanged.
     */
    private void assignVideoCodec(int videoCodecID) {
        switch (videoCodecID) {
            case 2:
                this.videoCodec = VideoCodecType.SORENSON_H263;
                break;
            case 3:
                this.videoCodec = VideoCodecType.SCREEN_VIDEO;
                break;
            case 4:
                this.videoCodec = VideoCodecType.ON2P6;
                break;
            case 5:
                this.videoCodec = VideoCodecType.ON2VP6A;
                break;
            case 6:
                this.videoCodec = VideoCodecType.SCREEN_VIDEO2;
                break;
            case 7:
                this.videoCodec = VideoCodecType.AVC_H264;
                break;
            // Recognising any of these three IDs also sets isExRTMP.
            case 1635135537:
                this.videoCodec = VideoCodecType.AV1;
                this.isExRTMP = true;
                break;
            case 1752589105:
                this.videoCodec = VideoCodecType.HEVC_H265;
                this.isExRTMP = true;
                break;
            case 1987063865:
                this.videoCodec = VideoCodecType.VP9;
                this.isExRTMP = true;
                break;
            default:
                break;
        }
    }

    /**
     * IDs 9, 12 and 13 have no case, so they, like any unknown ID, leave audioCodec unchanged. A
     * missing key yields 0, which maps to LINEAR_PCM.
     */
    private void assignAudioCodec(int audioCodecID) {
        switch (audioCodecID) {
            case 0:
                this.audioCodec = AudioCodecType.LINEAR_PCM;
                break;
            case 1:
                this.audioCodec = AudioCodecType.ADPCM;
                break;
            case 2:
                this.audioCodec = AudioCodecType.MP3;
                break;
            case 3:
                this.audioCodec = AudioCodecType.LINEAR_PCM_ENDIAN;
                break;
            case 4:
                this.audioCodec = AudioCodecType.NELLYMOSE_16;
                break;
            case 5:
                this.audioCodec = AudioCodecType.NELLYMOSE_8;
                break;
            case 6:
                this.audioCodec = AudioCodecType.NELLYMOSE;
                break;
            case 7:
                this.audioCodec = AudioCodecType.G711A;
                break;
            case 8:
                this.audioCodec = AudioCodecType.G711;
                break;
            case 10:
                this.audioCodec = AudioCodecType.AAC;
                break;
            case 11:
                this.audioCodec = AudioCodecType.SPEEX;
                break;
            case 14:
                this.audioCodec = AudioCodecType.MP3_8;
                break;
            default:
                break;
        }
    }

    /**
     * Only Double values are converted, truncating toward zero: 1280.0 gives 1280 and 29.97 gives
     * 29. Missing keys and values of any other type, such as Integer or String, give 0.
     */
    private int parseAsInt(HashMap<String, Object> data, String parameterName) {
        Object object = data.get(parameterName);
        if (object != null) {
            switch (object.getClass().getName()) {
                case "java.lang.Double":
                    return ((Double) object).intValue();
            }
        }
        return 0;
    }

    private String parseAsString(HashMap<String, Object> data, String parameterName) {
        Object object = data.get(parameterName);
        if (object != null) {
            // Any non-null value is accepted and rendered with String.valueOf, so a number becomes
            // its decimal text.
            return String.valueOf(object);
        }
        return "Unknown";
    }

    /**
     * Parses the value's text, so a Double, an Integer or a numeric String all work; non-numeric
     * text throws NumberFormatException.
     */
    private Double parseAsDouble(HashMap<String, Object> data, String parameterName) {
        Object object = data.get(parameterName);
        if (object != null) {
            return Double.valueOf(object.toString());
        }
        return Double.valueOf(0);
    }

    /**
     * Copies the numeric IDs with their codec enums and isExRTMP, but not legacyEncoder, which
     * stays null on the copy.
     */
    public StreamMetaData copy() {
        // All copied fields are primitives, enums or immutable strings, so plain assignment gives
        // an independent copy.
        StreamMetaData metaData = new StreamMetaData();
        metaData.duration = duration;
        metaData.fileSize = fileSize;
        metaData.width = width;
        metaData.height = height;
        metaData.videoCodecID = videoCodecID;
        metaData.videoCodec = videoCodec;
        metaData.isExRTMP = isExRTMP;
        metaData.videoDataRate = videoDataRate;
        metaData.frameRate = frameRate;
        metaData.isFrameRateSpecified = isFrameRateSpecified;
        metaData.audioCodecID = audioCodecID;
        metaData.audioCodec = audioCodec;
        metaData.audioDataRate = audioDataRate;
        metaData.audioSampleRate = audioSampleRate;
        metaData.audioSampleSize = audioSampleSize;
        metaData.audioChannels = audioChannels;
        metaData.encoderName = encoderName;
        return metaData;
    }

    /**
     * Omits legacyEncoder, isExRTMP and videoTimeScale.
     */
    public String toString() {
        return "duration: " + duration + " | fileSize: " + fileSize + " | width: " + width + " | height: " + height + " | videoCodecID: "
                + videoCodecID + " | videoCodec: " + videoCodec + " | videoDataRate: " + videoDataRate + " | frameRate: " + frameRate + " | isFrameRateSpecified: " + isFrameRateSpecified
                + " | audioCodecID: " + audioCodecID + " | audioCodec: " + audioCodec + " | audioDataRate: " + audioDataRate + " | audioSampleRate: " + audioSampleRate + " | audioSampleSize: "
                + audioSampleSize + " | audioChannels: " + audioChannels + " | encoderName: " + encoderName;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getVideoCodecID() {
        return videoCodecID;
    }

    /**
     * Changes only the number and does not remap videoCodec, so the two can disagree until
     * setVideoCodec is called.
     */
    public void setVideoCodecID(int videoCodecID) {
        this.videoCodecID = videoCodecID;
    }

    public int getVideoDataRate() {
        return videoDataRate;
    }

    public void setVideoDataRate(int videoDataRate) {
        this.videoDataRate = videoDataRate;
    }

    public double getFrameRate() {
        return frameRate;
    }

    /**
     * Leaves isFrameRateSpecified as it was.
     */
    public void setFrameRate(double frameRate) {
        this.frameRate = frameRate;
    }

    public boolean isFrameRateSpecified() {
        return isFrameRateSpecified;
    }

    public void setFrameRateSpecified(boolean frameRateSpecified) {
        isFrameRateSpecified = frameRateSpecified;
    }

    public int getAudioCodecID() {
        return audioCodecID;
    }

    public VideoCodecType getVideoCodec() {
        return videoCodec;
    }

    /**
     * Writes the matching ID so enum and ID stay paired. Switching on a null codec throws
     * NullPointerException, unlisted enum values keep the old ID, and isExRTMP is not touched.
     */
    public void setVideoCodec(VideoCodecType videoCodec) {
        this.videoCodec = videoCodec;
        switch (videoCodec) {
            case SCREEN_VIDEO:
                videoCodecID = 3;
                break;
            case SCREEN_VIDEO2:
                videoCodecID = 6;
                break;
            case SORENSON_H263:
                videoCodecID = 2;
                break;
            case VP9:
                // These hex IDs equal the decimal ones in assignVideoCodec, for example 0x68766331
                // is 1752589105, so parse and this setter agree.
                videoCodecID = 0x76703039;
                break;
            case HEVC_H265:
                videoCodecID = 0x68766331;
                break;
            case AV1:
                videoCodecID = 0x61763031;
                break;
            case ON2P6:
                videoCodecID = 4;
                break;
            case ON2VP6A:
                videoCodecID = 5;
                break;
            case AVC_H264:
                videoCodecID = 7;
                break;
            default:
                break;
        }
    }

    public AudioCodecType getAudioCodec() {
        return audioCodec;
    }

    /**
     * Does the reverse of assignAudioCodec: each listed enum writes the ID that parse maps back to
     * it, for example AAC gives 10. A null codec throws NullPointerException.
     */
    public void setAudioCodec(AudioCodecType audioCodec) {
        this.audioCodec = audioCodec;
        switch (audioCodec) {
            case AAC:
                audioCodecID = 10;
                break;
            case ADPCM:
                audioCodecID = 1;
                break;
            case G711:
                audioCodecID = 8;
                break;
            case G711A:
                audioCodecID = 7;
                break;
            case LINEAR_PCM:
                audioCodecID = 0;
                break;
            case LINEAR_PCM_ENDIAN:
                audioCodecID = 3;
                break;
            case MP3:
                audioCodecID = 2;
                break;
            case MP3_8:
                audioCodecID = 14;
                break;
            case NELLYMOSE:
                audioCodecID = 6;
                break;
            case NELLYMOSE_16:
                audioCodecID = 4;
                break;
            case NELLYMOSE_8:
                audioCodecID = 5;
                break;
            case SPEEX:
                audioCodecID = 11;
                break;
            default:
                break;
        }
    }

    /**
     * Changes only the number; audioCodec is left as it was.
     */
    public void setAudioCodecID(int audioCodecID) {
        this.audioCodecID = audioCodecID;
    }

    public int getAudioDataRate() {
        return audioDataRate;
    }

    public void setAudioDataRate(int audioDataRate) {
        this.audioDataRate = audioDataRate;
    }

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public void setAudioSampleRate(int audioSampleRate) {
        this.audioSampleRate = audioSampleRate;
    }

    public int getAudioSampleSize() {
        return audioSampleSize;
    }

    public void setAudioSampleSize(int audioSampleSize) {
        this.audioSampleSize = audioSampleSize;
    }

    public int getAudioChannels() {
        return audioChannels;
    }

    public void setAudioChannels(int audioChannels) {
        this.audioChannels = audioChannels;
    }

    public String getEncoderName() {
        return encoderName;
    }

    public void setEncoderName(String encoderName) {
        this.encoderName = encoderName;
    }

    public void setLegacyEncoder(String legacyEncoder) {
        this.legacyEncoder = legacyEncoder;
    }

    public String getLegacyEncoder() {
        return this.legacyEncoder;
    }

    /**
     * There is no setter, so this always returns the declared default.
     */
    public int getVideoTimeScale() {
        return videoTimeScale;
    }

}
