/*
 * Shows one doctor's profile in a full-screen dialog, loaded by a background task that starts when
 * the view is created. newInstance stores the id in the arguments, and onCreate reads it and
 * creates the progress dialog. onCreateView starts GetProfile and looks up the views. The task
 * fills its own string fields off the main thread, then writes them into those views in
 * onPostExecute. The progress dialog is shared state: the task shows it when it starts and
 * destroys it when it finishes, and onDestroy also destroys it if the task never finishes.
 */
package com.quadatro.h66.freelance.kpd.fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.codecamp.libs.RestClient;
import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.utils.Utils;
import com.quadatro.h66.freelance.kpd.widgets.CustomProgressDialog;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;


import org.json.JSONArray;
import org.json.JSONObject;

public class DoctorsProfileFragment extends DialogFragment {

    /**
     * Read from the arguments in onCreate, so each instance, also one restored by the system,
     * requests its own doctor.
     */
    private String docID;

    private OnFragmentInteractionListener mListener;
    private TextView docName, docTitle, docSpeciality, docOffice, docOfficeAddress, docReview;
    private CircleImageView docImage;
    private CustomProgressDialog progressDialog;
    private GetProfile getProfile;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment DoctorsProfileFragment.
     */
    public static DoctorsProfileFragment newInstance(String id) {
        DoctorsProfileFragment fragment = new DoctorsProfileFragment();
        Bundle args = new Bundle();
        args.putString("doc_id", id);
        fragment.setArguments(args);
        return fragment;
    }

    public DoctorsProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen material dialog style; the window size itself is set in onActivityCreated.
        setHasOptionsMenu(true);

        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_Material_Dialog);

        if (getArguments() != null) {
            docID = getArguments().getString("doc_id");
        }
        // Created here, before onCreateView starts the task, because onPreExecute shows it.
        progressDialog = new CustomProgressDialog(getActivity(),"Getting Profile...Please Wait..",true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getDialog returns null when the fragment is embedded in a layout instead of shown as a
        // dialog, so the window is resized only in the dialog case.
        if (getDialog() != null) {
            getDialog().getWindow().
                    setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_doctors_profile, container, false);

        final Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle("Doctor's Profile");

        // When the view is recreated on the same instance, a load that is still running is
        // cancelled first, so only one task writes to the views.
        if (getProfile != null && getProfile.getStatus() == AsyncTask.Status.RUNNING)
            getProfile.cancel(true);

        // The task starts before the views below are looked up. This still works because
        // onPostExecute is posted to the main thread and cannot run until this method has
        // returned.
        getProfile = new GetProfile();
        getProfile.execute();

        //1.Name
        docName = (TextView) rootView.findViewById(R.id.doctorsName);
        //2.Title
        docTitle = (TextView) rootView.findViewById(R.id.doctorsTitle);
        //3.Specialty
        docSpeciality = (TextView) rootView.findViewById(R.id.doctorsSpecialty);
        //4.Office
        docOffice = (TextView) rootView.findViewById(R.id.doctorsOffice);
        //5.Address
        docOfficeAddress = (TextView) rootView.findViewById(R.id.doctorsOfficeAddress);
        //6.Review
        docReview = (TextView) rootView.findViewById(R.id.doctorsReview);
        //7.Profile Image
        docImage = (CircleImageView) rootView.findViewById(R.id.doctorsProfileImage);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation closes the dialog, which reaches onDestroy and cancels any
                // running load.
                getDialog().dismiss();
            }
        });

        return rootView;
    }

    public void onButtonPressed(Uri uri) {
        // Forwards the uri only while attached; after onDetach the listener is null and the call
        // does nothing.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener, or attaching fails with a
            // ClassCastException that names the activity.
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
        // A load still running is cancelled, so its result never reaches a closed profile, and
        // its progress dialog is dismissed here because onPostExecute will not run.
        if (getProfile != null && getProfile.getStatus() == AsyncTask.Status.RUNNING)
            getProfile.cancel(true);
        progressDialog.destroyDialog();
        super.onDestroy();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    public class GetProfile extends AsyncTask<String, Void, Boolean> {

        /**
         * Filled by doInBackground and read by onPostExecute; on failure only message is set.
         */
        String message, dName, dSpeciality, dReview, dImage, dOffice, dOfficeAddress;
        String degrees[];

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.showDialog();
            Toast.makeText(getActivity(), "Loading Profile...", Toast.LENGTH_LONG).show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The request asks for a doctor account by the fragment's id, authorised with the
            // stored user's access token.
            RestClient restClient = new RestClient("https://api.medvia.example/2/user");
            restClient.AddParam("id", docID);
            restClient.AddParam("account", "doctor");
            restClient.AddParam("access_token", Utils.getUserRecord().accessToken);

            // Three results: true for a profile, false when the server reports an error, and null
            // when any exception occurs, such as a network failure, bad JSON or a missing key.
            Boolean b = null;
            try {
                restClient.Execute(RestClient.RequestMethod.GET);

                JSONObject jsonObject = new JSONObject(restClient.getResponse());

                if (jsonObject.getBoolean("status")) {

                    JSONObject detailsObj = jsonObject.getJSONObject("details");

                    // First and last name are joined with a space, e.g. "first" and "last" give
                    // "first last", which is shown as "Dr. first last".
                    dName = detailsObj.getString("user_first_name") + " " + detailsObj.getString("user_last_name");
                    dSpeciality = detailsObj.getString("specialty");
                    dReview = detailsObj.getString("performance");
                    dImage = detailsObj.getString("display_picture_path");
                    dOffice = detailsObj.getString("hospital");
                    dOfficeAddress = detailsObj.getString("address");

                    // A missing "degrees" key throws here, so the result becomes null even though
                    // the other fields were already read.
                    JSONArray dArray = detailsObj.getJSONArray("degrees");
                    degrees = new String[dArray.length()];
                    for(int i=0;i<dArray.length();i++) {
                        degrees[i] = dArray.getString(i);
                    }

                    b = true;
                } else {
                    // The server's error text, shown later as a short toast.
                    message = jsonObject.getString("error");

                    b = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The dialog is removed before the result is checked, so it goes away in every
            // outcome.
            progressDialog.destroyDialog();

            if (aBoolean != null) {
                if (aBoolean) {
                    docName.setText("Dr. " + dName);
                    // Degrees are joined with ", ", e.g. {"MBBS", "MD"} becomes "MBBS, MD". An
                    // empty array becomes "".
                    docTitle.setText(TextUtils.join(", ", degrees));
                    docSpeciality.setText(dSpeciality);
                    // E.g. a performance of "12" reads "Provided 12 useful answers".
                    docReview.setText("Provided " + dReview + " useful answers");
                    docOffice.setText(dOffice);
                    docOfficeAddress.setText(dOfficeAddress);

                    // The placeholder shows until the image arrives, which is then scaled to
                    // 100x100 pixels. Without a picture the placeholder stays.
                    if (dImage != null && !dImage.equals(""))
                        Picasso.with(getActivity())
                                .load(dImage)
                                .placeholder(R.drawable.photo)
                                .resize(100,100)
                                .into(docImage);

                } else if (getActivity() != null) {
                    Toast.makeText(getActivity(), message,
                            Toast.LENGTH_SHORT).show();
                }
            } else if (getActivity() != null) {
                Toast.makeText(getActivity(), "Oops...an Error Occurred. Please Try again",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

}
