package com.quadatro.h66.freelance.kpd;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.quadatro.h66.freelance.kpd.activities.MainActivity;

import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of helper t2's tests: the main screen as ada, feed cards, dialog fragments. */
@Config(qualifiers = "w411dp-h1600dp")
public abstract class T2Base extends AppTestBase {

    /** Signs in (tutorial already seen) and opens the main screen the sign-in screen started. */
    protected MainActivity main(String email) {
        setPreference("show_tutorials", false);
        return start(MainActivity.class, signIn(email, "secret"));
    }

    /** Taps a button of the feed card showing the question, returns the Intent the app started. */
    protected Intent tapCard(MainActivity main, String question, int button) {
        RecyclerView feed = (RecyclerView) main.findViewById(R.id.recyclerview);
        for (int i = 0; i < feed.getChildCount(); i++) {
            TextView text = (TextView) feed.getChildAt(i).findViewById(R.id.questionText);
            if (text != null && text.getText().toString().equals(question)) {
                click(feed.getChildAt(i).findViewById(button));
                return shadowOf(main).getNextStartedActivity();
            }
        }
        throw new AssertionError("no card " + question);
    }

    /** The view of the dialog fragment the activity shows (tag "dialog"). */
    protected static View dialogView(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("dialog").getView();
    }
}
