/*
 * Holds one message text linked to its notification by notificationId, the _id of a NOTIFICATION
 * row; NotificationMessageDao filters on this column when Notification.getMessages runs.
 */
package com.torderio.android.chat.model;

/**
 * Entity mapped to table NOTIFICATION_MESSAGE.
 */
public class NotificationMessage {

    private Long id;
    private String message;
    private long notificationId;

    public NotificationMessage() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(long notificationId) {
        this.notificationId = notificationId;
    }

}
