/*
 * Posts a status-bar notification that opens a given intent when tapped and then dismisses itself;
 * the held context supplies the PendingIntent, the builder and the notification service.
 */
package com.quadatro.h66.freelance.kpd.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.quadatro.h66.freelance.kpd.R;

public class NotificationUtils {

    private Context mContext;

    public NotificationUtils(Context context) {
        this.mContext = context;
    }

    /**
     * Posts a notification whose tap starts intent.
     */
    public void showNotificationMessage(String title, String message, Intent intent) {
        // The clock value, cut to an int, is both the PendingIntent request code and the
        // notification id, so each post gets its own PendingIntent and a new notification instead
        // of replacing the last; two posts in the same millisecond share an id, and the second
        // replaces the first.
        int id = (int) System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.photo)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, builder.build());
    }
}
