/*
 * Drives the main feed of MainActivity under Robolectric against a seeded server, checking card
 * order, sticky section headers, paging on scroll, pull to refresh, cleared cards and error
 * toasts. seed() builds the data for each test and reads the running test's name, so a test whose
 * name starts with "empty" gets different dates and targets. open() signs in, starts the activity
 * and finds the MainFragment and its RecyclerView. card, textAt and header then scroll, idle the
 * main looper and read views. call and benAnswers change data on the server as another device
 * would, so a later refresh or scroll sees it.
 */
package com.quadatro.h66.freelance.kpd;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.codecamp.libs.RestClient;
import com.quadatro.h66.freelance.kpd.activities.MainActivity;
import com.quadatro.h66.freelance.kpd.fragments.MainFragment;
import com.quadatro.h66.freelance.kpd.holders.QuestionHolder;
import com.quadatro.h66.freelance.kpd.utils.Utils;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The feed in MainActivity. QuestionHolder keeps the follow-up first, then the open questions
 * oldest first, then answered questions and tips; the default screen shows two cards.
 */
public class FeedTest extends AppTestBase {

    /**
     * Filled in by JUnit before each test's setup runs, so seed() can branch on getMethodName().
     */
    @Rule
    public TestName name = new TestName();
    /**
     * Set by open() and used by the helpers and by tests that call onRefresh() directly.
     */
    private MainFragment fragment;
    private RecyclerView list;

    @Override
    protected String seed() {
        // 300: a follow-up for ada, newest of all only for the empty-refresh test; 201-204 open
        // (day 1-4; for ben only in the empty-refresh test); 250 open for ben only; 81-91 answered
        // by ben; tip 11. Ada's pages hold the open questions and 10, 3, 0 of the others.
        boolean empty = name.getMethodName().startsWith("empty");
        // The follow-up is the array's first entry and has no leading comma, because question()
        // and the answered entries each start with ", ".
        StringBuilder q = new StringBuilder("{\"id\": \"300\", \"content\": \"Follow-up 300\", \"follow_up_for\": \"1\", "
                + "\"created_at\": \"" + (empty ? "2025-02-01" : "2025-01-10 12:00:00") + "\", "
                + "\"patient\": {\"id\": \"9\", \"sex\": \"f\", \"date_of_birth\": \"1975-05-05\"}}");
        for (int i = 1; i <= 4; i++) {
            // %02d pads the day, so i = 3 gives "2025-01-03 08:00:00" for question 203.
            q.append(question(200 + i, empty ? "2" : "0", String.format("2025-01-%02d 08:00:00", i)));
        }
        q.append(question(250, "2", "2025-01-13 08:00:00"));
        for (int i = 1; i <= 11; i++) {
            // Answers are dated 1 to 11 December, so 91 holds the newest answer. The first page
            // shows 91 first, at position 5, and the second page ends with 81.
            q.append(", {\"id\": \"" + (80 + i) + "\", \"content\": \"Answered " + (80 + i) + "\", \"created_at\": \"2024-11-01 08:00:00\", "
                    + "\"answer\": {\"doctor_id\": \"2\", \"content\": \"Rest.\", \"created_at\": \"" + String.format("2024-12-%02d 08:00:00", i) + "\"}}");
        }
        // Only doctor 2 has a first and last name; the answered cards show them as the answering
        // doctor's name.
        return "{\"doctors\": [{\"id\": \"1\", \"email\": \"ada@example.com\", \"password\": \"secret\"}, "
                + "{\"id\": \"2\", \"email\": \"ben@example.com\", \"password\": \"secret\", \"first_name\": \"Ben\", \"last_name\": \"Musa\"}], "
                + "\"questions\": [" + q + "], "
                + "\"tips\": [{\"id\": \"11\", \"title\": \"Tip 11\", \"created_at\": \"2024-11-30 08:00:00\"}]}";
    }

    /**
     * Returns one open question as JSON text with a leading ", ", ready to be appended to the
     * array. target is written as target_doctor_id.
     */
    private static String question(int id, String target, String at) {
        return ", {\"id\": \"" + id + "\", \"content\": \"Open " + id + "\", \"target_doctor_id\": \"" + target + "\", \"created_at\": \""
                + at + "\", \"patient\": {\"id\": \"8\", \"sex\": \"m\", \"date_of_birth\": \"1990-04-02\"}}";
    }

    private void open() {
        open(signIn());
    }

