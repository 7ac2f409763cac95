/*
 * Shows the posts of one lounge topic passed in the "topic" intent extra, ten at a time, and lets
 * the user page through them, write a new post and toggle a subscription to the topic. onCreate
 * wires the views and buttons, then postRequest starts a GetPosts task. That task's onPostExecute
 * refills the shared LoungePostHolder list that the RecyclerView adapter reads, and updates the
 * counts, the page label and whether Next and Prev are visible. MakePost sends a new post and, on
 * success, subscribes the user and rebuilds the menu. Both tasks share the progressDialog field,
 * and onDestroy cancels whichever is running.
 */
package com.quadatro.h66.freelance.kpd.activities;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.codecamp.libs.RestClient;
import com.gc.materialdesign.views.ButtonFlat;
import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.holders.LoungePostHolder;
import com.quadatro.h66.freelance.kpd.models.User;
import com.quadatro.h66.freelance.kpd.units.Doctor;
import com.quadatro.h66.freelance.kpd.units.LoungePost;
import com.quadatro.h66.freelance.kpd.units.LoungeTopic;
import com.quadatro.h66.freelance.kpd.utils.Utils;
import com.quadatro.h66.freelance.kpd.widgets.CustomProgressDialog;
import com.quadatro.h66.freelance.kpd.widgets.DividerDecoration;
import com.quadatro.h66.freelance.kpd.widgets.LoungePostRVAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicActivity extends AppCompatActivity{
    private static final String TAG = TopicActivity.class.getSimpleName();
    /**
     * Shared by both tasks: each onPreExecute overwrites it with a new dialog, so onPostExecute
     * and onDestroy close whichever dialog was created last.
     */
    private CustomProgressDialog progressDialog;
    /**
     * Holds the latest fetch so postRequest can cancel it before starting another.
     */
    private GetPosts getPosts;
    /**
     * Holds the latest post submission so a second submit or onDestroy can cancel it.
     */
    private MakePost makePost;
    private LoungeTopic topic;
    private LoungePostRVAdapter adapter;
    private User user;
    private TextView nPosts, nViews, pageCount;
    private ButtonFlat nextBtn, prevBtn;
    /**
     * One-based page number. The buttons and refresh change it before calling postRequest, and
     * GetPosts reads this field when it builds its request.
     */
    private int page = 1;
    /**
     * Sent as the page size. The page-count arithmetic in GetPosts uses the same value, 10,
     * written as a literal.
     */
    private String limit = "10";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic);
        ActionBar bar = getSupportActionBar();
        // Everything below depends on the topic. Without it only an error dialog appears, which
        // finishes the activity when dismissed, and the views, adapter and user stay unset.
        if (getIntent() != null && getIntent().getSerializableExtra("topic")!= null) {
            topic = (LoungeTopic) getIntent().getSerializableExtra("topic");
            if (bar != null) {
                bar.setTitle(topic.getTopicTitle());
            }
            ((TextView) findViewById(R.id.topicDescription)).setText(
                    Utils.truncateText(200, topic.getTopicDescription()));
            // The inline text is truncated to 200 characters, so a tap shows the full description
            // in a dialog.
            findViewById(R.id.topicDescription).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View postDialog = getLayoutInflater().inflate(R.layout.layout_lounge_topic_description_dialog, null);
                    ((TextView)postDialog.findViewById(R.id.topicDescription))
                            .setText(topic.getTopicDescription());
                    AlertDialog.Builder builder = new AlertDialog.Builder(TopicActivity.this)
                            .setTitle("DESCRIPTION").setView(postDialog).
                            setPositiveButton("DISMISS", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    // Showing a dialog while the activity is finishing can fail because its window
                    // is going away, so the dialog is skipped then.
                    if (!isFinishing()) {
                        builder.show();
                    }
                }
            });
            pageCount = (TextView)findViewById(R.id.pageCount);
            nPosts = (TextView)findViewById(R.id.nPosts);
            nViews = (TextView)findViewById(R.id.nViews);
            // Supplies the access token that both tasks send with their requests.
            user = Utils.getUserRecord();
            RecyclerView postRecycler =(RecyclerView)findViewById(R.id.recyclerview);
            LinearLayoutManager llm = new LinearLayoutManager(this);
            postRecycler.setLayoutManager(llm);
            // The adapter is bound to the static LoungePostHolder.ITEMS list. GetPosts therefore
            // changes what is shown by clearing and refilling that list and calling
            // notifyDataSetChanged, not by giving the adapter a new list.
            adapter = new LoungePostRVAdapter(LoungePostHolder.ITEMS);
            postRecycler.setAdapter(adapter);
            postRecycler.addItemDecoration(new DividerDecoration(this));
            nextBtn = (ButtonFlat)findViewById(R.id.next);
            prevBtn = (ButtonFlat)findViewById(R.id.prev);
            nextBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Next moves forward one page. GetPosts hides it once the current page reaches
                    // the last page computed from the total post count.
                    page++;
                    postRequest();
                }
            });
            prevBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Prev is only visible when page is above 1 (see checkPage), so this does not
                    // take page below 1.
                    page--;
                    postRequest();
                }
            });
            postRequest();
        } else {
            new AlertDialog.Builder(this).
                    setMessage("An Error occurred while retrieving posts from this topic. ")
                    .setPositiveButton("DISMISS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    }).show();
        }

    }

    /**
     * A running fetch is cancelled with interruption, so a slower result for an older page cannot
     * overwrite the newer one. A cancelled AsyncTask skips onPostExecute.
     */
    public void postRequest() {
        if (getPosts != null && getPosts.getStatus() == AsyncTask.Status.RUNNING) {
            getPosts.cancel(true);
        }
        getPosts = new GetPosts();
        getPosts.execute(String.valueOf(page));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_topic, menu);
        MenuItem mItem = menu.findItem(R.id.action_subscription);
        if (mItem != null && topic != null) {
            // The menu title shows the stored subscription state, so pressing it performs the
            // opposite action. Without a topic there is no state to show.
            if (Utils.checkIfSubscribedToTopic(topic.getTopicId(), this)) {
                Log.d(TAG, "User is subscribed to this topic");
                mItem.setTitle("Unsubscribe");
            } else {
                mItem.setTitle("Subscribe");
                Log.d(TAG, "User is not subscribed to this topic");
            }
        }
        return true;
    }

    /**
     * Called after every fetch, whatever its outcome, so Prev matches the page just requested.
     */
    public void checkPage() {
        if (page > 1) {
            prevBtn.setVisibility(View.VISIBLE);
        } else {
            prevBtn.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens a dialog with a text field. Its POST button starts a MakePost task with the
        // entered text.
        if (item.getItemId() == R.id.action_new_post) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("NEW POST");
            View view = getLayoutInflater().inflate(R.layout.layout_lounge_new_post, null);
            final EditText editText = (EditText) view.findViewById(R.id.postET);
            builder.setView(view);
            builder.setPositiveButton("POST", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Empty text is not sent. The field is marked with an error message instead.
                    if (!TextUtils.isEmpty(editText.getText().toString())) {
                        // cancel(false) lets the earlier request finish on the server but stops
                        // its onPostExecute, so only the newest submission reports a result.
                        if (makePost != null && makePost.getStatus() == AsyncTask.Status.RUNNING) {
                            makePost.cancel(false);
                        }
                        makePost = new MakePost();
                        makePost.execute(editText.getText().toString());
                        dialog.dismiss();
                    } else {
                        editText.setError("Cannot send Empty Post");
                    }
                }
            }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            builder.show();
        } else if (item.getItemId() == R.id.action_refresh) {
            // Refresh always returns to the first page.
            page = 1;
            postRequest();
        } else if (item.getItemId() == R.id.action_subscription) {
            // The stored subscription state is read again here, not taken from the menu title. The
            // title is then set to the action that would undo this toggle.
            if (Utils.checkIfSubscribedToTopic(topic.getTopicId(), this)) {
                Utils.unsubscribeFromLoungeTopic(topic.getTopicId(), this);
                item.setTitle("Subscribe");
            } else {
                Utils.subscribeToLoungeTopic(topic.getTopicId(), this);
                item.setTitle("Unsubscribe");
            }
        }
        // Every item, handled or not, falls through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tasks are cancelled without interruption, so any request already under way still completes
     * in the background.
     */
    @Override
    protected void onDestroy() {
        // Cancelling here means neither task runs onPostExecute, which would touch this activity's
        // views and dialogs after it is destroyed; so the progress dialog is closed here instead.
        if (makePost != null && makePost.getStatus() == AsyncTask.Status.RUNNING) {
            makePost.cancel(false);
        }
        if (getPosts != null && getPosts.getStatus() == AsyncTask.Status.RUNNING) {
            getPosts.cancel(false);
        }
        if (progressDialog != null) {
            progressDialog.destroyDialog();
        }
        super.onDestroy();
    }

    /**
     * Returns a three-way result: true when the server reports success (its "msg" goes into
     * message), false when it reports failure (its "error" goes into message), and null on any
     * exception, such as a network failure, unparsable JSON or a missing key.
     */
    class MakePost extends AsyncTask<String, Void, Boolean> {
        String message;
        @Override
        protected void onPreExecute() {
            progressDialog = new CustomProgressDialog(TopicActivity.this,
                    "Sending Posts...Please wait..", true);
            progressDialog.showDialog();
            super.onPreExecute();
        }


        @Override
        protected Boolean doInBackground(String... params) {
            RestClient restClient = new RestClient("https://api.lounge-service.example/2/lounge/post");
            restClient.AddParam("access_token", user.accessToken);
            restClient.AddParam("lounge_topic_id", topic.getTopicId());
            restClient.AddParam("post_content", params[0]);
            Boolean b;
            try {
                restClient.Execute(RestClient.RequestMethod.POST);
                JSONObject jsonObject = new JSONObject(restClient.getResponse());
                // The response must carry a boolean "status". If it is missing, getBoolean throws
                // and the result becomes null.
                if (jsonObject.getBoolean("status")) {
                    message = jsonObject.getString("msg");
                    b = true;
                } else {
                    message = jsonObject.getString("error");
                    b = false;
                }


            } catch (Exception e) {
                e.printStackTrace();
                b = null;
            }


            return b;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The progress dialog is closed before any result is shown, including on failure.
            progressDialog.destroyDialog();
            if (aBoolean != null) {
                if (aBoolean) {
                    new AlertDialog.Builder(TopicActivity.this).
                            setMessage(message).setPositiveButton("DISMISS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                    // A successful post also subscribes the user to the topic, and the menu is
                    // rebuilt to show it.
                    Utils.subscribeToLoungeTopic(topic.getTopicId(), TopicActivity.this);
                    // Forces onCreateOptionsMenu to run again, so the subscription item now reads
                    // "Unsubscribe".
                    supportInvalidateOptionsMenu();
                } else {
                    Toast.makeText(TopicActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(TopicActivity.this,
                        "Oops...an Error Occurred. Please Try again",
                        Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Parses one page into its own postList on the background thread. Only onPostExecute, on the
     * UI thread, touches the shared holder and the views. Its result has the same three-way true,
     * false or null meaning as MakePost's.
     */
    class GetPosts extends AsyncTask<String, Void, Boolean> {
        String message, totalPosts, totalViews;
        List<LoungePost> postList = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            progressDialog = new CustomProgressDialog(TopicActivity.this,
                    "Loading...please wait..", false);
            progressDialog.showDialog();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            RestClient restClient = new RestClient("https://api.lounge-service.example/2/lounge/topic");
            restClient.AddParam("access_token", user.accessToken);
            restClient.AddParam("lounge_topic_id", topic.getTopicId());
            restClient.AddParam("limit", limit);
            restClient.AddParam("page", String.valueOf(page));
            Boolean b;
            try {
                restClient.Execute(RestClient.RequestMethod.GET);
                JSONObject jsonObject = new JSONObject(restClient.getResponse());
                Log.d(TAG, jsonObject.toString());
                if (jsonObject.getBoolean("status")) {
                    JSONObject topicObj = jsonObject.getJSONObject("topic_details");
                    // Both totals are kept as strings for the labels and parsed back to int when
                    // the page count is worked out.
                    totalPosts = String.valueOf(topicObj.getInt("no_of_posts"));
                    totalViews = String.valueOf(topicObj.getInt("no_of_views"));
                    JSONArray postArray = jsonObject.getJSONArray("posts");
                    for (int i = 0; i < postArray.length(); i++) {
                        JSONObject postObj = postArray.getJSONObject(i);
                        // Each post needs an integer id, content, a creation time and an author
                        // object. A single missing or mistyped field in any post throws, and the
                        // whole page is reported as null.
                        LoungePost post = new LoungePost(String.valueOf(postObj.getInt("lounge_post_id")),
                                postObj.getString("lounge_post_content"), postObj.getString("created_at"),
                                new Doctor(postObj.getJSONObject("author")));
                        postList.add(post);
                    }
                    b = true;
                } else {
                    message = jsonObject.getString("error");
                    b = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                b = null;
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            progressDialog.destroyDialog();
            checkPage();
            // The list is cleared before the result is checked, so a failed, cancelled-server or
            // empty response leaves the screen with no posts.
            LoungePostHolder.clearAll();
            adapter.notifyDataSetChanged();
                if (aBoolean != null) {
                    if (aBoolean) {
                        // An empty page hides Next and returns early. The post count, view count
                        // and page label keep the values from the previous fetch.
                        if (postList.size() == 0) {
                             nextBtn.setVisibility(View.INVISIBLE);
                        } else {
                            nextBtn.setVisibility(View.VISIBLE);
                            for (int i = 0; i < postList.size(); i++) {
                                LoungePostHolder.addItem(postList.get(i));
                            }
                            adapter.notifyDataSetChanged();
                            nPosts.setText(totalPosts+" Posts");
                            nViews.setText(totalViews+ " Views");
                            // Total pages is the post count divided by 10, rounded up. For
                            // example, 25 posts gives 25 / 10 = 2 with remainder 5, so the label
                            // reads "page/3"; 30 posts reads "page/3"; under 10 posts reads
                            // "page/1" and hides Next, as the last page of more does.
                            if (Integer.parseInt(totalPosts) >= 10) {
                                int tPages = Integer.parseInt(totalPosts) / 10;
                                if (Integer.parseInt(totalPosts) % 10 == 0) {
                                    pageCount.setText(page + "/" + tPages);
                                } else {
                                    pageCount.setText(page+"/"+(tPages + 1));
                                }
                                // (total + 9) / 10 is the page count rounded up. With 25 posts it
                                // gives 34 / 10 = 3, so Next disappears on page 3. On pages 1 and
                                // 2 Next stays visible from the line above.
                                if (page >= (Integer.parseInt(totalPosts) + 9) / 10) {
                                    nextBtn.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                pageCount.setText(page + "/" + 1);
                                // With fewer than 10 posts everything fits on one page, so there
                                // is never a next page.
                                nextBtn.setVisibility(View.INVISIBLE);
                            }
                        }

                    } else {
                        Toast.makeText(TopicActivity.this, message, Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(TopicActivity.this,
                            "Oops...an Error Occurred. Please Try again",
                            Toast.LENGTH_SHORT).show();
                }

        }
    }

}
