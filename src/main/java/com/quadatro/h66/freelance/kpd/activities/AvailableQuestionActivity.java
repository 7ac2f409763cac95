/*
 * Lets the current user claim one patient question, answer it within six minutes, or give the
 * claim back. onCreate starts GetQuestionState, which reads the question's state from the server.
 * If the state allows it, UpdateQuestionState posts state 1 to claim the question, and its success
 * starts GetQuestion, which loads the text, length limits and daily quota, enables the answer
 * field and starts the countdown. AnswerQuestion sends the typed answer and, on success, returns
 * result code 550 with the question id. All tasks share the one progressDialog field, and each
 * reports true on success, false on a server error and null when the request or parsing threw.
 */
package com.quadatro.h66.freelance.kpd.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.codecamp.libs.RestClient;
import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.models.User;
import com.quadatro.h66.freelance.kpd.units.AttachedFile;
import com.quadatro.h66.freelance.kpd.units.Patient;
import com.quadatro.h66.freelance.kpd.units.Question;
import com.quadatro.h66.freelance.kpd.utils.Utils;
import com.quadatro.h66.freelance.kpd.widgets.CustomProgressDialog;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class AvailableQuestionActivity extends AppCompatActivity {
    private static final String TAG = AvailableQuestionActivity.class.getSimpleName();
    /**
     * Starts as the optional question passed in the intent, which fills in the patient header and
     * attachments early. GetQuestion replaces it with the copy fetched from the server.
     */
    private Question question;
    /**
     * Set only by the Exit button in prepareExit. Once true, the next back press in onBackPressed
     * leaves the screen normally instead of asking again.
     */
    private Boolean canExit = false;
    private EditText answerET;
    private TextView questionTV;
    private TextView questionTime;
    private TextView questionDetailTV;
    private CircleImageView userPhoto;
    private User user;
    /**
     * Kept so onDestroy can cancel a details load that is still running.
     */
    private GetQuestion getQuestion;
    private AnswerQuestion answerQuestion;
    /**
     * Shared by every task: each onPreExecute builds a new dialog and stores it here, and each
     * onPostExecute dismisses whatever this field holds at that moment.
     */
    private CustomProgressDialog progressDialog;
    private String questionID;
    private TextView textCount;
    //variable that limits the total number of characters that can be typed
    private int nMaxAnsCharCount = 140;
    /**
     * Default lower bound on answer length, enforced only in answerQuestion. GetQuestion
     * overwrites it, and the maximum, with the values the server sends for this question.
     */
    private int nMinAnsCharCount = 100;
    private TextView answerCount;
    //a  textwatcher that monitor when input changes
    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // A maximum of 99999999 or more means no limit, so only the length is shown. For example,
        // with a maximum of 140 and 37 characters typed, the counter reads "37/140".
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (nMaxAnsCharCount < 99999999)
                textCount.setText(String.valueOf(s.length()) + "/" + nMaxAnsCharCount);
            else
                textCount.setText(String.valueOf(s.length()));
        }

        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * isAnswering is true only while AnswerQuestion is in flight. hasAnswered becomes true only
     * when the server accepts an answer. answerQuestion, onDestroy and onBackPressed all read
     * these two flags.
     */
    private boolean isAnswering = false;
    private boolean hasAnswered = false;
    /**
     * Set when GetQuestion succeeds, so later successful state updates (such as the state-2
     * release) do not load the details a second time.
     */
    private boolean questionGotten = false;
    /**
     * Holds the latest state update. onDestroy treats a non-null value as proof that a claim was
     * attempted and so must be released.
     */
    private UpdateQuestionState updateQS;
    private SlidingUpPanelLayout slidingLayout;
    private TextView countDown;
    private CountDownTimer countdownTimer;
    private final String FORMAT = "%02d:%02d:%02d";
    /**
     * Paths of the files attached to the intent's question. The thumbnails are built from this
     * list, and the same list goes to the attachment viewer.
     */
    private ArrayList<String> fileArray = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer);

        user = Utils.getUserRecord();
        // A question id is required, and every server call uses it. The serialized question is
        // optional and only fills in the header before the server data arrives.
        if (getIntent() != null && getIntent().getStringExtra("question_id") != null) {
            questionID = getIntent().getStringExtra("question_id");
            question = (Question) getIntent().getSerializableExtra("question");

            // If the intent's question has no attachments, fileArray stays empty and no attachment
            // strip is added.
            if (question != null)
                for(AttachedFile file: question.getAttachedFiles())
                    fileArray.add(file.getFilePath());

            slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
            final TextView slidingStatus = (TextView) findViewById(R.id.layout_status);
            textCount = (TextView) findViewById(R.id.textCount);
            answerET = (EditText) findViewById(R.id.answerET);
            questionTV = (TextView) findViewById(R.id.question);
            questionTime = (TextView) findViewById(R.id.questionTime);
            questionDetailTV = (TextView) findViewById(R.id.userInfo);
            userPhoto = (CircleImageView) findViewById(R.id.userPhoto);
            answerCount = (TextView) findViewById(R.id.answerCount);
            countDown = (TextView) findViewById(R.id.countDown);

            // The status label shows the action the panel offers next: "OPEN" while collapsed and
            // "CLOSE" while expanded.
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
            // Typing stays blocked until GetQuestion confirms the question is still open and
            // enables the field.
            answerET.setEnabled(false);

            if (question != null) {
                Patient p = question.getPatient();
                // Builds a header of the form "A 34 year old ... asked:" from the patient's age
                // and the full form of their sex code.
                questionDetailTV.setText("A "+p.getAge()+ " year old "+ Utils.getFullSex(p.getPatientSex())+ " asked:");
                Picasso.with(this).load(Utils.getPhoto(p.getPatientDOB(), p.getPatientSex())).into(userPhoto);
                if (fileArray.size() > 0) {
                    LinearLayout qLayout = (LinearLayout) findViewById(R.id.questionLayout);
                    qLayout.addView(loadAttachedFilesView());
                }
            }

            // Starts the chain: state check, then claim with state 1, then the details load.
            new GetQuestionState().execute();


        } else {
            // Without a question id nothing can be fetched, so the screen shows an error and
            // closes when it is dismissed.
            new AlertDialog.Builder(this)
                    .setMessage("An error seems to have occurred. X| ")
                    .setPositiveButton("DISMISS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            AvailableQuestionActivity.this.finish();
                        }
                    }).show();
        }

    }

    /**
     * Posts a new question state. Any state update still running is cancelled first, so only the
     * newest request can reach its onPostExecute.
     */
    void updateQuestionState(int state) {
        if (updateQS != null && updateQS.getStatus() == AsyncTask.Status.RUNNING) {
            updateQS.cancel(true);
        }
        updateQS = new UpdateQuestionState();
        updateQS.execute(state);

    }

    /**
     * Gives the user six minutes (360000 ms, ticking every second) to answer. When it runs out,
     * the claim is released and the screen closes.
     */
    void startCountDown() {

        countdownTimer = new CountDownTimer(360000, 1000) {

            public void onTick(long millisUntilFinished) {
                // The seconds are the remainder after whole minutes. For 125000 ms left, that is 2
                // minutes and 125 − 120 = 5 seconds, shown as "2 mins, 5 secs".
                countDown.setText("You have " + String.format("%d mins, %d secs",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
                )+" remaining to answer this question.");

            }

            public void onFinish() {
                // Posts state 2 to hand the question back to other doctors before telling the user
                // why.
                updateQuestionState(2);
                // No dialog is shown if the activity is already going away. A dialog on a closing
                // window would fail.
                if (!isFinishing()) {
                    new AlertDialog.Builder(AvailableQuestionActivity.this)
                            .setMessage("We noticed you have been on this question for over 6 minutes. To avoid keeping the patient the waiting, this question has been thrown open to other doctors once again. You have to go back and pick it again to answer it.").setCancelable(false)
                            .setPositiveButton("DISMISS", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    AvailableQuestionActivity.this.finish();
                                }

                            }).show();
                }
            }
        }.start();

    }

    /**
     * Checks whether the question can still be claimed. doInBackground stores the server's state
     * id in state, and onPostExecute either claims the question or explains why it cannot.
     */
    class GetQuestionState extends AsyncTask<String, Void, Boolean> {
        private String message;
        int state;

        @Override
        protected void onPreExecute() {
            progressDialog = new CustomProgressDialog(AvailableQuestionActivity.this, "Checking Question Availability", false);
            if (!isFinishing())
                progressDialog.showDialog();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            RestClient restClient = new RestClient("https://api.clinic-answers.example/2/questions/state");
            restClient.AddParam("question_id", questionID);
            restClient.AddParam("access_token", user.accessToken);
            try {
                restClient.Execute(RestClient.RequestMethod.GET);

                JSONObject stateObj = new JSONObject(restClient.getResponse());
                Log.d(TAG, stateObj.toString());

                if (stateObj.getBoolean("status")) {
                    // The state id comes back as a string and is parsed here. A non-numeric value
                    // throws, which the catch below turns into a null result.
                    state = Integer.parseInt(stateObj.getString("question_state_id"));

                    return true;

                } else {
                    message = stateObj.getString("error");
                    return false;
                }


            } catch (Exception e) {
                e.printStackTrace();
                // A null result marks a network or parsing failure, kept apart from false, which
                // carries the server's own error message.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (!isFinishing())
                progressDialog.destroyDialog();

            if (aBoolean != null) {
                if (aBoolean) {
                    String message = "";
                    boolean canAnswer = true;
                    // 1 means someone else is answering and 3 means it is already answered; both
                    // block the claim. 2 allows it, and any other value also leaves canAnswer
                    // true, so the question is claimed.
                    switch (state) {
                        case 1:
                            message = "Sorry this question is already being answered";
                            canAnswer = false;
                            break;
                        case 2:
                            message = "";
                            canAnswer = true;
                            break;
                        case 3:
                            message = "Sorry this question has already been answered";
                            canAnswer = false;
                            break;
                    }

                    if (canAnswer) {
                        //change question state
                        updateQS = new UpdateQuestionState();
                        // Claims the question by posting state 1. This skips updateQuestionState
                        // because no update can be running yet, and it makes updateQS non-null so
                        // onDestroy will release the claim.
                        updateQS.execute(1);

                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AvailableQuestionActivity.this).setMessage(message).setCancelable(false)
                                .setPositiveButton("DISMISS", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Intent i = new Intent(AvailableQuestionActivity.this, MainActivity.class);
                                        i.putExtra("question_id", questionID);
                                        // Sends result code 550 and the intent's question id back
                                        // to the caller before closing.
                                        setResult(550, i);
                                        finish();
                                    }
                                });
                        if (!isFinishing() && builder != null) {
                            builder.show();
                        }
                    }
                } else {
                    if (!isFinishing())
                        Toast.makeText(AvailableQuestionActivity.this, this.message, Toast.LENGTH_SHORT).show();
                }
            } else {
                if (!isFinishing())
                    Toast.makeText(AvailableQuestionActivity.this, "Oops...an Error Occurred. Please Try again", Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * Posts a new state for the question, with the state id as its one parameter. A successful
     * first claim starts GetQuestion; a server error or a failure shows a dialog that closes the
     * screen.
     */
    class UpdateQuestionState extends AsyncTask<Integer, Void, Boolean> {
        private String message;

        @Override
        protected void onPreExecute() {
            progressDialog = new CustomProgressDialog(AvailableQuestionActivity.this, "Updating Question state...", false);
            if (!isFinishing())
                progressDialog.showDialog();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            RestClient restClient = new RestClient("https://api.clinic-answers.example/2/questions/state");
            restClient.AddParam("access_token", user.accessToken);
            restClient.AddParam("question_id", questionID);
            // The onDestroy comment above describes the values used: 1 claims the question and 2
            // releases it.
            restClient.AddParam("current_state_id", String.valueOf(params[0]));

            try {
                restClient.Execute(RestClient.RequestMethod.POST);

                JSONObject jsonObj = new JSONObject(restClient.getResponse());
                Log.d(TAG, jsonObj.toString());
                if (jsonObj.getBoolean("status")) {
                    message = jsonObj.getString("msg");
                    return true;
                } else {
                    message = jsonObj.getString("error");
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (!isFinishing())
                progressDialog.destroyDialog();

            if (aBoolean != null) {
                if (aBoolean) {
                    // load the question details only once, after it has been claimed
                    if (questionTV == null || questionGotten || !questionTV.getText().toString().equals("")) {
                    } else {
                        // Kept in getQuestion so onDestroy can cancel the load if the screen
                        // closes first.
                        getQuestion = new GetQuestion();
                        getQuestion.execute();
                    }

                } else {
                    // A refused state change, such as a claim the server rejects, leaves the
                    // screen unusable, so dismissing the dialog closes it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(AvailableQuestionActivity.this).setMessage(message)
                            .setPositiveButton("DISMISS", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AvailableQuestionActivity.this.finish();
                                }
                            });
                    if (!isFinishing())
                        builder.show();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(AvailableQuestionActivity.this).setMessage("Oops...an Error Occurred. Please Try again")
                        .setPositiveButton("DISMISS", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AvailableQuestionActivity.this.finish();
                            }
                        });
                if (!isFinishing())
                    builder.show();
            }
        }
    }


    /**
     * Builds the attachment strip: a header that shows the file count, and one thumbnail per entry
     * in fileArray. It is inflated without a parent; onCreate adds the returned root to the
     * question layout.
     */
    public LinearLayout loadAttachedFilesView() {
        LinearLayout aRoot = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_attachment_header, null);
        LinearLayout aLayout = (LinearLayout) aRoot.findViewById(R.id.attachmentHolder);
        TextView aCount = (TextView) aRoot.findViewById(R.id.attachmentCount);

        aCount.setText(String.format(getString(R.string.no_of_files_attached), fileArray.size()));

        for(int i = 0; i < fileArray.size(); i++){
            // A final copy of the loop index is captured by the click listener. Tapping the third
            // thumbnail opens the viewer at index 2 with the whole list.
            final int index =i;

            View view = getLayoutInflater().inflate(R.layout.item_attachment_grid, aLayout, false);
            ImageView imgView = (ImageView) view.findViewById(R.id.image);
            // Each thumbnail is scaled to 100×100 and shows the loading image until the file
            // arrives.
            Picasso.with(this).load(fileArray.get(i)).resize(100, 100)
                    .placeholder(R.drawable.photo_loading).into(imgView);
            imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(AvailableQuestionActivity.this, ViewAttachmentActivity.class);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the activity adds no menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the typed answer, asks for confirmation, then sends it. Answers shorter than
     * nMinAnsCharCount are refused here: with a minimum of 100, a 99-character answer gets the
     * toast. The upper bound is enforced by the input filter set in GetQuestion.
     */
    public void answerQuestion(View v) {
        String ans = answerET.getText().toString();
        if (TextUtils.isEmpty(ans)) {
            Toast.makeText(this, "Answer cannot be empty", Toast.LENGTH_SHORT).show();
        } else if (ans.length() < nMinAnsCharCount) {
            Toast.makeText(this, "Answer cannot be less than " + nMinAnsCharCount + " characters long", Toast.LENGTH_SHORT).show();
        } else if (!isAnswering && !hasAnswered) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Are you sure you want to submit this answer?")
                    .setPositiveButton("SUBMIT", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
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
            if (!isFinishing())
                builder.show();
        } else {
            // While a send is in progress, this re-shows the shared progress dialog.
            if (isAnswering) {
                Toast.makeText(this, "Your answer is already being sent", Toast.LENGTH_SHORT).show();
                if (!isFinishing())
                    progressDialog.showDialog();

            } else {
                Toast.makeText(this, "You have already answered this question.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the answer text, its one parameter. On success it sets hasAnswered, so leaving the
     * screen skips the state-2 release, and returns result 550 to the caller.
     */
    class AnswerQuestion extends AsyncTask<String, Void, Boolean> {
        private String message;

        @Override
        protected void onPreExecute() {
            progressDialog = new CustomProgressDialog(AvailableQuestionActivity.this, "Sending Answer", false);
            if (!isFinishing())
                progressDialog.showDialog();
            // Set before the request starts, so a second tap on submit during the send is caught
            // by answerQuestion.
            isAnswering = true;
            hasAnswered = false;
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            RestClient restClient = new RestClient("https://api.clinic-answers.example/2/questions/answer");
            restClient.AddParam("question_id", questionID);
            restClient.AddParam("access_token", user.accessToken);
            Log.d(TAG, "answer=>" + params[0] + "||" + questionID);
            restClient.AddParam("answer", params[0]);

            try {
                restClient.Execute(RestClient.RequestMethod.POST);

                JSONObject jsonObject = new JSONObject(restClient.getResponse());
                if (jsonObject.getBoolean("status")) {
                    message = jsonObject.getString("msg");
                    return true;
                } else {
                    message = jsonObject.getString("error");
                    return false;
                }

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (!isFinishing())
                progressDialog.destroyDialog();
            // Cleared on every outcome, including failures, so the user can submit again after an
            // error.
            isAnswering = false;

            if (aBoolean != null) {
                if (aBoolean) {
                    hasAnswered = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(AvailableQuestionActivity.this).setMessage(message)
                            .setPositiveButton("DISMISS", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent i = new Intent(AvailableQuestionActivity.this, MainActivity.class);
                                    // Uses the fetched question's id. The answer field is enabled
                                    // only after GetQuestion has set question, so it is present
                                    // whenever an answer can be sent.
                                    i.putExtra("question_id", question.getQuestionId());
                                    setResult(550, i);
                                    finish();
                                }
                            });
                    if (!isFinishing())
                        builder.show();
                } else {
                    if (!isFinishing())
                        Toast.makeText(AvailableQuestionActivity.this, message, Toast.LENGTH_SHORT).show();

                }
            } else {
                if (!isFinishing())
                    Toast.makeText(AvailableQuestionActivity.this, "Oops...an Error Occurred. Please Try again", Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * Loads the claimed question's text, patient, attachments, length limits and remaining daily
     * quota. If the server shows the question is already answered, it closes the screen instead of
     * showing it.
     */
    public class GetQuestion extends AsyncTask<String, Void, Boolean> {
        private Question q;
        private int nRemainingAnswers;
        private boolean isAnswered = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new CustomProgressDialog(AvailableQuestionActivity.this, "Loading..Please wait..", false);
            if (!isFinishing())
                progressDialog.showDialog();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            RestClient restClient = new RestClient("https://api.clinic-answers.example/2/questions");
            restClient.AddParam("id", questionID);
            restClient.AddParam("access_token", user.accessToken);
            try {
                restClient.Execute(RestClient.RequestMethod.GET);
                JSONObject jsonObject = new JSONObject(restClient.getResponse());
                Log.d(TAG, jsonObject.toString());
                if (jsonObject.getBoolean("status")) {
                    JSONArray qArray = jsonObject.getJSONArray("questions");
                    nRemainingAnswers = jsonObject.getInt("remaining_daily_answers");
                    // More than one entry in the array is treated as already answered. An empty
                    // array makes getJSONObject(0) throw, which gives a null result.
                    if (qArray.length() > 1) {
                        isAnswered = true;
                        return true;
                    } else {
                        JSONObject jObj = qArray.getJSONObject(0);
                        JSONObject qObj = jObj.getJSONObject("question");
                        JSONObject pObj = jObj.getJSONObject("patient");
                        Patient patient = new Patient(pObj);

                        JSONObject aObj = jObj.getJSONObject("answer");
                        // The limits are stored even on the already-answered path, and they
                        // replace the defaults used by the counter, the filter and answerQuestion.
                        nMaxAnsCharCount = qObj.getInt("answer_max_char_len");
                        nMinAnsCharCount = qObj.getInt("answer_min_char_len");

                        // An active answer (status 1) means the question is already answered, so
                        // the screen offers no input.
                        if (aObj.getInt("active_status") == 1) {
                            isAnswered = true;
                            return true;
                        } else {
                            q = new Question(qObj.getString("question_id"), qObj.getString("question_content"),
                                    "", qObj.getString("created_at"), patient);
                            q.addFiles(jObj.getJSONArray("files"));
                            isAnswered = false;
                            return true;
                        }
                    }
                } else
                    return false;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (!isFinishing())
                progressDialog.destroyDialog();
            if (aBoolean != null) {
                if (aBoolean) {
                    // Marks the details as loaded, so later successful state updates do not fetch
                    // them again.
                    questionGotten = true;
                    if (isAnswered) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AvailableQuestionActivity.this)
                                .setMessage("Sorry this question seems to have been answered already.").setCancelable(false)
                                .setPositiveButton("DISMISS", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        AvailableQuestionActivity.this.finish();
                                    }
                                });
                        if (!isFinishing())
                            builder.show();
                    } else {
                        // Replaces the intent's copy with the server's version. AnswerQuestion
                        // later reads its id from here.
                        question = q;
                        answerCount.setText("answer " + nRemainingAnswers + " questions more for today.");
                        questionTV.setText(question.getQuestion());
                        answerET.addTextChangedListener(mTextEditorWatcher);
                        answerET.setEnabled(true);

                        // The length filter stops input beyond the maximum. With limits of 100 and
                        // 140, only answers of 100 to 140 characters can be sent.
                        if (nMaxAnsCharCount < 99999999)
                            answerET.setFilters(new InputFilter[]{new InputFilter.LengthFilter(nMaxAnsCharCount)});

                        questionTime.setText(Utils.getRelativeTime(question.getQuestionTime()));
                        Patient p = question.getPatient();
                        questionDetailTV.setText("A " + p.getAge() + " year old "+ Utils.getFullSex(p.getPatientSex())+ " asked:");
                        Picasso.with(AvailableQuestionActivity.this).load(Utils.getPhoto(p.getPatientDOB(), p.getPatientSex())).into(userPhoto);
                        // The six-minute window starts only once the question is on screen and
                        // editable.
                        startCountDown();
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AvailableQuestionActivity.this)
                            .setMessage("Sorry, an error occurred while retrieving the details of this question. Please try again later.").setCancelable(false)
                            .setPositiveButton("DISMISS", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    AvailableQuestionActivity.this.finish();
                                }
                            });
                    if (!isFinishing())
                        builder.show();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(AvailableQuestionActivity.this)
                        .setMessage("Oops...an Error Occurred. Please Try again").setCancelable(false)
                        .setPositiveButton("DISMISS", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                AvailableQuestionActivity.this.finish();
                            }
                        });
                if (!isFinishing())
                    builder.show();
            }
        }
    }

    /**
     * Unless an answer was accepted or no claim was made, every path posts state 2 here, which
     * releases the claim this screen took with state 1. Leaving the screen by any route therefore
     * hands a claimed question back to other doctors.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "on destroy started");
        // cancel(false) does not interrupt a request already running, but it stops the task's
        // onPostExecute from running, so no dialog is shown on the closed screen.
        if (getQuestion != null && getQuestion.getStatus() == AsyncTask.Status.RUNNING) {
            getQuestion.cancel(false);
        }
        if (answerQuestion != null && answerQuestion.getStatus() == AsyncTask.Status.RUNNING) {
            answerQuestion.cancel(false);
        }
        // An accepted answer keeps the question with this user, so nothing is released.
        if (hasAnswered) {
            super.onDestroy();
        } else {
            if (updateQS == null) {
                // State 1 was never posted (the check failed, or found the question taken or
                // answered), so there is no claim to release.
                Log.d(TAG, "updateQS is null, so the question was never claimed");
                super.onDestroy();
            } else if (updateQS.getStatus() == AsyncTask.Status.RUNNING) {
                Log.d(TAG, "updateQS is running....cancelling and trying to change it back to open");
                updateQS.cancel(true);
                updateQuestionState(2);
                super.onDestroy();

            } else {
                Log.d(TAG, "updateQS is err....i have no idea...");
                updateQuestionState(2);
                super.onDestroy();
            }
        }

        // Cancelling the timer keeps onFinish from posting a second release and showing a dialog
        // after the screen is gone.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        // On the release paths this runs after updateQuestionState(2). execute() calls
        // onPreExecute synchronously, so progressDialog now holds the "Updating Question state"
        // dialog that call just created, and this dismisses it before the window goes away.
        // Without a question_id no task made a dialog.
        if (progressDialog != null)
            progressDialog.destroyDialog();

    }

    /**
     * Makes leaving a two-step action: confirming with Exit only sets canExit and asks for one
     * more back press. Cancel changes nothing.
     */
    public void prepareExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to leave?")
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        canExit = true;
                        Toast.makeText(AvailableQuestionActivity.this, "Press 'back' again to exit",
                                Toast.LENGTH_LONG).show();
                        dialogInterface.dismiss();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        if (!isFinishing()) {
            builder.show();
        }

    }

    @Override
    public void onBackPressed() {
        // Back first collapses an open or anchored panel. Only a back press with the panel
        // collapsed can leave the screen, and only after an accepted answer or a confirmed exit;
        // otherwise it asks for confirmation.
        if (slidingLayout != null && (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED || slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            if (hasAnswered || canExit) {
                super.onBackPressed();
            } else {
                prepareExit();
            }
        }
    }
}