    /**
     * The loop keeps the last MainFragment found. The list is taken from that fragment's view,
     * which exists once start() has returned.
     */
    private void open(Intent intent) {
        MainActivity main = start(MainActivity.class, intent);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainFragment) fragment = (MainFragment) f;
        }
        list = (RecyclerView) fragment.getView().findViewById(R.id.recyclerview);
    }

    /**
     * Scrolling to a position near the end is also what asks for the next page, so reading the
     * last card starts a load. Idling the main looper lets the scroll lay out and bind the holder
     * before it is looked up.
     */
    private View card(int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The feed's first item decoration is the sticky headers decoration. It builds the header view
     * for whatever section holds the position.
     */
    private String header(int position) {
        View h = ((StickyRecyclerHeadersDecoration) list.getItemDecorationAt(0)).getHeaderView(list, position);
        return text(h, R.id.sticky_header_title);
    }

    /**
     * Question cards have a questionText view, while the tip card has only cardTitle, so the
     * helper falls back to the title.
     */
    private String textAt(int position) {
        View card = card(position);
        TextView question = (TextView) card.findViewById(R.id.questionText);
        return (question != null ? question : (TextView) card.findViewById(R.id.cardTitle)).getText().toString();
    }

    private int count() {
        return list.getAdapter().getItemCount();
    }

    /** The server call another doctor's app makes, sent over the stand-in's HTTP API. */
    private static JSONObject call(String path, String... params) throws Exception {
        RestClient client = new RestClient("http://api.example" + path);
        // params are read as name/value pairs, two at a time, so an odd count throws on the last
        // name.
        for (int i = 0; i < params.length; i += 2) {
            client.AddParam(params[i], params[i + 1]);
        }
        client.Execute(RestClient.RequestMethod.POST);
        // Callers read "status" or "details.access_token" from the parsed response.
        return new JSONObject(client.getResponse());
    }

    /** Ben answers the question from his own device. */
    private static JSONObject benAnswers(String questionId) throws Exception {
        // Signs in as doctor 2 to get that doctor's own access token for the answer request.
        String ben = call("/2/user/login", "email", "ben@example.com", "password", "secret")
                .getJSONObject("details").getString("access_token");
        return call("/2/questions/answer", "access_token", ben, "question_id", questionId, "answer", "Drink water and rest for two days.");
    }

    @Test
    public void firstPageThenMorePagesOnScrollUntilTheEndKeepingEveryOpenQuestion() {
        open();
        // 14 = the follow-up, four open questions (201 to 204) and nine answered ones (91 down to
        // 83).
        assertEquals(14, count());
        View followUp = card(0);
        // The age comes from the date of birth and today's date, so only its shape is checked.
        assertTrue(text(followUp, R.id.patientDetails).matches("A \\d+ year old female asked:"));
        assertTrue(text(followUp, R.id.questionTime).endsWith(" ago"));
        assertEquals("Follow-up 300", text(followUp, R.id.questionText));
        assertEquals("Follow Up Questions", header(0));
        assertEquals("Open 201", textAt(1));
        assertEquals("Available Questions", header(1));
        assertEquals("Answered 91", textAt(5));

        // Reading the last loaded card, 13, asks for page 2, and drain() runs that request. The
        // page adds 82, 81 and the tip, so the count goes from 14 to 17.
        textAt(13);
        drain();
        assertEquals(17, count());
        assertEquals("Answered 81", textAt(15));
        assertEquals("Answered Questions", header(15));
        assertEquals("Tip 11", textAt(16));
        // The merged page leaves the open questions at the top, still oldest first.
        assertEquals("Open 201", textAt(1));
        assertEquals("Open 204", textAt(4));
        assertEquals("Available Questions", header(4));

        drain();
        // The toast count is taken after every load has finished. Scrolling to both ends again
        // must add no card and show no new toast, since the third page holds nothing.
        int loads = ShadowToast.shownToastCount();
        textAt(0);
        textAt(16);
        drain();
        assertEquals(17, count());
        assertEquals("Open 204", textAt(4));
        assertEquals(loads, ShadowToast.shownToastCount());
    }

    @Test
    public void pullToRefreshAddsAnAnswerGivenSinceTheNewestCard() throws Exception {
        open();
        assertTrue(benAnswers("250").getBoolean("status"));

        // Question 250 was never open for doctor 1. Once answered it comes in at the end of the
        // loaded cards, under the answered header, making 15.
        fragment.onRefresh();
        drain();
        assertEquals(15, count());
        assertEquals("Open 250", textAt(14));
        assertEquals("Dr. Ben Musa", text(card(14), R.id.docName));
        assertEquals("Answered Questions", header(14));
        assertEquals("Open 201", textAt(1));
    }

    @Test
    public void aPageThatFailedToLoadIsAskedForAgainOnTheNextScroll() throws Exception {
        open();
        // Sends RestClient's requests to a closed port so the page-2 load fails. The property is
        // restored before the retry.
        System.setProperty(RestClient.BASE_URL_PROPERTY, "http://127.0.0.1:9"); // nothing listens there
        textAt(13);
        drain();
        assertEquals("Oops...an Error Occurred. Please Try again", toast());
        System.setProperty(RestClient.BASE_URL_PROPERTY, server.baseUrl());

        refreshThenScrollLoadsPage2();
    }

    @Test
    public void aPageWhoseLoadAPullToRefreshCancelledIsAskedForAgainOnTheNextScroll() throws Exception {
        open();
        // Scrolling to the end starts the page-2 load, but nothing drains it, so it is still
        // waiting when the refresh starts.
        list.scrollToPosition(13);
        shadowOf(Looper.getMainLooper()).idle();
        refreshThenScrollLoadsPage2();
    }

    /** Ben's answer, fetched by pull to refresh, grows the list, so that scrolling to its end loads again: page 2. */
    private void refreshThenScrollLoadsPage2() throws Exception {
        // The refresh adds 250 at position 14. Scrolling there asks for page 2, which adds 82, 81
        // and the tip, giving 18 cards, with 82 at 15 and 81 at 16.
        benAnswers("250");
        fragment.onRefresh();
        drain();
        textAt(14);
        drain();
        assertEquals(18, count());
        assertEquals("Answered 81", textAt(16));
    }

    /** Ben answers 201 and ada, on another device, clears 202-204: a refresh leaves no open card. */
    @Test
    public void openQuestionsNoLongerOpenLeaveTheFeedOnRefresh() throws Exception {
        open();
        benAnswers("201");
        for (int id = 202; id <= 204; id++) {
            // Rejected with doctor 1's stored token, so the refresh has to drop cards that doctor
            // can already see.
            call("/2/questions/reject", "access_token", Utils.getUserRecord().accessToken, "question_id", "" + id);
        }
        fragment.onRefresh();
        drain();
        // Every card is read, and its own text serves as the failure message.
        for (int i = 0; i < count(); i++) {
            assertFalse(textAt(i), textAt(i).startsWith("Open"));
        }
    }

    @Test
    public void clearedCardStaysGoneAfterRefreshAndOnReopening() {
        open();
        // Clears the first open card, 201; the count drops at once, before any request is drained.
        click(card(1).findViewById(R.id.clearBtn));
        assertEquals(13, count());
        fragment.onRefresh();
        drain();
        assertEquals(13, count());
        assertEquals("Open 202", textAt(1));

        // Dropping QuestionHolder's state before reopening means the cleared card can only stay
        // gone if something other than that state remembers it. The intent carries no new sign-in.
        QuestionHolder.clearAll();
        open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertEquals(13, count());
        assertEquals("Open 202", textAt(1));
    }

    @Test
    public void emptyRefreshKeepsThePageSoTheNextScrollLoadsPage2() {
        open();
        fragment.onRefresh();
        drain();
        // In this variant the follow-up is dated after every other card and 201 to 204 target
        // doctor 2. So the first page holds the follow-up and nine answered questions, and the
        // refresh finds nothing newer.
        assertEquals(10, count());
        textAt(9);
        drain();
        // Card 9 is the last one, so reading it asks for page 2. Page 2 adds 82, 81 and the tip,
        // giving 13, with 82 at position 10.
        assertEquals(13, count());
        assertEquals("Answered 82", textAt(10));
    }

    @Test
    public void refusedAndFailedLoadsShowTheError() throws Exception {
        open();
        // Logging out on the server makes the stored token invalid, so the next refresh is refused
        // with the session message rather than the generic one.
        call("/2/user/logout", "access_token", Utils.getUserRecord().accessToken);
        fragment.onRefresh();
        drain();
        assertEquals("Your session has expired. Please sign in again", toast());
        server.stop();
        fragment.onRefresh();
        drain();
        assertEquals("Oops...an Error Occurred. Please Try again", toast());
        // Neither a refused nor a failed refresh removes the 14 loaded cards.
        assertEquals(14, count());
    }
}
