/*
 * Holds a notification's id, title, text, date and image in memory only; unlike the
 * models.Notifications row it has no ORM base and is never saved, and the constructor fixes every
 * value.
 */
package com.quadatro.h66.freelance.kpd.units;

public class Notification {
    private String notificationId, notificationTitle, notificationText, notificationDate, notificationImage;

    public String getNotificationId() {
        return notificationId;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public String getNotificationDate() {
        return notificationDate;
    }

    public String getNotificationImage() {
        return notificationImage;
    }

    public Notification(String id, String _title, String _text, String _date, String img){
        this.notificationDate = _date;
        this.notificationTitle = _title;
        this.notificationText = _text;
        this.notificationId = id;
        this.notificationImage = img;
    }

}
