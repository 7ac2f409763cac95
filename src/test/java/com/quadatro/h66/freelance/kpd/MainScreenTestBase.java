package com.quadatro.h66.freelance.kpd;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.quadatro.h66.freelance.kpd.activities.MainActivity;

import org.json.JSONObject;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the main screen tests: the main screen as a signed-in doctor, feed cards, dialog fragments. */
@Config(qualifiers = "w411dp-h1600dp")
public abstract class MainScreenTestBase extends AppTestBase {

    /** Signs in (tutorial already seen) and opens the main screen the sign-in screen started. */
    protected MainActivity main(String email) {
        setPreference("show_tutorials", false);
        return start(MainActivity.class, signIn(email, "secret"));
    }

    /** Taps a button of the feed card showing the question, returns the Intent the app started. */
    protected Intent tapCard(MainActivity main, String question, int button) {
        View card = feedCard(main, question);
        if (card == null) {
            throw new AssertionError("no card " + question);
        }
        click(card.findViewById(button));
        return shadowOf(main).getNextStartedActivity();
    }

    /** The test seed with twenty older tips, so that the feed fills more than its first page. */
    protected static String seedWithALongFeed() throws Exception {
        JSONObject seed = new JSONObject(resource("/seed.json"));
        for (int i = 1; i <= 20; i++) {
            seed.getJSONArray("tips").put(new JSONObject().put("id", "6" + i).put("title", "Old tip " + i)
                    .put("created_at", "2024-01-01 08:00:00"));
        }
        return seed.toString();
    }

    /** The feed card showing the question, scrolled to, or null when no card shows it. */
    protected static View feedCard(MainActivity main, String question) {
        RecyclerView feed = (RecyclerView) main.findViewById(R.id.recyclerview);
        for (int i = 0; i < feed.getAdapter().getItemCount(); i++) {
            feed.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            View card = feed.findViewHolderForAdapterPosition(i).itemView;
            TextView text = (TextView) card.findViewById(R.id.questionText);
            if (text != null && text.getText().toString().equals(question)) {
                return card;
            }
        }
        return null;
    }

    /** The view of the dialog fragment the activity shows (tag "dialog"). */
    protected static View dialogView(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("dialog").getView();
    }
}
