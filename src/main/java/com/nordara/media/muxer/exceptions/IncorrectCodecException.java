/*
 * Checked exception that only carries an error message to its caller.
 */
package com.nordara.media.muxer.exceptions;

public class IncorrectCodecException extends Exception{
private static final long serialVersionUID = 1L;

public IncorrectCodecException(final String errorMessage) {
    super(errorMessage);
}

}
