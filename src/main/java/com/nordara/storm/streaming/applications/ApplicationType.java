/*
 * Kinds an application reports through getApplicationType, such as CLOUD_EDGE.
 */
package com.nordara.storm.streaming.applications;

public enum ApplicationType {
	LIVE,
	EDGE,
	ORIGIN,
	CLOUD_EDGE,
	CLOUD_ORIGIN,
	UNKNOWN
}
