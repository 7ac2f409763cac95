/*
 * Runs the profile editor for each of its five detail screens, chosen by the edit_profile_detail
 * extra, and checks what each loads, validates and saves. Tests open a screen from an Intent,
 * change fields and call update. update presses Update, answers the dialog that follows and checks
 * that the screen finishes with result code 500. When validation stops the save, no dialog appears
 * and update returns null. Saved values are checked by reopening the screen or, for the user
 * record, by signing out and in again and reading Utils.getUserRecord; a content provider that
 * gives no file path covers the refused-picture case.
 */
package com.quadatro.h66.freelance.kpd;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.quadatro.h66.freelance.kpd.activities.EditProfileActivity;
import com.quadatro.h66.freelance.kpd.models.User;
import com.quadatro.h66.freelance.kpd.utils.StringArrays;
import com.quadatro.h66.freelance.kpd.utils.Utils;
import com.quadatro.h66.freelance.kpd.widgets.SpinnerTextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ada works in Ghana here (EditProfileTest-seed.json), away from the screens' Nigerian defaults. */
public class EditProfileTest extends AppTestBase {

    @Override
    protected String seed() {
        return resource("/EditProfileTest-seed.json");
    }

    /** The edit screen as MainActivity's profile menu opens it: 0 profile, 1 work, 2 education, 3 bank, 4 picture. */
    private EditProfileActivity open(int detail) {
        return start(EditProfileActivity.class, detail(detail));
    }

    /** Taps Update, and returns the message of the dialog it brings (DISMISS then closes the screen). */
    private String update(EditProfileActivity screen) {
        // Cleared first so dialogMessage sees only a dialog opened by this click; a null message
        // means validation stopped the update, and nothing is pressed.
        ShadowDialog.reset();
        click(screen, R.id.update);
        String message = dialogMessage();
        if (message != null) {
            click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
            assertTrue(screen.isFinishing());
            // 500 is the result code a successful update must finish with.
            assertEquals(500, shadowOf(screen).getResultCode());
        }
        return message;
    }

    private static Intent detail(int detail) {
        return new Intent(RuntimeEnvironment.getApplication(), EditProfileActivity.class).putExtra("edit_profile_detail", detail);
    }

    private static String selected(EditProfileActivity screen, int spinner) {
        // Reads the spinner's chosen item as text, so checks compare labels rather than positions.
        return ((Spinner) screen.findViewById(spinner)).getSelectedItem().toString();
    }

    /** The stored Ghanaian number is saved unchanged, and the country stays Ghana. */
    @Test
    public void profileDetailsSaveTheUnchangedPhoneNumberAndKeepTheCountry() {
        signIn();
        EditProfileActivity screen = open(0);
        assertEquals("Ada", text(screen.findViewById(android.R.id.content), R.id.firstNameEditText));
        // The phone field holds only the local digits, with the dialling prefix shown in the
        // country spinner; saving joins them, so +233 and 241234567 become +233241234567.
        assertEquals("241234567", text(screen.findViewById(android.R.id.content), R.id.phoneNumberEditText));
        assertEquals("+233", text(screen.findViewById(android.R.id.content), R.id.countrySpinner));
        type(screen, R.id.lastNameEditText, "Obi-Mensah");
        assertEquals("Update Successful", update(screen));

        // Signing out and in again makes the checks below read the record as it was stored by the
        // update, not the screen's fields.
        setPreference("logged_in", false);
        signIn();
        User saved = Utils.getUserRecord();
        assertEquals("Obi-Mensah", saved.lastName);
        assertEquals("+233241234567", saved.phoneNumber);
        assertEquals("Ghana", saved.country);
    }

    /** Both street lines come back whole (an empty second one too), and the saved state shows. */
    @Test
    public void workDetailsComeBackWithBothStreetLinesAndTheSavedState() {
        signIn();
        EditProfileActivity screen = open(1);
        assertEquals("Castle Road", text(screen.findViewById(android.R.id.content), R.id.streetAddy1EditText));
        assertEquals("Block B", text(screen.findViewById(android.R.id.content), R.id.streetAddy2EditText));
        assertEquals("Ghana", selected(screen, R.id.countrySpinner));
        assertEquals("Greater Accra", selected(screen, R.id.stateSpinner));
        assertEquals("Cardiology", selected(screen, R.id.specialtySpinner));
        // Clearing the second street line checks that an empty line is saved and reloads as empty.
        type(screen, R.id.streetAddy2EditText, "");
        type(screen, R.id.townEditText, "Osu");
        assertEquals("Work Details successfully updated.", update(screen));

        screen = open(1);
        assertEquals("Castle Road", text(screen.findViewById(android.R.id.content), R.id.streetAddy1EditText));
        assertEquals("", text(screen.findViewById(android.R.id.content), R.id.streetAddy2EditText));
        assertEquals("Osu", text(screen.findViewById(android.R.id.content), R.id.townEditText));
        assertEquals("Greater Accra", selected(screen, R.id.stateSpinner));
    }

