/*
 * Checked exception that carries only a message, for an invalid licence.
 */
package com.nordara.storm.licensing.exception;

public class InvalidLicenseException extends Exception {

	public InvalidLicenseException(String err) {
		super(err);
	}

}
