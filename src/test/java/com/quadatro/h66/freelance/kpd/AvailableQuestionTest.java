/*
 * Plays the claim-and-answer flow of an open question and checks the hold it puts on the question,
 * the input checks, recovery from a failed send, and the feed and answered list afterwards. Each
 * test signs in and starts the question screen by hand, either from the Intent that READ MORE
 * starts in the feed or from one built from the id alone. submit types into the answer field and
 * presses the button labelled SUBMIT, and confirm presses the positive button of the latest
 * dialog. Each submit is therefore followed by one confirm for every dialog that appears. A second
 * doctor is simulated by clearing logged_in and signing in as another account against the same
 * seed.
 */
package com.quadatro.h66.freelance.kpd;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.quadatro.h66.freelance.kpd.activities.AvailableQuestionActivity;
import com.quadatro.h66.freelance.kpd.activities.MainActivity;
import com.quadatro.h66.freelance.kpd.fragments.MainFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Answering question 101 of seed.json (the feed's third card) through the feed's READ MORE. */
@Config(qualifiers = "w411dp-h1600dp")
public class AvailableQuestionTest extends MainScreenTestBase {

    private static final String QUESTION = "I have had a dry cough for two weeks. Should I be worried?";
    /**
     * Long enough to pass the 20-character minimum that the short-answer test trips.
     */
    private static final String ANSWER = "Drink warm fluids, rest, and see a doctor if it lasts past three weeks.";
    @Override
    protected String seed() throws Exception {
        // readMore needs a third card at adapter position 2, which this longer feed provides.
        return seedWithALongFeed();
    }

    /**
     * Set by each test before readMore, which reads the feed from it and takes the started Intent
     * from it.
     */
    private MainActivity main;

    /** Taps READ MORE on the feed's card for question 101 and returns the Intent the feed started. */
    private Intent readMore() {
        // Only a MainFragment holds the feed; other fragments in the manager are skipped.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainFragment) {
                RecyclerView list = (RecyclerView) f.getView().findViewById(R.id.recyclerview);
                // findViewHolderForAdapterPosition returns only holders that are laid out; the
                // tall screen set in @Config keeps position 2 on screen so this is not null.
                click(list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.readMoreBtn));
            }
        }
        // The feed starts the question for a result, so the Intent is taken from the for-result
        // queue; the first test later feeds that result back itself.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    private AvailableQuestionActivity open() {
        main = start(MainActivity.class, signIn());
        return start(AvailableQuestionActivity.class, readMore());
    }

    private void submit(Activity screen, String answer) {
        type(screen, R.id.answerET, answer);
        ArrayList<View> buttons = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the word, ignoring case, and the
        // first match is taken as the submit button.
        screen.getWindow().getDecorView().findViewsWithText(buttons, "SUBMIT", View.FIND_VIEWS_WITH_TEXT);
        click(buttons.get(0));
    }

    /**
     * Presses the newest dialog's positive button, then drains before the caller asserts on the
     * outcome.
     */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        drain();
    }

    @Test
    public void claimLoadCountDownAndSubmitThenTheQuestionIsAnswered() {
        main = start(MainActivity.class, signIn());
        Intent intent = readMore();
        AvailableQuestionActivity screen = start(AvailableQuestionActivity.class, intent);
        assertEquals(QUESTION, text(screen.getWindow().getDecorView(), R.id.question));
        assertEquals("answer 10 questions more for today.", text(screen.getWindow().getDecorView(), R.id.answerCount));
        // Two seconds of main-looper time let the countdown tick; the pattern accepts any of 50 to
        // 59 seconds, so the exact number of ticks does not matter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(text(screen.getWindow().getDecorView(), R.id.countDown)
                .matches("You have 5 mins, 5\\d secs remaining to answer this question."));

        submit(screen, ANSWER);
        assertEquals("Are you sure you want to submit this answer?", dialogMessage());
        // The first confirm accepts the are-you-sure dialog; the second dismisses the thank-you
        // dialog, after which the screen is finishing.
        confirm();
        assertEquals("Thank you! Your answer has been sent to the patient", dialogMessage());
        confirm();
        assertTrue(screen.isFinishing());
        // Robolectric does not deliver activity results by itself, so the screen's result code and
        // Intent are handed to the feed by hand.
        shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        drain();
        // Its open card is gone; the feed shows it as answered.
        assertEquals("Dr. Ada Obi", text(feedCard(main, QUESTION), R.id.docName));

        // Reusing the same Intent after answering must bring the already-answered dialog instead
        // of the form.
        start(AvailableQuestionActivity.class, intent);
        assertEquals("Sorry this question has already been answered", dialogMessage());

        // It is listed among the doctor's answered questions (the drawer's first item).
        ListView drawer = (ListView) main.findViewById(R.id.drawerList);
        drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0);
        drain();
        // The list is found as the fragment tagged dialog, and its row 0 must carry both the
        // question and the text just submitted.
        View answered = main.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        RecyclerView list = (RecyclerView) answered.findViewById(R.id.recyclerview);
        assertEquals(QUESTION, text(list.getChildAt(0), R.id.questionText));
        assertEquals(ANSWER, text(list.getChildAt(0), R.id.answer));
    }

    @Test
    public void anotherDoctorIsTurnedAwayWhileItIsHeldAndCanClaimItOnceReleased() {
        main = start(MainActivity.class, signIn());
        Intent intent = readMore();
        // Kept as a controller, unlike start, so that this screen's back presses and teardown can
        // be driven after the second doctor has tried.
        ActivityController<AvailableQuestionActivity> ada = Robolectric.buildActivity(AvailableQuestionActivity.class, intent).setup();
        drain();

        // Clearing logged_in before signIn switches accounts while the first screen still holds
        // the question.
        setPreference("logged_in", false);
        signIn("ben@example.com", "secret");
        start(AvailableQuestionActivity.class, intent);
        assertEquals("Sorry this question is already being answered", dialogMessage());

        // The first back press only asks; after confirming, a second back press is what finishes
        // the screen.
        ada.get().onBackPressed();
        assertEquals("Are you sure you want to leave?", dialogMessage());
        confirm();
        ada.get().onBackPressed();
        assertTrue(ada.get().isFinishing());
        // The finished screen is driven through pause, stop and destroy before the second doctor's
        // retry, which must then get the question.
        ada.pause().stop().destroy();
        drain();

        AvailableQuestionActivity again = start(AvailableQuestionActivity.class, intent);
        assertEquals(QUESTION, text(again.getWindow().getDecorView(), R.id.question));
        assertNotEquals("Sorry this question is already being answered", dialogMessage());
    }

    /** An Intent with only the question's id loads it, and turns a second doctor back with that id. */
    @Test
    public void anIntentWithOnlyTheIdLoadsTheQuestionAndTurnsASecondDoctorBackWithTheId() {
        signIn();
        // Only question_id is set, so the screen has to load the question from the id rather than
        // from anything else in the Intent.
        Intent byId = new Intent(RuntimeEnvironment.getApplication(), AvailableQuestionActivity.class)
                .putExtra("question_id", "101");
        AvailableQuestionActivity screen = start(AvailableQuestionActivity.class, byId);
        assertEquals(QUESTION, text(screen.getWindow().getDecorView(), R.id.question));

        setPreference("logged_in", false);
        signIn("ben@example.com", "secret");
        AvailableQuestionActivity turned = start(AvailableQuestionActivity.class, byId);
        assertEquals("Sorry this question is already being answered", dialogMessage());
        confirm();
        // Once the dialog is confirmed, the turned-away screen finishes with result code 550 and
        // returns the id in its result Intent.
        assertEquals(550, shadowOf(turned).getResultCode());
        assertEquals("101", shadowOf(turned).getResultIntent().getStringExtra("question_id"));
    }

    @Test
    public void emptyShortAndRefusedAnswersAreTurnedDownThenTheCorrectedOneIsSent() {
        AvailableQuestionActivity screen = open();
        // An empty answer and the 16-character one below are each refused with a toast, before any
        // confirm dialog appears.
        submit(screen, "");
        assertEquals("Answer cannot be empty", toast());
        submit(screen, "Rest and fluids.");
        assertEquals("Answer cannot be less than 20 characters long", toast());

        // Trailing spaces lift the raw length past 20, so this passes the on-screen check and
        // reaches the confirm dialog; it is refused only after confirming.
        submit(screen, "Rest.                         ");
        confirm();
        assertEquals("An answer must be 20 to 1000 characters long", toast());

        submit(screen, ANSWER);
        assertEquals("Are you sure you want to submit this answer?", dialogMessage());
        confirm();
        assertEquals("Thank you! Your answer has been sent to the patient", dialogMessage());
    }

    @Test
    public void failedSubmitShowsTheGenericErrorAndCanBeSentAgain() {
        AvailableQuestionActivity screen = open();
        submit(screen, ANSWER);
        // The server stops while the confirm dialog is up, so only the send itself fails.
        server.stop();
        confirm();
        assertEquals("Oops...an Error Occurred. Please Try again", toast());
        // After the failure the form still accepts a new submit and asks again.
        submit(screen, ANSWER);
        assertEquals("Are you sure you want to submit this answer?", dialogMessage());
    }
}
