/*
 * Exercises the lounge: the latest and popular topic lists and search, a topic's paged posts, new
 * posts, subscribing, a reused post row's photo, error messages, and a topic screen opened with no
 * topic. seed() grows topic 21 to 12 posts and gives doctor 2 a picture. Most checks lay the
 * RecyclerView out through rows() and read each child's views. Requests run on AsyncTasks that
 * drain() completes, so a test can look at the screen before and after results arrive.
 */
package com.quadatro.h66.freelance.kpd;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.quadatro.h66.freelance.kpd.activities.LoungeActivity;
import com.quadatro.h66.freelance.kpd.activities.MainActivity;
import com.quadatro.h66.freelance.kpd.activities.TopicActivity;
import com.quadatro.h66.freelance.kpd.fragments.LatestTopicsFragment;
import com.quadatro.h66.freelance.kpd.fragments.PopularTopicsFragment;
import com.quadatro.h66.freelance.kpd.fragments.TopicsSearchResultFragment;
import com.quadatro.h66.freelance.kpd.units.LoungeTopic;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoungeTest extends AppTestBase {

    /**
     * The server's refusal text, which is shown as a toast instead of a bare status.
     */
    private static final String REFUSED = "Your session has expired. Please sign in again";

    /** The shared seed, with topic 21 holding 12 posts (two pages of 10), and a picture for Ben, who wrote the first. */
    @Override
    protected String seed() throws Exception {
        JSONObject seed = new JSONObject(resource("/seed.json"));
        // Doctor 2, at index 1, wrote the topic's first post. The picture file gives that post row
        // a real photo to load.
        seed.getJSONArray("doctors").getJSONObject(1).put("display_picture_path", pictureFile());
        JSONArray posts = seed.getJSONArray("topics").getJSONObject(0).getJSONArray("posts");
        // Posts 2 to 12 are added after the existing first post, giving 12. At 10 per page that
        // makes pages of 10 and 2.
        for (int i = 2; i <= 12; i++) {
            posts.put(new JSONObject().put("author_id", "3").put("content", "Post " + i).put("created_at", "2025-01-19 11:00:00"));
        }
        return seed.toString();
    }

    @Test
    public void loungeFromTheMainMenuListsLatestAndPopularTopicsAndSearchShowsTheMatches() {
        MainActivity main = start(MainActivity.class, signIn());
        shadowOf(main).clickMenuItem(R.id.action_lounge);
        LoungeActivity lounge = start(LoungeActivity.class, shadowOf(main).getNextStartedActivity());

        assertEquals(Arrays.asList("Malaria in pregnancy", "Night shifts"), titles(list(lounge, LatestTopicsFragment.class)));
        assertEquals(Arrays.asList("Night shifts", "Malaria in pregnancy"), titles(list(lounge, PopularTopicsFragment.class)));

        // The results reach the shown list on the main thread, not while the request runs.
        Deque<Runnable> requests = new ArrayDeque<>();
        // AsyncTasks are queued instead of run. Running them by hand performs the search request
        // but leaves its result posted to the main thread.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        search(lounge, "night");
        RecyclerView results = list(lounge, TopicsSearchResultFragment.class);
        while (!requests.isEmpty()) {
            requests.poll().run();
        }
        // The request has finished, but until drain() runs the main-thread work, the shown list
        // stays empty.
        assertEquals(0, rows(results).size());
        drain();
        assertEquals(Arrays.asList("Night shifts"), titles(results));
    }

    @Test
    public void aTopicPagesItsPostsTakesANewPostAndKeepsItsSubscription() {
        signIn();
        LoungeActivity lounge = start(LoungeActivity.class);
        RecyclerView latest = list(lounge, LatestTopicsFragment.class);
        tap(latest, rows(latest).get(0));
        Intent opened = shadowOf(lounge).getNextStartedActivity();
        TopicActivity topic = start(TopicActivity.class, opened);
        assertEquals("12 Posts", text(topic, R.id.nPosts));
        // 12 posts at 10 a page gives "1/2".
        assertEquals("1/2", text(topic, R.id.pageCount));
        assertEquals(10, rows(posts(topic)).size());
        assertEquals(View.VISIBLE, topic.findViewById(R.id.next).getVisibility());

        // Empty input is refused; a real post is accepted (and subscribes to the topic).
        EditText postET = newPostDialog(topic);
        // An empty post is refused inside the dialog by setting an error on the field, and no
        // request is sent.
        positive();
        assertEquals("Cannot send Empty Post", String.valueOf(postET.getError()));
        newPostDialog(topic).setText("Start IPTp at 13 weeks.");
        positive();
        assertEquals("Your post has been added to the topic", dialogMessage());

        // Next: the loading dialog cannot be cancelled, then page 2 holds the new post and Next
        // hides on the last page.
        topic.findViewById(R.id.next).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(loading).isCancelable());
        // The loading dialog is not cancelable, so Back leaves it showing until the page arrives.
        loading.onBackPressed();
        assertTrue(loading.isShowing());
        drain();
        assertEquals("2/2", text(topic, R.id.pageCount));
        List<View> page2 = rows(posts(topic));
        // Page 2 holds posts 11 and 12 plus the new post, which is why it has 3 rows.
        assertEquals(3, page2.size());
        assertEquals("Start IPTp at 13 weeks.", text(page2.get(2), R.id.postContent));
        assertEquals(View.INVISIBLE, topic.findViewById(R.id.next).getVisibility());
        click(topic, R.id.prev);
        assertEquals("1/2", text(topic, R.id.pageCount));

        // The shown menu says the post subscribed; the subscription toggles and holds on reopening.
        MenuItem subscription = ((Toolbar) topic.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu()
                .findItem(R.id.action_subscription);
        assertEquals("Unsubscribe", subscription.getTitle().toString());
        topic.onOptionsItemSelected(subscription);
        assertEquals("Subscribe", subscription.getTitle().toString());
        // The same intent opens a new screen. Its freshly built menu shows the subscription state
        // as it now stands.
        TopicActivity again = start(TopicActivity.class, opened);
        subscription = menuItem(again, R.id.action_subscription);
        assertEquals("Subscribe", subscription.getTitle().toString());
        again.onOptionsItemSelected(subscription);
        assertEquals("Unsubscribe", menuItem(start(TopicActivity.class, opened), R.id.action_subscription).getTitle().toString());
    }

    @Test
    public void aReusedPostRowShowsTheDefaultPhotoForAnAuthorWithoutAPicture() throws Exception {
        signIn();
        LoungeActivity lounge = start(LoungeActivity.class);
        RecyclerView latest = list(lounge, LatestTopicsFragment.class);
        tap(latest, rows(latest).get(0));
        RecyclerView posts = posts(start(TopicActivity.class, shadowOf(lounge).getNextStartedActivity()));
        RecyclerView.ViewHolder bens = posts.findViewHolderForAdapterPosition(0);
        ImageView photo = (ImageView) bens.itemView.findViewById(R.id.userPhoto);
        // The first row is doctor 2's post. The test waits until that doctor's picture has loaded
        // into the photo view.
        awaitPicture(photo);
        // Rebinds the same holder to post 2, written by an author without a picture, so any photo
        // left over from the previous bind would still be showing.
        posts.getAdapter().onBindViewHolder(bens, 1);
        assertEquals("Post 2", text(bens.itemView, R.id.postContent));
        assertFalse(showsLoadedPicture(photo));
    }

    /** A refusal shows the server's error (not "false" or nothing); a failed request the generic message. */
    @Test
    public void refusedRequestsShowTheServersErrorAndAFailedOneTheGenericMessage() {
        // No one signed in: the stored user has no valid access token, so the server refuses.
        LoungeActivity lounge = start(LoungeActivity.class);
        // The lists load as soon as the lounge starts and are refused because no one is signed in.
        assertTrue(ShadowToast.showedToast(REFUSED));
        assertFalse(ShadowToast.showedToast("false"));
        search(lounge, "night");
        assertEquals(REFUSED, toast());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopicActivity.class)
                .putExtra("topic", new LoungeTopic("21", "Ben Musa", "Malaria in pregnancy", "Which prophylaxis?", "", "12", "12"));
        TopicActivity topic = start(TopicActivity.class, intent);
        assertEquals(REFUSED, toast());

        server.stop();
        // With the server stopped the refresh fails outright, which shows the generic message
        // instead of the server's error.
        shadowOf(topic).clickMenuItem(R.id.action_refresh);
        drain();
        assertEquals("Oops...an Error Occurred. Please Try again", toast());
    }

    @Test
    public void aTopicScreenOpenedWithoutATopicShowsItsErrorAndBuildsItsMenu() {
        TopicActivity topic = start(TopicActivity.class);
        assertEquals("An Error occurred while retrieving posts from this topic. ", dialogMessage());
        assertEquals("Subscribe", menuItem(topic, R.id.action_subscription).getTitle().toString());
    }

    private void search(LoungeActivity lounge, String query) {
        shadowOf(lounge).clickMenuItem(R.id.action_search);
        // The search dialog's text field is the first EditText found in its view tree.
        first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(query);
        positive();
    }

    private EditText newPostDialog(TopicActivity topic) {
        shadowOf(topic).clickMenuItem(R.id.action_new_post);
        return (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.postET);
    }

    private void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // drain() lets the request started by the button finish before the test goes on.
        drain();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static MenuItem menuItem(Activity activity, int id) {
        // Builds the activity's options menu into a new RoboMenu, so the item reflects the
        // activity's state at the time of the call.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(id);
    }

    private static RecyclerView list(FragmentActivity activity, Class<? extends Fragment> type) {
        // Returns the list of the first fragment of the given type, and fails the test if the
        // activity has none.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (RecyclerView) f.getView().findViewById(R.id.recyclerview);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static RecyclerView posts(TopicActivity topic) {
        return (RecyclerView) topic.findViewById(R.id.recyclerview);
    }

    /** Lays the list out tall enough for every row and returns the rows. */
    static List<View> rows(RecyclerView list) {
        // Exact specs force a layout 20000 px tall, so each row that fits in that height becomes a
        // child and can be read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 20000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(list)) {
            titles.add(text(row, R.id.topicTitle));
        }
        return titles;
    }

    /** A finger tap on a row, as the lists' RecyclerItemClickListener reads it. */
    private void tap(RecyclerView list, View row) {
        // Touches 5 px inside the row's top-left corner. DOWN at 0 ms and UP at 10 ms at the same
        // point reads as a tap, not a scroll.
        float x = row.getLeft() + 5, y = row.getTop() + 5;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        drain();
    }

    private static <T extends View> T first(View root, Class<T> type) {
        // Searches depth first, checking the root before its children, and returns null when no
        // view of the type exists.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
