/*
 * Describes one MP4 track with three groups of fields: general ones (codec, language, time scale),
 * audio ones (sample rate, channels, sample size) and video ones (frame rate, width, height). The
 * constructors fill different subsets and the setters fill the rest. Any field left unset keeps
 * its Java default of 0 or null.
 */
package com.nordara.media.muxer;

/*

    Informacje o ścieżce mp4

*/
public class MP4Track {
    
    // Ogólne
    
    private String codecDescription;
    private int codecID;  
    private String language;       
    private int timeScale;          
    
    // Audio
    
    private int sampleRate;        
    private int channels;
    private int sampleSize;
    
    // Video
    
    private double frameRate;
    private double width;
    private double height;
    
    /**
     * Leaves every field at 0 or null, for callers that fill the track through setters.
     */
    public MP4Track() {
        
    }
    
    /**
     * Sets only the codec number, language and time scale; the codec description stays null and
     * all audio and video fields stay 0.
     */
    public MP4Track(int codecID, String language, int timeScale) {
        this.codecID = codecID;
        this.language = language;
        this.timeScale = timeScale;
    }

    public MP4Track(String codecDescription, int codecID, String language, int timeScale, int sampleRate, int channels, int sampleSize, double frameRate, double width, double height) {
        this.codecDescription = codecDescription;
        this.codecID = codecID;
        this.language = language;
        this.timeScale = timeScale;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.sampleSize = sampleSize;
        this.frameRate = frameRate;
        this.width = width;
        this.height = height;
    }

    /**
     * Audio form: frameRate, width and height stay 0.0, so getFrameRate reports 0.0 for such a
     * track.
     */
    public MP4Track(String codecDescription, int codecID, String language, int timeScale, int sampleRate, int channels, int sampleSize) {
        this.codecDescription = codecDescription;
        this.codecID = codecID;
        this.language = language;
        this.timeScale = timeScale;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.sampleSize = sampleSize;
    }
         
    // Setters

    public final void setCodecDescription(String codecDescription) {
        this.codecDescription = codecDescription;
    }

    public final void setCodecID(int codecID) {
        this.codecID = codecID;
    }

    public final void setLanguage(String language) {
        this.language = language;
    }

    public final void setTimeScale(int timeScale) {
        this.timeScale = timeScale;
    }

    public final void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public final void setChannels(int channels) {
        this.channels = channels;
    }

    public final void setSampleSize(int sampleSize) {
        this.sampleSize = sampleSize;
    }

    public final void setFrameRate(double frameRate) {
        this.frameRate = frameRate;
    }

    public final void setWidth(double width) {
        this.width = width;
    }

    public final void setHeight(double height) {
        this.height = height;
    }
     
    // Getters
    
    public final String getCodecDescription() {
        return codecDescription;
    }

    public final int getCodecID() {
        return codecID;
    }
    
     public final String getLanguage() {
        return language;
    }
    
    public final int getTimeScale() {
        return timeScale;
    }
    
    
    public final int getSampleRate() {
        return sampleRate;
    }

    public final int getChannels() {
        return channels;
    }

    public final int getSampleSize() {
        return sampleSize;
    }

    public final double getFrameRate() {
        return frameRate;
    }

    public final double getWidth() {
        return width;
    }

    public final double getHeight() {
        return height;
    }

}
