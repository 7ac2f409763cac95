/*
 * Prepares each Robolectric test with a new API server built from a seed JSON string, points
 * RestClient at its URL through a system property, and queues every AsyncTask instead of running
 * it. Work only advances when a test calls drain(). The helpers start activities, sign in, type,
 * click, and read views, toasts and dialogs. Each helper that triggers work drains afterwards, so
 * assertions see finished results. Subclasses change the data by overriding seed().
 */
package com.quadatro.h66.freelance.kpd;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.codecamp.libs.RestClient;
import com.quadatro.h66.freelance.kpd.activities.SignInActivity;
import com.quadatro.h66.freelance.kpd.holders.ChatMessageHolder;
import com.quadatro.h66.freelance.kpd.holders.LeaderBoardItemHolder;
import com.quadatro.h66.freelance.kpd.holders.LoungePostHolder;
import com.quadatro.h66.freelance.kpd.holders.LoungeTopicHolder;
import com.quadatro.h66.freelance.kpd.holders.MyAnswersHolder;
import com.quadatro.h66.freelance.kpd.holders.NotificationHolder;
import com.quadatro.h66.freelance.kpd.holders.QuestionHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Scanner;

import apiserver.ApiServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in web API with the test seed (src/test/resources/seed.json), points the app's
 * RestClient at it, and runs the app's AsyncTasks on demand: drain() runs every queued background
 * task and the main looper until both are idle.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Protected so a test can stop it midway to make later requests fail.
     */
    protected ApiServer server;
    /**
     * Holds the AsyncTask work handed to the overridden executor, oldest first; only drain()
     * empties it.
     */
    private final Deque<Runnable> background = new ArrayDeque<>();

    @Before
    public void startServer() throws Exception {
        // seed() is called for every test, so an override that edits the JSON builds a new copy
        // each time.
        server = ApiServer.start(seed());
        System.setProperty(RestClient.BASE_URL_PROPERTY, server.baseUrl());
        // Queuing instead of running keeps background work in step with the test; a task that is
        // queued but never drained never runs.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // Each holder class is cleared before every test, so nothing left by an earlier test
        // appears in this one.
        QuestionHolder.clearAll();
        MyAnswersHolder.clearAll();
        LeaderBoardItemHolder.clearAll();
        LoungeTopicHolder.clearAll();
        LoungePostHolder.clearAll();
        NotificationHolder.clearAll();
        ChatMessageHolder.clearAll();
    }

    @After
    public void stopServer() {
        // Cleared so the URL of a stopped server is not left for a later test.
        System.clearProperty(RestClient.BASE_URL_PROPERTY);
        server.stop();
    }

    protected String seed() throws Exception {
        return resource("/seed.json");
    }

    protected static String resource(String name) {
        InputStream in = AppTestBase.class.getResourceAsStream(name);
        // The \\A delimiter matches only at the start of input, so next() returns the whole
        // resource as one string. A missing resource gives a null stream and an exception here.
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    /** Runs queued AsyncTasks and the main looper until neither has work left. */
    protected void drain() {
        // The first idle runs posted main-thread work, which may queue tasks; the loop repeats as
        // long as delivering their results has queued more.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            while (!background.isEmpty()) {
                background.poll().run();
            }
            // This second idle delivers the results the tasks posted back to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
        } while (!background.isEmpty());
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible; drain
        // then finishes any loads it began.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        drain();
        return controller.get();
    }

    protected <T extends Activity> T start(Class<T> type) {
        // An explicit intent for the class itself, for screens that need no extras.
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Signs in through the launcher screen and returns the Intent it started (MainActivity). */
    protected Intent signIn(String email, String password) {
        SignInActivity signIn = start(SignInActivity.class);
        type(signIn, R.id.email, email);
        type(signIn, R.id.password, password);
        click(signIn, R.id.signInBtn);
        // The intent the sign-in screen started, or null when it started none.
        return shadowOf(signIn).getNextStartedActivity();
    }

    protected Intent signIn() {
        return signIn("ada@example.com", "secret");
    }

    protected void setPreference(String key, boolean value) {
        // commit writes synchronously, so the value is in place before the activity under test
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean(key, value).commit();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    protected void click(View view) {
        // The drain after the click lets any request the click started finish and update the
        // screen.
        view.performClick();
        drain();
    }

    protected static String text(View root, int id) {
        // Works for any TextView subclass, including EditText and Button.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String toast() {
        // Reads only the newest toast.
        return ShadowToast.getTextOfLatestToast();
    }

    /** The message of the newest dialog, or null. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null) {
            return null;
        }
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        // Also null when the newest dialog has no standard message view, as with a custom layout.
        return message == null ? null : message.getText().toString();
    }

    /** A small picture file on this machine, as the file URL a doctor's display picture can name. */
    protected static String pictureFile() throws IOException {
        // Writes an 8 by 8 PNG to a temporary file that is removed when the JVM exits.
        File file = File.createTempFile("picture", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return "file://" + file.getAbsolutePath();
    }

    /** Whether the view shows a picture that Picasso loaded, not a drawable of the app's own. */
    protected static boolean showsLoadedPicture(ImageView view) {
        // Compares by simple class name, so a drawable of any other class, such as the app's
        // default photo, counts as not loaded.
        return view.getDrawable() != null && view.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
    }

    /** Runs the main looper until Picasso has put the picture it loads into the view. */
    protected static void awaitPicture(ImageView view) throws InterruptedException {
        // Up to 100 rounds, each advancing the main looper by 200 ms and sleeping 20 ms of real
        // time so Picasso's background decoding can finish, about two seconds of real waiting
        // before the assertion fails.
        for (int i = 0; i < 100 && !showsLoadedPicture(view); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        assertTrue("no picture loaded", showsLoadedPicture(view));
    }
}
