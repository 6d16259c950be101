/*
 * Lists notification kinds; ON_STREAM_STATUS_UPDATE is its sole constant.
 */
package com.nordara.storm.streaming.applications.notification;

public enum NotificationType {
    ON_STREAM_STATUS_UPDATE
}
