/*
 * Shows search results for one query in a dialog that fills the window, loading them from the
 * lounge search endpoint one page at a time. newInstance stores the query in the arguments,
 * onCreate reads it back along with the user record, and onCreateView builds the list and starts
 * the first GetTopics task. Scrolling near the end calls loadMoreData, which raises page and
 * starts another task. Each task reads page, searchQuery and user when it runs, then appends its
 * rows to resultList on the main thread. Tapping a row hands an Intent carrying that topic to the
 * host activity, which must implement OnFragmentInteractionListener.
 */
package com.quadatro.h66.freelance.kpd.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.codecamp.libs.RestClient;
import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.activities.TopicActivity;
import com.quadatro.h66.freelance.kpd.holders.LoungeTopicHolder;
import com.quadatro.h66.freelance.kpd.models.User;
import com.quadatro.h66.freelance.kpd.units.LoungeTopic;
import com.quadatro.h66.freelance.kpd.utils.Utils;
import com.quadatro.h66.freelance.kpd.widgets.DividerDecoration;
import com.quadatro.h66.freelance.kpd.widgets.EmptyRecyclerView;
import com.quadatro.h66.freelance.kpd.widgets.EndlessScrollListener;
import com.quadatro.h66.freelance.kpd.widgets.LoungeTopicRVAdapter;
import com.quadatro.h66.freelance.kpd.widgets.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen dialog listing topics that match one search query. Results are loaded page by page
 * with GetTopics, and each page is appended to resultList.
 */
public class TopicsSearchResultFragment extends DialogFragment {

    private static final String TAG = TopicsSearchResultFragment.class.getSimpleName();

    private LoungeTopicRVAdapter adapter;

    private OnFragmentInteractionListener mListener;

    private LinearLayout loadingLayout;

    /**
     * Only the latest task is kept here. Starting a new load cancels the previous one if it is
     * still running, and a cancelled task never reaches onPostExecute, so its rows are never
     * added.
     */
    private GetTopics getTopics;

    /**
     * The page number starts at 1. loadMoreData raises it before each request, and onPostExecute
     * lowers it again when a load fails or a successful load leaves the list empty.
     */
    private int page = 1;

    /**
     * Read once in onCreate; its access token is sent with every search request.
     */
    private User user;

    /**
     * Accumulates every page loaded so far, in server order, and is the list given to the adapter.
     * It is only appended to and never cleared.
     */
    List<LoungeTopic> resultList = new ArrayList<>();

    /**
     * Null when there are no arguments or the bundle lacks the key; onCreateView then shows an
     * error alert instead of loading.
     */
    private String searchQuery;

