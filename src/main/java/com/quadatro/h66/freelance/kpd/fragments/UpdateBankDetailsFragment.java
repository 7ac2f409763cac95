/*
 * Lets the user view and change the bank account details stored on the server. onCreateView fills
 * the two spinners from StringArrays, disables the update button and starts GetBankDetails. That
 * task's background GET writes bankID, accName, accNumber and accTypeID, and its onPostExecute
 * copies them into the fields and spinners and enables the button. Pressing update runs
 * checkParams, which reads the views back into the same four fields and starts UpdateBankDetails
 * to POST them. Both tasks share one progressDialog field, and after a successful update the host
 * activity is told through OnFragmentInteractionListener once the confirmation is dismissed.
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
import android.widget.Spinner;
import android.widget.Toast;

import com.codecamp.libs.RestClient;
import com.gc.materialdesign.views.ButtonRectangle;
import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.models.User;
import com.quadatro.h66.freelance.kpd.utils.StringArrays;
import com.quadatro.h66.freelance.kpd.utils.Utils;
import com.quadatro.h66.freelance.kpd.widgets.CustomProgressDialog;

import org.json.JSONObject;

public class UpdateBankDetailsFragment extends Fragment {

    private static final String TAG = UpdateBankDetailsFragment.class.getSimpleName();

    private User user;

    /**
     * Shared between the background load, which fills them from the server, and checkParams, which
     * refills them from the views before an update. bankID and accTypeID hold decimal ids as
     * strings.
     */
    private String accName, accNumber, bankID, accTypeID;

    private OnFragmentInteractionListener mListener;

    private ButtonRectangle updateBtn;

    /**
     * One dialog field serves both tasks. Each onPreExecute replaces it with a new dialog, and
     * each onPostExecute dismisses whichever dialog is stored here at that moment.
     */
    private CustomProgressDialog progressDialog;

    private EditText accNameET, accNumberET;

    private Spinner bankSpinner, accTypeSpinner;

    /**
     * At most one task of each kind is tracked; starting another cancels a running one first.
     */
    private UpdateBankDetails updateBankDetails;

    private GetBankDetails getBankDetails;

    public UpdateBankDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * The bundle is left empty, and no argument is ever read back.
     */
    public static UpdateBankDetailsFragment newInstance() {
        UpdateBankDetailsFragment fragment = new UpdateBankDetailsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user record supplies the access token for both requests.
        user = Utils.getUserRecord();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(
                R.layout.layout_update_bank_details, container, false);
        accNameET = (EditText) rootView.findViewById(R.id.accountName);
        accNumberET = (EditText) rootView.findViewById(R.id.accountNumber);
        bankSpinner = (Spinner) rootView.findViewById(R.id.bankSpinner);
        accTypeSpinner = (Spinner) rootView.findViewById(R.id.accountTypeSpinner);
        // Spinner order carries meaning. The selected account type position plus one is sent as
        // its id, and loaded ids minus one choose the position in both spinners.
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, StringArrays.BANK_ACCOUNT_TYPES);
        accTypeSpinner.setAdapter(adapter1);
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, StringArrays.BANKS);
        bankSpinner.setAdapter(adapter2);
        if (getBankDetails != null
                && getBankDetails.getStatus() == GetBankDetails.Status.RUNNING) {
            getBankDetails.cancel(true);
            progressDialog.destroyDialog();
        }
        // Loading starts on every view creation, and a load that is still running is cancelled
        // first, its progress dialog dismissed as its onPostExecute will not run.
        getBankDetails = new GetBankDetails();
        getBankDetails.execute();
        updateBtn = (ButtonRectangle) rootView.findViewById(R.id.update);
        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkParams();
            }
        });
        // Kept disabled until GetBankDetails finishes, so checkParams cannot run while the load is
        // still writing the shared fields.
        updateBtn.setEnabled(false);
        return rootView;
    }

    /**
     * Reads the form into the shared fields, validates it, and starts an update only when no field
     * was flagged. The bank id comes from looking up the selected bank's display name in
     * BANK_VALUES. The account type id is its position plus one, so the first entry gives "1". The
     * checks stop at the first empty text field, which gets the error and the focus.
     */
    public void checkParams() {
        boolean cancel = false;
        View focusView = null;
        accName = accNameET.getText().toString();
        accNumber = accNumberET.getText().toString();
        bankID = StringArrays.BANK_VALUES.get(bankSpinner.getSelectedItem().toString());
        accTypeID = String.valueOf(accTypeSpinner.getSelectedItemPosition()+1);
        if (TextUtils.isEmpty(accName)) {
            focusView = accNameET;
            accNameET.setError("Required");
            cancel = true;
        } else if (TextUtils.isEmpty(accNumber)) {
            focusView = accNumberET;
            accNumberET.setError("Required");
            cancel = true;
        } else if (bankSpinner.getSelectedItemPosition() == Spinner.INVALID_POSITION) {
            //Spinner ensures you have selected something by default
            Toast.makeText(getActivity(), "Please select a bank", Toast.LENGTH_SHORT).show();
        }
        // When a field is flagged, no request is sent. Otherwise any running update is cancelled
        // and a new one receives the four values in the order doInBackground reads them: bank id,
        // name, number, type id.
        if (cancel) {
            if (focusView != null) {
                focusView.requestFocus();
            }
        } else {
            if (updateBankDetails != null
                    && updateBankDetails.getStatus() == UpdateBankDetails.Status.RUNNING) {
                updateBankDetails.cancel(true);
            }
            updateBankDetails = new UpdateBankDetails();
            updateBankDetails.execute(bankID, accName, accNumber, accTypeID);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast also checks that the host activity implements the listener; if it does not,
            // attaching fails at once.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the success alert's button skips the callback once the fragment is
        // detached.
        mListener = null;
    }

    @Override
    public void onDestroy() {
        if (updateBankDetails != null
                && updateBankDetails.getStatus() == UpdateBankDetails.Status.RUNNING) {
            updateBankDetails.cancel(true);
        }
        if (getBankDetails != null
                && getBankDetails.getStatus() == GetBankDetails.Status.RUNNING) {
            getBankDetails.cancel(true);
        }
        // A cancelled task skips onPostExecute, so the dialog it showed is dismissed here.
        if (progressDialog != null) {
            progressDialog.destroyDialog();
        }
        super.onDestroy();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction();
    }

    /**
     * Posts the form values; params must hold bank id, account name, account number and account
     * type id, in that order. Returns true when status is true, false with the server's error
     * text, or null on any exception.
     */
    class UpdateBankDetails extends AsyncTask<String, Void, Boolean> {

        private String message;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new CustomProgressDialog(getActivity(), "Updating...Please wait...", false);
            progressDialog.showDialog();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean result;
            RestClient restClient = new RestClient(
                    "https://api.backend.example/2/doctors/bank-details");
            restClient.AddParam("access_token", user.accessToken);
            restClient.AddParam("bank_id", params[0]);
            restClient.AddParam("account_name", params[1]);
            restClient.AddParam("account_number", params[2]);
            restClient.AddParam("account_type_id", params[3]);
            try {
                restClient.Execute(RestClient.RequestMethod.POST);
                JSONObject jsonObject = new JSONObject(restClient.getResponse());
                Log.d(TAG, jsonObject.toString());
                // message is set on both branches so that onPostExecute can show it. On an
                // exception it stays null and a fixed text is shown instead.
                if (jsonObject.getBoolean("status")) {
                    result = true;
                    message = "Bank details updated successfully";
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
            progressDialog.destroyDialog();
            if (aBoolean != null) {
                if (aBoolean) {
                    // The host is notified only when the user dismisses the success alert, not
                    // when the request completes.
                    new AlertDialog.Builder(getActivity())
                            .setMessage(message)
                            .setPositiveButton("DISMISS", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mListener != null) {
                                        mListener.onFragmentInteraction();
                                    }
                                }
                            }).show();
                } else {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(),
                        "Oops...an Error Occurred. Please Try again",
                        Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * Loads the saved details with a GET that carries only the access token. On success it writes
     * the four shared fields on the background thread, and AsyncTask makes those writes visible to
     * onPostExecute, which reads them first.
     */
    class GetBankDetails extends AsyncTask<String, Void, Boolean> {

        private String message;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new CustomProgressDialog(getActivity(), "Loading...Please wait...", false);
            progressDialog.showDialog();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean result;
            RestClient restClient = new RestClient(
                    "https://api.backend.example/2/doctors/bank-details");
            restClient.AddParam("access_token", user.accessToken);
            try {
                restClient.Execute(RestClient.RequestMethod.GET);
                JSONObject jsonObject = new JSONObject(restClient.getResponse());
                // The response carries the account details, so only the status is logged
                Log.d(TAG, "status=" + jsonObject.optBoolean("status"));
                if (jsonObject.getBoolean("status")) {
                    result = true;
                    // If any of these keys is missing, or an id is not an integer, the call throws
                    // and the result becomes null, so nothing is copied into the views.
                    JSONObject bankObj = jsonObject.getJSONObject("bank_details");
                    bankID = String.valueOf(bankObj.getInt("bank_id"));
                    accName = bankObj.getString("bank_account_name");
                    accNumber = bankObj.getString("bank_account_number");
                    accTypeID = String.valueOf(bankObj.getInt("bank_account_type_id"));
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
            progressDialog.destroyDialog();
            // Enabled on every outcome, so an update can be sent even after a failed load.
            updateBtn.setEnabled(true);
            if (aBoolean != null) {
                if (aBoolean) {
                    accNameET.setText(accName);
                    accNumberET.setText(accNumber);
                    // Ids map to positions by subtracting one: bank_id 3 selects the entry at
                    // position 2. This relies on the BANKS list being ordered by id from 1,
                    // whereas checkParams finds the bank id by name through BANK_VALUES.
                    bankSpinner.setSelection(Integer.parseInt(bankID)-1);
                    accTypeSpinner.setSelection(Integer.parseInt(accTypeID)-1);
                } else {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(),
                        "Oops...an Error Occurred. Please Try again",
                        Toast.LENGTH_SHORT).show();

            }
        }
    }

}
