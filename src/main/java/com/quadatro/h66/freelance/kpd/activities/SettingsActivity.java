/*
 * Runs a settings screen for the signed-in user with three jobs: a checkbox that stores a
 * push-enable flag in the default shared preferences, a change-password flow, and logout. The
 * password flow runs in order: changePassword shows the dialog, attemptChangePassword validates
 * the fields, and the ChangePassword task posts the passwords to a reset endpoint and reports the
 * server's message. Logout wipes cached holders, stored notifications and preferences, re-seeds a
 * few flags, notifies the server through Logout when an FCM token exists, and moves to sign-in.
 * The user record fetched in onCreate is what ChangePassword sends.
 */
package com.quadatro.h66.freelance.kpd.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.codecamp.libs.RestClient;
import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.holders.LeaderBoardItemHolder;
import com.quadatro.h66.freelance.kpd.holders.LoungeTopicHolder;
import com.quadatro.h66.freelance.kpd.holders.MyAnswersHolder;
import com.quadatro.h66.freelance.kpd.holders.NotificationHolder;
import com.quadatro.h66.freelance.kpd.holders.QuestionHolder;
import com.quadatro.h66.freelance.kpd.models.Notifications;
import com.quadatro.h66.freelance.kpd.models.User;
import com.quadatro.h66.freelance.kpd.utils.Utils;
import com.quadatro.h66.freelance.kpd.widgets.CustomProgressDialog;

