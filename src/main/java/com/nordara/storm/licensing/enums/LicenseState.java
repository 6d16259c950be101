/*
 * Five licence states: not initialized, checking, valid, invalid and expired.
 */
package com.nordara.storm.licensing.enums;

public enum LicenseState {
	  NOT_INITIALIZED,
	  CHECKING,
	  VALID,
	  INVALID,
	  EXPIRED;
}
