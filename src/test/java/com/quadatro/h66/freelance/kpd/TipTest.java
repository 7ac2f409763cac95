/*
 * Runs the tip screen under Robolectric with a signed-in doctor. The first test opens a tip from
 * the feed, shares it through the chooser, then reopens the tip to check that the view and share
 * counts both went up by one. The second test recreates the tip screen while its first load is
 * still running.
 */
package com.quadatro.h66.freelance.kpd;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.quadatro.h66.freelance.kpd.activities.MainActivity;
import com.quadatro.h66.freelance.kpd.activities.TipActivity;
import com.quadatro.h66.freelance.kpd.fragments.MainFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class TipTest extends AppTestBase {

    @Test
    public void aTipFromTheFeedCountsItsViewAndSharingItWithTheLongLinkCountsTheShare() {
        MainActivity main = start(MainActivity.class, signIn());
        View card = null;
        // Scans every fragment for the MainFragment's list and keeps the last row that has a
        // read-more button. If no tip row is rendered, card stays null and the test fails at the
        // next line.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainFragment) {
                for (View row : LoungeTest.rows((RecyclerView) f.getView().findViewById(R.id.recyclerview))) {
                    card = row.findViewById(R.id.tip_read_more) != null ? row : card;
                }
            }
        }
        assertEquals("Wash your hands", text(card, R.id.cardTitle));
        click(card.findViewById(R.id.tip_read_more));
        Intent opened = shadowOf(main).getNextStartedActivity();
        // The intent captured from the feed click is started for real, and then kept so the tip
        // can be reopened below.
        TipActivity tip = start(TipActivity.class, opened);
        View screen = tip.getWindow().getDecorView();
        assertEquals("Wash your hands", text(screen, R.id.tipTitle));
        assertEquals("41", text(screen, R.id.viewCount));
        assertEquals("3", text(screen, R.id.shareCount));

        // The chooser gets the short link the link-shortening service made.
        shadowOf(tip).clickMenuItem(R.id.action_share);
        drain();
        ShadowActivity.IntentForResult chooser = shadowOf(tip).getNextStartedActivityForResult();
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Wash your hands\nHey Check out this Awesome Health Tip\nhttps://example.page.link/s1",
                send.getStringExtra(Intent.EXTRA_TEXT));
        // The chooser is answered with RESULT_OK before the reopen, which expects the share count
        // to be one higher.
        shadowOf(tip).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        drain();

        // A second TipActivity built from the same intent loads the counts again, so it should
        // show the view and share recorded above.
        screen = start(TipActivity.class, opened).getWindow().getDecorView();
        assertEquals("42", text(screen, R.id.viewCount));
        assertEquals("4", text(screen, R.id.shareCount));
    }

    /** Turned while its counts load, the tip closes the old loading dialog; both loads count a view. */
    @Test
    public void aTipTurnedWhileLoadingClosesItsLoadingDialogAndShowsTheCounts() {
        signIn();
        Intent intent = new Intent().putExtra("tip_id", "11").putExtra("tip_title", "Wash your hands");
        // setup() takes the activity through create, start and resume, so the latest dialog read
        // next is the one shown while the counts load.
        ActivityController<TipActivity> tip = Robolectric.buildActivity(TipActivity.class, intent).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        // recreate() destroys the activity and builds a new one. The old loading dialog must be
        // dismissed along the way, or it is still showing at the next check.
        tip.recreate();
        assertFalse(loading.isShowing());
        drain();
        assertEquals("42", text(tip.get().getWindow().getDecorView(), R.id.viewCount));
    }
}
