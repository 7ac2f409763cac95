/*
 * Runs a five-page sign-up wizard in a pager that cannot be swiped, with one fragment per page.
 * The Next and Previous handlers move it one page at a time and keep the step indicators, step
 * title and number, and button labels in step with PAGE_NO. Each page's fields are checked and
 * merged into the shared params map when the user leaves it, and that map and PAGE_NO survive
 * recreation through the saved state. On the last page Next asks the user to accept the terms,
 * then the SignUp task posts params as a multipart request, stores the returned user record and
 * opens the not-verified screen.
 */
package com.quadatro.h66.freelance.kpd.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.codecamp.libs.RestClient;
import com.gc.materialdesign.views.ButtonFlat;
import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.fragments.BaseSignUpFragment;
import com.quadatro.h66.freelance.kpd.fragments.SignUpFragment1;
import com.quadatro.h66.freelance.kpd.fragments.SignUpFragment2;
import com.quadatro.h66.freelance.kpd.fragments.SignUpFragment3;
import com.quadatro.h66.freelance.kpd.fragments.SignUpFragment4;
import com.quadatro.h66.freelance.kpd.fragments.SignUpFragment5;
import com.quadatro.h66.freelance.kpd.models.User;
import com.quadatro.h66.freelance.kpd.utils.Utils;
import com.quadatro.h66.freelance.kpd.widgets.CustomProgressDialog;
import com.quadatro.h66.freelance.kpd.widgets.NonSwipeableViewPager;
import com.quadatro.h66.freelance.kpd.widgets.ViewPagerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class SignUpActivity extends AppCompatActivity {

    /**
     * The five page fragments in wizard order; index i is pager item i and indicator i, and
     * incompleteForm and updateParams cast each one to BaseSignUpFragment.
     */
    private List<Fragment> fragments;
    private NonSwipeableViewPager pager;
    /**
     * Index of the visible page, from 0 to 4. The pager, the indicator and both title arrays read
     * it, so all of them must change together. It is kept across a recreation, as the pager keeps
     * its page.
     */
    private int PAGE_NO = 0; //////INIT TO ZERO
    /**
     * One step indicator per page, filled by setUpIndicatorArray; index 0 is never changed by this
     * activity, while indices 1 to PAGE_NO are drawn active.
     */
    private ImageButton[] indicatorArray = new ImageButton[5];
    private TextView stepTitle;
    private TextView stepNumber;
    /**
     * All fields gathered so far, keyed by the request parameter names that SignUp reads; as a
     * HashMap it can go into the saved-state Bundle as a Serializable.
     */
    private HashMap<String, String> params = new HashMap<>();
    private ButtonFlat nextButton;
    private ButtonFlat prevButton;
    /**
     * Both arrays are indexed by PAGE_NO, so each needs exactly five entries, one per fragment.
     */
    public final String[] SIGNUP_STEP_COUNT_ARRAY = {"Step 1", "Step 2", "Step 3", "Step 4", "Step 5"};
    public final String[] SIGNUP_STEP_INDICATOR_ARRAY = {"Please Provide Your Basic Details", "We would like to know a little more about you", "Please provide your qualification details", "You're almost done, just one more page to go", "Finally!! Now we just need that awesome Doctor smile of yours."};
    private CustomProgressDialog progressDialog;
    private SharedPreferences pref;
    private User user;
    /**
     * The running or last sign-up request, kept so a repeated submit or onDestroy can cancel one
     * that is still running.
     */
    private SignUp signUp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        // Indicators must be looked up before the restore loop below touches them.
        setUpIndicatorArray();
        if (savedInstanceState != null) {
            PAGE_NO = savedInstanceState.getInt("page_no");
            params = (HashMap<String, String>) savedInstanceState.getSerializable("params");
            // Rebuilds the indicator state after recreation: with PAGE_NO 2, indicators 1 and 2
            // are set active and index 0 keeps its layout drawable.
            for (int i = 1; i <= PAGE_NO; i++)
                indicatorArray[i].setBackgroundResource(R.drawable.ic_step_indicator_active_24dp);
        }
        progressDialog = new CustomProgressDialog(this, "Loading...please wait", false);
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        user = Utils.getUserRecord();
        nextButton = (ButtonFlat) findViewById(R.id.next);
        prevButton = (ButtonFlat) findViewById(R.id.previous);
        stepTitle = (TextView) findViewById(R.id.stepDescription);
        stepNumber = (TextView) findViewById(R.id.stepNumber);
        stepTitle.setText(SIGNUP_STEP_INDICATOR_ARRAY[PAGE_NO]);
        stepNumber.setText(SIGNUP_STEP_COUNT_ARRAY[PAGE_NO]);
        fragments = getFragments();
        // After a recreation the pager shows the pages the fragment manager restored, so those
        // stand in for the new ones of the same class.
        for (Fragment restored : getSupportFragmentManager().getFragments())
            for (int i = 0; i < fragments.size(); i++)
                if (fragments.get(i).getClass() == restored.getClass())
                    fragments.set(i, restored);
        ViewPagerAdapter pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), fragments);
        pager = (NonSwipeableViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // Sets button visibility and label for the starting page, which after recreation may be
        // past page 0.
        checkPage();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the page and params lets onCreate put the wizard back where it was.
        outState.putInt("page_no", PAGE_NO);
        outState.putSerializable("params", params);
    }

    /**
     * Builds fresh page fragments in wizard order; onCreate swaps in restored instances of the
     * same classes.
     */
    public List<Fragment> getFragments() {
        List<Fragment> fList = new ArrayList<>();
        fList.add(SignUpFragment1.newInstance());
        fList.add(SignUpFragment2.newInstance());
        fList.add(SignUpFragment3.newInstance());
        fList.add(SignUpFragment4.newInstance());
        fList.add(SignUpFragment5.newInstance());
        return fList;
    }

    /**
     * Handler for the Next button. A page whose checkParams returns true stays put. Otherwise its
     * fields are merged into params and, on pages 0 to 3, the wizard advances: from PAGE_NO 2 it
     * moves to 3, lights indicator 3 and shows Step 4. On page 4 it asks for the terms instead of
     * advancing.
     */
    public void Next(View v) {
        if (PAGE_NO <= fragments.size() - 1) {
            if (!incompleteForm(PAGE_NO)) {
                updateParams(PAGE_NO);
                if (PAGE_NO == 4) {
                    System.err.println(params.keySet().toString());
                    new AlertDialog.Builder(this)
                            .setMessage("By clicking Submit you accept the terms and conditions of use of MedPortal For Doctors.")
                            .setPositiveButton("SUBMIT", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A task still running from an earlier tap is cancelled, so
                                    // only the newest request's result reaches onPostExecute.
                                    if (signUp != null && signUp.getStatus() == AsyncTask.Status.RUNNING) {
                                        signUp.cancel(true);
                                    }
                                    signUp = new SignUp();
                                    signUp.execute();
                                }
                            })
                            .setNegativeButton("VIEW TERMS", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the terms page without leaving the wizard; the dialog
                                    // closes, so Next has to be tapped again to submit.
                                    Intent intent = new Intent(SignUpActivity.this, WebViewActivity.class);
                                    intent.putExtra("dest", "terms");
                                    startActivity(intent);
                                }
                            })
                            .show();
                } else {
                    // The indicator, pager, title and number change together so they stay matched
                    // to PAGE_NO.
                    PAGE_NO += 1;
                    indicatorArray[PAGE_NO].setBackgroundResource(R.drawable.ic_step_indicator_active_24dp);
                    pager.setCurrentItem(PAGE_NO);
                    stepTitle.setText(SIGNUP_STEP_INDICATOR_ARRAY[PAGE_NO]);
                    stepNumber.setText(SIGNUP_STEP_COUNT_ARRAY[PAGE_NO]);
                }
            }
        }
        // Runs after every tap, even when the page was blocked, so the buttons reflect PAGE_NO.
        checkPage();
    }

    /**
     * Handler for the Previous button. The current page's fields are saved without validation
     * before leaving, so a partly filled page keeps what was typed. Its indicator is switched off
     * and the wizard moves back one page. Nothing happens on page 0.
     */
    public void Previous(View v) {
        if (PAGE_NO > 0) {
            updateParams(PAGE_NO);
            indicatorArray[PAGE_NO].setBackgroundResource(R.drawable.ic_step_indicator_inactive_24dp);
            PAGE_NO -= 1;
            pager.setCurrentItem(PAGE_NO);
            stepTitle.setText(SIGNUP_STEP_INDICATOR_ARRAY[PAGE_NO]);
            stepNumber.setText(SIGNUP_STEP_COUNT_ARRAY[PAGE_NO]);
        }
        checkPage();
    }

    /**
     * Only the default branch makes both buttons visible and resets the label, so pages 1 to 3
     * undo what pages 0 and 4 set: going from 4 back to 3 turns SUBMIT into NEXT, and leaving page
     * 0 shows Previous again.
     */
    public void checkPage() {
        switch (PAGE_NO) {
            case 0:
                prevButton.setVisibility(View.INVISIBLE);
                break;
            case 4:
                nextButton.setText("SUBMIT");
                break;
            default:
                nextButton.setVisibility(View.VISIBLE);
                prevButton.setVisibility(View.VISIBLE);
                nextButton.setText("NEXT");
                break;
        }
    }

    /**
     * True means the page's checkParams rejected its input and Next must not advance.
     */
    private boolean incompleteForm(int pageNo) {
        BaseSignUpFragment frag = (BaseSignUpFragment) fragments.get(pageNo);
        return frag.checkParams();
    }

    /**
     * Merges a page's fields into params, overwriting its earlier values, so later edits on that
     * page are picked up.
     */
    public void updateParams(int pageNo) {
        // A null map from the page is ignored and leaves params unchanged.
        HashMap<String, String> map = ((BaseSignUpFragment) fragments.get(pageNo)).getParams();
        if (map != null) {
            this.params.putAll(map);
        }
    }

    public void setUpIndicatorArray() {
        indicatorArray[0] = (ImageButton) findViewById(R.id.stepIndicator_1);
        indicatorArray[1] = (ImageButton) findViewById(R.id.stepIndicator_2);
        indicatorArray[2] = (ImageButton) findViewById(R.id.stepIndicator_3);
        indicatorArray[3] = (ImageButton) findViewById(R.id.stepIndicator_4);
        indicatorArray[4] = (ImageButton) findViewById(R.id.stepIndicator_5);
    }

    @Override
    protected void onDestroy() {
        // Cancelling keeps a still-running request from reaching onPostExecute, which would touch
        // the dialog and start an activity from a destroyed screen.
        if (signUp != null && signUp.getStatus() == AsyncTask.Status.RUNNING) {
            signUp.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Async task class to perform sign up
     */
    class SignUp extends AsyncTask<String, Void, Boolean> {

        /**
         * Error text from a response whose status is false, shown as a toast in onPostExecute.
         */
        String message;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.showDialog();
        }

        /**
         * Splits the post-graduate list into entries; see doInBackground for the format.
         */
        public String[] getPGDArray(String arr) {
            return arr.split("-");
        }

        public String[] getPGDDetails(String pdg) {
            return pdg.split("_");
        }

        @Override
        protected Boolean doInBackground(String... Params) {
            // Reads params on the worker thread. It returns true when the server reports success
            // and the user record is filled, false with message set when the server reports
            // failure, and null when the request or JSON parsing throws.
            RestClient restClient = new RestClient("https://api.medportal.example/2/doctors/sign-up");
            // SetParams
            restClient.AddParam("first_name", params.get("first_name"));
            restClient.AddParam("last_name", params.get("last_name"));
            restClient.AddParam("sex", params.get("sex"));
            restClient.AddParam("email", params.get("email"));
            restClient.AddParam("phone_number", params.get("phone_number"));
            restClient.AddParam("password", params.get("password"));
            // The referral code is sent only when non-empty; the same holds for mdcn below, and
            // country is sent only when its key is present.
            String refCode = params.get("referral_code");
            if (refCode != null && !refCode.equals("")) {
                restClient.AddParam("referral_code", refCode);
            }
            restClient.AddParam("reference_means_id", params.get("reference_means_id"));
            restClient.AddParam("date_of_birth", params.get("date_of_birth"));
            // Only the first character of the chosen marital status is sent.
            restClient.AddParam("marital_status", String.valueOf(params.get("marital_status").charAt(0)));
            restClient.AddParam("no_of_children", params.get("no_of_children"));
            restClient.AddParam("undergrad_degree_id", params.get("undergrad_degree_id"));
            restClient.AddParam("undergrad_degree_uni_name", params.get("undergrad_degree_uni_name"));
            restClient.AddParam("undergrad_degree_year", params.get("undergrad_degree_year"));
            String mdcn = params.get("mdcn");
            if (mdcn != null && !mdcn.equals("")) {
                restClient.AddParam("mdcn", mdcn);
            }
            // Post-graduate degrees arrive as entries separated by '-', each holding an id and a
            // year separated by '_'. "3_2010-5_2014" gives a count of 2, post_grad_degree_id_1 3
            // with post_grad_degree_1_year 2010, and id 5 with year 2014 as entry 2. The count is
            // the number of entries, including any without a '_', which send no id or year.
            String[] pgdArray = getPGDArray(params.get("post_grad_degrees"));
            System.err.println(Arrays.toString(pgdArray));
            restClient.AddParam("post_grad_degree_count", String.valueOf(pgdArray.length));
            for (int i = 0; i < pgdArray.length; i++) {
                String[] p = getPGDDetails(pgdArray[i]);
                if (p != null && p.length >= 2) {
                    restClient.AddParam("post_grad_degree_id_" + (i + 1), p[0]);
                    restClient.AddParam("post_grad_degree_" + (i + 1) + "_year", p[1]);
                    System.err.println(Arrays.toString(p));
                }
            }
            restClient.AddParam("hospital_name", params.get("hospital_name"));
            restClient.AddParam("hospital_address_1", params.get("hospital_address_1"));
            restClient.AddParam("hospital_address_2", params.get("hospital_address_2"));
            restClient.AddParam("hospital_town", params.get("hospital_town"));
            restClient.AddParam("hospital_country", params.get("hospital_country"));
            restClient.AddParam("hospital_state", params.get("hospital_state"));
            restClient.AddParam("specialty_id", params.get("specialty_id"));
            restClient.AddParam("position_id", params.get("position_id"));
            if (params.containsKey("country")) {
                restClient.AddParam("country", params.get("country"));
            }

            // The stored value is a local file path; the image goes as a file part of the
            // multipart POST.
            String imgUrl = params.get("profile_display_picture");
            if (imgUrl != null && !imgUrl.equals("")) {
                restClient.AddFile("profile_display_picture", new File(imgUrl), "*");
            }
            Boolean b = null;
            try {
                restClient.Execute(RestClient.RequestMethod.MultiPartPOST);
                JSONObject jsonObject = new JSONObject(restClient.getResponse());
                if (jsonObject.getBoolean("status")) {
                    JSONObject details = jsonObject.getJSONObject("details");
                    // The returned details fill the user record held by the activity before
                    // success is reported.
                    user.setupUser(details);
                    b = true;
                } else {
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
            // The dialog is closed first in all three outcomes.
            progressDialog.destroyDialog();
            if (aBoolean != null) {
                if (aBoolean) {
                    // On success both flags are saved as true, then the not-verified screen
                    // replaces this one, so Back does not return to the wizard.
                    SharedPreferences.Editor editor = pref.edit(); //get shared preferences editor
                    editor.putBoolean("logged_in", true);
                    editor.putBoolean("db_created", true);
                    editor.apply(); //save shared preferences
                    Intent intent = new Intent(SignUpActivity.this, NotVerifiedActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(SignUpActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            } else {
                // Null means the request or parsing threw, so no server message is available.
                Toast.makeText(SignUpActivity.this, "Oops...an Error Occurred. Please Try again", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
