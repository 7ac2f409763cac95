/*
 * Shows a list of notifications kept in the shared static NotificationHolder.ITEMS list and fills
 * it through the GetNotifications background task, which is started when the fragment is created.
 * The task reads stored Notifications rows, asks the server only when none are stored, and builds
 * plain Notification objects off the main thread. Back on the main thread, it puts each one at the
 * front of ITEMS with a relative time and keeps the local table to one row per notification id. It
 * also rebuilds the adapter if the view already exists. A tap passes the item's title and text to
 * the host activity, which onAttach requires to implement OnFragmentInteractionListener.
 */
package com.quadatro.h66.freelance.kpd.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.codecamp.libs.RestClient;
import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.holders.NotificationHolder;
import com.quadatro.h66.freelance.kpd.models.Notifications;
import com.quadatro.h66.freelance.kpd.models.User;
import com.quadatro.h66.freelance.kpd.units.Notification;
import com.quadatro.h66.freelance.kpd.utils.Utils;
import com.quadatro.h66.freelance.kpd.widgets.EmptyRecyclerView;
import com.quadatro.h66.freelance.kpd.widgets.NotificationsRVAdapter;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationsListFragment extends Fragment 
{
    private static final String TAG = NotificationsListFragment.class.getSimpleName();

    private OnFragmentInteractionListener mListener;
    /**
     * Null until onCreateView runs. onPostExecute checks it because the task starts in onCreate
     * and can finish before the view exists.
     */
    private EmptyRecyclerView notiRecycler;
    private NotificationsRVAdapter adapter;
    /**
     * The fetch started by onCreate, kept so onCreate and onDestroy can cancel it while it runs.
     */
    private GetNotifications getNotifications;

    public NotificationsListFragment() 
    {
    }

    /**
     * Attaches an empty bundle, so getArguments() is non-null in onCreate but carries no values.
     */
    @SuppressWarnings("unused")
    public static NotificationsListFragment newInstance() 
    {
        NotificationsListFragment fragment = new NotificationsListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) 
        {

        }

        // A task still running is cancelled before the field is replaced, so the fragment keeps at
        // most one live fetch in this field.
        if(getNotifications != null && getNotifications.getStatus() == AsyncTask.Status.RUNNING)
        {
            getNotifications.cancel(true);
        }
        // Started here rather than in onCreateView, so loading can begin before the layout is
        // inflated. Results are applied in onPostExecute.
        getNotifications = new GetNotifications();
        getNotifications.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        View rootView = inflater.inflate(R.layout.fragment_notifications_list, container, false);

        // Set the adapter
        notiRecycler = (EmptyRecyclerView) rootView.findViewById(R.id.recyclerview);
        notiRecycler.setEmptyView(rootView.findViewById(R.id.empty));
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        notiRecycler.setLayoutManager(llm);
        // The adapter reads the shared ITEMS list directly, so items already there from an earlier
        // fetch show at once. The clicked position is used as an index back into that same list.
        adapter = new NotificationsRVAdapter(NotificationHolder.ITEMS, new NotificationsRVAdapter.OnNotificationClickListener()
        {
            @Override
            public void onNotificationClicked(View view, int position) 
            {
                if(null != mListener)
                {
                    // Only the two-argument form of the listener is called from this file.
                    mListener.onNotificationClicked(NotificationHolder.ITEMS.get(position).getNotificationTitle(), NotificationHolder.ITEMS.get(position).getNotificationText());
                }
            }
        });
        notiRecycler.setAdapter(adapter);

        return rootView;
    }


    /**
     * Throws a ClassCastException naming the activity when the host does not implement the
     * listener. Once the cast succeeds, mListener is set for as long as the fragment stays
     * attached.
     */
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
        // Cleared so that clicks after the host is gone are dropped by the null checks.
        mListener = null;
    }

    @Override
    public void onDestroy() 
    {
        // cancel(true) interrupts the background work, and AsyncTask then calls onCancelled
        // instead of onPostExecute, so nothing is added to ITEMS after destruction.
        if(getNotifications != null && getNotifications.getStatus() == AsyncTask.Status.RUNNING)
        {
            getNotifications.cancel(true);
        }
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
        public void onNotificationClicked(String title);
        public void onNotificationClicked(String title, String text);
    }


    /**
     * The result has three states. TRUE means notiList is filled. FALSE means the server answered
     * with status false and msg holds its error text. Null means an exception was thrown during
     * the request or parsing.
     */
    class GetNotifications extends AsyncTask<String, Void, Boolean>
    {
        /**
         * Set only on the FALSE path and read by onPostExecute for its toast.
         */
        String msg;
        RestClient restClient;
        /**
         * Filled in doInBackground and read in onPostExecute. Each run uses a new task instance,
         * so the list starts empty.
         */
        ArrayList<Notification> notiList = new ArrayList<>();
        @Override
        protected Boolean doInBackground(String... params)
        {
            Boolean b;
            // fetch from db first, fall back to the server when nothing is stored.
            List<Notifications> nList = Select.from(Notifications.class).orderBy("id ASC").list();
            // Stored rows win, and the server is asked only when the table is empty. Rows come
            // oldest first, in the order they were stored: noti_date holds text of more than one
            // form and does not sort by time.
            if(nList != null && nList.size() > 0)
            {
                for(Notifications noti : nList)
                {
                    notiList.add(new Notification(noti.notiID, noti.notiTitle, noti.notiContent, noti.notiDate, noti.notiImage));
                }
                b = true;
            }
            else
            {
                // Sends the stored user's token as the access_token parameter of a GET request.
                restClient = new RestClient("https://api.backend.example/2/notifications");
                User user = Utils.getUserRecord();
                restClient.AddParam("access_token", user.accessToken);

                try
                {
                    restClient.Execute(RestClient.RequestMethod.GET);
                    JSONObject jsonObject = new JSONObject(restClient.getResponse());
                    // A false status is not an exception: the error text is read and FALSE is
                    // returned.
                    if(jsonObject.getBoolean("status")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("notifications");
                        // Walks the array from the last element to the first, so notiList comes
                        // out reversed. onPostExecute then puts each item at position 0, which
                        // reverses it again. A server array [A, B, C] becomes notiList [C, B, A],
                        // and ITEMS then starts A, B, C, in server order.
                        for(int i = jsonArray.length()-1; i >= 0 ; i--)
                        {
                            JSONObject jObj = jsonArray.getJSONObject(i);
                            String imgUrl = "";
                            // A missing image key leaves the image as an empty string.
                            if(jObj.has("notification_image_url"))
                            {
                                imgUrl = jObj.getString("notification_image_url");
                            }
                            // The raw created_at value is kept and stored. It is turned into
                            // relative text only when shown, so the text does not go stale.
                            Notification n = new Notification(jObj.getString("notification_id"),
                                    jObj.getString("notification_title"),
                                    jObj.getString("notification_content"),
                                    jObj.getString("created_at"),
                                    imgUrl
                                    );
                            notiList.add(n);
                        }
                        b = true;
                    }
                    else
                    {
                        msg = jsonObject.getString("error");
                        b = false;
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                    // Any failure, such as a missing JSON key or a network error, yields null,
                    // which onPostExecute turns into the generic error toast.
                    return null;
                }
            }

            return b;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean)
        {
            super.onPostExecute(aBoolean);
            // Toasts only while attached, since getActivity() is null after detach.
            if(aBoolean == null)
            {
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "Oops...an Error Occurred. Please Try again", Toast.LENGTH_SHORT).show();
            }
            else
            {
                try
                {
                    if (aBoolean)
                    {
                        // Runs on the main thread, so the table lookup and writes below also
                        // happen there, once for each item.
                        for (Notification n : notiList)
                        {
                            // Each item goes to the front. Stored rows arrive oldest first, so the
                            // newest ends at position 0. A server time is shown relative to now;
                            // other stored dates are shown as they are.
                            NotificationHolder.addItem(new Notification(n.getNotificationId(), n.getNotificationTitle(),
                                    n.getNotificationText(), Utils.getRelativeTime(n.getNotificationDate()), n.getNotificationImage()), 0);

                            //add to db
                            List<Notifications> tempList = Select.from(Notifications.class).where(Condition.prop("noti_id").eq(n.getNotificationId())).list();
                            // Looks up stored rows by noti_id. When none match, a Notifications is
                            // built from the raw fields, including the unformatted date. When one
                            // or more match, every row after the first is deleted so that one
                            // stays. Rows loaded from the table find themselves here, so for them
                            // only the duplicate pass runs.
                            if (tempList == null || tempList.size() == 0) // it does not yet exist locally, add to db
                            {
                                new Notifications(n.getNotificationId(), n.getNotificationTitle(), n.getNotificationText(), n.getNotificationDate(), n.getNotificationImage());
                            }
                            else
                            {
                                //remove duplicates
                                for (int i = 1; i < tempList.size(); i++)
                                {
                                    tempList.get(i).delete();
                                }
                            }
                        }
                        // Skipped when the view is not yet created. onCreateView then builds its
                        // own adapter over the same ITEMS, so the items still show.
                        if (notiRecycler != null)
                        {
                            // A fresh adapter with the same click handling as in onCreateView
                            // replaces the old one.
                            adapter = new NotificationsRVAdapter(NotificationHolder.ITEMS, new NotificationsRVAdapter.OnNotificationClickListener()
                            {
                                @Override
                                public void onNotificationClicked(View view, int position)
                                {
                                    if (null != mListener)
                                    {
                                        mListener.onNotificationClicked(NotificationHolder.ITEMS.get(position).getNotificationTitle(), NotificationHolder.ITEMS.get(position).getNotificationText());
                                    }
                                }
                            });

                            notiRecycler.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else if (getActivity() != null)
                    {
                        // msg is the server's error text from the FALSE path.
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                    }
                }
                catch (NullPointerException e)
                {
                    // Items added before the exception stay in ITEMS. The remaining items and the
                    // adapter refresh are skipped.
                    e.printStackTrace();
                    Log.e(TAG, "nullpointer just occurred - getNotifications postexecute");
                }
            }
        }
    }
}