    /**
     * Of two postgraduate rows added, the one removed is the one not uploaded; the one kept has no
     * year, and the screen reopens with it.
     */
    @Test
    public void educationUploadsThePostgraduateRowsLeftOnScreen() {
        signIn();
        EditProfileActivity screen = open(2);
        assertEquals("University of Ghana", text(screen.findViewById(android.R.id.content), R.id.uniEditText));
        click(screen, R.id.addPGD);
        click(screen, R.id.addPGD);
        ViewGroup rows = (ViewGroup) screen.findViewById(R.id.pdgHolder);
        ((Spinner) rows.getChildAt(0).findViewById(R.id.pgdTitle)).setSelection(1);
        ((Spinner) rows.getChildAt(1).findViewById(R.id.pgdTitle)).setSelection(4);
        ((EditText) rows.getChildAt(1).findViewById(R.id.pgdYear)).setText("2015");
        // With two rows on screen, the removal takes the second one, which had title position 4
        // and a year; the row kept has title position 1 and no year, which is what the reopened
        // screen shows.
        click(screen, R.id.removePGD);
        // Two added and one removed, so the count reads 1 Added.
        assertEquals("1 Added", text(screen.findViewById(android.R.id.content), R.id.pgdCount));
        assertEquals("Education details updated Successfully", update(screen));

        screen = open(2);
        rows = (ViewGroup) screen.findViewById(R.id.pdgHolder);
        assertEquals("1 Added", text(screen.findViewById(android.R.id.content), R.id.pgdCount));
        assertEquals(1, rows.getChildCount());
        assertEquals(1, ((Spinner) rows.getChildAt(0).findViewById(R.id.pgdTitle)).getSelectedItemPosition());
        assertEquals("", ((TextView) rows.getChildAt(0).findViewById(R.id.pgdYear)).getText().toString());
    }

    @Test
    public void bankDetailsAreSavedAndComeBack() {
        signIn();
        EditProfileActivity screen = open(3);
        assertEquals("Ada Obi", text(screen.findViewById(android.R.id.content), R.id.accountName));
        type(screen, R.id.accountName, "Ada N. Obi");
        type(screen, R.id.accountNumber, "9876543210");
        ((Spinner) screen.findViewById(R.id.bankSpinner)).setSelection(6);
        ((Spinner) screen.findViewById(R.id.accountTypeSpinner)).setSelection(1);
        // Bank position 6 and account type position 1 are chosen by index; reopening checks that
        // they map back to the labels asserted below.
        assertEquals("Bank details updated successfully", update(screen));

        screen = open(3);
        assertEquals("Ada N. Obi", text(screen.findViewById(android.R.id.content), R.id.accountName));
        assertEquals("9876543210", text(screen.findViewById(android.R.id.content), R.id.accountNumber));
        assertEquals("Guaranty Trust Bank", selected(screen, R.id.bankSpinner));
        assertEquals("Current", selected(screen, R.id.accountTypeSpinner));
    }

    @Test
    public void aPickedDisplayPictureIsUploaded() {
        signIn();
        EditProfileActivity screen = open(4);
        // Uses the sign-up test's gallery helper, which supplies a picture whose provider gives a
        // file path.
        SignUpTest.pickPhoto(this, screen, screen.findViewById(R.id.uploadFromGallery));
        assertEquals("Update Successful", update(screen));

        setPreference("logged_in", false);
        signIn();
        // The stored picture address is checked only by its ending.
        assertTrue(Utils.getUserRecord().imgUrl.endsWith("/dp-1.jpg"));
    }

    /**
     * Ada's record without country and picture (both null): the country picked is stored; a gallery
     * picture with no file path is not taken, and one with a path is uploaded.
     */
    @Test
    public void aRecordWithoutCountryOrPictureStoresThePickedCountryAndUploadsAPicture() {
        signIn();
        User record = Utils.getUserRecord();
        // Nulls both fields in the local record and saves it, so the screens start from a record
        // that has neither.
        record.country = null;
        record.imgUrl = null;
        record.save();
        EditProfileActivity screen = open(0);
        ((SpinnerTextView) screen.findViewById(R.id.countrySpinner)).setSelection(Arrays.asList(StringArrays.COUNTRIES).indexOf("Ghana"));
        // The country is picked through the SpinnerTextView by its index in
        // StringArrays.COUNTRIES, and must be stored by name.
        assertEquals("Update Successful", update(screen));
        assertEquals("Ghana", Utils.getUserRecord().country);

        screen = open(4);
        // A picture whose provider gives no path is not taken: update brings no dialog, and a
        // toast asks for a photo.
        pickPathlessPhoto(this, screen, screen.findViewById(R.id.uploadFromGallery));
        assertNull(update(screen));
        assertEquals("Please select a photo first", toast());
        SignUpTest.pickPhoto(this, screen, screen.findViewById(R.id.uploadFromGallery));
        assertEquals("Update Successful", update(screen));
    }

