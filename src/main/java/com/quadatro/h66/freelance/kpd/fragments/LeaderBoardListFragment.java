/*
 * Shows a ranked list of doctors fetched from a REST endpoint, together with the signed-in
 * doctor's own rank. onCreate starts two background tasks: LoadLeaderBoard builds the board, sends
 * its first three entries to header cards via addTopUser, puts the rest into the static
 * LeaderBoardItemHolder.ITEMS list and rebinds the adapter, while GetRankInfo fills the personal
 * rank line. The adapter and onListItemClick both read ITEMS, so list positions and doctor ids
 * stay in step. Taps on rows or header cards pass the doctor id to the hosting activity through
 * OnFragmentInteractionListener. Both tasks' onPostExecute write to views assigned in
 * onCreateView, so those fields must be set by the time results arrive.
 */
package com.quadatro.h66.freelance.kpd.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.codecamp.libs.RestClient;
import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.holders.LeaderBoardItemHolder;
import com.quadatro.h66.freelance.kpd.models.User;
import com.quadatro.h66.freelance.kpd.utils.Utils;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment which displays doctors ranked on the leaderboard.
 */
public class LeaderBoardListFragment extends ListFragment {
    private static final String TAG = LeaderBoardListFragment.class.getSimpleName();

    /**
     * Set in onAttach and cleared in onDetach, so both click paths check for null before calling
     * it.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Read in onCreate before either task starts, because both doInBackground methods send
     * user.accessToken as a query parameter.
     */
    private User user;
    private TextView doctorsRank;

    /**
     * Kept in a field so it can be cancelled in onCreate and onDestroy; the GetRankInfo task is
     * started without keeping a reference.
     */
    private LoadLeaderBoard loadLeaderBoard;
    private ListView mListView;
    /**
     * Receives up to three header cards from addTopUser, and its current child count decides which
     * card layout is inflated.
     */
    private LinearLayout topUsersHolder;
    /**
     * Hidden as the first step of LoadLeaderBoard.onPostExecute, whatever the outcome.
     */
    private LinearLayout loadingLayout;

    public LeaderBoardListFragment() {
    }

    public static LeaderBoardListFragment newInstance() {
        return new LeaderBoardListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        user = Utils.getUserRecord();

        // ASyncTask initialization and Execution
        if (loadLeaderBoard != null && loadLeaderBoard.getStatus() == AsyncTask.Status.RUNNING) {
            loadLeaderBoard.cancel(true);
        }
        loadLeaderBoard = new LoadLeaderBoard();
        loadLeaderBoard.execute();
        // Runs alongside the leaderboard load, and the two may finish in either order because each
        // writes to different views.
        new GetRankInfo().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_leaderboard, container, false);

        mListView = (ListView) rootView.findViewById(android.R.id.list);
        // Whatever ITEMS holds at this moment is shown until LoadLeaderBoard clears it and binds a
        // fresh adapter.
        mListView.setAdapter(new LeaderboardListAdapter(getActivity(), R.layout.item_leaderboard_list,
                LeaderBoardItemHolder.ITEMS));

