/*
 * Checked exception type for errors that come from an input source.
 */
package com.nordara.storm.event;

/**
 *
 * SourceException class
 * Input source exceptions
 *
 *
 */

public class SourceException extends Exception {

    public SourceException(){
        super();
    }

    public SourceException(String exceptionName){
        super(exceptionName);
    }

}
