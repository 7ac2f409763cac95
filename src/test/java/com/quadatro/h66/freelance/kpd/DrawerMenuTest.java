/*
 * Taps each item of the main screen's drawer by its label and checks what it opens. Two items show
 * fragments under the tag dialog, and one opens a list dialog whose choice starts the profile
 * editor. The remaining items start Intents. Started Intents are read one at a time from
 * Robolectric's queue, so each tap that starts something is followed by exactly one read.
 */
package com.quadatro.h66.freelance.kpd;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.quadatro.h66.freelance.kpd.activities.EditProfileActivity;
import com.quadatro.h66.freelance.kpd.activities.MainActivity;
import com.quadatro.h66.freelance.kpd.activities.SettingsActivity;
import com.quadatro.h66.freelance.kpd.activities.WebViewActivity;
import com.quadatro.h66.freelance.kpd.fragments.AnsweredQuestionsFragment;
import com.quadatro.h66.freelance.kpd.fragments.InviteFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: each item of MainActivity's drawer opens its screen or Intent. */
public class DrawerMenuTest extends MainScreenTestBase {

    private MainActivity main;

    private void tap(String item) {
        ListView drawer = (ListView) main.findViewById(R.id.drawerList);
        for (int i = 0; i < drawer.getCount(); i++) {
            // Items are matched on the adapter item's toString, so each label passed in must equal
            // the adapter's string exactly.
            if (drawer.getAdapter().getItem(i).toString().equals(item)) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
                drain();
                return;
            }
        }
        // Reached only when no label matches, failing the test with the missing label instead of
        // tapping nothing.
        throw new AssertionError("no drawer item " + item);
    }

    private Intent started() {
        // Each call removes the Intent it returns, so the next call reads the one started after
        // it.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void eachDrawerItemOpensItsScreen() {
        main = main("ada@example.com");
        tap("Answered Questions");
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof AnsweredQuestionsFragment);
        tap("Invite People");
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof InviteFragment);
        // The invite fragment must show the signed-in doctor's seeded referral code.
        assertEquals("ADA001", text(dialogView(main), R.id.referralCode));

        // Choice 2 of the profile dialog must start the editor with edit_profile_detail 2, the
        // education screen.
        tap("Profile");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        drain();
        Intent edit = started();
        assertEquals(EditProfileActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(2, edit.getIntExtra("edit_profile_detail", -1));

        tap("Send Feedback and Support");
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@medportal.example", mail.getDataString());
        tap("Rate Kangpe For Doctors");
        Intent rate = started();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The store link is built from the app's own package name.
        assertEquals("market://details?id=" + main.getPackageName(), rate.getDataString());
        tap("Settings");
        assertEquals(SettingsActivity.class.getName(), started().getComponent().getClassName());
        tap("About");
        Intent about = started();
        assertEquals(WebViewActivity.class.getName(), about.getComponent().getClassName());
        assertEquals("about", about.getStringExtra("dest"));
    }
}
