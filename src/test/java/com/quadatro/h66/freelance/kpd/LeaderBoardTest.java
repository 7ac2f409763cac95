/*
 * Checks the leaderboard tab: the "You rank" line, the order of the top three, a doctor's profile
 * opened by a tap, the list below the top three, and a board with only two doctors. seed() starts
 * from seed.json with doctor 1 made the answerer, then drops the third doctor or adds a fourth
 * according to the running test's name. A doctor who answers a question on the server moves up on
 * the board. The new board is only read when MainActivity is started again.
 */
package com.quadatro.h66.freelance.kpd;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.codecamp.libs.RestClient;
import com.quadatro.h66.freelance.kpd.activities.MainActivity;
import com.quadatro.h66.freelance.kpd.fragments.DoctorsProfileFragment;
import com.quadatro.h66.freelance.kpd.holders.LeaderBoardItemHolder;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Job 9: the leaderboard tab, "You rank ...", the top three and a doctor's profile on tap. */
public class LeaderBoardTest extends MainScreenTestBase {

    /**
     * Filled in by JUnit before setup, so seed() can pick the doctor list from the test's name.
     */
    @Rule
    public TestName test = new TestName();

    /** The sample seed with ada as the answerer of 99 (11 points, ahead of ben and cy, 0 each); cy left out, or di added, where the test says so. */
    @Override
    protected String seed() throws Exception {
        // A plain text replacement on the raw JSON, which only matches when seed.json has exactly
        // this spacing. It turns doctor 2's answer into doctor 1's.
        JSONObject seed = new JSONObject(resource("/seed.json")
                .replace("\"answer\": {\"doctor_id\": \"2\"", "\"answer\": {\"doctor_id\": \"1\""));
        if (test.getMethodName().contains("TwoDoctors")) {
            // Index 2 is the third doctor, which leaves two on the board.
            seed.getJSONArray("doctors").remove(2);
        }
        if (test.getMethodName().contains("FourDoctors")) {
            // The fourth doctor starts with no points and so lands below the top three.
            seed.getJSONArray("doctors").put(new JSONObject().put("id", "4").put("email", "di@example.com")
                    .put("password", "secret").put("first_name", "Di").put("last_name", "Ade"));
        }
        return seed.toString();
    }

    /**
     * Joins a podium entry's rank, name and points with single spaces, for example "1st Dr. Ada
     * Obi 11".
     */
    private static String entry(LinearLayout top, int i) {
        View v = top.getChildAt(i);
        return text(v, R.id.userRank) + " " + text(v, R.id.userName) + " " + text(v, R.id.userPoints);
    }

    @Test
    public void showsMyRankAndTheTopThreeAndATapOpensThatDoctorsProfile() {
        MainActivity main = main("ada@example.com");
        assertEquals("You rank 1st with 11 points", text(main.getWindow().getDecorView(), R.id.doctorsRank)); // the rank's ordinal and points
        LinearLayout top = (LinearLayout) main.findViewById(R.id.topUsersHolder);
        assertEquals(3, top.getChildCount());
        // The holder places 2nd, 1st and 3rd from left to right, so child 0 is the runner-up.
        assertEquals("2nd Dr. Ben Musa 0", entry(top, 0));
        assertEquals("1st Dr. Ada Obi 11", entry(top, 1));
        assertEquals("3rd Dr. Cy Eze 0", entry(top, 2));

        click(top.getChildAt(0));
        assertEquals("Dr. Ben Musa", text(dialogView(main), R.id.doctorsName));
    }

    /** Two entries tapped before the first profile has loaded: each profile shows its own doctor. */
    @Test
    public void twoEntriesTappedQuicklyEachShowTheirOwnDoctor() {
        MainActivity main = main("ada@example.com");
        LinearLayout top = (LinearLayout) main.findViewById(R.id.topUsersHolder);
        // The first tap is not drained and the second is. Both profile requests are therefore
        // pending at the same time, and each fragment must still end up showing its own doctor.
        top.getChildAt(0).performClick();
        click(top.getChildAt(2));
        List<String> shown = new ArrayList<>();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DoctorsProfileFragment) {
                shown.add(text(f.getView(), R.id.doctorsName));
            }
        }
        assertEquals(Arrays.asList("Dr. Ben Musa", "Dr. Cy Eze"), shown);
    }

    @Test
    public void withFourDoctorsTheListBelowTheTopThreeShowsTheNewBoardWhenOpenedAgain() throws Exception {
        ListView list = (ListView) main("ada@example.com").findViewById(android.R.id.list);
        // With four doctors, the one with no answers is the only entry below the top three.
        assertEquals("Dr. Di Ade", ((LeaderBoardItemHolder.LeaderBoardItem) list.getItemAtPosition(0)).docName);

        // Di answers and moves up to 2nd, so cy is now the only doctor below the top three.
        RestClient login = new RestClient("http://api.example/2/user/login");
        login.AddParam("email", "di@example.com");
        login.AddParam("password", "secret");
        login.Execute(RestClient.RequestMethod.POST);
        RestClient answer = new RestClient("http://api.example/2/questions/answer");
        answer.AddParam("access_token", new JSONObject(login.getResponse()).getJSONObject("details").getString("access_token"));
        answer.AddParam("question_id", "101");
        answer.AddParam("answer", "A cough of two weeks needs a chest examination.");
        answer.Execute(RestClient.RequestMethod.POST);

        // MainActivity is started again without a new sign-in, so the board is fetched again with
        // the stored user.
        list = (ListView) start(MainActivity.class).findViewById(android.R.id.list);
        assertEquals(1, list.getCount());
        assertEquals("Dr. Cy Eze", ((LeaderBoardItemHolder.LeaderBoardItem) list.getItemAtPosition(0)).docName);
    }

    @Test
    public void withTwoDoctorsBothAreShown() { // fewer than three doctors are still shown
        LinearLayout top = (LinearLayout) main("ada@example.com").findViewById(R.id.topUsersHolder);
        // With two doctors the holder has two children and no empty third slot.
        assertEquals(2, top.getChildCount());
        assertEquals("2nd Dr. Ben Musa 0", entry(top, 0));
        assertEquals("1st Dr. Ada Obi 11", entry(top, 1));
    }
}
