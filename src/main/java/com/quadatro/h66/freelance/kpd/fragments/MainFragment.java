/*
 * Shows a feed of questions and tips in a RecyclerView with sticky headers, loaded page by page
 * from a REST feed endpoint by the GetFeed task. The first load starts in onCreate,
 * pull-to-refresh sends the first stored item's time, scrolling to the end asks for the next page,
 * and updateList reloads the current page. Each result is merged into the static
 * QuestionHolder.ITEMS list, and the adapter is then refilled from that list. Each new load
 * cancels a GetFeed that is still running. Row clicks, tips, invites and the guideline are passed
 * to the host activity, which onAttach requires to implement OnFragmentInteractionListener.
 */
package com.quadatro.h66.freelance.kpd.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.codecamp.libs.RestClient;
import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.activities.AnsweredQuestionActivity;
import com.quadatro.h66.freelance.kpd.activities.AvailableQuestionActivity;
import com.quadatro.h66.freelance.kpd.activities.FollowUpQuestionActivity;
import com.quadatro.h66.freelance.kpd.holders.QuestionHolder;
import com.quadatro.h66.freelance.kpd.models.User;
import com.quadatro.h66.freelance.kpd.units.Answer;
import com.quadatro.h66.freelance.kpd.units.Doctor;
import com.quadatro.h66.freelance.kpd.units.Patient;
import com.quadatro.h66.freelance.kpd.units.Question;
import com.quadatro.h66.freelance.kpd.units.Tip;
import com.quadatro.h66.freelance.kpd.utils.Utils;
import com.quadatro.h66.freelance.kpd.widgets.EndlessScrollListener;
import com.quadatro.h66.freelance.kpd.widgets.QuestionsRVAdapter;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersTouchListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MainFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MainFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Log tag used by the Log.d calls in this fragment and in GetFeed.
     */
    private static final String TAG = MainFragment.class.getSimpleName();

    private OnFragmentInteractionListener mListener;
    private LinearLayout loadingLayout, guideLineLayout;

    /**
     * Feed page last asked for, starting at 1. loadMoreData raises it, and it is lowered back when
     * that load comes back empty, fails or is cancelled. For example, 3 becomes 4 on a scroll and
     * returns to 3 if the server reports count 0.
     */
    private int page = 1;
    /**
     * Most recent feed task. Every place that starts a load first cancels this one if its status
     * is RUNNING, then replaces it.
     */
    private GetFeed getFeed;
    private QuestionsRVAdapter adapter;
    private SwipeRefreshLayout swipeView;
    /**
     * Read once in onCreate; its accessToken is sent with every feed and reject request, from the
     * background threads.
     */
    private User user;
    private boolean showTut = true;

    public MainFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment MainFragment.
     */
    public static MainFragment newInstance() {
        // The Bundle is empty, so the fragment takes no arguments and a recreated instance needs
        // nothing restored.
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = Utils.getUserRecord();
        if (getFeed != null && getFeed.getStatus() == AsyncTask.Status.RUNNING) {
            getFeed.cancel(true);
        }
        // Starts the first load with no parameters, so GetFeed asks for the current page (1 on a
        // new instance). This can run before onCreateView has built the views.
        getFeed = new GetFeed();
        getFeed.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        RecyclerView questionRecycler = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.loadingLayout);

        // The fragment itself handles the pull gesture in onRefresh.
        swipeView = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeView);
        swipeView.setOnRefreshListener(this);

        guideLineLayout = (LinearLayout) rootView.findViewById(R.id.guideLineLayout);
        guideLineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.openDoctorGuideline();
                }
            }
        });

        LinearLayout inviteLayout = (LinearLayout) rootView.findViewById(R.id.inviteLayout);
        inviteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onInviteClicked();
                }
            }
        });

        // The tutorial is requested only when the "show_tutorials" preference is true (true if
        // never set) and a listener is attached. Otherwise only a debug line is logged.
        if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("show_tutorials", true)
                && guideLineLayout != null) {
            if(mListener != null) {
                mListener.showGuideLineTutorial();
            }
        } else {
            Log.d(TAG, "guideline conditions failed");
        }

        adapter = new QuestionsRVAdapter();
        // Seeds the adapter with whatever QuestionHolder.ITEMS already holds from earlier loads,
        // so a recreated view shows those rows before the feed returns.
        adapter.addAll(QuestionHolder.ITEMS);
        adapter.setOnItemClickListener(new QuestionsRVAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, int type) {
                Intent intent = new Intent();
                // The adapter reports the row kind: 0 opens the follow-up screen, 1 the
                // available-question screen and 2 the answered screen. Only 2 passes canAnswer
                // false. Any other kind leaves the empty Intent, and that Intent is still handed
                // to the listener.
                switch (type) {
                    case 0:
                        intent = new Intent(getActivity(), FollowUpQuestionActivity.class);
                        intent.putExtra("question_id", adapter.getItem(position).getQuestionId());
                        intent.putExtra("question", adapter.getItem(position));
                        intent.putExtra("canAnswer", true);
                        break;
                    case 1:
                        intent = new Intent(getActivity(), AvailableQuestionActivity.class);
                        intent.putExtra("question_id", adapter.getItem(position).getQuestionId());
                        intent.putExtra("question", adapter.getItem(position));
                        intent.putExtra("canAnswer", true);
                        break;
                    case 2:
                        intent = new Intent(getActivity(), AnsweredQuestionActivity.class);
                        intent.putExtra("question_id", adapter.getItem(position).getQuestionId());
                        intent.putExtra("question", adapter.getItem(position));
                        intent.putExtra("canAnswer", false);
                        break;
                }

                if (mListener != null) {
                    mListener.onItemClicked(intent);
                }
            }

            @Override
            public void onClearClick(View view, int position, int type) {
                // The row is removed locally at once, without waiting for the reject request's
                // result. It leaves QuestionHolder.ITEMS too, while ITEM_MAP keeps its id, so no
                // later load adds it back.
                new RejectQuestion().execute(adapter.getItem(position).getQuestionId());
                // Both removals read the row through getItem(position) before adapter.remove runs.
                // Removing from the adapter first would make these lookups return the next row.
                QuestionHolder.ITEMS.remove(adapter.getItem(position));
                adapter.remove(adapter.getItem(position));
            }
        });
        adapter.setOnTipClickListener(new QuestionsRVAdapter.OnTipClickListener() {
            @Override
            public void onTipClick(View v, int position) {
                if (mListener != null) {
                    mListener.onTipClicked(adapter.getItem(position));
                }
            }

            @Override
            public void onTipShare(Intent intent) {
                if (mListener != null) {
                    mListener.onTipShareClicked(intent);
                }
            }
        });
        questionRecycler.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        questionRecycler.setLayoutManager(layoutManager);
        questionRecycler.setHasFixedSize(true);
        StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(
                adapter);
        questionRecycler.addItemDecoration(headersDecor);
        StickyRecyclerHeadersTouchListener touchListener = new StickyRecyclerHeadersTouchListener(questionRecycler, headersDecor);
        questionRecycler.addOnItemTouchListener(touchListener);
        // The page number passed by EndlessScrollListener is ignored; the fragment's own page
        // field decides what is asked for next.
        questionRecycler.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                loadMoreData();
            }
        });
        return rootView;
    }

    /**
     * Cancels any running load, moves page up by one and marks the new task with pageRaised. If
     * the new task ends empty, failed or cancelled, it undoes the increment, so the same page is
     * asked for again.
     */
    public void loadMoreData() {
        if (getFeed != null && getFeed.getStatus() == AsyncTask.Status.RUNNING) {
            getFeed.cancel(true);
        }
        page++;
        getFeed = new GetFeed();
        getFeed.pageRaised = true;
        getFeed.execute();
    }

    public View getGuidelineLayout() {
        return guideLineLayout;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here with a ClassCastException
            // whose message names the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The click handlers and onCreateView check mListener for null, so events after detach are
        // dropped.
        mListener = null;
    }

    @Override
    public void onRefresh() {
        // Does nothing before onCreateView has set swipeView. The spinner stays on until
        // onPostExecute calls stopRefreshing.
        if (swipeView != null) {
            swipeView.setRefreshing(true);
            if (getFeed != null && getFeed.getStatus() == AsyncTask.Status.RUNNING) {
                getFeed.cancel(true);
            }
            getFeed = new GetFeed();
            // The time of the item at index 0 is sent as last_date_time, which makes GetFeed use
            // its time-based branch. An empty list falls back to a plain page request.
            if (QuestionHolder.ITEMS.size() > 0) {
                String s;
                Question q = QuestionHolder.ITEMS.get(0);
                // Type 3 items are Tips, whose time comes from getTipCreatedAt rather than
                // getQuestionTime; the cast depends on that pairing.
                if (q.getQuestionType() != 3) {
                    s = QuestionHolder.ITEMS.get(0).getQuestionTime();
                } else {
                    s = ((Tip) QuestionHolder.ITEMS.get(0)).getTipCreatedAt();
                }
                System.err.println("first created time=>" + s);
                getFeed.execute(s);
            } else {
                getFeed.execute();
            }
        }
    }

    public void updateList() {
        // Skipped while loadingLayout is still visible, which lasts until the first load reaches
        // onPostExecute. It is also skipped before the view exists. The "update" argument makes
        // GetFeed request the current page again without changing it.
        if (swipeView != null && loadingLayout.getVisibility() != View.VISIBLE) {
            swipeView.setRefreshing(true);
            if (getFeed != null && getFeed.getStatus() == AsyncTask.Status.RUNNING) {
                getFeed.cancel(true);
            }
            getFeed = new GetFeed();
            getFeed.execute("update");
        }
    }

    public void updateList(List<Question> list) {
        if (adapter != null) {
            // Hands the given list straight to the adapter. This has no effect before onCreateView
            // has created the adapter.
            adapter.updateItems(list);
        }
    }

    public void stopRefreshing() {
        if (swipeView != null) {
            swipeView.setRefreshing(false);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling here means a running load reaches onCancelled instead of onPostExecute, which
        // would otherwise touch the views of a destroyed fragment.
        if (getFeed != null && getFeed.getStatus() == AsyncTask.Status.RUNNING) {
            getFeed.cancel(true);
        }
        super.onDestroy();
    }

    class RejectQuestion extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            // Posts the question id with the access token. The result is true or false from the
            // response's "status" field, and null when the request or the JSON parsing throws.
            RestClient restClient = new RestClient("https://api.healthapp.example/2/questions/reject");
            restClient.AddParam("question_id", params[0]);
            restClient.AddParam("access_token", user.accessToken);
            Boolean b;
            try {
                restClient.Execute(RestClient.RequestMethod.POST);
                JSONObject object = new JSONObject(restClient.getResponse());
                if (object.getBoolean("status")) {
                    b = true;
                } else {
                    b = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                b = null;
            }
            return b;
        }
    }

    class GetFeed extends AsyncTask<String, Void, Boolean> {
        /**
         * Holds the server's "error" text when status is false, so onPostExecute can show it in a
         * Toast.
         */
        String message;
        /**
         * Items parsed from this response only, in feed order. QuestionHolder.ITEMS receives the
         * same objects.
         */
        ArrayList<Question> qList = new ArrayList<>();
        private int type;
        /**
         * Set only by loadMoreData. It tells the task to undo the page increment if the load does
         * not bring new items.
         */
        boolean pageRaised;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown at the start of every load, including refresh and load-more.
            Toast.makeText(getActivity(), "Loading...please wait", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            RestClient restClient = new RestClient("https://api.healthapp.example/2/feed");
            restClient.AddParam("access_token", user.accessToken);
            // There are three request shapes. With no argument, it sends page and sets type 0.
            // With "update", it sends page and sets type 2. With any other string, it treats it as
            // a time and sends it as last_date_time with type 1.
            if (params != null && params.length > 0) {
                if (params[0].equals("update")) {
                    restClient.AddParam("page", String.valueOf(page));
                    type = 2;
                } else {
                    restClient.AddParam("last_date_time", params[0]);
                    type = 1;
                }
            } else {
                restClient.AddParam("page", String.valueOf(page));
                type = 0;
            }

            Boolean b;

            try {
                restClient.Execute(RestClient.RequestMethod.GET);
                JSONObject jsonObject = new JSONObject(restClient.getResponse());
                Log.d(TAG, jsonObject.toString());
                // A false status becomes a false result carrying the server's error. A true status
                // with count 0 still counts as success, and the adapter is refilled unchanged.
                if (jsonObject.getBoolean("status")) {
                    if (jsonObject.getInt("count") > 0) {
                        JSONArray feedArray = jsonObject.getJSONArray("feed");
                        for (int i = 0; i < feedArray.length(); i++) {
                            Question q = null;
                            JSONObject feedObj = feedArray.getJSONObject(i);
                            JSONObject contentObj = feedObj.getJSONObject("content");
                            // The entry's "type" string picks the constructor. Unknown types leave
                            // q null, and the entry is skipped. Tips carry no files array.
                            switch (feedObj.getString("type")) {
                                case "initial_question":
                                    JSONObject qObj = contentObj.getJSONObject("question");
                                    q = new Question(qObj.getString("question_id"), qObj.getString("question_content"),
                                            qObj.getString("no_of_likes"), qObj.getString("created_at"),
                                            qObj.getString("question_point"), qObj.getString("question_target_doctor_id"),
                                            new Patient(contentObj.getJSONObject("patient")));
                                    q.addFiles(contentObj.getJSONArray("files"));
                                    break;
                                case "follow_up_question":
                                    JSONObject fqObj = contentObj.getJSONObject("question");
                                    q = new Question(fqObj.getString("question_id"), fqObj.getString("question_content"),
                                            fqObj.getString("no_of_likes"), fqObj.getString("created_at"), 0,
                                            new Patient(contentObj.getJSONObject("patient")));
                                    q.addFiles(contentObj.getJSONArray("files"));
                                    break;
                                case "answered_question":
                                    JSONObject aqObj = contentObj.getJSONObject("question");
                                    JSONObject ansObj = contentObj.getJSONObject("answer");
                                    q = new Question(aqObj.getString("question_id"), aqObj.getString("question_content"),
                                            aqObj.getString("no_of_likes"), aqObj.getString("created_at"),
                                            new Answer(ansObj.getString("answer_id"), ansObj.getString("question_id"),
                                                    ansObj.getString("answer_content"), ansObj.getString("created_at"),
                                                    new Doctor(ansObj.getJSONObject("doctor"))), 2,
                                            new Patient(contentObj.getJSONObject("patient")));
                                    q.addFiles(contentObj.getJSONArray("files"));
                                    break;
                                case "tip":
                                    JSONObject tipObj = contentObj.getJSONObject("tip");
                                    q = new Tip(tipObj.getString("tip_id"), tipObj.getString("tip_title"),
                                            tipObj.getString("tip_content"), tipObj.getString("tip_share_url"),
                                            tipObj.getString("tip_image_url"), tipObj.getString("created_at"));
                                    break;
                            }
                            // Each item goes into QuestionHolder as soon as it is parsed. If a
                            // later entry lacks a key, the JSONException makes the whole result
                            // null, but the items added before it stay in the holder.
                            if (q != null) {
                                qList.add(q);
                                addToQuestionHolder(q);
                            }
                        }
                        for (int i = 0; i < qList.size(); i++) {
                            updateAvailabeQuestions(QuestionHolder.ITEMS, qList);
                        }
                    } else if (pageRaised) {
                        // Lowering page and clearing pageRaised together keeps onCancelled and
                        // onPostExecute from lowering it a second time for the same empty load.
                        page--;
                        pageRaised = false;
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

        /**
         * Type 0 items are inserted at the front of the holder. Type 1 items go at the position
         * QuestionHolder reports for type 0. All other types, including tips, are appended at the
         * end.
         */
        void addToQuestionHolder(Question q) {
            switch (q.getQuestionType()) {
                case 0:
                    QuestionHolder.addItem(q, 0);
                    break;
                case 1:
                    QuestionHolder.addItem(q, QuestionHolder.getPositionOfLatestQuestionType(0));
                    break;
                default:
                    QuestionHolder.addItem(q, QuestionHolder.ITEMS.size());
                    break;
            }
        }

        /**
         * Builds a new list holding only the type 1 entries of q, in their order; an empty input
         * gives an empty list.
         */
        public List<Question> getAvailableQuestions(List<Question> q) {
            List<Question> nList = new ArrayList<>();
            for (int i = 0; i < q.size(); i++) {
                if (q.get(i).getQuestionType() == 1) {
                    nList.add(q.get(i));
                }
            }
            return nList;
        }

        public void updateAvailabeQuestions(List<Question> main, List<Question> n) {
            List<Question> q1 = getAvailableQuestions(main);
            List<Question> q2 = getAvailableQuestions(n);
            if (q2.size() > 0 && q1.size() > 0) {
                for (int i = 0; i < q1.size(); i++) {
                    if (i < q2.size()) {
                        for (int j = 0; j < q2.size(); j++) {
                            if (i < q1.size() && !q1.get(i).getQuestionId().equals(q2.get(j).getQuestionId())) {
                                if (i < q1.size()) {
                                    q1.remove(i);
                                }
                            } else {
                                break;
                            }
                        }
                    } else {
                        if (i < q1.size()) {
                            q1.remove(i);
                        }
                        break;
                    }
                }
            } else {
                // When either the stored list or the fetched batch holds no type 1 question, type
                // 1 entries are removed from main itself. The walk runs from the end, so a removal
                // does not shift the next entry past the index.
                for (int i = main.size() - 1; i >= 0; i--) {
                    if (main.get(i).getQuestionType() == 1) {
                        main.remove(i);
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            // A load-more cancelled by a newer load never reaches onPostExecute, so its page is
            // stepped back here and asked for again on the next scroll.
            if (pageRaised) {
                page--;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Runs for every outcome. It hides the first-load spinner and stops the pull indicator
            // before the result is checked.
            loadingLayout.setVisibility(View.GONE);
            stopRefreshing();
            // A failed load-more lowers page again, as an empty one does, so the next scroll asks
            // for the same page instead of skipping it.
            if (!Boolean.TRUE.equals(aBoolean) && pageRaised) {
                page--;
            }
            // A true result refills the adapter from QuestionHolder.ITEMS. False shows the
            // server's message, and null shows a generic error. Toasts appear only while the
            // fragment still has an activity.
            if (aBoolean != null) {
                if (aBoolean) {
                    adapter.updateItems(QuestionHolder.ITEMS);
                } else {
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }

            } else {
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "Oops...an Error Occurred. Please Try again", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the Intent built for the clicked row, which may be an empty Intent for an
         * unhandled row kind.
         */
        void onItemClicked(Intent intent);
        /**
         * Called with the adapter's item at the clicked position for a tip row.
         */
        void onTipClicked(Question question);
        void onTipShareClicked(Intent intent);
        void openDoctorGuideline();
        void onInviteClicked();
        /**
         * Called from onCreateView when the show_tutorials preference allows it, after the
         * guideline view has been found.
         */
        void showGuideLineTutorial();
    }
}
