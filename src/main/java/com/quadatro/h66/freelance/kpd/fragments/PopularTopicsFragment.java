/*
 * Shows the lounge's popular topics, fetched page by page from the server and kept in the shared
 * static LoungeTopicHolder.POPULAR_ITEMS list, which the adapter reads directly. onCreateView
 * starts the first GetTopics task for page 1. Each endless-scroll callback runs loadMoreData,
 * which cancels any running task, advances the page counter and starts another. Each task parses
 * one page into its own list; onPostExecute appends it to the holder and refreshes the adapter, or
 * rolls the counter back on failure or an empty page. A tap hands the host an Intent for
 * TopicActivity, and onDestroy empties the holder.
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

public class PopularTopicsFragment extends Fragment 
{
    public static final String TAG = PopularTopicsFragment.class.getSimpleName();

    private GetTopics getTopics;
    /**
     * Read once in onCreate. Its access token is sent with every page request.
     */
    private User user;
    /**
     * The page the current or next request asks for. It is raised before each extra load and
     * lowered again when a load adds no topics.
     */
    private int page = 1;
    /**
     * Hidden when any task finishes, whatever the result.
     */
    private LinearLayout loadingLayout;
    private LoungeTopicRVAdapter adapter;

    private OnFragmentInteractionListener mListener;

    public PopularTopicsFragment() 
    {
    }

    public static PopularTopicsFragment newInstance() 
    {
        return new PopularTopicsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        user = Utils.getUserRecord();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        View rootView = inflater.inflate(R.layout.fragment_lounge_list, container, false);

        // Set the adapter
        RecyclerView topicRecycler = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        topicRecycler.setLayoutManager(llm);
        // Backed by the shared POPULAR_ITEMS list, so a notifyDataSetChanged call is all that is
        // needed after the holder grows.
        adapter = new LoungeTopicRVAdapter(getActivity(), LoungeTopicHolder.POPULAR_ITEMS);
        topicRecycler.setAdapter(adapter);

        loadingLayout = (LinearLayout) rootView.findViewById(R.id.loadingLayout);
        topicRecycler.addItemDecoration(new DividerDecoration(getActivity()));

        // The first page is requested as soon as the view is built. A task still running is
        // cancelled first, so this field holds one live fetch.
        if(getTopics != null && getTopics.getStatus() == AsyncTask.Status.RUNNING)
        {
            getTopics.cancel(true);
        }

        getTopics = new GetTopics();
        getTopics.execute();
        topicRecycler.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener()
        {

            @Override
            public void onItemClick(View view, int position)
            {
                if (null != mListener)
                {
                    Intent intent = new Intent(getActivity(), TopicActivity.class);
                    // position indexes the same shared list that the adapter displays.
                    intent.putExtra("topic", LoungeTopicHolder.POPULAR_ITEMS.get(position));
                    // The Intent goes to the host, which decides how to open it.
                    mListener.onFragmentInteraction(intent);
                }
            }
        }));

        topicRecycler.addOnScrollListener(new EndlessScrollListener(llm)
        {
            @Override
            public void onLoadMore(int current_page)
            {
                // The fragment's own page counter, not the value passed in here, picks the next
                // page.
                loadMoreData();
            }
        });

        return rootView;
    }

    /**
     * Cancelling skips that task's onPostExecute, so its page number is not rolled back before the
     * counter moves on by one.
     */
    public void loadMoreData()
    {
        if(getTopics != null && getTopics.getStatus() == AsyncTask.Status.RUNNING)
        {
            getTopics.cancel(true);
        }
        page++;
        getTopics = new GetTopics();
        getTopics.execute();
    }


    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() 
    {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy()
    {
        if(getTopics != null && getTopics.getStatus() == AsyncTask.Status.RUNNING)
        {
            getTopics.cancel(true);
        }

        // The holder is static, so it is cleared here; a new instance then starts again from page
        // 1 with an empty list. The map is cleared along with it.
        LoungeTopicHolder.POPULAR_ITEMS.clear();
        LoungeTopicHolder.POPULAR_ITEM_MAP.clear();

        super.onDestroy();
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener 
    {
        public void onFragmentInteraction(Intent intent);
    }


    /**
     * TRUE means popularList holds the page's topics. FALSE means the status was false and message
     * is set. Null means an exception was thrown.
     */
    class GetTopics extends AsyncTask<String, Void, Boolean>
    {
        private String message;
        List<LoungeTopic> popularList = new ArrayList<>();


        @Override
        protected void onPreExecute()
        {
            // Runs on the main thread before each request, including every page requested by
            // scrolling.
            Toast.makeText(getActivity(), "Loading..", Toast.LENGTH_SHORT).show();
            Log.d(TAG, "PopularTopics query started");
            super.onPreExecute();
        }

        /**
         * Each element is handed whole to the LoungeTopic constructor. A JSONException from any
         * element stops the loop and reaches doInBackground's catch, which gives null.
         */
        private void addToArray(JSONArray arr) throws JSONException
        {
            for (int i = 0; i < arr.length(); i++)
            {
                JSONObject item = arr.getJSONObject(i);

                LoungeTopic t = new LoungeTopic(item);

                popularList.add(t);
            }
        }

        /**
         * Adds topics through addPopularItem in array order onto the shared list.
         */
        private void addToHolder(List<LoungeTopic> list)
        {
            for(int i = 0; i < list.size(); i++)
            {
                LoungeTopicHolder.addPopularItem(list.get(i));
            }
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            boolean b;
            RestClient restClient = new RestClient("https://api.backend.example/2/lounge");
            restClient.AddParam("access_token", user.accessToken);
            // The page counter is read when the background work runs, after loadMoreData has
            // raised it.
            restClient.AddParam("page", String.valueOf(page));

            try
            {
                restClient.Execute(RestClient.RequestMethod.GET);

                JSONObject jsonObject = new JSONObject(restClient.getResponse());

                if(jsonObject.getBoolean("status"))
                {
                    JSONArray popularArray = jsonObject.getJSONArray("popular_topics");
                    addToArray(popularArray);
                    b = true;
                }
                else
                {
                    // A false status makes the server's error text the toast.
                    message = jsonObject.getString("error");
                    b = false;
                }

            } catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean)
        {
            super.onPostExecute(aBoolean);
            loadingLayout.setVisibility(View.GONE);
            // A failed page rolls the counter back as an empty one does, so the next load asks for
            // the same page again instead of skipping it.
            if(!Boolean.TRUE.equals(aBoolean))
            {
                // For example, a null or FALSE result for page 3 leaves page at 2, so the next
                // loadMoreData asks for page 3 again.
                page--;
            }
            if(aBoolean == null)
            {
                Toast.makeText(getActivity(), "Oops...an Error Occurred. Please Try again", Toast.LENGTH_SHORT).show();
            }
            else
            {
                if(aBoolean)
                {
                    // an empty page means there is nothing more to load
                    if(popularList.size() <= 0)
                    {
                        // TRUE with no topics is the only success that lowers the counter. A page
                        // with topics leaves the counter where it was requested.
                        page--;
                    }
                    else
                    {
                        addToHolder(popularList);
                        // The adapter reads POPULAR_ITEMS itself, so notifying it is enough to
                        // show the new rows.
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

}
