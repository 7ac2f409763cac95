/*
 * Loads one question thread from the server and lets the user submit a single answer of at least
 * 100 characters. onCreate reads the question id from the launching intent and starts GetAnswer.
 * GetAnswer fetches the messages and attachment paths off the UI thread, then refills the shared
 * ChatMessageHolder list, rebuilds the adapter and adds an attachment header. AnswerQuestion posts
 * the typed text and, on success, returns a result to the caller and finishes. Both tasks
 * overwrite the shared progressDialog field, and the isAnswering and hasAnswered flags gate repeat
 * submissions.
 */
package com.quadatro.h66.freelance.kpd.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.codecamp.libs.RestClient;
import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.holders.ChatMessageHolder;
import com.quadatro.h66.freelance.kpd.models.User;
import com.quadatro.h66.freelance.kpd.units.AttachedFile;
import com.quadatro.h66.freelance.kpd.units.ChatMessage;
import com.quadatro.h66.freelance.kpd.units.Question;
import com.quadatro.h66.freelance.kpd.utils.Utils;
import com.quadatro.h66.freelance.kpd.widgets.ChatMessageAdapter;
import com.quadatro.h66.freelance.kpd.widgets.CustomProgressDialog;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FollowUpQuestionActivity extends AppCompatActivity {

    private static final String TAG = FollowUpQuestionActivity.class.getSimpleName();
    private ListView chatListView;
    private ChatMessageAdapter adapter;
    private String questionID;
    /**
     * True from AnswerQuestion.onPreExecute until its onPostExecute, so a second tap on submit
     * re-shows the sending dialog instead of starting another POST.
     */
    private boolean isAnswering = false;
    /**
     * Becomes true only after the server accepts an answer; from then on every submit tap is
     * refused. It is reset to false whenever a send starts.
     */
    private boolean hasAnswered = false;
    private TextView answerCount;
    /**
     * Flat list of the paths of every file attached to any question entry, in server order. Both
     * the attachment header and the list item clicks pass it to ViewAttachmentActivity together
     * with an index into it.
     */
    private ArrayList<String> fileArray;
    private User user;
    private GetAnswer getAnswer;
    private AnswerQuestion answerQuestion;
    /**
     * Holds the dialog of whichever task started most recently; each task's onPreExecute assigns a
     * new one.
     */
    private CustomProgressDialog progressDialog;
    private SlidingUpPanelLayout slidingLayout;
    private Question question;
    private TextView textCount;
    private EditText answerET;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_followup_question);

        chatListView = (ListView) findViewById(R.id.chatListView);
        // The holder list is cleared before the adapter is bound to ChatMessageHolder.ITEMS, which
        // is the same list GetAnswer refills later.
        ChatMessageHolder.clearAll();
        adapter = new ChatMessageAdapter(FollowUpQuestionActivity.this, ChatMessageHolder.ITEMS);
        chatListView.setAdapter(adapter);

        user = Utils.getUserRecord();
        slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        final TextView slidingStatus = (TextView) findViewById(R.id.layout_status);
        textCount = (TextView) findViewById(R.id.textCount);
        answerET = (EditText) findViewById(R.id.answerET);
        answerCount = (TextView) findViewById(R.id.answerCount);
        answerET.addTextChangedListener(mTextEditorWatcher);

        // The status label reads OPEN when the panel collapses and CLOSE when it expands; slide,
        // anchor and hide events leave it unchanged.
        slidingLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View view, float v) {

            }

            @Override
            public void onPanelCollapsed(View view) {
                slidingStatus.setText("OPEN");
            }

            @Override
            public void onPanelExpanded(View view) {
                slidingStatus.setText("CLOSE");
            }

            @Override
            public void onPanelAnchored(View view) {

            }

            @Override
            public void onPanelHidden(View view) {

            }
        });


        // Only question_id is required here. The serialized question may be absent, and
        // getSerializableExtra then returns null, which the DISMISS handler of AnswerQuestion
        // checks. Without an id, the error dialog closes the activity once it is dismissed.
        if (getIntent() != null && getIntent().getStringExtra("question_id") != null) {
            questionID = getIntent().getStringExtra("question_id");
            question = (Question) getIntent().getSerializableExtra("question");
            if (getAnswer != null && getAnswer.getStatus() == AsyncTask.Status.RUNNING) {
                getAnswer.cancel(true);
            }
            getAnswer = new GetAnswer();
            getAnswer.execute();
        } else {
            new AlertDialog.Builder(FollowUpQuestionActivity.this)
                    .setMessage("An error seems to have occurred. X| ")
                    .setPositiveButton("DISMISS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    }).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_answered_questions, menu);
        // The attachments action is hidden; attachments are reached through the list header and
        // the message clicks instead.
        menu.findItem(R.id.action_view_attachments).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item is handled here, so every selection falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks run in order: empty text, then length under 100 (99 characters is rejected, 100 is
     * accepted), then the send state. Only when no send is running and none has succeeded is the
     * user asked to confirm.
     */
    public void AnswerQuestion(View v) {

        // The text is captured when the button is tapped, so the confirm callback sends that exact
        // text even if the field is edited while the dialog is open.
        final String ans = answerET.getText().toString();
        if (TextUtils.isEmpty(ans)) {
            Toast.makeText(FollowUpQuestionActivity.this, "Answer cannot be empty", Toast.LENGTH_SHORT).show();
        } else if (ans.length() < 100) {
            Toast.makeText(FollowUpQuestionActivity.this, "Answer cannot be less than 100 characters long", Toast.LENGTH_SHORT).show();
        } else if (!isAnswering && !hasAnswered) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Are you sure you want to submit this answer?")
                    .setPositiveButton("SUBMIT", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Any send still running is cancelled before a new AnswerQuestion
                            // replaces the reference.
                            if (answerQuestion != null && answerQuestion.getStatus() == AsyncTask.Status.RUNNING) {
                                answerQuestion.cancel(true);
                            }
                            answerQuestion = new AnswerQuestion();
                            answerQuestion.execute(ans);
                        }
                    }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // Showing a dialog on an activity that is finishing can fail with a window token
            // error, so the confirmation is skipped in that case.
            if (!isFinishing()) {
                builder.show();
            }
        } else if (isAnswering) {
            Toast.makeText(FollowUpQuestionActivity.this, "Your answer is already being sent", Toast.LENGTH_SHORT).show();
            // Re-shows the dialog of the send in progress so the user sees the wait again.
            progressDialog.showDialog();
        } else {
            Toast.makeText(FollowUpQuestionActivity.this, "You have already answered this question.",
                    Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Builds a header with one 100x100 thumbnail per entry in fileArray. The caller invokes it
     * only when fileArray is non-empty and attaches the result with addHeaderView, which is why
     * the root is inflated without a parent.
     */
    public LinearLayout loadAttachedFilesView() {
        LinearLayout aRoot = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_attachment_header, null);
        LinearLayout aLayout = (LinearLayout) aRoot.findViewById(R.id.attachmentHolder);
        for (int i = 0; i < fileArray.size(); i++) {
            // The loop index is copied into a final so each listener keeps its own position; for
            // example, the third thumbnail opens the viewer at index 2.
            final int index = i;
            // The item is inflated against aLayout for its layout params but not attached, because
            // addView below does the attaching.
            View view = getLayoutInflater().inflate(R.layout.item_attachment_grid, aLayout, false);
            ImageView imgView = (ImageView) view.findViewById(R.id.image);
            Picasso.with(FollowUpQuestionActivity.this)
                    .load(fileArray.get(i))
                    .resize(100, 100)
                    .placeholder(R.drawable.photo_loading)
                    .into(imgView);
            imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(FollowUpQuestionActivity.this, ViewAttachmentActivity.class);
                    intent.putStringArrayListExtra("files", fileArray);
                    intent.putExtra("index", index);
                    startActivity(intent);
                }
            });
            aLayout.addView(view);
        }
        aLayout.setVisibility(View.VISIBLE);
        return aRoot;
    }

    @Override
    protected void onDestroy() {
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute. The fetch is
        // interrupted, while the POST is only flagged (cancel(false)), so a request already sent
        // is not interrupted mid-way.
        if (getAnswer != null && getAnswer.getStatus() == AsyncTask.Status.RUNNING) {
            getAnswer.cancel(true);
        }
        if (answerQuestion != null && answerQuestion.getStatus() == AsyncTask.Status.RUNNING) {
            answerQuestion.cancel(false);
        }
        // A cancelled task never dismisses its progress dialog, so the latest one is closed here.
        if (progressDialog != null) {
            progressDialog.destroyDialog();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded or anchored panel. Only when the panel is collapsed or
        // hidden does back leave the activity.
        if (slidingLayout != null &&
                (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ||
                        slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Its params are unused. The result has three states: true when the server reports success,
     * false with message holding the server error, and null when any exception occurs (network,
     * JSON parse or a missing key).
     */
    public class GetAnswer extends AsyncTask<String, Void, Boolean> {
        private String message = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new CustomProgressDialog(FollowUpQuestionActivity.this, "Loading..Please wait..", true);
            progressDialog.showDialog();
            // fileArray is replaced on the UI thread before doInBackground starts, so the
            // background loop appends into a fresh empty list.
            fileArray = new ArrayList<>();
        }

        /**
         * Set by the background thread and read in onPostExecute to fill the daily count text.
         */
        private int nRemainingAnswers;
        private ArrayList<ChatMessage> items = new ArrayList<>();

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean bRes;
            RestClient restClient = new RestClient("https://api.service.example/2/questions");
            // The question id and token are sent as parameters of a GET request.
            restClient.AddParam("id", questionID);
            restClient.AddParam("access_token", user.accessToken);

            try {
                restClient.Execute(RestClient.RequestMethod.GET);
                JSONObject jsonObject = new JSONObject(restClient.getResponse());
                if (jsonObject.getBoolean("status")) {
                    bRes = true;

                    JSONArray qArray = jsonObject.getJSONArray("questions");
                    // getInt throws when the key is missing, and that turns the whole result into
                    // null rather than false.
                    nRemainingAnswers = jsonObject.getInt("remaining_daily_answers");
                    // The messages are gathered in items here; onPostExecute moves them into the
                    // shared list, which backs the visible adapter and so changes only on the UI
                    // thread.
                    for (int i = 0; i < qArray.length(); i++) {
                        JSONObject jObj = qArray.getJSONObject(i);
                        // Each entry yields a question message, followed by an answer message only
                        // when that answer's active_status is 1. For example, 3 entries with 2
                        // active answers give 5 messages.
                        ChatMessage cMsg = new ChatMessage(jObj, "question");
                        // The same files array feeds both the message and fileArray, so the paths
                        // in fileArray follow the order of the entries.
                        cMsg.addFiles(jObj.getJSONArray("files"));
                        items.add(cMsg);
                        if (jObj.getJSONObject("answer").getInt("active_status") == 1) {
                            items.add(new ChatMessage(jObj, "answer"));
                        }

                        JSONArray fArray = jObj.getJSONArray("files");
                        for (int j = 0; j < fArray.length(); j++) {
                            fileArray.add(new AttachedFile(fArray.getJSONObject(j)).getFilePath());
                        }
                    }

                } else {
                    bRes = false;
                    message = jsonObject.getString("error");
                }
            } catch (Exception e) {
                // A null result separates a failed request from a refusal by the server.
                bRes = null;
                e.printStackTrace();
            }

            return bRes;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            try {
                if (aBoolean != null) {
                    if (aBoolean) {
                        ChatMessageHolder.clearAll();
                        for (ChatMessage c : items)
                            ChatMessageHolder.addItem(c);
                        if (chatListView != null) {
                            // A new adapter wraps the refilled list. The header is added before
                            // setAdapter because older Android versions reject addHeaderView once
                            // an adapter is set.
                            adapter = new ChatMessageAdapter(FollowUpQuestionActivity.this, ChatMessageHolder.ITEMS);

                            if (fileArray.size() > 0) {
                                try {
                                    LinearLayout layout = loadAttachedFilesView();
                                    TextView aCount = (TextView) layout.findViewById(R.id.attachmentCount);
                                    aCount.setText(String.format(getString(R.string.no_of_files_attached), fileArray.size()));
                                    chatListView.addHeaderView(layout);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            chatListView.setAdapter(adapter);
                            chatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                    // The attachment header is only present when there are files
                                    int position = i - chatListView.getHeaderViewsCount();
                                    if (position < 0) {
                                        return;
                                    }
                                    ChatMessage c = ChatMessageHolder.ITEMS.get(position);

                                    if (c.hasAttachments()) {

                                        // Only the first attached file of the message is looked
                                        // up. The viewer then opens at that file's position in the
                                        // combined list; indexOf returns the earliest match when
                                        // paths repeat.
                                        int index = fileArray.indexOf(c.getAttachedFiles().get(0).getFilePath());
                                        if (index != -1) {
                                            Intent intent = new Intent();
                                            intent.setClass(FollowUpQuestionActivity.this, ViewAttachmentActivity.class);
                                            intent.putStringArrayListExtra("files", fileArray);
                                            intent.putExtra("index", index);
                                            startActivity(intent);
                                        }

                                    }
                                }
                            });
                        }

                        // Uses the remaining_daily_answers value read by the background thread.
                        answerCount.setText("answer " + nRemainingAnswers + " questions more for today.");
                    } else {
                        if (!(FollowUpQuestionActivity.this.isFinishing())) {
                            Toast.makeText(FollowUpQuestionActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    if (!(FollowUpQuestionActivity.this.isFinishing())) {
                        Toast.makeText(FollowUpQuestionActivity.this, "Oops...an Error Occurred. Please Try again", Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
                Log.e(TAG, "Null pointer just occurred - getAnswer post execute");
            }

            // When the activity is finishing, onDestroy closes the dialog instead.
            if (!(FollowUpQuestionActivity.this.isFinishing())) {
                progressDialog.destroyDialog();
            }
        }
    }

    /**
     * params[0] is the answer text. The result uses the same three states as GetAnswer, with
     * message taking msg on success and error on refusal.
     */
    class AnswerQuestion extends AsyncTask<String, Void, Boolean> {
        private String message;

        @Override
        protected void onPreExecute() {
            progressDialog = new CustomProgressDialog(FollowUpQuestionActivity.this, "Sending Answer", true);
            progressDialog.showDialog();
            // Setting the flags here, on the UI thread before the request, blocks repeat taps for
            // the whole send.
            isAnswering = true;
            hasAnswered = false;
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean bRes;
            RestClient restClient = new RestClient("https://api.service.example/2/questions/answer");
            restClient.AddParam("question_id", questionID);
            restClient.AddParam("access_token", user.accessToken);
            restClient.AddParam("answer", params[0]);
            try {
                restClient.Execute(RestClient.RequestMethod.POST);
                JSONObject jsonObject = new JSONObject(restClient.getResponse());
                if (jsonObject.getBoolean("status")) {
                    bRes = true;
                    message = jsonObject.getString("msg");
                } else {
                    bRes = false;
                    message = jsonObject.getString("error");
                }
            } catch (Exception e) {
                bRes = null;
                e.printStackTrace();
            }
            return bRes;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            // isAnswering is cleared on every outcome while hasAnswered stays false on failure, so
            // after an error or a refusal the user can submit again.
            progressDialog.destroyDialog();
            isAnswering = false;
            if (aBoolean != null) {
                if (aBoolean) {
                    hasAnswered = true;
                    // The success message is shown from the server's msg. Its DISMISS button
                    // returns the result and closes the activity.
                    new AlertDialog.Builder(FollowUpQuestionActivity.this)
                            .setMessage(message)
                            .setPositiveButton("DISMISS", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent i = new Intent(FollowUpQuestionActivity.this, MainActivity.class);
                                    if (question != null) {
                                        i.putExtra("question_id", question.getQuestionId());
                                    }
                                    // The result is set before finish so the caller receives code
                                    // 550 together with the question id when one is available.
                                    setResult(550, i);
                                    finish();
                                }
                            }).show();
                } else {
                    if (!(FollowUpQuestionActivity.this.isFinishing())) {
                        Toast.makeText(FollowUpQuestionActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                if (!(FollowUpQuestionActivity.this.isFinishing())) {
                    Toast.makeText(FollowUpQuestionActivity.this, "Oops...an Error Occurred. Please Try again", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Only onTextChanged acts, writing the current character count into textCount. This lets the
     * user watch the length approach the 100-character minimum.
     */
    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            textCount.setText(String.valueOf(s.length()));
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


}
