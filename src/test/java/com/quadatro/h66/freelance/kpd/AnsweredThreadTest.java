/*
 * Runs the answered-question screen end to end against the seeded server. A feed card's read-more
 * button gives the intent that opens the thread, and each test checks the thread's rows, like
 * count, review controls, toasts or dialogs. The seed gives degree names and a picture to the
 * doctor who answered question 99, and adds question 98 answered by a doctor without a picture, so
 * the last test can rebind a reused row or card from one question to the other.
 */
package com.quadatro.h66.freelance.kpd;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.quadatro.h66.freelance.kpd.activities.AnsweredQuestionActivity;
import com.quadatro.h66.freelance.kpd.activities.MainActivity;
import com.quadatro.h66.freelance.kpd.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Job 6: the answered question thread, its like / flag, and the answering doctor's profile. */
public class AnsweredThreadTest extends MainScreenTestBase {

    /**
     * Question texts from the seed, used to find cards in the feed and to check a thread's first
     * row.
     */
    private static final String Q99 = "My blood pressure was 150/95 this morning.";
    private static final String Q98 = "Is a mild fever after a vaccine normal?";

    /**
     * The test seed, with names for degree ids, ben (who answered 99) holding two degrees of the same
     * id and a picture, and 98 answered by cy, who has no picture.
     */
    @Override
    protected String seed() throws Exception {
        // Starts from the shared seed and edits the second doctor entry in place; put returns its
        // object, so the calls chain.
        JSONObject seed = new JSONObject(resource("/seed.json"));
        seed.getJSONArray("doctors").getJSONObject(1).put("undergrad_degree_id", "1")
                .put("post_grad_degree_count", "1").put("post_grad_degree_id_1", "1").put("display_picture_path", pictureFile());
        // Question 98 is built inline, with a female adult patient and an answer from doctor id 3.
        seed.getJSONArray("questions").put(new JSONObject("{\"id\": \"98\", \"content\": \"" + Q98 + "\", "
                + "\"created_at\": \"2025-01-14 07:30:00\", \"patient\": {\"id\": \"505\", \"sex\": \"f\", \"date_of_birth\": \"1995-02-02\"}, "
                + "\"answer\": {\"doctor_id\": \"3\", \"created_at\": \"2025-01-14 09:00:00\", \"content\": \"Yes, for a day or two.\"}}"));
        // The names map lets the degree id "1" resolve to text for the profile dialog.
        return seed.put("names", new JSONObject("{\"undergrad_degree\": {\"1\": \"MBBS\"}, \"post_grad_degree\": {\"1\": \"FWACS\"}}")).toString();
    }

    private AnsweredQuestionActivity thread(Intent intent) {
        // Each call starts a new activity from the given intent, so a second call loads the thread
        // from the server again.
        return start(AnsweredQuestionActivity.class, intent);
    }

    private static String row(AnsweredQuestionActivity thread, int position) {
        // Builds the row at position through the list adapter with no reused view, so the row
        // exists even before the list lays it out.
        ListView list = (ListView) thread.findViewById(R.id.chatListView);
        return text(list.getAdapter().getView(position, null, list), R.id.messageText);
    }

    private static String likes(AnsweredQuestionActivity thread) {
        // Searches the whole window for the like count.
        return text(thread.getWindow().getDecorView(), R.id.nLikes);
    }

    @Test
    public void readMoreShowsTheThreadALikeIsCountedAndStoredAndTheAnswerersProfileOpens() {
        Intent intent = tapCard(main("ada@example.com"), Q99, R.id.readMoreBtn);
        AnsweredQuestionActivity thread = thread(intent);
        // Row 0 is the question and row 1 is the answer.
        assertEquals(Q99, row(thread, 0));
        assertEquals("Measure it at rest twice a day for a week and see your doctor with the readings.", row(thread, 1));
        assertEquals("1 Likes", likes(thread));

        click(thread, R.id.likeBtn);
        assertEquals("2 Likes", likes(thread));
        // Once liked, the review controls are hidden.
        assertEquals(View.GONE, thread.findViewById(R.id.reviewLayout).getVisibility());

        // The server kept the like: the thread opened again counts it and offers no second review.
        AnsweredQuestionActivity again = thread(intent);
        assertEquals("2 Likes", likes(again));
        assertEquals(View.GONE, again.findViewById(R.id.reviewLayout).getVisibility());

        ListView list = (ListView) again.findViewById(R.id.chatListView);
        // Clicking the answer row at position 1 opens the answering doctor's profile; drain lets
        // that load finish before the dialog is read.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        drain();
        View profile = dialogView(again);
        assertEquals("Dr. Ben Musa", text(profile, R.id.doctorsName));
        assertEquals("MBBS, FWACS", text(profile, R.id.doctorsTitle)); // the degrees as a plain list, no brackets
        // The count is shown with the plural form even when it is 1.
        assertEquals("Provided 1 useful answers", text(profile, R.id.doctorsReview));
    }

