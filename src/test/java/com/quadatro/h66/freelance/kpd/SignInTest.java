/*
 * Tests sign-in: signIn() returns the Intent of the next screen, or null when sign-in fails. A
 * successful sign-in stores the user, and a second start of the sign-in screen finishes at once
 * and forwards to the main screen.
 */
package com.quadatro.h66.freelance.kpd;

import android.content.Intent;

import com.quadatro.h66.freelance.kpd.activities.MainActivity;
import com.quadatro.h66.freelance.kpd.activities.SignInActivity;
import com.quadatro.h66.freelance.kpd.utils.Utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTestBase {

    @Test
    public void signInStoresTheUserAndOpensTheFeedThenSkipsSignInNextTime() {
        Intent next = signIn();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Ada", Utils.getUserRecord().firstName);
        assertFalse(Utils.getUserRecord().accessToken.isEmpty());

        SignInActivity again = start(SignInActivity.class);
        // Because the user is already signed in, the sign-in screen finishes immediately and
        // starts MainActivity.
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndStays() {
        // A wrong password yields null, and the server's own error text is shown as a toast.
        assertNull(signIn("ada@example.com", "wrong"));
        assertEquals("Invalid email or password", toast());
    }
}
