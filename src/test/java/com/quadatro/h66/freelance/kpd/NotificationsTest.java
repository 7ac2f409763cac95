package com.quadatro.h66.freelance.kpd;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.quadatro.h66.freelance.kpd.activities.MainActivity;
import com.quadatro.h66.freelance.kpd.activities.NotificationActivity;
import com.quadatro.h66.freelance.kpd.models.Notifications;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsTest extends AppTestBase {

    /** Ada, and one notification for everyone (with an image: the list shows only cards that have one). */
    @Override
    protected String seed() {
        return "{'doctors': [{'id': '1', 'email': 'ada@example.com', 'password': 'secret', 'first_name': 'Ada'}],"
                + " 'notifications': [{'id': '31', 'title': 'Welcome', 'content': 'Answer questions to earn points.',"
                + " 'created_at': '2025-01-01 08:00:00', 'image_url': 'http://127.0.0.1:9/n31.png'}]}";
    }

    @Test
    public void notificationsFromTheMainMenuListTheServersOnesAndOpenOneInADialog() {
        MainActivity main = start(MainActivity.class, signIn());
        shadowOf(main).clickMenuItem(R.id.action_notifications);
        NotificationActivity screen = start(NotificationActivity.class, shadowOf(main).getNextStartedActivity());
        List<View> rows = LoungeTest.rows((RecyclerView) screen.findViewById(R.id.recyclerview));
        assertEquals(1, rows.size());
        assertEquals("Welcome", text(rows.get(0), R.id.notificationTitle));
        click(rows.get(0));
        assertEquals("Welcome", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.alertTitle));
        assertEquals("Answer questions to earn points.", dialogMessage());
    }

    @Test
    public void storedNotificationsAreListedAndOnePassedInTheIntentIsShown() {
        signIn();
        new Notifications("40", "Clinic closed", "The clinic is closed on Monday.", "Jan 2, 2025", "http://127.0.0.1:9/n40.png");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class)
                .putExtra("title", "Clinic closed").putExtra("content", "The clinic is closed on Monday.");
        NotificationActivity screen = start(NotificationActivity.class, intent);
        assertEquals("Clinic closed", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.alertTitle));
        assertEquals("The clinic is closed on Monday.", dialogMessage());
        View row = LoungeTest.rows((RecyclerView) screen.findViewById(R.id.recyclerview)).get(0);
        assertEquals("Clinic closed", text(row, R.id.notificationTitle));
    }
}
