package com.quadatro.h66.freelance.kpd.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.fragments.NotificationsListFragment;

/**
 * Lists the notifications. One opened from the list, or from a push with "title" and "content",
 * is shown in a dialog.
 */
public class NotificationActivity extends AppCompatActivity implements NotificationsListFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        setTitle("Notifications");
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, NotificationsListFragment.newInstance())
                    .commit();
        }
        showFromIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showFromIntent(intent);
    }

    private void showFromIntent(Intent intent) {
        if (intent.hasExtra("title")) {
            onNotificationClicked(intent.getStringExtra("title"), intent.getStringExtra("content"));
        }
    }

    @Override
    public void onNotificationClicked(String title) {
        onNotificationClicked(title, null);
    }

    @Override
    public void onNotificationClicked(String title, String text) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton("DISMISS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }
}
