/*
 * Tests the notification list screen against a seed whose contents depend on the running test's
 * name. The TestName rule gives seed() that name, so only tests with "DaysAgo" in their name get
 * two extra notifications dated relative to the current clock. The tests reach the screen in three
 * ways: from the main menu, from a plain start opened twice with NotificationHolder cleared, and
 * from an intent carrying a title and content. Each then checks the rows and the dialog that shows
 * one notification.
 */
package com.quadatro.h66.freelance.kpd;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.quadatro.h66.freelance.kpd.activities.MainActivity;
import com.quadatro.h66.freelance.kpd.activities.NotificationActivity;
import com.quadatro.h66.freelance.kpd.holders.NotificationHolder;
import com.quadatro.h66.freelance.kpd.models.Notifications;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsTest extends AppTestBase {

    /**
     * JUnit needs the rule as a public field, and seed() reads the current test method's name from
     * it.
     */
    @Rule
    public TestName test = new TestName();

    /** Ada, and one notification for everyone (with an image: the list shows only cards that have one); two more sent 70 and 10 days ago where the test says so. */
    @Override
    protected String seed() {
        // notification() returns each extra entry with a leading comma, so it can follow the first
        // entry directly. The closing "]}" comes after those optional entries.
        return "{'doctors': [{'id': '1', 'email': 'ada@example.com', 'password': 'secret', 'first_name': 'Ada'}],"
                + " 'notifications': [{'id': '31', 'title': 'Welcome', 'content': 'Answer questions to earn points.',"
                + " 'created_at': '2025-01-01 08:00:00', 'image_url': 'http://127.0.0.1:9/n31.png'}"
                + (test.getMethodName().contains("DaysAgo") ? notification("32", 70) + notification("33", 10) : "") + "]}";
    }

    private static String notification(String id, int daysAgo) {
        // The time is formatted in UTC with a US locale, so created_at is written the same way on
        // any test machine.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Each entry is backdated by daysAgo*24+1 hours; for example, 10 days gives 241 hours, one
        // hour past the tenth day. The product is taken in long through 3600000L, because 70 days
        // gives 1681 * 3600000 = 6,051,600,000, which is more than an int can hold.
        return ", {'id': '" + id + "', 'title': 'Sent " + daysAgo + " days ago', 'content': 'News.', 'image_url': 'http://127.0.0.1:9/n.png',"
                + " 'created_at': '" + format.format(new Date(System.currentTimeMillis() - (daysAgo * 24 + 1) * 3600000L)) + "'}";
    }

    @Test
    public void notificationsFromTheMainMenuListTheServersOnesAndOpenOneInADialog() {
        MainActivity main = start(MainActivity.class, signIn());
        // The menu item starts NotificationActivity, and the test then starts it from that
        // recorded intent.
        shadowOf(main).clickMenuItem(R.id.action_notifications);
        NotificationActivity screen = start(NotificationActivity.class, shadowOf(main).getNextStartedActivity());
        List<View> rows = LoungeTest.rows((RecyclerView) screen.findViewById(R.id.recyclerview));
        // Only the Welcome notification is seeded here, since the two dated ones are added only
        // for "DaysAgo" tests.
        assertEquals(1, rows.size());
        assertEquals("Welcome", text(rows.get(0), R.id.notificationTitle));
        click(rows.get(0));
        // Tapping a row opens a dialog whose title and message are the notification's title and
        // content.
        assertEquals("Welcome", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.alertTitle));
        assertEquals("Answer questions to earn points.", dialogMessage());
    }

    /** Newest first as fetched, and again when read back from the device's store (the app started anew). */
    @Test
    public void notificationsSent10And70DaysAgoAreListedNewestFirstAlsoFromTheStore() {
        signIn();
        // Two passes run with the same assertions. NotificationHolder is cleared before each
        // start, so the second pass shows what the first pass left stored.
        for (int open = 0; open < 2; open++) {
            NotificationHolder.clearAll();
            NotificationActivity screen = start(NotificationActivity.class);
            List<View> rows = LoungeTest.rows((RecyclerView) screen.findViewById(R.id.recyclerview));
            assertEquals("Sent 10 days ago", text(rows.get(0), R.id.notificationTitle));
            assertEquals("10 days ago", text(rows.get(0), R.id.notificationDate));
            assertEquals("Sent 70 days ago", text(rows.get(1), R.id.notificationTitle));
            // A 70-day-old entry is labelled "2 months ago", while a 10-day-old one keeps its
            // count of days.
            assertEquals("2 months ago", text(rows.get(1), R.id.notificationDate));
        }
    }

    @Test
    public void storedNotificationsAreListedAndOnePassedInTheIntentIsShown() {
        signIn();
        // The object is not kept in a variable. The row assertion below expects that creating it
        // is enough for the screen to list it.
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
