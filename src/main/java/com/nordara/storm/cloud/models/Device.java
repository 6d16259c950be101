/*
 * Three device kinds, DESKTOP, MOBILE and TABLET, in ordinal order.
 */
package com.nordara.storm.cloud.models;

public enum Device {
    DESKTOP, MOBILE, TABLET;
}
