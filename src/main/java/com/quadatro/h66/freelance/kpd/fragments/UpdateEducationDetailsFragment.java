/*
 * Shows the user's education details, loads the saved ones from the server and posts edits back.
 * Each time the view is created, GetEducationDetails fetches the undergraduate university, degree
 * index and year, plus a list of post-graduate entries. It fills the form with these and adds one
 * PGD row per entry through addPGD. Each row lives both as a child view of mLayout and in pgdMap,
 * keyed "1", "2", … in the order it was added. checkParams validates the undergraduate fields,
 * makes each PGD read its inputs and starts UpdateEducationDetails, which sends the count and
 * numbered fields for keys 1 to the map size; after a successful save the host activity is told
 * through its listener.
 */
package com.quadatro.h66.freelance.kpd.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.codecamp.libs.RestClient;
import com.gc.materialdesign.views.ButtonRectangle;
import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.models.User;
import com.quadatro.h66.freelance.kpd.utils.StringArrays;
import com.quadatro.h66.freelance.kpd.utils.Utils;
import com.quadatro.h66.freelance.kpd.widgets.CustomProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateEducationDetailsFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    private EditText uniET;
    private Spinner uniMedDegree;
    private TextView pgdCount;
    private LinearLayout mLayout;
    private ButtonRectangle updateBtn;
    private EditText yearET;
    private CustomProgressDialog progressDialog;
    /**
     * The two tasks are kept so that a new request, a recreated view or onDestroy can cancel one
     * still running.
     */
    private UpdateEducationDetails updateEduDetails;
    private GetEducationDetails getEducationDetails;
    private static final String TAG = UpdateBankDetailsFragment.class.getSimpleName();
    /**
     * Post-graduate rows keyed by their order of adding, as a decimal string with "1" for the
     * first. UpdateEducationDetails reads only keys 1 to size(), so the keys need to stay
     * contiguous.
     */
    private HashMap<String, PGD> pgdMap = new HashMap<>();
    private User user;
    /**
     * Undergraduate values shared by checkParams and GetEducationDetails. The load writes them in
     * the background and its onPostExecute copies them into the form; unidegree holds a spinner
     * position as text.
     */
    private String uni, unidegree, year;


    public static UpdateEducationDetailsFragment newInstance() {
        UpdateEducationDetailsFragment fragment = new UpdateEducationDetailsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    public UpdateEducationDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user record, and with it the access token both tasks send, is read once per fragment
        // creation.
        user = Utils.getUserRecord();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_update_education_details, container,
                false);
        uniET = (EditText) rootView.findViewById(R.id.uniEditText);
        uniMedDegree = (Spinner) rootView.findViewById(R.id.uniMedDegree);
        final ImageButton addPGD = (ImageButton) rootView.findViewById(R.id.addPGD);
        final ImageButton removePGD = (ImageButton) rootView.findViewById(R.id.removePGD);
        pgdCount = (TextView) rootView.findViewById(R.id.pgdCount);
        mLayout = (LinearLayout) rootView.findViewById(R.id.pdgHolder);
        yearET = (EditText) rootView.findViewById(R.id.yearEditText);

        addPGD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPGD();
            }
        });
        removePGD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removePGD();
            }
        });

        // Fill in the medical Degrees Spinner
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getActivity(), android.R.layout
                .simple_spinner_dropdown_item, StringArrays.UNDERGMEDICALDEGREE);
        // checkParams treats position 0 of this degree list as no choice made.
        uniMedDegree.setAdapter(adapter2);

        // Fill Layout //
        updateBtn = (ButtonRectangle) rootView.findViewById(R.id.update);
        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkParams();
            }
        });
        // Update stays disabled until the load's onPostExecute runs, so an edit cannot be sent
        // before the saved values arrive.
        updateBtn.setEnabled(false);
        // When the view is recreated, a load still running is cancelled before a new one starts,
        // and its progress dialog dismissed.
        if (getEducationDetails !=null && getEducationDetails.getStatus() == AsyncTask.Status
                .RUNNING){
            getEducationDetails.cancel(true);
            progressDialog.destroyDialog();
        }
        // Rows of an earlier view are dropped, as the load below adds the saved ones again.
        pgdMap.clear();
        getEducationDetails = new GetEducationDetails();
        getEducationDetails.execute();
        return rootView;
    }

    /**
     * Inflates one post-graduate row into mLayout, gives its spinner the post-graduate degree list
     * and stores it under the next key; with two rows stored, the new one gets "3". The count
     * label is then refreshed.
     */
    public void addPGD(){
        View pRoot = getActivity().getLayoutInflater().inflate(R.layout.layout_pgd, mLayout,
                false);
        Spinner pgdSpinner = (Spinner) pRoot.findViewById(R.id.pgdTitle);
        // FILL THE SPINNER //
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout
                .simple_spinner_dropdown_item, StringArrays.POSTMEDICALDEGREE);
        pgdSpinner.setAdapter(adapter);
        pgdMap.put(String.valueOf(pgdMap.size() + 1), new PGD(pRoot));
        mLayout.addView(pRoot);
        updatePGDCount();
    }

    public void removePGD(){
        // Works on the last child of mLayout. Index 0 is never removed, and a last child that is
        // not a LinearLayout leaves the layout unchanged.
        int lastIndex = this.mLayout.getChildCount() - 1;
        if (lastIndex>0 && lastIndex<mLayout.getChildCount()) {
            View v = this.mLayout.getChildAt(lastIndex);
            if (v instanceof LinearLayout){
                this.mLayout.removeViewAt(lastIndex);
                // The row at child index i was stored under key i + 1 by addPGD.
                if (lastIndex<pgdMap.size()){
                    pgdMap.remove(String.valueOf(lastIndex + 1));
                }
            }
        }
        updatePGDCount();
    }

    public void updatePGDCount(){
        // Shows the number of rows stored in the map, not the number of child views.
        pgdCount.setText(pgdMap.size() + " Added");
    }

    /**
     * Checks university, degree and year in that order and shows a toast only for the first
     * problem. On success each row reads its current input, and then a new save task starts with
     * the three undergraduate values, after cancelling one still running.
     */
    public void checkParams(){
        boolean cancel = false;
        uni = uniET.getText().toString();
        // The spinner position, not its label, is sent as the degree id, so "0" means nothing was
        // chosen.
        unidegree = String.valueOf(uniMedDegree.getSelectedItemPosition());
        year = yearET.getText().toString();

        if (TextUtils.isEmpty(uni)){
            cancel = true;
            Toast.makeText(getActivity(), "Please provide your University",
                    Toast.LENGTH_LONG).show();
        } else if (unidegree.equals("0")){
            cancel = true;
            Toast.makeText(getActivity(), "Please select Degree obtained",
                    Toast.LENGTH_LONG).show();
        } else if (TextUtils.isEmpty(year)){
            cancel = true;
            Toast.makeText(getActivity(), "What year did you attain this degree?",
                    Toast.LENGTH_LONG).show();
        }
        if (!cancel){
            // Read the current degree and year of each post-graduate entry
            for (PGD pgd : pgdMap.values()){
                pgd.update();
            }
            if (updateEduDetails != null && updateEduDetails.getStatus() == AsyncTask.Status
                    .RUNNING){
                updateEduDetails.cancel(true);
            }
            updateEduDetails = new UpdateEducationDetails();
            updateEduDetails.execute(uni, unidegree, year);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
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
        mListener = null;
    }

    @Override
    public void onDestroy() {
        // A task still running is cancelled, as its onPostExecute needs the activity; the
        // progress dialog it showed is dismissed here instead.
        if (getEducationDetails != null && getEducationDetails.getStatus() == AsyncTask.Status.RUNNING) {
            getEducationDetails.cancel(true);
        }
        if (updateEduDetails != null && updateEduDetails.getStatus() == AsyncTask.Status.RUNNING) {
            updateEduDetails.cancel(true);
        }
        if (progressDialog != null) {
            progressDialog.destroyDialog();
        }
        super.onDestroy();
    }


    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction();
    }

    /**
     * One post-graduate row. It holds its inflated view and, after update, the degree id and year
     * taken from it; set fills the view from stored values, and toString joins id and year with an
     * underscore.
     */
    class PGD{
        String id, year;
        View root;

        public String getId() {
            return id;
        }

        public String getYear() {
            return year;
        }

        public View getRoot() {
            return root;
        }

        public PGD(View view){
            this.root = view;
        }
        public void update(){
            String title = ((Spinner) root.findViewById(R.id.pgdTitle)).getSelectedItem()
                    .toString();
            // The id is found by looking up the selected label in PMD_VALUES, so a label absent
            // from that map gives a null id.
            id = StringArrays.PMD_VALUES.get(title);
            year = ((EditText) root.findViewById(R.id.pgdYear)).getText().toString();
        }

        /**
         * degreeID is used as a spinner position, so it must parse as an integer within the
         * spinner's range.
         */
        public void set(String degreeID, String year){
            ((Spinner) root.findViewById(R.id.pgdTitle)).setSelection(Integer.parseInt
            (degreeID));
            ((EditText) root.findViewById(R.id.pgdYear)).setText(year);
        }
        @Override
        public String toString() {
            return id + "_" + year;
        }
    }

    /**
     * Posts the undergraduate fields from its three parameters and the post-graduate rows as
     * numbered parameters. doInBackground yields true or false from the server's status, or null
     * if the request or JSON parsing throws. onPostExecute then shows a dialog, the server's error
     * or a generic message to match.
     */
    class UpdateEducationDetails extends AsyncTask<String, Void, Boolean>{
        private String message;
        @Override
        protected void onPreExecute() {
            progressDialog = new CustomProgressDialog(getActivity(), "Loading...Please wait...", true);
            progressDialog.showDialog();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            RestClient restClient = new RestClient("https://api.health.example/2/doctors/education");
            restClient.AddParam("access_token", user.accessToken);
            restClient.AddParam("undergrad_degree_uni_name", params[0]);
            restClient.AddParam("undergrad_degree_id", params[1]);
            restClient.AddParam("undergrad_degree_year", params[2]);
            // For two rows the request carries post_grad_degree_count "2" together with
            // post_grad_degree_id_1, post_grad_degree_1_year, post_grad_degree_id_2 and
            // post_grad_degree_2_year.
            restClient.AddParam("post_grad_degree_count", String.valueOf(pgdMap.size()));
            for (int i=1; i<=pgdMap.size(); i++){
                PGD pgd = pgdMap.get(String.valueOf(i));
                if (pgd!=null){
                    restClient.AddParam("post_grad_degree_id_" + i , pgd.getId());
                    restClient.AddParam("post_grad_degree_"+ i + "_year", pgd.getYear());
                }
            }

            Boolean b = null;
            try {

                restClient.Execute(RestClient.RequestMethod.POST);
                JSONObject jsonObject = new JSONObject(restClient.getResponse());
                if (jsonObject.getBoolean("status")){
                    message = "Education details updated Successfully";
                    b = true;
                } else {
                    message = jsonObject.getString("error");
                    b =  false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            progressDialog.destroyDialog();
            if (aBoolean!=null){
                if (aBoolean){
                    new AlertDialog.Builder(getActivity()).setMessage(message)
                            .setPositiveButton("DISMISS", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mListener!=null){
                                        mListener.onFragmentInteraction();
                                    }
                                }
                            })
                            .show();
                } else{
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), "Oops...an Error Occurred. Please Try again",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches the saved details with a GET. In the background it stores the undergraduate values
     * in the fragment fields and each post-graduate entry as "degreeID_year" in pgds;
     * onPostExecute then fills the form and rebuilds the rows.
     */
    class GetEducationDetails extends AsyncTask<String, Void, Boolean>{
        private String message;
        private ArrayList<String> pgds = new ArrayList<>();
        @Override
        protected void onPreExecute() {
            progressDialog = new CustomProgressDialog(getActivity(), "Loading...Please " +
                    "wait...", true);
            progressDialog.showDialog();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            RestClient restClient = new RestClient("https://api.health.example/2/doctors/education");
            restClient.AddParam("access_token", user.accessToken);

            Boolean b = null;
            try {
                restClient.Execute(RestClient.RequestMethod.GET);
                JSONObject jsonObject = new JSONObject(restClient.getResponse());
                Log.d(TAG, jsonObject.toString());
                if (jsonObject.getBoolean("status")){
                    JSONObject underObj = jsonObject.getJSONObject("under_graduate");
                    uni = underObj.getString("university");
                    // Year and degreeID are read as integers and kept as text, so a missing or
                    // non-numeric value throws and the task returns null.
                    year = String.valueOf(underObj.getInt("year"));
                    unidegree = String.valueOf(underObj.getInt("degreeID"));

                    JSONArray postArr = jsonObject.getJSONArray("post_graduate");
                    for (int i=0; i<postArr.length(); i++){
                        JSONObject pObj = postArr.getJSONObject(i);
                        pgds.add(pObj.getInt("degreeID") + "_" + pObj.getString("year"));
                    }
                    b = true;
                } else {
                    message = jsonObject.getString("error");
                    b =  false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The update button is enabled for every outcome, including a failed load.
            progressDialog.destroyDialog();
            updateBtn.setEnabled(true);
            if (aBoolean!=null){
                if (aBoolean){
                    uniET.setText(uni);
                    yearET.setText(year);
                    // The saved degree id is used directly as the spinner position.
                    uniMedDegree.setSelection(Integer.parseInt(unidegree));
                    for (int i=0; i<pgds.size(); i++){
                        // Each entry is split back at the underscore, so "3_2010" gives "3" and
                        // "2010". The limit -1 keeps an empty year as an empty string, so "3_"
                        // still gives two parts.
                        String[] k = pgds.get(i).split("_", -1);
                        addPGD();
                        // addPGD stored the new row under the key equal to the new map size, so
                        // that key fetches the row just added.
                        PGD pgd = pgdMap.get(String.valueOf(pgdMap.size()));
                        pgd.set(k[0], k[1]);
                    }
                } else{
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), "Oops...an Error Occurred. Please Try again",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