    /** Each screen left while its load or update runs leaves no dialog showing; the profile update still saves. */
    @Test
    public void screensLeftWhileARequestRunsLeaveNoDialogShowing() {
        signIn();
        // Indices 0 to 4 cover all five screens.
        for (int detail = 0; detail < 5; detail++) {
            ActivityController<EditProfileActivity> screen = Robolectric.buildActivity(EditProfileActivity.class, detail(detail)).setup();
            // Details 0, 2 and 4 press Update after drain; details 1 and 3 skip this block and are
            // torn down straight after setup, while their load may still be running.
            if (detail % 2 == 0) { // profile, education and picture: left while the update runs
                drain();
                if (detail == 0) {
                    type(screen.get(), R.id.lastNameEditText, "Obi-Mensah");
                } else if (detail == 4) {
                    SignUpTest.pickPhoto(this, screen.get(), screen.get().findViewById(R.id.uploadFromGallery));
                }
                // Education is sent unchanged; only profile and picture have edits.
                screen.get().findViewById(R.id.update).performClick();
            }
            // Tearing down right after the click leaves any request running against a destroyed
            // screen; drain then runs before the dialogs are checked.
            screen.pause().stop().destroy();
            drain();
            // Every dialog shown so far must be closed, whichever screen opened it.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                assertFalse("edit_profile_detail " + detail, dialog.isShowing());
            }
        }
        // The profile update from detail 0 still reaches the record, although its screen was
        // destroyed right after the click.
        assertEquals("Obi-Mensah", Utils.getUserRecord().lastName);
    }

    /** The education screen rebuilt (its fragment detached and attached again) counts only the rows it shows. */
    @Test
    public void aRebuiltEducationScreenCountsOnlyItsOwnRows() {
        signIn();
        EditProfileActivity screen = open(2);
        click(screen, R.id.addPGD);
        FragmentManager fm = screen.getSupportFragmentManager();
        Fragment education = fm.findFragmentById(R.id.container);
        // commitNow runs the detach and the attach immediately, so the view is rebuilt before the
        // second add.
        fm.beginTransaction().detach(education).commitNow();
        fm.beginTransaction().attach(education).commitNow();
        drain();
        click(screen, R.id.addPGD);
        // One row was added before the rebuild and one after, so 1 Added means the earlier row is
        // not counted by the rebuilt view.
        assertEquals("1 Added", text(screen.findViewById(android.R.id.content), R.id.pgdCount));
    }

    @Test
    public void emptyFieldsAreRefusedAndRefusedOrFailedLoadsShowTheirError() {
        signIn();
        EditProfileActivity screen = open(0);
        type(screen, R.id.firstNameEditText, "");
        // An empty first name sets a Required error on that field and opens no dialog.
        assertNull(update(screen));
        assertEquals("Required", ((EditText) screen.findViewById(R.id.firstNameEditText)).getError().toString());
        type(screen, R.id.firstNameEditText, "Ada");
        type(screen, R.id.phoneNumberEditText, "123");
        // A three-digit phone number is refused with an error on the phone field.
        assertNull(update(screen));
        assertEquals("Something seems to be wrong with your phone number",
                ((EditText) screen.findViewById(R.id.phoneNumberEditText)).getError().toString());

        screen = open(3);
        type(screen, R.id.accountNumber, "");
        assertNull(update(screen));
        assertEquals("Required", ((EditText) screen.findViewById(R.id.accountNumber)).getError().toString());

        screen = open(4);
        assertNull(update(screen));
        assertEquals("Please select a photo first", toast());

        setPreference("logged_in", false);
        signIn("ben@example.com", "secret");
        // The second account has no saved bank details, so opening the bank screen only shows a
        // toast.
        open(3);
        assertEquals("No bank details saved yet", toast());

        // With the server stopped, loading the work screen shows the generic error toast.
        server.stop();
        open(1);
        assertEquals("Oops...an Error Occurred. Please Try again", toast());
    }

    /** Taps a gallery button, and the gallery hands back a picture its provider gives no file path for. */
    static void pickPathlessPhoto(AppTestBase test, Activity activity, View galleryButton) {
        // Registers the provider under the cloud authority so that the picked content URI resolves
        // to it.
        Robolectric.setupContentProvider(PathlessGallery.class, "cloud");
        SignUpTest.pick(test, activity, galleryButton, "content://cloud/photos/7");
    }

    /** A picture provider that names its pictures but gives no file path. */
    public static class PathlessGallery extends SignUpTest.Gallery {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DISPLAY_NAME});
            cursor.addRow(new Object[]{"me.jpg"});
            return cursor;
        }
    }
}
