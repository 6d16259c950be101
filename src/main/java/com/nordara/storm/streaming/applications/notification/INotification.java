/*
 * Common contract for notifications, each reporting its NotificationType through getType.
 */
package com.nordara.storm.streaming.applications.notification;

public interface INotification {
    NotificationType getType();
}