        topUsersHolder = (LinearLayout) rootView.findViewById(R.id.topUsersHolder);
        doctorsRank = (TextView) rootView.findViewById(R.id.doctorsRank);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.loadingLayout);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast makes a host that lacks the interface fail at attach time, with a message
            // naming the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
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
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        if (null != mListener) {
            // ITEMS excludes the top three, so position 0 maps to the fourth-ranked doctor and
            // position 2 to the sixth.
            mListener.onLeaderBoardItemClicked(LeaderBoardItemHolder.ITEMS.get(position).id);
        }
    }

    public interface OnFragmentInteractionListener {
        void onLeaderBoardItemClicked(String doctorId);
    }

    class GetRankInfo extends AsyncTask<String, Void, Boolean>{

        String uRank;
        String uPoints;

        @Override
        protected Boolean doInBackground(String... params) {

            Boolean result;
            RestClient restClient = new RestClient("https://api.health-app.example/2/doctors/rank");
            restClient.AddParam("access_token", user.accessToken);

            try {
                restClient.Execute(RestClient.RequestMethod.GET);
                JSONObject jsonObject = new JSONObject(restClient.getResponse());
                if (jsonObject.getBoolean("status")){
                    uRank = jsonObject.getString("rank");
                    uPoints = jsonObject.getString("points");
                    result = true;
                } else {
                    result = false;
                }
            } catch (Exception e){
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // For example, rank "5" and points "120" produce "You rank " followed by
            // Utils.getRelativePosition("5") and then " with 120 points".
            doctorsRank.setText("You rank "+ Utils.getRelativePosition(uRank) +" with "+ uPoints +" points");
        }
    }

    class LoadLeaderBoard extends AsyncTask<String, Void, Boolean>{

        String message;
        /**
         * Filled on the worker thread and read only in onPostExecute, which runs after
         * doInBackground returns.
         */
        ArrayList<LeaderBoardItemHolder.LeaderBoardItem> itemList = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "Leaderboard query started");
        }

        @Override
        protected Boolean doInBackground(String... params) {

            Boolean result;
            RestClient restClient = new RestClient("https://api.health-app.example/2/doctors/leader-board");
            restClient.AddParam("access_token", user.accessToken);

            try {
                restClient.Execute(RestClient.RequestMethod.GET);

                JSONObject jsonObject = new JSONObject(restClient.getResponse());
                Log.d(TAG, jsonObject.toString());

                if (jsonObject.getBoolean("status")){
                    JSONArray boardArray = jsonObject.getJSONArray("leader_board");
                    for (int i = 0; i < boardArray.length(); i++) {
                        JSONObject boardObj = boardArray.getJSONObject(i);
                        // Rank comes from the array index, not from the response, so server order
                        // defines the ranking. The third element gets rank "3", and every name
                        // gets a "Dr. " prefix.
                        LeaderBoardItemHolder.LeaderBoardItem item = new LeaderBoardItemHolder.LeaderBoardItem(
                                boardObj.getString("doctorID"), String.valueOf(i+1),
                                "Dr. " + boardObj.getString("name"),
                                boardObj.getString("points"), boardObj.getString("dp"));
                        itemList.add(item);
                    }
                    result = true;
                } else {
                    message = jsonObject.getString("error");
                    result = false;
                }
            } catch (Exception e){
                e.printStackTrace();
                result = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Done before branching so the loading view disappears on success, server error and
            // exception alike.
            loadingLayout.setVisibility(View.GONE);
            if (aBoolean != null){
                if (aBoolean) {
                    List<LeaderBoardItemHolder.LeaderBoardItem> topItems = new ArrayList<LeaderBoardItemHolder.LeaderBoardItem>();
                    // Positions 1 to 3 (i = 0..2) are held back for the header. The shared ITEMS
                    // list is emptied and refilled with everything after, so it holds this board
                    // only and never the top three.
                    LeaderBoardItemHolder.clearAll();
                    for (int i = 0; i < itemList.size(); i++) {
                        // Same test as i < 3: indices 0, 1 and 2 go to the header. A board of five
                        // puts two rows in the list.
                        if (i + 1 <= 3) {
                            topItems.add(itemList.get(i));
                        } else {
                            LeaderBoardItemHolder.addItem(itemList.get(i));
                        }
                    }

                    // The first three entries go in the header in the order 2, 1, 3, so rank 1
                    // lands in the middle. With one or two entries, those there are shown.
                    if(topItems.size() > 1){
                        addTopUser(topItems.get(1));
                    }
                    if(topItems.size() > 0){
                        addTopUser(topItems.get(0));
                    }
                    if(topItems.size() > 2){
                        addTopUser(topItems.get(2));
                    }

                    // A new adapter is bound rather than notifying the old one; it wraps the same
                    // ITEMS list refilled above.
                    mListView.setAdapter(new LeaderboardListAdapter(getActivity(), R.layout.item_leaderboard_list,
                            LeaderBoardItemHolder.ITEMS));
                } else {
                    // getActivity() can be null if the fragment was detached while the request
                    // ran, so the toast is skipped then.
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), message,
                                Toast.LENGTH_SHORT).show();
                }
            } else {
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "Oops...an Error Occurred. Please Try again",
                            Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Raw ArrayAdapter. It keeps its own reference to the list so getView can read LeaderBoardItem
     * fields directly.
     */
    class LeaderboardListAdapter extends ArrayAdapter {

        int layoutResource;
        Context ctx;
        List<LeaderBoardItemHolder.LeaderBoardItem> leaderBoardList;

        LeaderboardListAdapter(Context context, int resource, List<LeaderBoardItemHolder.LeaderBoardItem> objects){
            super(context, resource, objects);
            ctx = context;
            layoutResource = resource;
            leaderBoardList = objects;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            ViewHolder viewHolder;

            // New rows inflate the layout and store a ViewHolder in the tag, while recycled rows
            // reuse the stored holder, so findViewById runs only once per row view.
            if(convertView == null){
                LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(layoutResource, parent, false);

                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.userName.setText(leaderBoardList.get(position).docName);
            viewHolder.userPoints.setText(leaderBoardList.get(position).points);
            viewHolder.listNumber.setText(Utils.getRelativePosition(leaderBoardList.get(position).rank));

            String imgUrl = leaderBoardList.get(position).imgUrl;
            // A null or empty URL skips Picasso. The recycled row's pending load is cancelled and
            // the placeholder shown, so no other doctor's photo stays.
            if (imgUrl != null && !imgUrl.equals("")){
                // The image is scaled to 100×100 before display, and the placeholder shows while
                // loading.
                Picasso.with(ctx).load(imgUrl).placeholder(R.drawable.photo).resize(100,100).into(viewHolder.userPhoto);
            } else {
                Picasso.with(ctx).cancelRequest(viewHolder.userPhoto);
                viewHolder.userPhoto.setImageResource(R.drawable.photo);
            }

            return convertView;
        }

        /**
         * Caches the four child views of one row for reuse across recycling.
         */
        class ViewHolder{

            View container;
            TextView userName;
            TextView userPoints;
            TextView listNumber;
            CircleImageView userPhoto;

            public ViewHolder(View v){
                container = v;
                userName = (TextView) container.findViewById(R.id.userName);
                userPoints = (TextView) container.findViewById(R.id.userPoints);
                userPhoto = (CircleImageView) container.findViewById(R.id.userPhoto);
                listNumber = (TextView) container.findViewById(R.id.item_number);
            }
        }
    }

    /**
     * Picks the layout from the header's current child count: 0 gives the regular card, 1 the
     * middle card, and 2 or more the regular card again. Called in the order rank 2, 1, 3, this
     * gives rank 1 the middle layout whenever at least two entries exist. With a single entry,
     * rank 1 is added at count 0 and gets the regular layout.
     */
    public void addTopUser(final LeaderBoardItemHolder.LeaderBoardItem item){

        int layout;
        if (topUsersHolder.getChildCount() == 0 || topUsersHolder.getChildCount() >= 2){
            layout = R.layout.item_leaderboard_top_users;
        } else {
            layout = R.layout.item_leaderboard_top_users_middle;
        }

        // Inflated without attaching, so the card's layout params come from topUsersHolder, and it
        // is added explicitly at the end.
        final View v = getActivity().getLayoutInflater().inflate(layout, topUsersHolder, false);

        ((TextView) v.findViewById(R.id.userRank)).setText(Utils.getRelativePosition(item.rank));
        ((TextView) v.findViewById(R.id.userPoints)).setText(item.points);
        ((TextView) v.findViewById(R.id.userName)).setText(item.docName);
        String img = item.imgUrl;
        // A card with no image URL keeps whatever image its layout defines. Each card is newly
        // inflated, so there is no earlier request to cancel.
        if (img != null && !img.equals("")) {
            Picasso.with(getActivity()).load(img)
                    .placeholder(R.drawable.photo)
                    .into(((CircleImageView)v.findViewById(R.id.userPhoto)));
        }

        // The listener holds the item, so a tap reports that card's doctor id even after ITEMS is
        // refilled.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onLeaderBoardItemClicked(item.id);
                }
            }
        });

        // Appended after existing children, so card order follows the call order in onPostExecute.
        topUsersHolder.addView(v);
    }

    @Override
    public void onDestroy() {
        // A task cancelled with cancel(true) skips onPostExecute, so the leaderboard task will not
        // touch this fragment's views after destroy.
        if (loadLeaderBoard != null && loadLeaderBoard.getStatus() == AsyncTask.Status.RUNNING) {
            loadLeaderBoard.cancel(true);
        }
        super.onDestroy();
    }
}
