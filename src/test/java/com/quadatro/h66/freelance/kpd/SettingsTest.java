/*
 * Tests the settings screen's change-password dialog and its log-out button. button() picks these
 * by child index under rootView, and changePassword() opens the dialog, fills its three fields and
 * taps the positive button. Results are read from toasts, the snackbar, the default preferences,
 * the stored user record, fresh sign-in attempts and a direct request to the server.
 */
package com.quadatro.h66.freelance.kpd;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quadatro.h66.freelance.kpd.activities.MainActivity;
import com.quadatro.h66.freelance.kpd.activities.SettingsActivity;
import com.quadatro.h66.freelance.kpd.activities.SignInActivity;
import com.quadatro.h66.freelance.kpd.utils.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The settings screen's buttons, in layout order: 1 change password, 2 log out. */
    private static android.view.View button(SettingsActivity settings, int index) {
        // The indices follow the layout's child order, so adding or moving a child of rootView
        // changes which button index 1 or 2 taps.
        return ((ViewGroup) settings.findViewById(R.id.rootView)).getChildAt(index);
    }

    private void changePassword(SettingsActivity settings, String current, String next, String confirm) {
        click(button(settings, 1));
        // The latest dialog is the one the click just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.oldPassword)).setText(current);
        ((EditText) dialog.findViewById(R.id.newPassword)).setText(next);
        ((EditText) dialog.findViewById(R.id.confirmNewPassword)).setText(confirm);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void changePasswordRefusesBadInputAndTheWrongPasswordThenChangesIt() {
        signIn();
        SettingsActivity settings = start(SettingsActivity.class);
        // The cases run in order: an empty current password, mismatched new fields, and a wrong
        // current password rejected by the server, each with its own toast. Only the last call
        // changes the password.
        changePassword(settings, "", "n3w-pass", "n3w-pass");
        assertEquals("Password cannot be empty", toast());
        changePassword(settings, "secret", "n3w-pass", "n3w-pas");
        assertEquals("Password and Confirm Password fields do not match", toast());
        changePassword(settings, "wrong", "n3w-pass", "n3w-pass");
        assertEquals("Your current password is incorrect", toast());
        changePassword(settings, "secret", "n3w-pass", "n3w-pass");
        assertEquals("Your password has been changed",
                text(settings.getWindow().getDecorView(), android.support.design.R.id.snackbar_text));

        // Clearing "logged_in" lets signIn use the form again. The old password is then refused
        // (null) and the new one accepted, which proves the change reached the server.
        setPreference("logged_in", false);
        assertNull(signIn("ada@example.com", "secret"));
        assertNotNull(signIn("ada@example.com", "n3w-pass"));

        // With the server stopped, the change request fails and shows the generic error toast.
        server.stop();
        changePassword(settings, "n3w-pass", "other", "other");
        assertEquals("Oops...an Error Occurred. Please Try again", toast());
    }

    @Test
    public void logOutEndsTheSessionClearsPreferencesAndClosesTheMainScreen() throws Exception {
        MainActivity main = start(MainActivity.class, signIn());
        // commit() writes synchronously, so both values are present before log-out. They let the
        // test show that "push_enable" is removed while "fcm_token" is kept.
        preferences().edit().putString("fcm_token", "fcm-1").putBoolean("push_enable", false).commit();
        // The access token is read before log-out, so the direct request below can check that the
        // server no longer accepts it.
        String token = Utils.getUserRecord().accessToken;
        SettingsActivity settings = start(SettingsActivity.class);

        click(button(settings, 2));
        // Logging out finishes the main screen as well as the settings screen.
        assertTrue(main.isFinishing());
        assertTrue(settings.isFinishing());
        // A tap on change password as the screen closes does not crash.
        click(button(settings, 1));
        assertEquals(SignInActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertFalse(preferences().contains("logged_in"));
        assertFalse(preferences().contains("push_enable"));
        assertEquals("fcm-1", preferences().getString("fcm_token", ""));
        // The stored user record remains, but its access token is emptied.
        assertEquals("", Utils.getUserRecord().accessToken);
        try (InputStream in = new URL(server.baseUrl() + "/2/doctors/bank-details?access_token=" + token).openStream()) {
            // The "\\A" delimiter makes the scanner return the whole response body as one token.
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("Your session has expired"));
        }
        // After log-out, the sign-in screen stays open instead of forwarding to the main screen.
        assertFalse(start(SignInActivity.class).isFinishing());
    }
}
