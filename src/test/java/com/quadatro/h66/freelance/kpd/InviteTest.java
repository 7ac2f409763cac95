/*
 * Signs in as doctor 1 on the main screen, opens the invite dialog from the feed's banner and
 * checks both the referral code it shows and the text of the share Intent its button sends.
 */
package com.quadatro.h66.freelance.kpd;

import android.content.Intent;
import android.view.View;

import com.quadatro.h66.freelance.kpd.activities.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the feed's invite banner, the referral code and the share Intent. */
public class InviteTest extends MainScreenTestBase {

    @Test
    public void theInviteBannerShowsMyReferralCodeAndSharesItInAReadableText() {
        MainActivity main = main("ada@example.com");
        click(main, R.id.inviteLayout);
        View invite = dialogView(main);
        assertEquals("ADA001", text(invite, R.id.referralCode));
        assertEquals("Invite Colleagues", text(invite, R.id.inviteBtn));

        click(invite.findViewById(R.id.inviteBtn));
        // The button starts a chooser, and the actual ACTION_SEND intent rides inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The sentences and words are separated by spaces.
        assertEquals("Hi! I just joined this wonderful community of Doctors, Medvia For Doctors. You can join me by "
                + "downloading Medvia For Doctors from the link below. Be sure to enter this referral code ADA001 "
                + "while registering to get bonus points.\nhttp://medvia.example/doctors", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
