/*
 * Enumerates three licence kinds as plain constants with no fields.
 */
package com.nordara.storm.licensing.enums;

public enum LicenceType {
	 COMMERIAL,
	 DEVELOPER,
	 TRIAL;
}
