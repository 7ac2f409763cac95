/*
 * Shows one question's conversation thread, loaded from the server, in a list, and lets the user
 * like or flag the answer. onCreate reads the question id from the intent and starts GetAnswer.
 * GetAnswer fills the shared static ChatMessageHolder.ITEMS list on its background thread, then
 * binds that same list to chatListView through ChatMessageAdapter on the main thread. The row
 * click handler indexes the same list by position. GetAnswer also records questionThreadId, which
 * ReviewAnswer later posts with the like or flag; until loading finishes, that field is still
 * null. Both tasks report a three-way Boolean: true for success, false for a server error with its
 * message, and null when the request or the JSON parsing threw.
 */
package com.quadatro.h66.freelance.kpd.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.codecamp.libs.RestClient;
import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.fragments.DoctorsProfileFragment;
import com.quadatro.h66.freelance.kpd.holders.ChatMessageHolder;
import com.quadatro.h66.freelance.kpd.models.User;
import com.quadatro.h66.freelance.kpd.units.ChatMessage;
import com.quadatro.h66.freelance.kpd.units.Question;
import com.quadatro.h66.freelance.kpd.units.SponsoredAd;
import com.quadatro.h66.freelance.kpd.utils.Utils;
import com.quadatro.h66.freelance.kpd.widgets.ChatMessageAdapter;
import com.quadatro.h66.freelance.kpd.widgets.CustomProgressDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnsweredQuestionActivity extends AppCompatActivity implements DoctorsProfileFragment.OnFragmentInteractionListener {
    private static final String TAG = AnsweredQuestionActivity.class.getSimpleName();

    private String questionID;
    private Question question;
    /**
     * Set from every element of the loaded thread in turn, so it ends up holding the last
     * element's id; ReviewAnswer sends it as question_thread_id.
     */
    private String questionThreadId;
    /**
     * True only when the intent carries my_answer set to true; it hides the review buttons and is
     * required before the attachments menu item can appear.
     */
    private boolean isMyAnswer = false;

    /**
     * Kept so onDestroy can cancel a load still in progress.
     */
    private GetAnswer getAnswer;

    private ListView chatListView;
    private TextView nLikes;
    private LinearLayout reviewLayout;
    /**
     * Created in GetAnswer.onPreExecute, so it stays null until the load task has started.
     */
    private CustomProgressDialog progressDialog;
    private User user;

    private ChatMessageAdapter adapter;

    /**
     * Kept so a new review can cancel one that is still running.
     */
    private ReviewAnswer reviewAnswer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answered_question);

        chatListView = (ListView) findViewById(R.id.chatListView);
        reviewLayout = (LinearLayout) findViewById(R.id.reviewLayout);
        nLikes = (TextView) findViewById(R.id.nLikes);

        user = Utils.getUserRecord();

        // Empties the shared static list before this screen loads, so entries from an earlier load
        // neither show nor line up with this list's click positions.
        ChatMessageHolder.clearAll();

        chatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes ChatMessageHolder.ITEMS directly, which matches the rows only
                // because the adapter is built on that same list; only messages marked as sender
                // open the doctor's profile dialog.
                ChatMessage cm = ChatMessageHolder.ITEMS.get(i);
                if (cm.isSender()) {
                    showDoctorsProfile(cm.getDoctor().getDoctorID());
                }
            }
        });

        // Without a question_id extra nothing is loaded, and the only way forward is an error
        // dialog whose button also closes the activity.
        if (getIntent() != null && getIntent().getStringExtra("question_id") != null) {
            this.questionID = getIntent().getStringExtra("question_id");
            // May be null if the caller sent no question extra; the menu code checks for that
            // before touching attachments.
            this.question = (Question) getIntent().getSerializableExtra("question");

            if (getAnswer != null && getAnswer.getStatus() == AsyncTask.Status.RUNNING) {
                getAnswer.cancel(true);
            }
            getAnswer = new GetAnswer();
            getAnswer.execute();

            // When my_answer is absent, isMyAnswer keeps its false default and the review buttons
            // stay visible.
            if (getIntent().hasExtra("my_answer")) {
                if (getIntent().getBooleanExtra("my_answer", false)) {
                    reviewLayout.setVisibility(View.GONE);
                    isMyAnswer = true;
                } else {
                    isMyAnswer = false;
                }
            }
        } else {
            new AlertDialog.Builder(this)
                    .setMessage("An error seems to have occurred. X| ")
                    .setPositiveButton("DISMISS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            finish();
                        }
                    }).show();
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_answered_questions, menu);

        // Hidden by default and shown only for the user's own answer with at least one attached
        // file; for example, a question with two attachments opened with my_answer false keeps it
        // hidden.
        MenuItem viewAttachments = menu.findItem(R.id.action_view_attachments);
        viewAttachments.setVisible(false);

        if (isMyAnswer && question != null && question.getAttachedFiles() != null && question.getAttachedFiles().size() > 0) {
            viewAttachments.setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_view_attachments && question != null && question.getAttachedFiles() != null) {
            // An empty attachment list shows a dialog instead of opening the viewer; super is
            // called in every case afterwards.
            if (question.getAttachedFiles().size() > 0) {
                Intent intent = new Intent(AnsweredQuestionActivity.this, ViewAttachmentActivity.class);
                intent.putExtra("question", question);
                startActivity(intent);
            } else {
                new AlertDialog.Builder(this).setMessage("There are no Attached Files to this question")
                        .setPositiveButton("DISMISS", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                            }
                        }).show();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    public void showDoctorsProfile(String id) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Removing any fragment already tagged dialog keeps at most one profile dialog on screen,
        // and adding the transaction to the back stack lets Back undo it.
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        DoctorsProfileFragment newFragment = DoctorsProfileFragment.newInstance(id);
        // DialogFragment.show commits the transaction that was prepared above.
        newFragment.show(ft, "dialog");
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * Click handler shared by both review buttons, told apart by view id; any other id does
     * nothing.
     */
    public void reviewAnswer(View view) {
        switch (view.getId()) {
            case R.id.dislikeBtn:
                // Flagging needs confirmation: only the OK button sends the review, as "false",
                // while CANCEL just closes the dialog.
                AlertDialog.Builder reportQuestionDialogBuilder = new AlertDialog.Builder(AnsweredQuestionActivity.this)
                        .setMessage("Do you want to flag this question as poor?")
                        .setPositiveButton("CANCEL", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                reviewAnswer("false");
                            }
                        });

                // Skipped while the activity is finishing, since a dialog cannot be shown on a
                // closing window.
                if (!isFinishing())
                    reportQuestionDialogBuilder.show();

                break;
            case R.id.likeBtn:
                // Bumps the shown count at once, without waiting for the server. With the text 12
                // Likes, the part before the first space, 12, parses to 13 and the label becomes
                // 13 Likes. An unparsable prefix is only logged, and the like is still sent.
                String l = nLikes.getText().toString();
                l = l.substring(0, l.indexOf(' '));

                try {
                    nLikes.setText(Integer.parseInt(l) + 1 + " Likes");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                reviewAnswer("true");
                break;
        }
    }

    /**
     * s is "true" for a like or "false" for a flag, and null sends nothing. An earlier review
     * still running is cancelled, and the buttons are hidden at once, so nothing here lets the
     * answer be reviewed twice on this screen.
     */
    void reviewAnswer(String s) {
        if (s != null) {
            if (reviewAnswer != null && reviewAnswer.getStatus() == AsyncTask.Status.RUNNING) {
                reviewAnswer.cancel(true);
            }

            reviewAnswer = new ReviewAnswer();
            reviewAnswer.execute(s);
            reviewLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Only the load task is cancelled here, and its progress dialog closed, since a cancelled task
     * never reaches onPostExecute. A review still in flight can finish later; its handler checks
     * isFinishing before toasting.
     */
    @Override
    protected void onDestroy() {
        if (getAnswer != null && getAnswer.getStatus() == AsyncTask.Status.RUNNING) {
            getAnswer.cancel(true);
            progressDialog.destroyDialog();
        }

        super.onDestroy();
    }

    /**
     * Posts the like or flag for questionThreadId with the user's access token; status keeps the
     * value sent so onPostExecute can tell a flag from a like.
     */
    class ReviewAnswer extends AsyncTask<String, Void, Boolean> {

        private String message, status;

        @Override
        protected Boolean doInBackground(String... params) {
            // Stays null if the request or parsing throws, which onPostExecute reports with a
            // generic error toast.
            Boolean state = null;
            RestClient restClient = new RestClient("https://api.docline.example/2/questions/review-answer");
            restClient.AddParam("access_token", user.accessToken);
            restClient.AddParam("question_thread_id", questionThreadId);
            status = params[0];
            restClient.AddParam("is_liked", status);

            try {
                restClient.Execute(RestClient.RequestMethod.POST);

                JSONObject response = new JSONObject(restClient.getResponse());
                Log.d(TAG, response.toString());

                // The server's status field decides whether message comes from msg or from error.
                if (response.getBoolean("status")) {
                    message = response.getString("msg");
                    state = true;
                } else {
                    message = response.getString("error");
                    state = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return state;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result != null) {
                if (result) {
                    // A successful like is silent; only a successful flag thanks the user, with a
                    // fixed text that replaces the server's msg.
                    if (status.equalsIgnoreCase("false")) {
                        message = "Thanks for helping to improve the quality of Docline answers by flagging this, we will investigate it further.";
                        if (!AnsweredQuestionActivity.this.isFinishing())
                            Toast.makeText(AnsweredQuestionActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (!AnsweredQuestionActivity.this.isFinishing())
                        Toast.makeText(AnsweredQuestionActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            } else {
                if (!AnsweredQuestionActivity.this.isFinishing())
                    Toast.makeText(AnsweredQuestionActivity.this, "Oops...an Error Occurred. Please Try again", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Loads the thread for questionID, with a progress dialog shown from onPreExecute until
     * onPostExecute closes it.
     */
    public class GetAnswer extends AsyncTask<String, Void, Boolean> {
        private String message = "";
        private int nlikes;
        private boolean hasLiked;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new CustomProgressDialog(AnsweredQuestionActivity.this, "Loading..Please wait..", false);
            progressDialog.showDialog();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean status = null;

            RestClient restClient = new RestClient("https://api.docline.example/2/questions");
            restClient.AddParam("id", questionID);
            restClient.AddParam("access_token", user.accessToken);

            try {
                restClient.Execute(RestClient.RequestMethod.GET);

                // The query holds the access token, so only the address is logged.
                System.err.println(restClient.getFinalUrl().split("\\?")[0]);

                JSONObject response = new JSONObject(restClient.getResponse());
                Log.d(TAG, response.toString());

                if (response.getBoolean("status")) {

                    JSONArray qArray = response.getJSONArray("questions");
                    // Both values are read before the list is cleared, so a missing key throws and
                    // leaves the previous entries untouched.
                    nlikes = response.getInt("no_of_likes");
                    hasLiked = response.getBoolean("has_liked");

                    ChatMessageHolder.clearAll();

                    // Each element adds its question, then its answer only when the answer's
                    // active_status is 1, then every sponsored message whose active_status is 1.
                    // For example, an element with an inactive answer and two ads, one of them
                    // active, adds two rows.
                    for (int i = 0; i < qArray.length(); i++) {
                        JSONObject jObj = qArray.getJSONObject(i);
                        JSONObject qObj = jObj.getJSONObject("question");
                        ChatMessage cMsg = new ChatMessage(jObj, "question");
                        questionThreadId = qObj.getString("question_thread_id");

                        ChatMessageHolder.addItem(cMsg);

                        if (jObj.getJSONObject("answer").getInt("active_status") == 1)
                            ChatMessageHolder.addItem(new ChatMessage(jObj, "answer"));

                        if (jObj.has("marketing_messages")) {
                            JSONArray adArray = jObj.getJSONArray("marketing_messages");
                            for (int j = 0; j < adArray.length(); j++) {
                                JSONObject adObj = adArray.getJSONObject(j);

                                if (adObj.getInt("active_status") == 1) {
                                    JSONObject mObj = adObj.getJSONObject("marketing_partner");

                                    // message_id is read as an int and passed on as a string.
                                    SponsoredAd sponsoredAd = new SponsoredAd(String.valueOf(adObj.getInt("message_id")),
                                            mObj.getString("marketing_partner_name"),
                                            adObj.getString("message_content"),
                                            mObj.getString("marketing_partner_url"),
                                            mObj.getString("marketing_partner_image_url"));

                                    ChatMessageHolder.addItem(sponsoredAd);
                                }
                            }
                        }

                    }

                    status = true;
                } else {
                    message = response.getString("error");
                    status = false;
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

            return status;
        }

        @Override
        protected void onPostExecute(Boolean st) {
            super.onPostExecute(st);
            try {
                // null means an exception in doInBackground, false means a server error whose text
                // is in message, and true means ITEMS now holds the new thread.
                if (st != null) {
                    if (st) {
                        if (chatListView != null) {
                            adapter = new ChatMessageAdapter(AnsweredQuestionActivity.this, ChatMessageHolder.ITEMS);
                            chatListView.setAdapter(adapter);
                        }

                        // The review buttons are hidden when the server reports that the user has
                        // already liked this answer.
                        if (hasLiked)
                            reviewLayout.setVisibility(View.GONE);

                        // This label is the text the like button later parses, taking everything
                        // before its first space as the count.
                        nLikes.setText(Utils.getLikeNumber(String.valueOf(nlikes)));
                    } else {
                        if (!AnsweredQuestionActivity.this.isFinishing())
                            Toast.makeText(AnsweredQuestionActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (!AnsweredQuestionActivity.this.isFinishing())
                        Toast.makeText(AnsweredQuestionActivity.this, "Oops...an Error Occurred. Please Try again",
                                Toast.LENGTH_SHORT).show();
                }

                // Closing the dialog is skipped while the activity is finishing.
                if (!AnsweredQuestionActivity.this.isFinishing())
                    progressDialog.destroyDialog();
            } catch (NullPointerException npe) {
                npe.printStackTrace();
                Log.e(TAG, "Null pointer just occurred - getAnswer post execute");
            }
        }
    }
}
