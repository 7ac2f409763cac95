/*
 * Opens the follow-up question on the feed's first card in FollowUpQuestionActivity, then checks
 * the thread it loads, the client-side answer checks, both confirm dialogs, the server's refusal,
 * the messages for repeat taps and a failed send. open() signs in, taps the card's answer button,
 * starts the recorded activity-for-result intent itself and finds the SUBMIT button by its text.
 * submit() types and taps, and confirm() taps the latest dialog's positive button. A request
 * started by confirm() runs only when drain() is called, so tests can tap again while a send is
 * waiting. The tall screen qualifier matters because getChildAt reaches only rows that have been
 * laid out.
 */
package com.quadatro.h66.freelance.kpd;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.quadatro.h66.freelance.kpd.activities.FollowUpQuestionActivity;
import com.quadatro.h66.freelance.kpd.activities.MainActivity;
import com.quadatro.h66.freelance.kpd.fragments.MainFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Answering follow-up 104 of seed.json (of question 99, answered by Ben) from the feed's first card. */
@Config(qualifiers = "w411dp-h1600dp")
public class FollowUpQuestionTest extends MainScreenTestBase {

    /**
     * The follow-up's own text. It is the last message in the thread and is later used to find its
     * card in the feed.
     */
    private static final String QUESTION = "My readings this week were around 145/90. Do I need medication?";
    /**
     * Longer than 100 characters, so it passes the client's minimum-length check.
     */
    private static final String ANSWER = "At around 145/90 after a week of readings, lifestyle changes come first: "
            + "less salt, regular exercise, and a review with your doctor in a month.";
    @Override
    protected String seed() throws Exception {
        return seedWithALongFeed();
    }

    private MainActivity main;
    private FollowUpQuestionActivity screen;
    private View submit;

    private void open() {
        main = start(MainActivity.class, signIn());
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Taps the answer button on the card at position 0, which the feed reserves for the
            // follow-up.
            if (f instanceof MainFragment) {
                RecyclerView list = (RecyclerView) f.getView().findViewById(R.id.recyclerview);
                click(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.answerBtn));
            }
        }
        // The tap only records an activity-for-result intent, so the test starts that activity
        // from it.
        screen = start(FollowUpQuestionActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
        ArrayList<View> buttons = new ArrayList<>();
        // findViewsWithText with FIND_VIEWS_WITH_TEXT matches text ignoring case, and the first
        // match found is used as the submit button.
        screen.getWindow().getDecorView().findViewsWithText(buttons, "SUBMIT", View.FIND_VIEWS_WITH_TEXT);
        submit = buttons.get(0);
    }

    private void submit(String answer) {
        type(screen, R.id.answerET, answer);
        click(submit);
    }

    /** Taps the newest dialog's positive button; the request it starts is left waiting. */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadsTheThreadAndSendsTheAnswer() {
        open();
        ListView thread = (ListView) screen.findViewById(R.id.chatListView);
        // The one header row holds the attachment count, so the messages start at child 1.
        assertEquals(1, thread.getHeaderViewsCount());
        assertEquals("2 files attached", text(thread.getChildAt(0), R.id.attachmentCount));
        assertEquals("My blood pressure was 150/95 this morning.", text(thread.getChildAt(1), R.id.messageText));
        assertEquals("Measure it at rest twice a day for a week and see your doctor with the readings.",
                text(thread.getChildAt(2), R.id.messageText));
        assertEquals(QUESTION, text(thread.getChildAt(3), R.id.messageText));
        assertEquals("answer 10 questions more for today.", text(screen.getWindow().getDecorView(), R.id.answerCount));

        submit(ANSWER);
        assertEquals("Are you sure you want to submit this answer?", dialogMessage());
        confirm();
        drain();
        assertEquals("Thank you! Your answer has been sent to the patient", dialogMessage());
        confirm();
        // The result has to be handed back to MainActivity by hand, through receiveResult, before
        // the feed can update.
        assertTrue(screen.isFinishing());
        shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        drain();
        // Its follow-up card is gone; the feed shows it as answered.
        assertEquals("Dr. Ada Obi", text(feedCard(main, QUESTION), R.id.docName));
    }

    @Test
    public void refusedAnswerCanBeCorrectedAndResentAndRepeatTapsSayWhy() {
        open();
        submit("");
        assertEquals("Answer cannot be empty", toast());
        submit("Less salt.");
        assertEquals("Answer cannot be less than 100 characters long", toast());

        // %-120s pads the text with trailing spaces to 120 characters, which gets it past the
        // client's 100-character check. The server's own refusal then comes back as a toast.
        submit(String.format("%-120s", "Less salt."));
        confirm();
        drain();
        assertEquals("An answer must be 20 to 1000 characters long", toast());

        submit(ANSWER);
        assertEquals("Are you sure you want to submit this answer?", dialogMessage());
        confirm();
        // The confirmed send has not been drained yet, so a second tap is refused with the
        // in-flight message.
        submit.performClick();
        assertEquals("Your answer is already being sent", toast());
        drain();
        assertEquals("Thank you! Your answer has been sent to the patient", dialogMessage());
        // Cancelling rather than confirming keeps the screen open, so the next tap reaches the
        // already-answered check.
        ShadowDialog.getLatestDialog().cancel();
        click(submit);
        assertEquals("You have already answered this question.", toast());
    }

    @Test
    public void failedSubmitShowsTheGenericErrorAndCanBeSentAgain() {
        open();
        submit(ANSWER);
        // The server is stopped after the confirm dialog appears but before it is accepted, so
        // only the request fails. The typed answer can then be sent again.
        server.stop();
        confirm();
        drain();
        assertEquals("Oops...an Error Occurred. Please Try again", toast());
        submit(ANSWER);
        assertEquals("Are you sure you want to submit this answer?", dialogMessage());
    }
}