    @Test
    public void loadingTheThreadWritesNoAccessTokenToTheLogs() {
        Intent intent = tapCard(main("ada@example.com"), Q99, R.id.readMoreBtn);
        // System.err is swapped for an in-memory stream so anything the app writes there while
        // loading is captured. The finally block restores the real stream even when the assertion
        // fails.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            assertEquals(Q99, row(thread(intent), 0));
        } finally {
            System.setErr(err);
        }
        // The captured text is the failure message, so a failure shows what was written. The token
        // is read from the stored user record.
        assertFalse(log.toString(), log.toString().contains(Utils.getUserRecord().accessToken));
    }

    @Test
    public void aFlagIsThankedASecondReviewShowsTheServersRefusalAndAFailedLoadTheGenericError() {
        Intent intent = tapCard(main("ada@example.com"), Q99, R.id.readMoreBtn);
        // The dislike button asks for confirmation in a dialog, and in this test the negative
        // button sends the flag; drain then runs the request before the toast is read.
        click(thread(intent), R.id.dislikeBtn);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        drain();
        assertEquals("Thanks for helping to improve the quality of Docline answers by flagging this, we will investigate it further.", toast());

        // A flag is not a like, so the buttons show again; the server refuses the second review.
        click(thread(intent), R.id.likeBtn);
        assertEquals("You have already reviewed this answer", toast());

        // With the server stopped, the next thread load fails at the connection and must show the
        // generic error toast.
        server.stop();
        thread(intent);
        assertEquals("Oops...an Error Occurred. Please Try again", toast());
    }

    @Test
    public void aReusedCardOrRowShowsTheDefaultPhotoForAnAnswererWithoutAPicture() throws Exception {
        MainActivity main = main("ada@example.com");
        // Ben's answer row of 99's thread, bound again once the shared messages hold 98's thread.
        ListView list = (ListView) thread(tapCard(main, Q99, R.id.readMoreBtn)).findViewById(R.id.chatListView);
        // Position 1 with no reused view is the answer row of 99, whose doctor has a picture;
        // awaitPicture waits until Picasso has drawn it.
        View row = list.getAdapter().getView(1, null, list);
        ImageView userImage = (ImageView) row.findViewById(R.id.userImage);
        awaitPicture(userImage);
        // Opening 98's thread replaces the shared messages, so position 1 now holds the answer
        // from the doctor without a picture.
        thread(tapCard(main, Q98, R.id.readMoreBtn));
        // Passing the old row as the reused view makes the adapter rebind it instead of inflating
        // a new one, and the earlier picture must not remain.
        list.getAdapter().getView(1, row, list);
        assertEquals("Yes, for a day or two.", text(row, R.id.messageText));
        assertFalse(showsLoadedPicture(userImage));

        // Ben's answered card in the feed, bound again to 98.
        RecyclerView feed = (RecyclerView) main.findViewById(R.id.recyclerview);
        // Finds the adapter position of 98's card, then rebinds 99's holder to that position
        // directly, as the list does when it reuses a holder.
        int cys = feed.getChildAdapterPosition(feedCard(main, Q98));
        RecyclerView.ViewHolder bens = feed.getChildViewHolder(feedCard(main, Q99));
        ImageView docImage = (ImageView) bens.itemView.findViewById(R.id.docImage);
        awaitPicture(docImage);
        feed.getAdapter().onBindViewHolder(bens, cys);
        assertEquals(Q98, text(bens.itemView, R.id.questionText));
        assertFalse(showsLoadedPicture(docImage));
    }
}
