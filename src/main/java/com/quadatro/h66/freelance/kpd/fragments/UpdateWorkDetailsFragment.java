/*
 * Lets a signed-in user view and edit their work details: hospital name, two street lines, town,
 * country, state, specialty and position. Building the view starts a background fetch that loads
 * the stored details from a REST endpoint and fills the form. The update button validates the form
 * and posts it back in a second background task. Both tasks share one progress dialog field and
 * the string fields that hold the form values. A successful update shows a dialog whose button
 * notifies the host activity through the listener interface.
 */
package com.quadatro.h66.freelance.kpd.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.codecamp.libs.RestClient;
import com.gc.materialdesign.views.ButtonRectangle;
import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.models.User;
import com.quadatro.h66.freelance.kpd.utils.StringArrays;
import com.quadatro.h66.freelance.kpd.utils.Utils;
import com.quadatro.h66.freelance.kpd.widgets.CustomProgressDialog;

import java.util.ArrayList;

import org.json.JSONObject;

public class UpdateWorkDetailsFragment extends Fragment {

    /**
     * Loaded once in onCreate; both tasks read its access token, so it must be set before either
     * task runs.
     */
    private User user;
    /**
     * Shared by both tasks: each onPreExecute replaces it with a new dialog, so it refers to the
     * dialog of whichever task started last.
     */
    private CustomProgressDialog progressDialog;
    private UpdateWorkDetails updateWorkDetails;
    private GetWorkDetails getWorkDetails;
    private Spinner cSpinner;
    private Spinner sSpinner;
    private Spinner spSpinner;
    private Spinner pSpinner;
    private EditText hName;
    private EditText hStreet1;
    private EditText hStreet2;
    private EditText hTown;
    /**
     * These strings are filled either by checkParams from the form or by the fetch task from the
     * server response; the country listener reads state to reselect the saved state.
     */
    private String country;
    private String state;
    private String specialty;
    private String position;
    private String hname, hstreet1, hstreet2, htown;


    /**
     * Backing list for the state spinner before any country is chosen; it holds a single
     * placeholder entry.
     */
    private ArrayList<String> stateArray = new ArrayList<String>();

    private ButtonRectangle updateBtn;

    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is not
     * attached.
     */
    private OnFragmentInteractionListener mListener;


    /**
     * The arguments bundle is empty because the fragment takes no parameters.
     */
    public static UpdateWorkDetailsFragment newInstance() {
        UpdateWorkDetailsFragment fragment = new UpdateWorkDetailsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = Utils.getUserRecord();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_update_work_details, container, false);

        cSpinner = (Spinner) rootView.findViewById(R.id.countrySpinner);
        sSpinner = (Spinner) rootView.findViewById(R.id.stateSpinner);
        spSpinner = (Spinner) rootView.findViewById(R.id.specialtySpinner);
        pSpinner = (Spinner) rootView.findViewById(R.id.positionSpinner);

        hName = (EditText) rootView.findViewById(R.id.hospitalNameEditText);
        hStreet1 = (EditText) rootView.findViewById(R.id.streetAddy1EditText);
        hStreet2 = (EditText) rootView.findViewById(R.id.streetAddy2EditText);
        hTown = (EditText) rootView.findViewById(R.id.townEditText);

        // The view can be rebuilt while the fragment lives on, so an earlier fetch still running
        // is cancelled before a fresh one starts, and its progress dialog dismissed.
        if (getWorkDetails != null && getWorkDetails.getStatus() == AsyncTask.Status.RUNNING) {
            getWorkDetails.cancel(true);
            progressDialog.destroyDialog();
        }
        getWorkDetails = new GetWorkDetails();
        getWorkDetails.execute();

