/*
 * Tests the push message service by building each message with message() and delivering it to
 * FcmListenerService, then reading the shadow NotificationManager. push() clears old
 * notifications, delivers one message, and checks that exactly one notification is posted, titled
 * and worded from the message's type and category. It returns the Intent that notification opens,
 * and the first test checks which screen each type and category pair leads to. Other tests cover
 * the token registration started by the main screen, the settings checkbox that silences messages,
 * and a lounge post by the signed-in doctor that does not notify.
 */
package com.quadatro.h66.freelance.kpd;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.quadatro.h66.freelance.kpd.activities.FollowUpQuestionActivity;
import com.quadatro.h66.freelance.kpd.activities.LoungeActivity;
import com.quadatro.h66.freelance.kpd.activities.MainActivity;
import com.quadatro.h66.freelance.kpd.activities.NotificationActivity;
import com.quadatro.h66.freelance.kpd.activities.SettingsActivity;
import com.quadatro.h66.freelance.kpd.activities.TipActivity;
import com.quadatro.h66.freelance.kpd.activities.TopicActivity;
import com.quadatro.h66.freelance.kpd.fcm.FcmListenerService;
import com.quadatro.h66.freelance.kpd.fcm.RegistrationIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestBase {

    /**
     * The application context and its notification manager are shared by push() and the tests, so
     * all of them read the same list of posted notifications.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void eachMessageTypeNotifiesAndOpensItsScreen() {
        signIn();
        // Type 1, category 1 is a general notification: it opens NotificationActivity, which shows
        // the content in its dialog.
        Intent tap = push(1, 1, "{'content': 'Clinics close at 4pm.', 'notification_image_url': 'http://127.0.0.1:9/n.png'}");
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
        start(NotificationActivity.class, tap);
        assertEquals("Clinics close at 4pm.", dialogMessage());

        // Type 1, category 3 opens the main screen with the "Refresh" extra set to true.
        tap = push(1, 3, "{'content': 'New questions'}");
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("Refresh", false));

        // Type 2, category 2 opens the tip. The view count of 41 is not in the message, so the tip
        // screen shows data beyond what the push carried.
        tap = push(2, 2, "{'content': {'tip_id': '11', 'title': 'Wash your hands', 'content': 'Soap.'}}");
        assertEquals(TipActivity.class.getName(), tap.getComponent().getClassName());
        TipActivity tip = start(TipActivity.class, tap);
        assertEquals("Wash your hands", text(tip.getWindow().getDecorView(), R.id.tipTitle));
        assertEquals("41", text(tip.getWindow().getDecorView(), R.id.viewCount));

        // The numeric questionID 104 reaches FollowUpQuestionActivity as the string extra "104".
        tap = push(2, 4, "{'type': 'fuq', 'content': {'questionID': 104}}");
        assertEquals(FollowUpQuestionActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("104", tap.getStringExtra("question_id"));

        // A lounge post by user 2 opens LoungeActivity. After draining, that activity starts
        // TopicActivity for topic 21, whose title and description are checked.
        tap = push(2, 1, "{'content': {'type': 'lounge_post', 'post_id': '7', 'user_id': '2', 'topic_id': '21'}}");
        assertEquals(LoungeActivity.class.getName(), tap.getComponent().getClassName());
        LoungeActivity lounge = start(LoungeActivity.class, tap);
        drain();
        TopicActivity topic = start(TopicActivity.class, shadowOf(lounge).getNextStartedActivity());
        assertEquals("Malaria in pregnancy", topic.getSupportActionBar().getTitle());
        assertEquals("Which prophylaxis do you start?", text(topic.getWindow().getDecorView(), R.id.topicDescription));
    }

    @Test
    public void theMainScreenRegistersTheTokenWhichIsStoredAndAnnounced() {
        MainActivity main = start(MainActivity.class, signIn());
        final List<Intent> announced = new ArrayList<>();
        // The receiver is registered before the service runs, so the registration broadcast is
        // caught into the announced list.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.add(intent);
            }
        }, new IntentFilter("com.quadatro.h66.freelance.kpd.registrationComplete"));
        // The main screen only records that it started the service. The test therefore builds
        // RegistrationIntentService itself from that same intent.
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        ServiceController<RegistrationIntentService> service =
                Robolectric.buildService(RegistrationIntentService.class, started).create().startCommand(0, 1);
        // IntentService does its work on its own looper, held in the field mServiceLooper. Idling
        // that looper through reflection runs the queued work before the token is read.
        shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
        drain();
        String token = PreferenceManager.getDefaultSharedPreferences(app).getString("fcm_token", "");
        assertFalse(token.isEmpty());
        // The token saved under "fcm_token" must be non-empty, and it must equal the "token" extra
        // of the first broadcast.
        assertEquals(token, announced.get(0).getStringExtra("token"));
    }

    /** The settings' push box decides whether a message notifies. */
    @Test
    public void untickingPushInSettingsSilencesMessagesAndTickingRestoresThem() {
        signIn();
        SettingsActivity settings = start(SettingsActivity.class);
        // The first click unticks push, so the message that follows posts nothing. The second
        // click ticks it again, and the same message then posts exactly one notification.
        click(settings, R.id.checkBox);
        // Each buildService call creates a fresh service instance, so the second delivery does not
        // depend on the first.
        Robolectric.buildService(FcmListenerService.class, message(1, 3, "{'content': 'x'}")).create().startCommand(0, 1);
        assertEquals(0, shadowOf(manager).size());
        click(settings, R.id.checkBox);
        Robolectric.buildService(FcmListenerService.class, message(1, 3, "{'content': 'x'}")).create().startCommand(0, 1);
        assertEquals(1, shadowOf(manager).size());
    }

    /** One's own lounge post is silent, and the same service still notifies the next message. */
    @Test
    public void afterAMessageAboutOnesOwnLoungePostTheNextMessageStillNotifies() {
        signIn();
        // A single service instance receives both messages, with start ids 1 and 2. This checks
        // that skipping the post by user 1 leaves that instance still able to notify.
        FcmListenerService service = Robolectric.buildService(FcmListenerService.class).create().get();
        service.onStartCommand(message(2, 1, "{'content': {'type': 'lounge_post', 'post_id': '7', 'user_id': '1', 'topic_id': '21'}}"), 0, 1);
        assertEquals(0, shadowOf(manager).size());
        service.onStartCommand(message(2, 1, "{'content': {'type': 'lounge_post', 'post_id': '8', 'user_id': '2', 'topic_id': '21'}}"), 0, 2);
        assertEquals(1, shadowOf(manager).size());
    }

    /** Delivers one message and returns the Intent its only notification opens. */
    private Intent push(int type, int category, String message) {
        // Cancelling first makes the size check count only the message delivered by this call.
        manager.cancelAll();
        Robolectric.buildService(FcmListenerService.class, message(type, category, message)).create().startCommand(0, 1);
        assertEquals(1, shadowOf(manager).size());
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        // Title and text come from message(); for example, push(2, 4, ...) expects "T24" and
        // "A24".
        assertEquals("T" + type + category, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A" + type + category, n.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent gives the Intent wrapped by the notification's PendingIntent, which is
        // the screen a tap would open.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private static Intent message(int type, int category, String message) {
        // The message argument is inserted as raw JSON text, so callers pass an object or nested
        // object literal. The "from" extra is set to "fcm".
        return new Intent().putExtra("from", "fcm").putExtra("data", "{'type': " + type + ", 'category': " + category
                + ", 'title': 'T" + type + category + "', 'alert': 'A" + type + category + "', 'message': " + message + "}");
    }
}
