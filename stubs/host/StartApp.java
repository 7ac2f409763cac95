/*
 * Stand-in for the device that hosts the app (Robolectric plays the device): starts the stand-in
 * web API with the sample seed (stubs/server/sample-seed.json), points the app's RestClient at it,
 * launches the launcher activity named in the manifest, signs in as the sample doctor through the
 * sign-in screen, and prints what the main screen shows.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.codecamp.libs.RestClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;

import apiserver.ApiServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class StartApp {

    private final Deque<Runnable> background = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start(new String(
                Files.readAllBytes(Paths.get("stubs/server/sample-seed.json")), StandardCharsets.UTF_8));
        System.setProperty(RestClient.BASE_URL_PROPERTY, server.baseUrl());
        ShadowPausedAsyncTask.overrideExecutor(background::add);

        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity signIn = run(launch);
        Context app = signIn;
        ((EditText) signIn.findViewById(id(app, "email"))).setText("doctor@example.com");
        ((EditText) signIn.findViewById(id(app, "password"))).setText("password");
        signIn.findViewById(id(app, "signInBtn")).performClick();
        drain();

        Activity main = run(shadowOf(signIn).getNextStartedActivity());
        System.out.println("== " + main.getClass().getSimpleName() + " ==");
        print(main.getWindow().getDecorView());
        server.stop();
    }

    private Activity run(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        drain();
        return activity;
    }

    private void drain() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
            while (!background.isEmpty()) {
                background.poll().run();
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (!background.isEmpty());
    }

    private static int id(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    /** Prints the text of every shown TextView, in layout order. */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
