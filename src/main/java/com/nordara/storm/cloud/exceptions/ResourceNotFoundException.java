/*
 * Checked exception with no message or extra fields; callers must declare or catch it.
 */
package com.nordara.storm.cloud.exceptions;

public class ResourceNotFoundException extends Exception {}
