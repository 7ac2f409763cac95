/*
 * Drives the signed-in doctor's two routes to attached files and checks that each ends on the
 * full-size pager at the file that was tapped. One route goes from the drawer's answered list to
 * the answer screen's options menu, then to the grid screen and a tap on a grid cell. The other
 * taps a thumbnail on an open question reached from the feed. The overridden seed reassigns one
 * stored answer so the own-answer menu item can appear. viewAttachments rebuilds the options menu
 * on each call, so the item's visibility reflects whichever screen is passed in.
 */
package com.quadatro.h66.freelance.kpd;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.quadatro.h66.freelance.kpd.activities.AnsweredQuestionActivity;
import com.quadatro.h66.freelance.kpd.activities.AvailableQuestionActivity;
import com.quadatro.h66.freelance.kpd.activities.MainActivity;
import com.quadatro.h66.freelance.kpd.activities.ViewAttachmentActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: attachment thumbnails, the grid (AttachmentGridFragment) and the full-size view. */
public class AttachmentsTest extends MainScreenTestBase {

    /** The full-size pager ViewAttachmentActivity shows: its file count and the file on screen. */
    private static void assertShowsFullSize(Activity screen, int file) {
        // Both routes reach the same two-file question, so the count text and the adapter size of
        // 2 are fixed here rather than passed in.
        assertEquals("2 files attached", text(screen.getWindow().getDecorView(), R.id.nAttached));
        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(file, pager.getCurrentItem());
    }

    /** The "view attachments" item of the screen's options menu, as the screen builds it. */
    private static MenuItem viewAttachments(Activity screen) {
        // The PopupMenu only supplies an empty Menu; calling onCreateOptionsMenu directly is what
        // adds the item and sets its visibility.
        Menu menu = new PopupMenu(screen, screen.getWindow().getDecorView()).getMenu();
        screen.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.action_view_attachments);
    }

    /** The test seed with question 99 (two files) answered by ada instead of ben. */
    @Override
    protected String seed() {
        // String.replace matches the seed text exactly, spacing included; if the seed's layout
        // changes, nothing is replaced, the seed loads unchanged and the own-answer checks no
        // longer hold.
        return resource("/seed.json").replace("\"answer\": {\"doctor_id\": \"2\"", "\"answer\": {\"doctor_id\": \"1\"");
    }

    @Test
    public void viewAttachmentsOfMyAnswerShowsBothInTheGridAndATapShowsThatFileFullSize() {
        MainActivity main = main("ada@example.com");
        // Not offered on the thread as the feed opens it, only for one's own answer.
        Intent fromFeed = tapCard(main, "My blood pressure was 150/95 this morning.", R.id.readMoreBtn);
        assertFalse(viewAttachments(start(AnsweredQuestionActivity.class, fromFeed)).isVisible());

        ListView drawer = (ListView) main.findViewById(R.id.drawerList);
        // Drawer position 0 opens the answered-questions list; drain runs before its first row is
        // tapped.
        drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0);
        drain();
        click(((RecyclerView) dialogView(main).findViewById(R.id.recyclerview)).getChildAt(0));
        // Robolectric records started activities without launching them, so each next screen is
        // started by hand from the Intent the previous one issued.
        AnsweredQuestionActivity mine = start(AnsweredQuestionActivity.class, shadowOf(main).getNextStartedActivity());
        MenuItem item = viewAttachments(mine);
        assertTrue(item.isVisible());
        mine.onOptionsItemSelected(item);
        ViewAttachmentActivity files = start(ViewAttachmentActivity.class, shadowOf(mine).getNextStartedActivity());
        assertEquals("2 files attached", text(files.getWindow().getDecorView(), R.id.nAttached));
        GridView grid = (GridView) files.findViewById(R.id.gridView);
        assertEquals(2, grid.getAdapter().getCount());

        // Position 1 is the second file, and the pager must open on that same index rather than on
        // the first.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        drain();
        assertShowsFullSize(files, 1);
    }

    @Test
    public void aThumbnailTapOnAnAvailableQuestionShowsThatFileFullSize() {
        Intent intent = tapCard(main("ada@example.com"), "I have had a dry cough for two weeks. Should I be worried?", R.id.readMoreBtn);
        AvailableQuestionActivity question = start(AvailableQuestionActivity.class, intent);
        assertEquals("2 files attached", text(question.getWindow().getDecorView(), R.id.attachmentCount));
        LinearLayout thumbnails = (LinearLayout) question.findViewById(R.id.attachmentHolder);
        assertEquals(2, thumbnails.getChildCount());

        // Child 1 is the second thumbnail, and the click goes to its image view.
        click(thumbnails.getChildAt(1).findViewById(R.id.image));
        assertShowsFullSize(start(ViewAttachmentActivity.class, shadowOf(question).getNextStartedActivity()), 1);
    }
}
