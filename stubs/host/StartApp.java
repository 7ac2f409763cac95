/*
 * Stand-in for the device that hosts the app (Robolectric plays the device): starts the stand-in
 * web API with the sample seed (stubs/server/sample-seed.json), points the app's RestClient at it
 * (through the test harness AppTestBase), launches the launcher activity named in the manifest,
 * signs in as the sample doctor through the sign-in screen, and prints what the main screen shows.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadatro.h66.freelance.kpd.AppTestBase;
import com.quadatro.h66.freelance.kpd.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "w411dp-h1600dp")
public class StartApp extends AppTestBase {

    @Override
    protected String seed() throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/server/sample-seed.json")), StandardCharsets.UTF_8);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Activity signIn = run(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        type(signIn, R.id.email, "doctor@example.com");
        type(signIn, R.id.password, "password");
        click(signIn, R.id.signInBtn);

        Activity main = run(shadowOf(signIn).getNextStartedActivity());
        System.out.println("== " + main.getClass().getSimpleName() + " ==");
        print(main.getWindow().getDecorView());
    }

    private Activity run(Intent intent) throws Exception {
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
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
