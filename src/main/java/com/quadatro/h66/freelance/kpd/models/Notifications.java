/*
 * Sugar ORM table row for a notification; the constructor that takes values saves the row at once,
 * while the empty constructor lets the ORM create objects when it loads rows.
 */
package com.quadatro.h66.freelance.kpd.models;

import com.orm.SugarRecord;

public class Notifications extends SugarRecord<Notifications> {
    public String notiID,
            notiTitle,
            notiContent,
            notiDate,
            notiImage;

    public Notifications(){

    }

    public Notifications(String id, String title, String content, String date, String img){
        notiID = id;
        notiTitle = title;
        notiContent = content;
        notiDate = date;
        notiImage = img;
        save();
    }
}