    /**
     * Use this factory method to create a new instance of
     * this fragment for the given search query.
     * @return A new instance of fragment TopicsSearchResultFragment.
     */
    public static TopicsSearchResultFragment newInstance(String query) {
        // The query travels in the arguments bundle under "query", so the system can restore it
        // when it recreates the fragment; onCreate reads the same key.
        Bundle b = new Bundle();
        b.putString("query", query);
        TopicsSearchResultFragment tsrf = new TopicsSearchResultFragment();
        tsrf.setArguments(b);
        return tsrf;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getDialog() is null when the fragment is added as a plain fragment rather than shown as
        // a dialog, and then there is no window to resize. Otherwise the window is stretched to
        // match its parent in both dimensions.
        if (getDialog() != null) {
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    public TopicsSearchResultFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            searchQuery = getArguments().getString("query");
            Log.d(TAG, "searchQueery=>"+searchQuery);
        }
        // setStyle has to run before the dialog is created, which happens after onCreate, so the
        // style is set here and not in onCreateView.
        setStyle(STYLE_NORMAL,
                R.style.AppTheme_Material_Dialog);
        user = Utils.getUserRecord();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(
                R.layout.fragment_topic_search_results, container, false);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle("Search Results");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation closes the whole dialog, not just the toolbar.
                getDialog().dismiss();
            }
        });
        EmptyRecyclerView topicRecycler = (EmptyRecyclerView) rootView.findViewById(R.id.recyclerview);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        topicRecycler.setLayoutManager(llm);
        topicRecycler.setEmptyView(rootView.findViewById(R.id.empty));
        adapter = new LoungeTopicRVAdapter(getActivity(), resultList);
        topicRecycler.setAdapter(adapter);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.loadingLayout);
        topicRecycler.addItemDecoration(new DividerDecoration(getActivity()));
        // Without a query no request is made. Dismissing the alert also closes this dialog, so the
        // result list stays empty.
        if (searchQuery == null) {
            new AlertDialog.Builder(getActivity())
                    .setMessage("An error seems to have occurred with your search. Please try again later.")
                    .setPositiveButton("DISMISS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            getDialog().dismiss();
                        }
                    }).show();
        } else {
            // Covers a task still left over from an earlier view of this same fragment instance.
            if (getTopics != null
                    && getTopics.getStatus() == GetTopics.Status.RUNNING) {
                getTopics.cancel(true);
            }
            getTopics = new GetTopics();
            getTopics.execute();
        }

        topicRecycler.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (mListener != null) {
                    Intent intent = new Intent(getActivity(), TopicActivity.class);
                    // The position maps straight onto resultList because the adapter shows that
                    // list in the same order.
                    intent.putExtra("topic", resultList.get(position));
                    mListener.onFragmentInteraction(intent);
                }
            }
        }));

        // The current_page value passed in by the listener is not used; the page sent to the
        // server comes only from the page field.
        topicRecycler.addOnScrollListener(new EndlessScrollListener(llm) {
            @Override
            public void onLoadMore(int current_page) {
                loadMoreData();
            }
        });

        return rootView;
    }

    /**
     * Cancels any running load, raises page, then starts a new task with the new value. For
     * example, after the first load page is 1, so scrolling requests page 2. If that request
     * fails, onPostExecute sets page back to 1 and the next scroll asks for page 2 again.
     */
    public void loadMoreData() {
        if (getTopics != null
                && getTopics.getStatus() == GetTopics.Status.RUNNING) {
            getTopics.cancel(true);
        }
        page++;
        getTopics = new GetTopics();
        getTopics.execute();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast also checks that the host activity implements the listener. If it does not,
        // attaching fails at once with a message naming the activity.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a late row tap does not reach a detached activity; the click handler
        // skips the callback while this is null.
        mListener = null;
    }

    @Override
    public void onDestroy() {
        // Stops a running load from delivering rows to a destroyed fragment, because a cancelled
        // task's onPostExecute does not run.
        if (getTopics != null
                && getTopics.getStatus() == GetTopics.Status.RUNNING) {
            getTopics.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Intent intent);
    }

    /**
     * Runs one page request. The String parameters are unused; the request is built from page,
     * searchQuery and user as they are when doInBackground runs. The Boolean result has three
     * states: true when the page was parsed, false when the server answered with status false, and
     * null on any exception.
     */
    class GetTopics extends AsyncTask<String, Void, Boolean> {

        private String message;
        /**
         * Holds the rows of this task's page only. Each task starts with a fresh list, and its
         * rows reach resultList only in onPostExecute.
         */
        private List<LoungeTopic> results = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            // Shown each time a task starts, including every page load triggered by scrolling.
            Toast.makeText(getActivity(), "Loading..", Toast.LENGTH_SHORT)
                    .show();
            super.onPreExecute();
        }

        /**
         * Collects rows in server order. Every field is required. One missing key throws, the whole
         * page is dropped, and doInBackground returns null.
         */
        private void addToArray(JSONArray arr) throws JSONException {

            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.getJSONObject(i);
                LoungeTopic t = new LoungeTopic(item);
                results.add(t);
            }
        }

        /**
         * Copies each row, in list order, into the popular items kept by LoungeTopicHolder.
         */
        private void addToHolder(List<LoungeTopic> list) {
            for (int i = 0; i < list.size(); i++) {
                LoungeTopicHolder.addPopularItem(list.get(i));
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean result;
            // Sent as a POST with three parameters: access_token, page and query.
            RestClient restClient = new RestClient(
                    "https://api.backend.example/2/lounge/search");
            restClient.AddParam("access_token", user.accessToken);
            restClient.AddParam("page", String.valueOf(page));
            restClient.AddParam("query", searchQuery);
            try {
                // Any failure from here on ends in the catch and yields null. That includes a
                // network error, a body that is not JSON, and a missing key.
                restClient.Execute(RestClient.RequestMethod.POST);
                JSONObject jsonObject = new JSONObject(restClient.getResponse());
                // getBoolean throws when "status" is absent, which also yields null. When status
                // is false, the server's "error" text becomes the message that onPostExecute
                // shows.
                if (jsonObject.getBoolean("status")) {
                    JSONArray resultArray = jsonObject
                            .getJSONArray("search_results");
                    addToArray(resultArray);
                    result = true;
                } else {
                    result = false;
                    message = jsonObject.getString("error");
                }
            } catch (Exception e) {
                result = null;
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Hidden whatever the outcome.
            loadingLayout.setVisibility(View.GONE);
            // A failed page steps the counter back, so the next load asks for the same page again
            // instead of skipping it.
            if (!Boolean.TRUE.equals(aBoolean)) {
                page--;
            }
            if (aBoolean != null) {
                if (aBoolean) {
                    // Added here, on the main thread the adapter reads resultList from.
                    resultList.addAll(results);
                    // Worked case: page 1 succeeds with 0 rows, so resultList stays empty and page
                    // drops to 0, and the next loadMoreData requests page 1 again. Once resultList
                    // holds rows, a later empty page leaves page unchanged and only refreshes the
                    // adapter.
                    if (resultList.size() <= 0) {
                        page--;
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // message is the server's "error" text, set in doInBackground.
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT)
                            .show();
                }
            } else {
                Toast.makeText(getActivity(),
                        "Oops...an Error Occurred. Please Try again",
                        Toast.LENGTH_SHORT).show();

            }
        }
    }

}