        //Set up the countries and states arrays and the spinners
        ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, StringArrays.COUNTRIES_WITH_STATES);
        cSpinner.setAdapter(countryAdapter);

        ArrayAdapter<String> sp = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, StringArrays.SPECIALITY);
        spSpinner.setAdapter(sp);

        ArrayAdapter<String> pp = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, StringArrays.POSITION);
        pSpinner.setAdapter(pp);

        ArrayAdapter<String> states = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, stateArray);
        sSpinner.setAdapter(states);

        // Selects a fixed default country index; the selection listener then fires and swaps the
        // placeholder state list for that country's states.
        cSpinner.setSelection(168);

        cSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // STATES lines up index for index with COUNTRIES_WITH_STATES; each entry holds one
                // country's states joined by pipes, and the split turns it into the state
                // spinner's list.
                String[] data = StringArrays.STATES[position].split("\\|");
                ArrayAdapter<String> states = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, data);
                sSpinner.setAdapter(states);
                // The saved state (once loaded) stays selected when its country's list is installed.
                sSpinner.setSelection(Utils.getElementPositionInArray(data, state));
                sSpinner.setEnabled(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The adapter above wraps this same list, so the placeholder added here is what the
        // spinner shows; the spinner stays disabled until a country is chosen and the listener
        // enables it.
        stateArray.add("Select a Country first");
        sSpinner.setEnabled(false);

        updateBtn = (ButtonRectangle) rootView.findViewById(R.id.update);

        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkParams();
            }
        });

        return rootView;
    }

    /**
     * Validates the form and starts the update task if it passes; returns true when validation
     * failed. Checks run in a fixed order and stop at the first failure, so with name and town
     * both empty only the name field gets an error. The second street line and the state are not
     * checked. For each spinner, the first item of its list counts as nothing chosen.
     */
    public boolean checkParams() {
        boolean cancel = false;
        View focusView = null;

        // Copies the form into the shared fields, overwriting any values the fetch stored there.
        hname = hName.getText().toString();
        hstreet1 = hStreet1.getText().toString();
        hstreet2 = hStreet2.getText().toString();
        htown = hTown.getText().toString();
        country = cSpinner.getSelectedItem().toString();
        state = sSpinner.getSelectedItem().toString();
        specialty = spSpinner.getSelectedItem().toString();
        position = pSpinner.getSelectedItem().toString();


        if (TextUtils.isEmpty(hname)) {
            cancel = true;
            focusView = hName;
            hName.setError("Required");
        } else if (TextUtils.isEmpty(hstreet1)) {
            cancel = true;
            focusView = hStreet1;
            hStreet1.setError("Required");
        } else if (TextUtils.isEmpty(htown)) {
            cancel = true;
            focusView = hTown;
            hTown.setError("Required");
        } else if (country.equals(cSpinner.getItemAtPosition(0).toString())) {
            cancel = true;
            focusView = cSpinner;
            Toast.makeText(getActivity(), "Please select a Country", Toast.LENGTH_SHORT).show();
        } else if (specialty.equals(spSpinner.getItemAtPosition(0).toString())) {
            cancel = true;
            focusView = spSpinner;
            Toast.makeText(getActivity(), "Please select a Speciality", Toast.LENGTH_SHORT).show();
        } else if (position.equals(pSpinner.getItemAtPosition(0).toString())) {
            cancel = true;
            focusView = pSpinner;
            Toast.makeText(getActivity(), "Please select a Position", Toast.LENGTH_SHORT).show();
        }


        if (!cancel) {
            // A second tap while an update is still running cancels the earlier request before a
            // new one starts.
            if (updateWorkDetails != null && updateWorkDetails.getStatus() == AsyncTask.Status.RUNNING) {
                updateWorkDetails.cancel(true);
            }

            updateWorkDetails = new UpdateWorkDetails();
            // The argument order matters because doInBackground reads the values by index 0
            // through 7.
            updateWorkDetails.execute(hname, hstreet1, hstreet2, htown, country, state, specialty, position);
        } else {
            // focusView is set whenever cancel is true, since every failing branch assigns both.
            focusView.requestFocus();
        }


        return cancel;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement the listener; otherwise attaching fails with a
        // ClassCastException naming the activity.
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
        // Cancelling a running task means AsyncTask skips onPostExecute, which would otherwise
        // touch views and dialogs of a destroyed fragment; so the progress dialog is dismissed
        // here.
        if (getWorkDetails != null && getWorkDetails.getStatus() == AsyncTask.Status.RUNNING) {
            getWorkDetails.cancel(true);
        }
        if (updateWorkDetails != null && updateWorkDetails.getStatus() == AsyncTask.Status.RUNNING) {
            updateWorkDetails.cancel(true);
        }
        if (progressDialog != null) {
            progressDialog.destroyDialog();
        }

        super.onDestroy();
    }

    /**
     * Implemented by the host activity and called after the user dismisses the success dialog.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction();
    }


    /**
     * Posts the form to the work endpoint and reports one of three outcomes: true on success,
     * false with the server's error text, or null when the request or the JSON handling throws.
     */
    class UpdateWorkDetails extends AsyncTask<String, Void, Boolean> {
        private String message;

        @Override
        protected void onPreExecute() {
            progressDialog = new CustomProgressDialog(getActivity(), "Updating..Please wait...", true);
            progressDialog.showDialog();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            RestClient restClient = new RestClient("https://api.clinic-portal.example/2/doctors/work");
            restClient.AddParam("access_token", user.accessToken);
            restClient.AddParam("hospital_name", params[0]);
            restClient.AddParam("hospital_address_1", params[1]);
            restClient.AddParam("hospital_address_2", params[2]);
            restClient.AddParam("hospital_town", params[3]);
            restClient.AddParam("hospital_country", params[4]);
            restClient.AddParam("hospital_state", params[5]);
            // Specialty and position are sent as ids looked up by their display names, so the
            // spinner texts must match the keys of these maps.
            restClient.AddParam("specialty_id", StringArrays.SPECIALTY_VALUE.get(params[6]));
            restClient.AddParam("position_id", StringArrays.POSITION_VALUE.get(params[7]));

            try {
                restClient.Execute(RestClient.RequestMethod.POST);
                JSONObject object = new JSONObject(restClient.getResponse());

                // The response must be a JSON object with a boolean status; a missing key or an
                // unparseable body throws and ends in the null result.
                if (object.getBoolean("status")) {
                    message = "Work Details successfully updated.";
                    return true;
                } else {

                    message = object.getString("error");
                    return false;
                }


            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The dialog is dismissed before branching, so it closes on every outcome.
            progressDialog.destroyDialog();

            if (aBoolean != null) {
                if (aBoolean) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setMessage(message)
                            .setPositiveButton("DISMISS", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Checked because the fragment may have detached before the
                                    // user taps the button.
                                    if (mListener != null) {
                                        mListener.onFragmentInteraction();
                                    }
                                }
                            });
                    builder.show();
                } else {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), "Oops...an Error Occurred. Please Try again", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Loads the stored details with a GET. Results are written into the shared string fields on
     * the background thread and copied into the views in onPostExecute on the main thread. Like
     * the update task, it yields true, false with the server's error text, or null on any
     * exception.
     */
    class GetWorkDetails extends AsyncTask<String, Void, Boolean> {
        private String message;

        @Override
        protected void onPreExecute() {
            progressDialog = new CustomProgressDialog(getActivity(), "Loading..Please wait...", true);
            progressDialog.showDialog();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            RestClient restClient = new RestClient("https://api.clinic-portal.example/2/doctors/work");
            restClient.AddParam("access_token", user.accessToken);


            try {
                restClient.Execute(RestClient.RequestMethod.GET);
                JSONObject object = new JSONObject(restClient.getResponse());

                if (object.getBoolean("status")) {
                    JSONObject workObj = object.getJSONObject("work_details");


                    hname = workObj.getString("hospital_name");
                    // Both street lines come back in this one address value and are split when the
                    // form is filled.
                    hstreet1 = workObj.getString("address");
                    htown = workObj.getString("town");
                    state = workObj.getString("state");
                    country = workObj.getString("country");
                    specialty = workObj.getString("specialty");
                    position = workObj.getString("position");


                    return true;
                } else {

                    message = object.getString("error");
                    return false;
                }


            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            progressDialog.destroyDialog();

            if (aBoolean != null) {
                if (aBoolean) {

                    hName.setText(hname);

                    // The stored address holds both street lines separated by a pipe
                    int index = hstreet1.indexOf("|");

                    // For example, "12 Main St|Suite 4" puts "12 Main St" in line one and "Suite
                    // 4" in line two; only the first pipe splits, and text without a pipe goes
                    // whole into line one.
                    if (index != -1 && index < hstreet1.length()) {

                        String h1 = hstreet1.substring(0, index);
                        String h2 = hstreet1.substring(index + 1);
                        hStreet1.setText(h1);
                        hStreet2.setText(h2);
                    } else {
                        hStreet1.setText(hstreet1);
                    }

                    hTown.setText(htown);
                    spSpinner.setSelection(Utils.getElementPositionInArray(StringArrays.SPECIALITY, specialty));
                    pSpinner.setSelection(Utils.getElementPositionInArray(StringArrays.POSITION, position));

                    // This country position both selects the country and picks the matching state
                    // list from STATES.
                    int pos = Utils.getElementPositionInArray(StringArrays.COUNTRIES_WITH_STATES, country);
                    cSpinner.setSelection(pos);

                    String[] data = StringArrays.STATES[pos].split("\\|");
                    // Because state now holds the loaded value, the country listener also
                    // reselects it when it installs this country's list.
                    sSpinner.setSelection(Utils.getElementPositionInArray(data, state));


                } else {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), "Oops...an Error Occurred. Please Try again", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
