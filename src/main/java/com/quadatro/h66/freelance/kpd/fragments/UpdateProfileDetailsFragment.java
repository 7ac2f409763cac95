/*
 * Loads the stored user record into an editable profile form and posts the edited values to a
 * profile endpoint. onCreateView fills the fields, builds country labels from two index-aligned
 * arrays, and splits the stored phone number into its calling code and national digits. The update
 * button runs checkParams, which validates the fields in order and turns the phone into E.164
 * before starting the UpdateDetails task. On success, that task writes the values back into the
 * shared user record, saves it, updates the country subscription and calls the host once the
 * dialog is dismissed. The spinner listener, the validation and the task all share the country and
 * countryCode fields.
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
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.codecamp.libs.RestClient;
import com.gc.materialdesign.views.ButtonRectangle;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.models.User;
import com.quadatro.h66.freelance.kpd.utils.StringArrays;
import com.quadatro.h66.freelance.kpd.utils.Utils;
import com.quadatro.h66.freelance.kpd.widgets.CustomProgressDialog;
import com.quadatro.h66.freelance.kpd.widgets.SpinnerTextView;

import org.json.JSONObject;

public class UpdateProfileDetailsFragment extends Fragment {

    private static final String TAG = UpdateProfileDetailsFragment.class.getSimpleName();
    private User user;
    private OnFragmentInteractionListener mListener;
    private EditText fnameET, lnameET, phoneET, mdcnET;
    private SpinnerTextView codeSpinner;
    private Spinner ncSpinner, msSpinner;
    /**
     * Region code used as the default region when parsing the typed phone. It is set from the
     * stored number's region in onCreateView and replaced whenever a country is picked.
     */
    private String countryCode;
    private CustomProgressDialog progressDialog;
    /**
     * Holds the latest save task, so a new click can cancel one that is still running.
     */
    private UpdateDetails updateDetails;
    private PhoneNumberUtil phoneNumberUtil;
    /**
     * Country name sent with the update. It starts as the stored user's country and follows
     * spinner picks, so the task reads whatever it holds when it runs.
     */
    private String country;

    /**
     * The arguments bundle stays empty; all data comes from Utils.getUserRecord in onCreate.
     */
    public static UpdateProfileDetailsFragment newInstance() {
        UpdateProfileDetailsFragment fragment = new UpdateProfileDetailsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The record is read in onCreate, before onCreateView uses its fields.
        user = Utils.getUserRecord();
        country = user.country;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.layout_update_profile_details, container, false);
        phoneNumberUtil = PhoneNumberUtil.getInstance();
        mdcnET = (EditText) rootView.findViewById(R.id.mdcn);
        phoneET = (EditText) rootView.findViewById(R.id.phoneNumberEditText);
        codeSpinner = (SpinnerTextView) rootView.findViewById(R.id.countrySpinner);
        fnameET = (EditText) rootView.findViewById(R.id.firstNameEditText);
        lnameET = (EditText) rootView.findViewById(R.id.lastNameEditText);
        ncSpinner = (Spinner) rootView.findViewById(R.id.noOfChildren);
        msSpinner = (Spinner) rootView.findViewById(R.id.maritalStatus);

        fnameET.setText(user.firstName);
        lnameET.setText(user.lastName);

        //set phone number and country code
        String[] cCodes = new String[StringArrays.COUNTRIES.length];
        // Each label joins COUNTRIES[i] with the calling code of COUNTRY_CODES[i]. For example, a
        // region with calling code 44 gives "Name(44)". A result of 0 means the library has no
        // code for that region, so the bare name is used. Because the arrays share indexes, a
        // spinner position later indexes both.
        for (int i = 0; i < cCodes.length; i++) {
            if (i < StringArrays.COUNTRY_CODES.length) {
                int code = phoneNumberUtil.getCountryCodeForRegion(StringArrays.COUNTRY_CODES[i]);
                String country = StringArrays.COUNTRIES[i];
                if (code != 0) {
                    cCodes[i] = country + "(" + code + ")";
                } else {
                    cCodes[i] = country;
                }
            }
        }
        codeSpinner.setEntries(cCodes);
        codeSpinner.setListener(new SpinnerTextView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                // The position read from the spinner indexes both arrays, which keeps countryCode
                // and country in step.
                int index = codeSpinner.getSelectedItemPosition();
                if (index < StringArrays.COUNTRY_CODES.length) {
                    countryCode = StringArrays.COUNTRY_CODES[index];
                    country = StringArrays.COUNTRIES[index];
                    // The example number only drives the hint and the "+code" text. When the
                    // library has none for the region, neither changes, though countryCode and
                    // country have already been replaced.
                    Phonenumber.PhoneNumber hintNumber = phoneNumberUtil.getExampleNumber(countryCode);
                    if (hintNumber != null) {
                        phoneET.setHint(phoneNumberUtil.format(hintNumber, PhoneNumberUtil.PhoneNumberFormat.E164));
                        codeSpinner.setText("+" + phoneNumberUtil.getCountryCodeForRegion(countryCode));
                    }
                }
            }
        });

        // Parse numbers into national format
        try {
            Log.d(TAG, user.phoneNumber);
            // Parsing with an empty default region works only when the stored number starts with +
            // and a calling code. For example, a number beginning +234 gives code 234 and the rest
            // as the national number. On failure the phone fields stay blank and countryCode keeps
            // its earlier value.
            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(user.phoneNumber, "");
            codeSpinner.setText("+" + phoneNumber.getCountryCode());
            countryCode = phoneNumberUtil.getRegionCodeForNumber(phoneNumber);
            phoneET.setText(String.valueOf(phoneNumber.getNationalNumber()));
        } catch (NumberParseException e) {
            e.printStackTrace();
        }
        // Set NO of Childs
        if (user.nChildren.equals("5+")) {
            ncSpinner.setSelection(6);
        } else {
            ncSpinner.setSelection(Integer.parseInt(user.nChildren) + 1);
        }
        mdcnET.setText(user.mdcn);
        // Utils maps the stored marital status text to its spinner position.
        msSpinner.setSelection(Utils.getMaritalStatusId(user.maritalStatus));
        // Update Button
        ButtonRectangle updateBtn = (ButtonRectangle) rootView.findViewById(R.id.update);

        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkParams();
            }
        });
        return rootView;
    }

    /**
     * Fields are checked in a fixed order, and the check stops at the first failure, so only one
     * error shows at a time. Spinner failures use a toast and leave focusView null, so nothing is
     * focused for them.
     */
    public void checkParams() {
        boolean cancel = false;
        View focusView = null;
        String fname = fnameET.getText().toString();
        String lname = lnameET.getText().toString();
        String phone = phoneET.getText().toString();
        String mdcn = mdcnET.getText().toString();
        String nc = (String) ncSpinner.getSelectedItem();
        String ms = (String) msSpinner.getSelectedItem();

        // Validate all Fields
        if (TextUtils.isEmpty(fname)) {
            cancel = true;
            focusView = fnameET;
            fnameET.setError("Required");
        } else if (TextUtils.isEmpty(lname)) {
            cancel = true;
            focusView = lnameET;
            lnameET.setError("Required");
        } else if (nc.equals(ncSpinner.getItemAtPosition(0).toString())) {
            cancel = true;
            Toast.makeText(getActivity(), "Please select your appropriate Number of children", Toast.LENGTH_LONG).show();
        } else if (ms.equals(msSpinner.getItemAtPosition(0).toString())) {
            cancel = true;
            Toast.makeText(getActivity(), "Please provide your Marital Status", Toast.LENGTH_LONG).show();
        } else if (TextUtils.isEmpty(phone)) {
            cancel = true;
            focusView = phoneET;
            phoneET.setError("Something seems to be wrong with your phone number");
        } else {
            try {
                // countryCode starts as the stored number's region, and a country picked in the
                // spinner replaces it.
                Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(phone, countryCode);
                if (phoneNumberUtil.isValidNumber(phoneNumber)) {
                    // The value sent is the E.164 form, a + followed by the calling code and
                    // national digits with no spaces, whatever spacing the user typed.
                    phone = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                } else {
                    cancel = true;
                    focusView = phoneET;
                    phoneET.setError("Something seems to be wrong with your phone number");
                }
            } catch (NumberParseException e) {
                e.printStackTrace();
                cancel = true;
                focusView = phoneET;
                phoneET.setError("Something seems to be wrong with your phone number");
            }
        }

        if (cancel) {
            if (focusView != null) {
                focusView.requestFocus();
            }
        } else {
            // A running save is cancelled before a new one starts. The cancelled task then gets
            // onCancelled instead of onPostExecute, so it does not write back.
            if (updateDetails != null) {
                if (updateDetails.getStatus() == AsyncTask.Status.RUNNING) {
                    updateDetails.cancel(true);
                }
            }
            updateDetails = new UpdateDetails();
            // The argument order is the index contract for doInBackground and onPostExecute: 0
            // first name, 1 last name, 2 phone, 3 marital status, 4 children, 5 mdcn, 6 country.
            updateDetails.execute(fname, lname, phone, ms, nc, mdcn, country);
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener. Otherwise attaching fails with a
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
        // Cleared here so that a dismiss after detaching does nothing, because the dialog click
        // checks for null.
        mListener = null;
    }

    @Override
    public void onDestroy() {
        // An update still running goes on and saves its result, but its progress dialog goes
        // with the screen.
        if (progressDialog != null) {
            progressDialog.destroyDialog();
        }
        super.onDestroy();
    }

    public interface OnFragmentInteractionListener {

        public void onFragmentInteraction();
    }

    class UpdateDetails extends AsyncTask<String, Void, Boolean> {

        /**
         * message is set in the background and read on the UI thread. values keeps the submitted
         * params for the write-back.
         */
        private String message, oldCountry;
        private String[] values;

        @Override
        protected void onPreExecute() {
            // Show the progressDialog
            progressDialog = new CustomProgressDialog(getActivity(),
                    "Updating...Please wait..", true);
            // Shown on the UI thread before doInBackground starts.
            progressDialog.showDialog();

            // The previous country is captured before the save so updateSubscription receives both
            // old and new values. oldCountry stays null if the user had none.
            if (user.country != null)
                oldCountry = user.country;

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            RestClient restClient = new RestClient("https://api.health-portal.example/2/doctors/profile");
            values = params;
            // The request is authenticated with the stored user's access token.
            restClient.AddParam("access_token", user.accessToken);
            restClient.AddParam("first_name", params[0]);
            restClient.AddParam("last_name", params[1]);
            restClient.AddParam("phone_number", params[2]);
            // Only the first character of the marital status text is sent. For example, "Single"
            // is sent as "S".
            restClient.AddParam("marital_status", String.valueOf(params[3].charAt(0)));
            restClient.AddParam("no_of_children", params[4]);
            // The mdcn parameter is left out when the field is empty.
            if (!params[5].equals(""))
                restClient.AddParam("mdcn", params[5]);

            // This reads the fragment field, not params[6]. It holds the stored country until a
            // country is picked, and stays null when neither is there.
            if (country != null && !country.equals(""))
                restClient.AddParam("country", country);


            // The result has three states. true means the server reported status true. false means
            // it reported false, and its error text goes to message. null means an exception was
            // thrown, covering network, response and JSON failures alike.
            Boolean success;
            try {
                restClient.Execute(RestClient.RequestMethod.POST);
                JSONObject jsonObject = new JSONObject(restClient.getResponse());
                // A response without a boolean status throws here, and the catch turns that into
                // null.
                if (jsonObject.getBoolean("status")) {
                    message = "Update Successful";
                    success = true;
                } else {
                    message = jsonObject.getString("error");
                    success = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                success = null;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Dismiss the progressDialog
            progressDialog.destroyDialog();

            // Only a true result changes the user record; false and null just show a toast.
            if (result != null) {
                if (result) {
                    // The record takes the submitted values, so it matches what the server
                    // accepted. Marital status keeps its full text here, although only its first
                    // character was sent.
                    user.firstName = values[0];
                    user.lastName = values[1];
                    user.phoneNumber = values[2];
                    user.maritalStatus = values[3];
                    user.nChildren = values[4];
                    user.mdcn = values[5];

                    if (country != null)
                        user.country = country;

                    // Saving happens before the alert, so the record persists even if the screen
                    // is gone.
                    user.save();

                    // Receives the country captured before the request and the current one. The
                    // two are equal when no new country was picked.
                    Utils.updateSubscription(oldCountry, country);

                    // Show AlertDialog, unless the user has left the screen meanwhile
                    if (getActivity() != null) {
                        new AlertDialog.Builder(getActivity())
                                .setMessage(message)
                                .setPositiveButton("DISMISS", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (mListener != null)
                                            mListener.onFragmentInteraction();
                                    }
                                }).show();
                    }

                } else if (getActivity() != null) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            } else if (getActivity() != null) {
                Toast.makeText(getActivity(),
                        "Oops...an Error Occurred. Please Try again", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
