/*
 * Holds per-track state for building a header: the track ID, its MP4Track description, a cached
 * duration, a count of processed samples, codec initialization bytes and a MIME codec string.
 * Every value is read and written through final accessors that make no checks, so callers keep the
 * values consistent with one another.
 */
package com.nordara.media.muxer;

/*
    STAN ŚCIEŻKI - NA CZAS NAGŁÓWKA
*/ 
public class MP4TrackState {
    
    private int trackID; 
    private MP4Track trackInfo;
    
    private int cachedDuration;
    private int samplesProcessed;
    
    private byte[] initializationData;
    private String mimeTypeCodec;

    
    /**
     * Leaves the ID and both counters at 0 and all references null until setters run.
     */
    public MP4TrackState() {
        
    }
    
    public MP4TrackState(int trackID, MP4Track trackInfo, int cachedDuration, int samplesProcessed, byte[] initializationData, String mimeTypeCodec) {
        this.trackID = trackID;
        this.trackInfo = trackInfo;
        this.cachedDuration = cachedDuration;
        this.samplesProcessed = samplesProcessed;
        this.initializationData = initializationData;
        this.mimeTypeCodec = mimeTypeCodec;
    }

    /**
     * Same as the six-argument form, except that the MIME codec string stays null.
     */
    public MP4TrackState(int trackID, MP4Track trackInfo, int cachedDuration, int samplesProcessed, byte[] initializationData) {
        this.trackID = trackID;
        this.trackInfo = trackInfo;
        this.cachedDuration = cachedDuration;
        this.samplesProcessed = samplesProcessed;
        this.initializationData = initializationData;
    }
        
    //==========================================================================
    // Getters
    //==========================================================================
    
    public final int getTrackID() {
        return trackID;
    }

    public final MP4Track getTrackInfo() {
        return trackInfo;
    }

    public final int getCachedDuration() {
        return cachedDuration;
    }

    public final int getSamplesProcessed() {
        return samplesProcessed;
    }

    /**
     * Returns the stored array itself, so a caller writing into it changes this state.
     */
    public final byte[] getInitializationData() {
        return initializationData;
    }
    
    public final boolean isInitializationDataPresent() {
        // False for a null array and for a zero-length one such as new byte[0]. A length is never
        // negative, so the <= 0 test acts as == 0.
        return !(this.initializationData == null || this.initializationData.length <= 0);
    }

    public final String getMIMETypeCodec() {
        return mimeTypeCodec;
    }
    
    //==========================================================================
    // Setters
    //==========================================================================
    
    public final void setTrackID(int trackID) {
        this.trackID = trackID;
    }

    public final void setTrackInfo(MP4Track trackInfo) {
        this.trackInfo = trackInfo;
    }

    public final void setCachedDuration(int cachedDuration) {
        this.cachedDuration = cachedDuration;
    }

    public final void setSamplesProcessed(int samplesProcessed) {
        this.samplesProcessed = samplesProcessed;
    }

    public final void setInitlizationData(byte[] initializationData) {
        // Stores the caller's array by reference, not a copy.
        this.initializationData = initializationData;
    }
    
    public final void setMIMETypeCodec(String mimeTypeCodec) {
        this.mimeTypeCodec = mimeTypeCodec;
    }
    
}
