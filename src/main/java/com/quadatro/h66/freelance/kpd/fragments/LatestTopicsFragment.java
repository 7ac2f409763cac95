/*
 * Shows the latest lounge topics in a list that loads more pages as the user scrolls. Each
 * GetTopics task requests the page held in the page field, parses the reply into LoungeTopic
 * objects, and on success appends them to the static LoungeTopicHolder.LATEST_ITEMS list. The
 * adapter displays that list, and item clicks index into it. Scrolling near the end calls
 * loadMoreData, which advances page and starts a new task; onPostExecute steps page back when a
 * load fails or returns nothing. onDestroy cancels a running load and clears the holder.
 */
package com.quadatro.h66.freelance.kpd.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.quadatro.h66.freelance.kpd.activities.TopicActivity;
import com.quadatro.h66.freelance.kpd.holders.LoungeTopicHolder;
import com.quadatro.h66.freelance.kpd.models.User;
import com.quadatro.h66.freelance.kpd.units.LoungeTopic;
import com.quadatro.h66.freelance.kpd.utils.Utils;
import com.quadatro.h66.freelance.kpd.widgets.DividerDecoration;
import com.quadatro.h66.freelance.kpd.widgets.EndlessScrollListener;
import com.quadatro.h66.freelance.kpd.widgets.LoungeTopicRVAdapter;
import com.quadatro.h66.freelance.kpd.widgets.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LatestTopicsFragment extends Fragment {

    private static final String TAG = LatestTopicsFragment.class.getSimpleName();
    private OnFragmentInteractionListener mListener;
    private LoungeTopicRVAdapter adapter;
    private LinearLayout loadingLayout;
    private GetTopics getTopics;
    private User user;
    /**
     * One-based page number sent with each request; it is advanced before every further load and
     * stepped back when a load brings no topics.
     */
    private int page = 1;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment LatestTopicsFragment.
     */
    public static LatestTopicsFragment newInstance() {
        return new LatestTopicsFragment();
    }

    public LatestTopicsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once; its access token authorises every page request this fragment makes.
        user = Utils.getUserRecord();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_lounge_list, container, false);

        RecyclerView topicRecycler = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        // use a linear layout manager
        final LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        topicRecycler.setLayoutManager(llm);
        // specify an adapter
        adapter = new LoungeTopicRVAdapter(getActivity(), LoungeTopicHolder.LATEST_ITEMS);
        topicRecycler.setAdapter(adapter);

        loadingLayout = (LinearLayout) rootView.findViewById(R.id.loadingLayout);

        topicRecycler.addItemDecoration(new DividerDecoration(getActivity()));

        // A load still running from an earlier view on the same instance is cancelled before the
        // first page is requested again.
        if(getTopics!=null&&getTopics.getStatus()== AsyncTask.Status.RUNNING)
            getTopics.cancel(true);
        getTopics = new GetTopics();
        getTopics.execute();

        topicRecycler.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, int position) {
                        if(mListener!=null){

                            final Intent intent = new Intent(getActivity(), TopicActivity.class);
                            // The position indexes LATEST_ITEMS, the same list the adapter shows,
                            // so the clicked row and the topic put into the intent match. Clicks
                            // are ignored while detached.
                            intent.putExtra("topic", LoungeTopicHolder.LATEST_ITEMS.get(position));
                            mListener.onFragmentInteraction(intent);
                        }
                    }
                })
        );

        topicRecycler.addOnScrollListener(new EndlessScrollListener(llm) {
            @Override
            public void onLoadMore(int current_page) {
                loadMoreData();
            }
        });

        return rootView;
    }

    public void loadMoreData(){

        // A cancelled task's onPostExecute does not run, so its topics are never added to the
        // list.
        if(getTopics!=null&&getTopics.getStatus()== AsyncTask.Status.RUNNING)
            getTopics.cancel(true);

        // E.g. after page 1, the first scroll asks for page 2. If page 2 comes back empty,
        // onPostExecute sets page back to 1, so the next scroll asks for page 2 again.
        page +=1;

        getTopics = new GetTopics();
        getTopics.execute();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            // The host activity must implement the listener, or attaching fails with a
            // ClassCastException that names the activity.
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        if(getTopics!=null && getTopics.getStatus()== AsyncTask.Status.RUNNING)
            getTopics.cancel(true);
        // The holder's collections are static and outlive this fragment, so they are cleared here;
        // otherwise a later instance would start with this one's topics.
        LoungeTopicHolder.LATEST_ITEMS.clear();
        LoungeTopicHolder.LATEST_ITEM_MAP.clear();
        super.onDestroy();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Intent intent);
    }

    class GetTopics extends AsyncTask<String,Void,Boolean> {

        private String message;
        /**
         * Each task has its own list, so it holds only the topics of the page that task requested.
         */
        List<LoungeTopic> latestList = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            Toast.makeText(getActivity(), "Loading..", Toast.LENGTH_SHORT).show();
            Log.d(TAG, "LatestTopics query started");
            super.onPreExecute();
        }

        /**
         * Any element that is not an object, or that fails to parse, throws and ends the whole
         * load with a null result.
         */
        private void addToArray(JSONArray arr) throws JSONException {
            for(int i=0;i<arr.length();i++){
                JSONObject item = arr.getJSONObject(i);
                LoungeTopic t = new LoungeTopic(item);
                latestList.add(t);
            }
        }

        /**
         * Called only from onPostExecute, so the shared list that the adapter reads changes only
         * on the main thread.
         */
        private void addToHolder(List<LoungeTopic> list){
            for (int i=0;i<list.size();i++) {
                LoungeTopicHolder.addLatestItem(list.get(i));
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            RestClient restClient = new RestClient("https://api.medvia.example/2/lounge");
            restClient.AddParam("access_token",user.accessToken);
            // The page number is sent as text, e.g. "2".
            restClient.AddParam("page", String.valueOf(page));

            // Stays null when any exception occurs, which onPostExecute reports as a generic
            // error.
            Boolean b = null;
            try {
                restClient.Execute(RestClient.RequestMethod.GET);

                JSONObject jsonObject = new JSONObject(restClient.getResponse());

                if(jsonObject.getBoolean("status")) {
                    JSONArray latestArray = jsonObject.getJSONArray("latest_topics");
                    addToArray(latestArray);
                    b = true;
                } else {
                    message = jsonObject.getString("error");
                    b = false;
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            return b;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The loading indicator is hidden after the first load in every outcome.
            loadingLayout.setVisibility(View.GONE);
            // A failed page steps page back as an empty one does, so the next load asks for the
            // same page again instead of skipping it.
            if(!Boolean.TRUE.equals(aBoolean))
                page-=1;
            if(aBoolean!=null){
                if(aBoolean) {
                    // A successful but empty page steps page back, so the end of the list is asked
                    // for again on the next scroll.
                    if(latestList.size()<=0)
                        page-=1;
                    else{
                        addToHolder(latestList);
                        adapter.notifyDataSetChanged();
                    }
                }
                else{
                    // Shows the server's "error" text.
                    Toast.makeText(getActivity(),message, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), "Oops...an Error Occurred. Please Try again", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
