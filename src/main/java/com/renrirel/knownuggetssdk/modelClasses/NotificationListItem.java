/*
 * Pairs a notification with its sender. Both are set only in the constructor and no setter
 * replaces them, though the objects they point to stay mutable.
 */
package com.renrirel.knownuggetssdk.modelClasses;

/**
 * A row of the notification list: the notification and the user who sent it.
 */
public class NotificationListItem {

    private Notification notification;
    private User sender;

    public NotificationListItem(Notification notification, User sender) {
        this.notification = notification;
        this.sender = sender;
    }

    public Notification getNotification() {
        return notification;
    }

    public User getSender() {
        return sender;
    }
}
