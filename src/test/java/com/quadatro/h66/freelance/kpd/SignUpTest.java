/*
 * Tests the five-page sign-up wizard the way a user would drive it. openWizard() reaches
 * SignUpActivity through the sign-in screen's link and stores it in activity, and the helpers
 * next(), step(), page() and the fill methods all act on that field. Pages are found as fragment
 * views by class and filled with valid values. The page-5 photo comes from pickPhoto(), which
 * writes a small file and registers the Gallery provider that reports its path. Moving past page 5
 * with a photo shows a terms dialog, and submit() taps its positive button; the tests cover
 * account creation, refused input, going back, a rebuilt page and recreating the activity
 * mid-wizard.
 */
package com.quadatro.h66.freelance.kpd;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.quadatro.h66.freelance.kpd.activities.NotVerifiedActivity;
import com.quadatro.h66.freelance.kpd.activities.SignInActivity;
import com.quadatro.h66.freelance.kpd.activities.SignUpActivity;
import com.quadatro.h66.freelance.kpd.activities.WebViewActivity;
import com.quadatro.h66.freelance.kpd.fragments.SignUpFragment1;
import com.quadatro.h66.freelance.kpd.fragments.SignUpFragment2;
import com.quadatro.h66.freelance.kpd.fragments.SignUpFragment3;
import com.quadatro.h66.freelance.kpd.fragments.SignUpFragment4;
import com.quadatro.h66.freelance.kpd.fragments.SignUpFragment5;
import com.quadatro.h66.freelance.kpd.models.User;
import com.quadatro.h66.freelance.kpd.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignUpTest extends AppTestBase {

    /**
     * This field must be set by openWizard() or buildActivity before any helper runs, and it is
     * reassigned after a recreate.
     */
    private SignUpActivity activity;

    @Test
    public void fiveFilledPagesAndAPhotoCreateTheAccountAndOpenTheNotVerifiedScreen() {
        openWizard();
        fillPage1("new@example.com");
        next();
        fillPages2To5();
        assertEquals("Step 5", step());

        next();
        // The terms dialog's negative button opens WebViewActivity with dest "terms", which loads
        // the terms page.
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        click(terms.getButton(DialogInterface.BUTTON_NEGATIVE));
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("terms", web.getStringExtra("dest"));
        WebViewActivity page = start(WebViewActivity.class, web);
        assertEquals("https://www.medportal.example/terms",
                shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

        // Back on the wizard, next() shows the terms dialog again, and submit() accepts it to
        // create the account.
        next();
        submit();
        assertEquals(NotVerifiedActivity.class.getName(), nextActivity());
        // A successful submit finishes the wizard and starts NotVerifiedActivity.
        assertTrue(activity.isFinishing());
        NotVerifiedActivity waiting = start(NotVerifiedActivity.class);
        click(waiting, R.id.continueBtn);
        assertEquals(SignInActivity.class.getName(), shadowOf(waiting).getNextStartedActivity().getComponent().getClassName());
        // The stored user is the new account, with a token for later requests; the
        // photo went along as a file part (the server keeps a picture only for one).
        User user = Utils.getUserRecord();
        assertEquals("new@example.com", user.email);
        assertFalse(user.accessToken.isEmpty());
        // The picture URL must end in "/dp-" plus the new user id plus ".jpg". If it does not, the
        // URL itself is the assertion's failure message.
        assertTrue(user.imgUrl, user.imgUrl.endsWith("/dp-" + user.userId + ".jpg"));
    }

    /** Page 3 rebuilt (detached and attached again) keeps its one row; a picture with no file path is not taken. */
    @Test
    public void aRebuiltPage3KeepsOneRowAndAPictureWithNoFilePathIsNotTaken() {
        openWizard();
        fillPage1("new@example.com");
        next();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SignUpFragment3) {
                // Detaching and reattaching with commitNow rebuilds page 3's view on the spot. The
                // count must then still read "1 Added", not a duplicated row.
                activity.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
                activity.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
            }
        }
        assertEquals("1 Added", text(page(SignUpFragment3.class), R.id.pgdCount));
        fillPage2();
        next();
        fillPage3();
        next();
        // Page 5's fragment already exists while page 4 is shown, since page() would throw
        // otherwise. Its gallery button can therefore be tapped before page 4 is filled.
        EditProfileTest.pickPathlessPhoto(this, activity, page(SignUpFragment5.class).findViewById(R.id.uploadFromGallery));
        fillPage4();
        next();
        next();
        // Without an accepted picture, moving past page 5 opens no dialog, and the step stays at
        // 5.
        assertNull("no terms without a photo", ShadowDialog.getLatestDialog());
        assertEquals("Step 5", step());
    }

    /** A page corrected after going back is sent with its latest values. */
    @Test
    public void anEmailCorrectedOnPageOneIsTheAccountCreated() {
        openWizard();
        fillPage1("typo@example.con");
        next();
        fillPages2To5();
        // Four "previous" taps go from page 5 back to page 1. Five next() calls then walk through
        // pages 1 to 5, and the fifth call opens the terms dialog.
        for (int i = 0; i < 4; i++) {
            click(activity, R.id.previous);
        }
        ((EditText) page(SignUpFragment1.class).findViewById(R.id.emailAddressEditText)).setText("fixed@example.com");
        for (int i = 0; i < 5; i++) {
            next();
        }
        submit();
        assertEquals(NotVerifiedActivity.class.getName(), nextActivity());

        setPreference("logged_in", false);
        // Only the corrected email has an account with "pa55word", so the address first typed was
        // never sent.
        assertNull(signIn("typo@example.con", "pa55word"));
        assertEquals("Invalid email or password", toast());
        assertNotNull(signIn("fixed@example.com", "pa55word"));
    }

    @Test
    public void incompletePagesAreRefusedAndRefusedOrFailedSubmitsShowTheirError() {
        openWizard();
        View p1 = page(SignUpFragment1.class);
        // An address with no dot in its domain gets an error on its field, and the wizard stays on
        // step 1.
        fillPage1("ada@example");
        next();
        assertEquals("Something seems wrong with your email address",
                ((EditText) p1.findViewById(R.id.emailAddressEditText)).getError().toString());
        fillPage1("ada@example.com");
        ((EditText) p1.findViewById(R.id.confirmPasswordEditText)).setText("other");
        next();
        assertEquals("Password fields dont match", toast());
        fillPage1("ada@example.com");
        ((EditText) p1.findViewById(R.id.phoneNumberEditText)).setText("123");
        next();
        assertEquals("Something seems to be wrong with your phone number",
                ((EditText) p1.findViewById(R.id.phoneNumberEditText)).getError().toString());
        ((EditText) p1.findViewById(R.id.firstNameEditText)).setText("");
        next();
        assertEquals("Required", ((EditText) p1.findViewById(R.id.firstNameEditText)).getError().toString());
        assertEquals("Step 1", step());

        fillPage1("ada@example.com");
        // The first next() moves to page 2. The second is refused because the children spinner was
        // left unset, so a toast shows and the step stays at 2.
        next();
        next();
        assertEquals("Please select your appropriate Number of children", toast());
        assertEquals("Step 2", step());
        fillPage2();
        next();
        // Page 3 was not filled, so the missing university is reported by a toast.
        next();
        assertEquals("Please provide your University", toast());
        fillPage3();
        next();
        // Page 4 was not filled, so the empty hospital name gets "Required" on its field.
        next();
        assertEquals("Required", ((EditText) page(SignUpFragment4.class).findViewById(R.id.hospitalNameEditText))
                .getError().toString());
        fillPage4();
        next();
        next();
        assertNull("no terms without a photo", ShadowDialog.getLatestDialog());
        assertEquals("Step 5", step());

        // The seed already has an account with this email, so the server refuses the submit and
        // the wizard stays open. Stopping the server then makes a second submit fail with the
        // generic error.
        takePhoto();
        next();
        submit();
        assertEquals("An account with this email already exists", toast());
        assertFalse(activity.isFinishing());
        server.stop();
        next();
        submit();
        assertEquals("Oops...an Error Occurred. Please Try again", toast());
    }

    // ------------------------------------------------------------------ the wizard, as a user

    private void openWizard() {
        SignInActivity signIn = start(SignInActivity.class);
        click(signIn, R.id.signUpLink);
        // The sign-up link only records the start of SignUpActivity, so the wizard is started here
        // from that intent.
        activity = start(SignUpActivity.class, shadowOf(signIn).getNextStartedActivity());
    }

    private void next() {
        click(activity, R.id.next);
    }

    private String step() {
        return text(activity.getWindow().getDecorView(), R.id.stepNumber);
    }

    private void submit() {
        // This taps the positive button of the most recent dialog, which must be the terms
        // AlertDialog.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private String nextActivity() {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * page() scans the activity's fragments for the first one of the given class and returns its
     * view. If none is found, it throws an AssertionError naming the class.
     */
    private View page(Class<? extends Fragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    private void fillPage1(String email) {
        View p = page(SignUpFragment1.class);
        set(p, R.id.firstNameEditText, "Dayo");
        set(p, R.id.lastNameEditText, "Bello");
        set(p, R.id.emailAddressEditText, email);
        set(p, R.id.passwordEditText, "pa55word");
        set(p, R.id.confirmPasswordEditText, "pa55word");
        set(p, R.id.phoneNumberEditText, "08039876543");
        // The sex radio button is set by a click. Spinners are set by selection index, so index 2
        // picks the third entry.
        p.findViewById(R.id.sexMale).performClick();
        ((Spinner) p.findViewById(R.id.aboutUs)).setSelection(2);
    }

    private void fillPages2To5() {
        fillPage2();
        next();
        fillPage3();
        next();
        fillPage4();
        next();
        // The photo is taken while page 5 is shown. The caller's next next() then opens the terms
        // dialog.
        takePhoto();
    }

    private void fillPage2() {
        View p = page(SignUpFragment2.class);
        ((DatePicker) p.findViewById(R.id.dob)).updateDate(1985, 4, 20);
        ((Spinner) p.findViewById(R.id.noOfChildren)).setSelection(2);
        ((Spinner) p.findViewById(R.id.maritalStatus)).setSelection(2);
    }

    private void fillPage3() {
        View p = page(SignUpFragment3.class);
        set(p, R.id.uniEditText, "University of Ibadan");
        ((Spinner) p.findViewById(R.id.uniMedDegree)).setSelection(1);
        set(p, R.id.yearEditText, "2010");
        set(p, R.id.medLicenseEditText, "M-77");
    }

    private void fillPage4() {
        View p = page(SignUpFragment4.class);
        set(p, R.id.hospitalNameEditText, "Lagoon Hospital");
        set(p, R.id.streetAddy1EditText, "3 Marina");
        set(p, R.id.townEditText, "Lagos Island");
        ((Spinner) p.findViewById(R.id.specialtySpinner)).setSelection(1);
        ((Spinner) p.findViewById(R.id.positionSpinner)).setSelection(2);
    }

    private void takePhoto() {
        pickPhoto(this, activity, page(SignUpFragment5.class).findViewById(R.id.uploadFromGallery));
    }

    /** Taps a gallery button, and the device's gallery hands back a small picture file. */
    static void pickPhoto(AppTestBase test, Activity activity, View galleryButton) {
        // The file is written to the app's cache directory, and its few bytes are all the picture
        // content the app receives.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.jpg");
        try {
            Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Robolectric.setupContentProvider(Gallery.class, "media").path = photo.getPath();
        pick(test, activity, galleryButton, "content://media/external/images/media/7");
    }

    /** Taps a gallery button, and the gallery hands back the picture at that content address. */
    static void pick(AppTestBase test, Activity activity, View galleryButton, String picture) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        test.click(galleryButton);
        // The tap's start is first taken off the plain started-activity queue. It is then read
        // back as a start for result, answered with RESULT_OK and the picture's Uri.
        shadowOf(activity).getNextStartedActivity();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(picture)));
        // Draining lets the app finish handling the result before the test goes on.
        test.drain();
    }

    /** The device's media store: every picture it is asked about lies at path. */
    public static class Gallery extends ContentProvider {
        /**
         * The path is null until pickPhoto() sets it, and query() then returns that null in its
         * row.
         */
        String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Whatever the Uri, projection or selection, query() returns one row with just the
            // DATA column holding path.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // insert, delete and update change nothing here: insert returns null and the other two
            // report 0 rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void set(View root, int id, String value) {
        ((EditText) root.findViewById(id)).setText(value);
    }

    /** Turning the device mid-wizard keeps its page, and the earlier pages' answers are sent. */
    @Test
    public void aWizardRecreatedOnStep3GoesOnFromThereAndCreatesTheAccount() {
        // The wizard is built directly, not from the sign-in screen, and its controller is kept so
        // that recreate() can be called later.
        ActivityController<SignUpActivity> wizard = Robolectric.buildActivity(SignUpActivity.class).setup();
        activity = wizard.get();
        fillPage1("turned@example.com");
        next();
        fillPage2();
        next();
        // recreate() builds a new activity instance, so the field is reassigned for the helpers.
        // Draining lets it settle before the step is read as 3.
        activity = wizard.recreate().get();
        drain();
        assertEquals("Step 3", step());
        fillPage3();
        next();
        fillPage4();
        next();
        takePhoto();
        next();
        submit();
        assertEquals(NotVerifiedActivity.class.getName(), nextActivity());
    }
}
