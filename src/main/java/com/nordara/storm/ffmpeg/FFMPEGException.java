/*
 * Checked exception type for failures while setting up ffmpeg tasks.
 */
package com.nordara.storm.ffmpeg;

/**
 *
 * FFMPEGException class
 *
 *
 */

public class FFMPEGException extends Exception {

    public FFMPEGException(String exceptionName){
        super(exceptionName);
    }
}
