/*
 * Tracks how muxing keeps pace with real time. Callers add audio and video durations and frame
 * counts. Each signTempo call compares those totals with the seconds elapsed since
 * markFirstPackageArrival, records the audio-minus-video difference with its running maximum and
 * minimum, and updates a health percentage. markFirstPackageArrival must run first; with
 * firstPacketTime still 0, elapsed time counts from the epoch and every tempo check fails.
 */
package com.nordara.media.muxer;

import com.nordara.utilities.bytes.UTF8Utilities;

/*

    Przekazuje dynamiczne dane dotyczące pracy muxerów

*/
public class MuxerStats {

    /*
    
        Statystyki
    
    */
    
    // Informacje o pakietach video i audio
    private static final int SPEED_VECTOR_SIZE = 10;
    
    /**
     * Results of the latest checks, overwritten on each signTempo.
     */
    private boolean lastCycleCheck = false;
    private boolean lastAudioCheck = false;
    private boolean lastVideoCheck = false;

    private int cycleCounter = 0;  // Całkowita ilość cykli
    private int failCycles = 0;    // Ilość błędnych cykli
    private double streamHealth = 0; // Procent
    
    private int processedAudioFrameCount = 0;
    private int processedVideoFrameCount = 0;
    
    private double totalVideoTime   = 0;
    private double totalAudioTime   = 0;
    
    private double totalAudioDuration   = 0;
    private double totalVideoDuration   = 0;
    
    /**
     * Holds the previous cycle's difference once signTempo shifts it.
     */
    private double lastAVDiff = 0;
    private double avDiff = 0;
     
    /**
     * Both bounds start at 0, so the maximum never drops below 0 and the minimum never rises above
     * it. Diffs of 0.3 then 0.5 leave max 0.5 and min 0.
     */
    private double maxAVDiff = 0;
    private double minAVDiff = 0;
    
    private long firstPacketTime = 0;
    private final long lastPacketTime = 0;
    private final double totalAVDiff = 0;
    private final double chunkAVDiff = 0;
    private final double avCompensation = 0;

    private double lastTempoTime = 0;
    
    private final MP4Muxer muxer;
    
    //==========================================================================
    //
    // Constructor
    //
    //==========================================================================
    
    public MuxerStats(MP4Muxer muxer) {
        this.muxer = muxer;
    }
    
    //==========================================================================
    //
    // Helpers 
    //
    //==========================================================================
    
    public void markFirstPackageArrival() {
        this.firstPacketTime = System.currentTimeMillis();
    }
    
    
    // AUDIO .VIDEO MARKERS
    
    public int getProcessedAudioFrameCount() {
        return processedAudioFrameCount;
    }
    
    public int getProcessedVideoFrameCount() {
        return processedVideoFrameCount;
    }

     public void addAudioTime(double audioFrameTime) {
       this.totalAudioTime += audioFrameTime;
    } 
    
    public void addVideoTime(double videoFrameTime) {
        this.totalVideoTime += videoFrameTime;
    } 
    
     public void addAudioDuration(double audioFrameDuration) {
       this.totalAudioDuration += audioFrameDuration;
    } 
    
    public void addVideoDuration(double videoFrameDuration) {
        this.totalVideoDuration += videoFrameDuration;
    } 
    
    public void incrementAudioFrameCount() {
        processedAudioFrameCount++;
    }
 
    public void incrementVideoFrameCount() {
        processedVideoFrameCount++;
    }
    
    /**
     * Positive when audio is ahead: 10.5 s of audio against 10.0 s of video gives 0.5.
     */
    public double getTotalAVDiff() {
        return totalAudioDuration - totalVideoDuration;
    }
   
   // Tempo Markers
    
       
   // Czas strumienia w sekundach
    public double getTempoTime() {
        // Each call reads the clock again and overwrites lastTempoTime; 2500 ms since the first
        // packet gives 2.5.
        this.lastTempoTime = (System.currentTimeMillis() - firstPacketTime) / 1000.0;
        return lastTempoTime;
    }
    
    public boolean isVideoOnTime() {
        // Strictly greater, so a total exactly equal to the elapsed time counts as behind.
        return totalVideoDuration > getTempoTime();
    }
    
    public boolean isAudioOnTime() {
        return totalAudioDuration > getTempoTime();
    }
    
    public void signTempo() {
        
        this.cycleCounter++;
        this.lastCycleCheck = false;
        
        
        this.lastAVDiff = this.avDiff;
        // The old value moves to lastAVDiff before the new difference is computed, so both cycles
        // stay available.
        this.avDiff = totalAudioDuration - totalVideoDuration;
        
        setMaxAVDiff(avDiff);
        setMinAVDiff(avDiff);

        // With &&, the video check is skipped when audio fails, leaving lastVideoCheck at its
        // earlier value.
        if(checkAudioTempo() && checkVideoTempo()) {
            this.lastCycleCheck = true;
        }
    
        if(!this.lastCycleCheck) {
            this.failCycles++;
        }
        
        // cycleCounter was incremented above, so the divisor is at least 1; 10 cycles with 2
        // failures give 80.0.
        this.streamHealth = ((cycleCounter - failCycles) * 100.0) / cycleCounter;
        
        calculateSpeedVector();        
        output();
    }
    
    private int calculateSpeedVector() {
        return 0;
    }
    
    public void output() {
        
        String output = "\r";
        
        
        output += "tAudio: "+UTF8Utilities.round(totalAudioDuration,"0.00")+" | ";
        output += "tVideo "+UTF8Utilities.round(totalVideoDuration,"0.00")+" | ";
        // Calling getTempoTime here also updates lastTempoTime, and its value can differ from the
        // one the cycle's checks used.
        output += "tTime "+UTF8Utilities.round(getTempoTime(),"0.00")+" | ";
        output += "AVDiff: "+UTF8Utilities.round(avDiff,"0.00")+" | ";
        output += "Health: "+UTF8Utilities.round(streamHealth)+" | ";
        output += "AP: "+getProcessedAudioFrameCount()+" | ";
        output += "VP: "+getProcessedVideoFrameCount()+" | ";
        
    }
    
    
    // Marker sprawdzajacy czy audio ma potrzebny czas
    
    private boolean checkAudioTempo() {
        this.lastAudioCheck = false;
        
        if(isAudioOnTime()) {
            this.lastAudioCheck = true;
        }
        
        return this.lastAudioCheck;
    }
    
    private boolean checkVideoTempo() {
        this.lastVideoCheck = false;
        
        if(isVideoOnTime()) {
            this.lastVideoCheck = true;
        }
        
        return this.lastVideoCheck;
    }
    
    /**
     * Keeps a running maximum and returns it whether or not newDiff replaced it.
     */
    public double setMaxAVDiff(double newDiff) {
        
        if(newDiff > maxAVDiff) {
            this.maxAVDiff = newDiff;
        }
        
        return this.maxAVDiff;

    }
    
     public double setMinAVDiff(double newDiff) {
        
        if(newDiff < minAVDiff) {
            this.minAVDiff = newDiff;
        }
        
        return this.minAVDiff;

    }
   
    
    //==========================================================================
    //
    // Getters
    //
    //==========================================================================
    
    public double getTotalVideoDuration() {
        return totalVideoDuration;
    }
    public double getTotalAudioDuration() {
        return totalAudioDuration;
    }
    
}
