/*
 * Tests the drawer's "Answered Questions" dialog against a seed in which doctor 1 owns the sample
 * answer and eleven older ones. seed() rewrites the shared sample data, myAnswers() opens the
 * dialog through the drawer, and each test reads rows from the dialog's RecyclerView. The tests
 * cover opening an answer as the doctor's own, loading the next page on scroll, the empty view,
 * and the error toast when a load fails.
 */
package com.quadatro.h66.freelance.kpd;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.quadatro.h66.freelance.kpd.activities.AnsweredQuestionActivity;
import com.quadatro.h66.freelance.kpd.activities.MainActivity;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: the drawer's "Answered Questions" list and one of them opened as "my answer". */
public class MyAnswersTest extends MainScreenTestBase {

    /** The sample seed with question 99 answered by ada instead of ben, and 11 older answers of hers. */
    @Override
    protected String seed() throws Exception {
        // The replace hands the sample answer from doctor 2 to doctor 1. It only takes effect if
        // the resource spells that key and its spacing exactly this way; otherwise the seed is
        // left unchanged.
        JSONObject seed = new JSONObject(resource("/seed.json")
                .replace("\"answer\": {\"doctor_id\": \"2\"", "\"answer\": {\"doctor_id\": \"1\""));
        // i runs from 10 to 20, which adds eleven questions with ids "210" to "220", each dated on
        // day i, so a larger i is newer. With the sample answer that makes twelve answers: a first
        // page of 10, then 2 more.
        for (int i = 10; i < 21; i++) {
            seed.getJSONArray("questions").put(new JSONObject().put("id", "2" + i).put("content", "Old question " + i)
                    .put("created_at", "2024-11-" + i + " 08:00:00").put("patient", new JSONObject().put("id", "5"))
                    .put("answer", new JSONObject().put("doctor_id", "1").put("content", "Old answer")
                            .put("created_at", "2024-12-" + i + " 08:00:00")));
        }
        return seed.toString();
    }

    /** Opens the drawer's first item, "Answered Questions", and returns the dialog's view. */
    private View myAnswers(MainActivity main) {
        ListView drawer = (ListView) main.findViewById(R.id.drawerList);
        // Pinning the label at position 0 makes a reordered drawer fail here, rather than opening
        // some other dialog.
        assertEquals("Answered Questions", drawer.getAdapter().getItem(0).toString());
        drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0);
        // Draining lets the load and the dialog fragment finish. If no fragment tagged "dialog" is
        // shown, dialogView fails on a null fragment.
        drain();
        return dialogView(main);
    }

    @Test
    public void myAnswerIsListedAndOpensAsMyAnswer() {
        MainActivity main = main("ada@example.com");
        View dialog = myAnswers(main);
        RecyclerView list = (RecyclerView) dialog.findViewById(R.id.recyclerview);
        // Child 0 is the newest answer, which is the seed's sample question.
        View row = list.getChildAt(0);
        assertEquals("My blood pressure was 150/95 this morning.", text(row, R.id.questionText));
        assertEquals("Dr. Ada Obi", text(row, R.id.docName));

        click(row);
        Intent intent = shadowOf(main).getNextStartedActivity();
        AnsweredQuestionActivity thread = start(AnsweredQuestionActivity.class, intent);
        // The "my_answer" extra marks the thread as the doctor's own answer. That is why the
        // review layout below is expected to be hidden.
        assertTrue(intent.getBooleanExtra("my_answer", false));
        assertEquals(View.GONE, thread.findViewById(R.id.reviewLayout).getVisibility());
        assertEquals("1 Likes", text(thread.getWindow().getDecorView(), R.id.nLikes));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageOnceAndStopsAtTheEnd() {
        RecyclerView list = (RecyclerView) myAnswers(main("ada@example.com")).findViewById(R.id.recyclerview);
        // Only the first page of 10 of the 12 answers is loaded at first.
        assertEquals(10, list.getAdapter().getItemCount());
        // Three scrolls to the end, each drained, add the remaining 2 once. Any further scroll
        // adds nothing, so the count stays at 12.
        for (int i = 0; i < 3; i++) {
            list.scrollBy(0, 100000);
            drain();
        }
        assertEquals(12, list.getAdapter().getItemCount());
        // The last row is the oldest answer (i = 10), which shows the list runs newest first.
        assertEquals("Old question 10", text(list.getChildAt(list.getChildCount() - 1), R.id.questionText));
    }

    @Test
    public void withoutAnswersTheEmptyViewShowsAndAFailedLoadShowsTheGenericError() {
        // This account has no answers in the seed, so the dialog shows its empty view and hides
        // the list.
        MainActivity main = main("cy@example.com");
        View dialog = myAnswers(main);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.recyclerview).getVisibility());

        // Once the server is stopped, reopening the dialog makes its load fail, and the generic
        // error toast appears.
        server.stop();
        myAnswers(main);
        assertEquals("Oops...an Error Occurred. Please Try again", toast());
    }
}
