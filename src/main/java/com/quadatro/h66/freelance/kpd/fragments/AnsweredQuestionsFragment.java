/*
 * Shows the signed-in user's answered questions in a full-screen dialog with endless scrolling.
 * Each GetFeed task fetches one page from the answered-questions endpoint in the background and
 * builds Question objects whose Answer carries the user as its Doctor. On the main thread it adds
 * them to MyAnswersHolder.MY_ITEMS, the static list the adapter displays. A running task is
 * cancelled before a new one starts, and the shared list is cleared in onDestroy. The host
 * activity must implement OnFragmentInteractionListener to receive the question id of a tapped
 * item.
 */
package com.quadatro.h66.freelance.kpd.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.codecamp.libs.RestClient;
import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.holders.MyAnswersHolder;
import com.quadatro.h66.freelance.kpd.models.User;
import com.quadatro.h66.freelance.kpd.units.Answer;
import com.quadatro.h66.freelance.kpd.units.Doctor;
import com.quadatro.h66.freelance.kpd.units.Patient;
import com.quadatro.h66.freelance.kpd.units.Question;
import com.quadatro.h66.freelance.kpd.utils.Utils;
import com.quadatro.h66.freelance.kpd.widgets.AnswerRVAdapter;
import com.quadatro.h66.freelance.kpd.widgets.EmptyRecyclerView;
import com.quadatro.h66.freelance.kpd.widgets.EndlessScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link DialogFragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link AnsweredQuestionsFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link AnsweredQuestionsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AnsweredQuestionsFragment extends DialogFragment {

    private static final String TAG = AnsweredQuestionsFragment.class.getSimpleName();

    /**
     * The adapter wraps MyAnswersHolder.MY_ITEMS itself, so rows appear once items are added there
     * and notifyDataSetChanged is called.
     */
    private AnswerRVAdapter adapter;
    private EmptyRecyclerView questionRecycler;
    private LinearLayout loadingLayout;
    private GetFeed getFeed;
    /**
     * 1-based page for the next request. loadMoreData raises it before fetching, and GetFeed
     * lowers it again when the page comes back empty or fails, so that page is asked for again on
     * the next scroll.
     */
    private int page = 1;

    /**
     * This record is read once in onCreate. Every request uses its accessToken, and its id, names
     * and image URL fill each answer's Doctor.
     */
    private User user;

    private OnFragmentInteractionListener mListener;

    public AnsweredQuestionsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment AnsweredQuestionsFragment.
     */
    public static AnsweredQuestionsFragment newInstance() {
        return new AnsweredQuestionsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_Material_Dialog);
        // user must be set here, before onCreateView starts the first GetFeed that reads it.
        user = Utils.getUserRecord();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getDialog returns null when this fragment is embedded in a layout rather than shown as a
        // dialog, so the full-screen sizing applies only in the dialog case.
        if(getDialog() != null){
            // Set fullscreen dialog
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_answered_questions, container, false);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle("Answered Questions");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        questionRecycler = (EmptyRecyclerView) rootView.findViewById(R.id.recyclerview);
        questionRecycler.setEmptyView(rootView.findViewById(R.id.empty));

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        questionRecycler.setLayoutManager(llm);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.loadingLayout);

        adapter = new AnswerRVAdapter(MyAnswersHolder.MY_ITEMS,new AnswerRVAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (mListener != null) {
                    // position indexes MY_ITEMS, the same list the adapter shows, so the id
                    // matches the tapped row.
                    mListener.onMyAnswerClicked(MyAnswersHolder.MY_ITEMS.get(position).getQuestionId());
                }
            }
        });
        questionRecycler.setAdapter(adapter);
        // The listener's current_page is ignored. The fragment's own page field decides which page
        // is requested.
        questionRecycler.addOnScrollListener(new EndlessScrollListener(llm) {
            @Override
            public void onLoadMore(int current_page) {
                loadMoreData();
            }
        });

        // This cancels a task left from an earlier onCreateView. The new task requests whatever
        // page currently holds, which is 1 on a fresh fragment.
        if(getFeed != null && getFeed.getStatus() == AsyncTask.Status.RUNNING){
            getFeed.cancel(true);
        }

        getFeed = new GetFeed();
        getFeed.execute();

        return rootView;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the host does not implement the listener, the cast fails and is rethrown with a
            // clearer message.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * A cancelled AsyncTask never reaches onPostExecute, so a superseded task neither adds its
     * items nor lowers page. page still rises by one here before the new request.
     */
    public void loadMoreData() {
        if(getFeed != null && getFeed.getStatus() == AsyncTask.Status.RUNNING){
            getFeed.cancel(true);
        }
        page += 1;
        getFeed = new GetFeed();
        getFeed.execute();
    }


    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        if(getFeed != null && getFeed.getStatus() == AsyncTask.Status.RUNNING){
            getFeed.cancel(true);
        }
        // The holder is static, so it is emptied here to keep the next opening of this screen from
        // showing stale items.
        MyAnswersHolder.clearAll();
        super.onDestroy();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
         void onMyAnswerClicked(String questionId);
    }

    /**
     * Works in two modes. With a string argument it sends last_date_time and sets type 1, which
     * uses the two-argument addMyItem with 0. With no argument it sends page and sets type 0,
     * which uses the one-argument addMyItem. Both calls in this fragment pass no arguments.
     */
    public class GetFeed extends AsyncTask<String,Void,Boolean>{
        int type;
        String message;
        /**
         * This list is filled on the background thread and read in onPostExecute only after
         * doInBackground returns.
         */
        List<Question> questionList = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This toast appears on every request, including each extra page.
            Toast.makeText(getActivity(),"Loading...",Toast.LENGTH_LONG).show();

        }

        @Override
        protected Boolean doInBackground(String... strings) {

            RestClient restClient = new RestClient("https://api.app.example/2/questions/answered");
            if(strings != null && strings.length > 0) {
                restClient.AddParam("last_date_time", strings[0]);
                type = 1;
            }
            else {
                restClient.AddParam("page", String.valueOf(page));
                type = 0;
            }
            restClient.AddParam("access_token", user.accessToken);

            try {
                restClient.Execute(RestClient.RequestMethod.GET);
                // The query holds the access token, so only the address is logged.
                Log.d(TAG, restClient.getFinalUrl().split("\\?")[0]);
                JSONObject jsonObject = new JSONObject(restClient.getResponse());
                System.err.println(jsonObject.toString());
                boolean status = jsonObject.getBoolean("status");

                if (status) {
                    // The server's count gates whether "answers" is read. A count of 0 still
                    // returns true with an empty list, and onPostExecute then lowers page.
                    int count = jsonObject.getInt("count");

                    if (count > 0) {
                        JSONArray feedArray = jsonObject.getJSONArray("answers");

                        for (int i = 0; i < feedArray.length(); i++) {

                            JSONObject itemObj = feedArray.getJSONObject(i);

                            //creating a list of all questions retrieved
                            JSONObject qObj = itemObj.getJSONObject("question");
                            JSONObject aObj = itemObj.getJSONObject("answer");

                            // The answer's Doctor comes from the signed-in user's record, not from
                            // the response. The patient is built from the item's "patient" object.
                            Question question = new Question(qObj.getString("question_id"),
                                    qObj.getString("question_content"), qObj.getString("no_of_likes") ,
                                    qObj.getString("created_at"),
                                    new Answer(aObj.getString("answer_id"),aObj.getString("question_id"),
                                            aObj.getString("answer_content"),aObj.getString("created_at"),
                                            new Doctor(user.userId,user.firstName,user.lastName,user.imgUrl))
                                    , 2
                                    , new Patient(itemObj.getJSONObject("patient")));
                            // "files" is required. A missing key throws, and the whole page ends
                            // in the catch below with a null result.
                            question.addFiles(itemObj.getJSONArray("files"));

                            questionList.add(question);
                        }
                    }
                    // true means the server reported success, even when the page held no items.
                    return true;

                } else {
                    message = jsonObject.getString("error");
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // null marks an exception, such as a network, parse or missing-key failure. This keeps
            // it apart from false, which means the server returned status false with an "error"
            // message.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The loading layout is hidden after the first response of any kind.
            loadingLayout.setVisibility(View.GONE);
            // page is lowered here, on the main thread that loadMoreData raises it on. Example:
            // page 3 comes back empty or fails, so page drops to 2 and the next scroll asks for 3
            // again.
            if(aBoolean == null || !aBoolean || questionList.isEmpty()){
                page -= 1;
            }
            if(aBoolean != null){
                if(aBoolean){
                    for(int i=0;i <questionList.size();i++){
                        if(type == 1){
                            MyAnswersHolder.addMyItem(questionList.get(i),0);
                        }
                        else{
                            MyAnswersHolder.addMyItem(questionList.get(i));
                        }
                    }
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if(getActivity() != null){
                    Toast.makeText(getActivity(),"Loading answers failed..Please try again",Toast.LENGTH_SHORT).show();
                }
            }
            else if(getActivity()!= null){
                Toast.makeText(getActivity(),"Oops...an Error Occurred. Please Try again",Toast.LENGTH_SHORT).show();
            }
        }
    }
}