import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {

    private static final String TAG = SettingsActivity.class.getSimpleName();
    private User user;
    private LinearLayout rootView;
    /**
     * Created in onCreate, shown by ChangePassword before the request and destroyed after it only
     * while the activity is not finishing.
     */
    public CustomProgressDialog progressDialog;
    private SharedPreferences preferences;
    /**
     * One editor kept for the checkbox listener, which writes and applies on every toggle.
     */
    private SharedPreferences.Editor edit;
    /**
     * Holds the latest change-password task so a new submission can cancel one that is still
     * running.
     */
    private ChangePassword changePassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        rootView = (LinearLayout) findViewById(R.id.rootView);
        user = Utils.getUserRecord();
        progressDialog = new CustomProgressDialog(this, "Changing Your Password...", true);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        edit = preferences.edit();

        CheckBox cb = (CheckBox) findViewById(R.id.checkBox);
        // Defaults to true, so a missing key means push is enabled.
        cb.setChecked(preferences.getBoolean("push_enable", true));
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    edit.putBoolean("push_enable", true);
                } else {
                    edit.putBoolean("push_enable", false);
                }
                edit.apply();
            }
        });
    }

    /**
     * Checks the fields in order and stops at the first failure, so each submit shows at most one
     * toast. For example, old "a", new "b" and confirm "c" pass the empty checks, hit the mismatch
     * toast and start no task.
     */
    public void attemptChangePassword(String pass, String nPass, String cPass) {
        boolean cancel = false;
        if(TextUtils.isEmpty(pass)) {
            cancel = true;
            Toast.makeText(SettingsActivity.this, "Password cannot be empty", Toast.LENGTH_SHORT).show();
        }
        else if(TextUtils.isEmpty(nPass)) {
            cancel = true;
            Toast.makeText(SettingsActivity.this, "New Password cannot be empty", Toast.LENGTH_SHORT).show();
        }
        else if(TextUtils.isEmpty(cPass)) {
            cancel = true;
            Toast.makeText(SettingsActivity.this, "Confirm Password cannot be empty", Toast.LENGTH_SHORT).show();
        }
        else if(!TextUtils.equals(nPass, cPass)) {
            Toast.makeText(SettingsActivity.this, "Password and Confirm Password fields do not match", Toast.LENGTH_SHORT).show();
            cancel = true;
        }

        if(!cancel) {
            if(changePassword != null) {
                // cancel(true) interrupts the old request, and AsyncTask then skips that task's
                // onPostExecute, so its result never reaches the UI.
                if(changePassword.getStatus() == AsyncTask.Status.RUNNING) {
                    changePassword.cancel(true);
                }
            }
            changePassword = new ChangePassword();
            // Passes the confirm value as the new password, which by this point equals nPass.
            changePassword.execute(pass, cPass);
        }
    }

    public void changePassword(View v) {
        // Inflated with no parent because the dialog supplies the container through setView.
        View view = getLayoutInflater().inflate(R.layout.fragment_change_password, null);
        final EditText oPass = (EditText) view.findViewById(R.id.oldPassword);
        final EditText nPass = (EditText) view.findViewById(R.id.newPassword);
        final EditText cPass = (EditText) view.findViewById(R.id.confirmNewPassword);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Change Password")
                .setView(view)
                .setPositiveButton("SEND", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog dismisses on SEND before validation, so a failed check leaves
                        // only the toast and the user must reopen the dialog.
                        attemptChangePassword(oPass.getText().toString(), nPass.getText().toString(), cPass.getText().toString());
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        // Skips showing the dialog once the activity is finishing, so no window is attached to an
        // activity that is going away.
        if (!isFinishing()){
            alert.show();
            // getButton only returns the button after show(), so the styling must come after it.
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
        }
    }

    public void logOut(View v) {
        QuestionHolder.clearAll();
        LeaderBoardItemHolder.clearAll();
        LoungeTopicHolder.clearAll();
        MyAnswersHolder.clearAll();
        NotificationHolder.clearAll();

        User user = Utils.getUserRecord();
        // The access token is captured here because user.resetUser() runs later and the logout
        // request still needs the token.
        String access_token = user.accessToken;
        Notifications.listAll(Notifications.class);
        Notifications.deleteAll(Notifications.class);
        // The FCM token is read before the preferences are cleared so it can be written back.
        String FCM_Token = preferences.getString("fcm_token", "");
        SharedPreferences.Editor edit = preferences.edit();
        // The wipe is applied at once, and the flag puts that follow stay pending on this editor
        // until one of the later apply() calls.
        edit.clear().apply();
        edit.putBoolean("db_created", true);
        edit.putBoolean("show_tutorials", false);
        edit.putBoolean("hide_answer_disclaimer", true);
        edit.putBoolean("confirm_if_doctor", false);

        // With no stored token, the server is not told and no topics are unsubscribed, and only
        // the re-seeded flags are saved.
        if(!FCM_Token.equals("")) {
            edit.putString("fcm_token", FCM_Token);
            edit.apply();
            Utils.unsubscribeTopics(Utils.getFCMTopics());
            // Fire-and-forget: Logout has no onPostExecute, so its result is never read.
            new Logout().execute(FCM_Token, access_token);
        }
        else {
            edit.apply();
        }
        user.resetUser();

        // Sent with the ACTION_LOGOUT action so any receiver registered for it can react before
        // the sign-in screen starts.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(MainActivity.ACTION_LOGOUT);
        sendBroadcast(broadcastIntent);
        Intent intent = new Intent(this, SignInActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the menu has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the FCM and access tokens to the logout endpoint. It returns the response's boolean
     * "status", or null on any exception, such as a network failure, malformed JSON or a missing
     * key.
     */
    public class Logout extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // The two tokens arrive in the order execute() passes them: FCM token first, access
            // token second.
            RestClient restClient = new RestClient("https://api.app.example/2/user/logout");
            restClient.AddParam("fcm_token", strings[0]);
            restClient.AddParam("access_token", strings[1]);
            Boolean b;
            try {
                restClient.Execute(RestClient.RequestMethod.POST);
                JSONObject jsonObject = new JSONObject(restClient.getResponse());
                Log.d(TAG, jsonObject.toString());
                boolean status = jsonObject.getBoolean("status");
                if(status) {
                    b = true;
                }
                else {
                    b = false;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                b = null;
            }
            return b;
        }
    }

    /**
     * Sends the email, current password, new password and access token to the reset endpoint. The
     * message field carries the server's text from the background step to onPostExecute.
     */
    public class ChangePassword extends AsyncTask<String, Void, Boolean>
    {
        RestClient restClient;
        String message;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.showDialog();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            restClient = new RestClient("https://api.app.example/2/user/reset");
            // Uses the user record fetched in onCreate, not a fresh read.
            restClient.AddParam("email", user.email);
            restClient.AddParam("current_password", params[0]);
            restClient.AddParam("new_password", params[1]);
            restClient.AddParam("access_token", user.accessToken);
            Boolean b;
            try {
                restClient.Execute(RestClient.RequestMethod.POST);
                JSONObject jsonObject = new JSONObject(restClient.getResponse());
                boolean status = jsonObject.getBoolean("status");
                if(status) {
                    b = true;
                    // On success the text comes from "msg". If that key is absent, getString
                    // throws, the catch sets the result to null and the generic error toast is
                    // shown.
                    message = jsonObject.getString("msg");
                }
                else {
                    b = false;
                    // On failure the text comes from "error", with the same null fallback when the
                    // key is absent.
                    message = jsonObject.getString("error");
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                b = null;
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            // The dialog is only torn down while the activity is still alive.
            if (!isFinishing()){
                progressDialog.destroyDialog();
            }
            // There are three outcomes: null means the request or parsing failed, true shows the
            // server message in a dismissible snackbar, and false shows it in a toast.
            if(aBoolean != null) {
                if(aBoolean) {
                    final Snackbar snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG);
                    snackbar.setAction("DISMISS", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            snackbar.dismiss();
                        }
                    });
                    snackbar.show();
                }
                else {
                    Toast.makeText(SettingsActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }
            else {
                Toast.makeText(SettingsActivity.this, "Oops...an Error Occurred. Please Try again", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
