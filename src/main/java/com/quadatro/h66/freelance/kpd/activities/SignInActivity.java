package com.quadatro.h66.freelance.kpd.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.codecamp.libs.RestClient;
import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.models.User;
import com.quadatro.h66.freelance.kpd.utils.Utils;
import com.quadatro.h66.freelance.kpd.widgets.CustomProgressDialog;

import org.json.JSONObject;

/**
 * Launcher. A signed-in user with a stored access token goes straight to MainActivity; everyone
 * else signs in with email and password.
 */
public class SignInActivity extends AppCompatActivity {

    private EditText emailET, passwordET;
    private CustomProgressDialog progressDialog;
    private SharedPreferences pref;
    private SignIn signIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        User user = Utils.getUserRecord();
        if (pref.getBoolean("logged_in", false) && !TextUtils.isEmpty(user.accessToken)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_sign_in);
        emailET = (EditText) findViewById(R.id.email);
        passwordET = (EditText) findViewById(R.id.password);
        progressDialog = new CustomProgressDialog(this, "Signing In...Please wait..", false);
    }

    public void signIn(View v) {
        String email = emailET.getText().toString().trim();
        String password = passwordET.getText().toString();
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(this, "Email cannot be empty", Toast.LENGTH_SHORT).show();
        } else if (!Utils.isValidEmail(email)) {
            Toast.makeText(this, "Please enter a valid email", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, "Password cannot be empty", Toast.LENGTH_SHORT).show();
        } else {
            if (signIn != null && signIn.getStatus() == AsyncTask.Status.RUNNING) {
                signIn.cancel(true);
            }
            signIn = new SignIn();
            signIn.execute(email, password);
        }
    }

    public void signUp(View v) {
        startActivity(new Intent(this, SignUpActivity.class));
    }

    @Override
    protected void onDestroy() {
        if (signIn != null && signIn.getStatus() == AsyncTask.Status.RUNNING) {
            signIn.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * True when the user was signed in and stored, false with the server's "error" on a refusal,
     * null on any exception.
     */
    class SignIn extends AsyncTask<String, Void, Boolean> {

        String message;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.showDialog();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            RestClient restClient = new RestClient("https://api.medportal.example/2/user/login");
            restClient.AddParam("email", params[0]);
            restClient.AddParam("password", params[1]);
            Boolean b = null;
            try {
                restClient.Execute(RestClient.RequestMethod.POST);
                JSONObject jsonObject = new JSONObject(restClient.getResponse());
                if (jsonObject.getBoolean("status")) {
                    JSONObject details = jsonObject.getJSONObject("details");
                    if (Utils.getUserRecord().setupUser(details)) {
                        b = true;
                    }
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
            progressDialog.destroyDialog();
            if (aBoolean != null) {
                if (aBoolean) {
                    pref.edit().putBoolean("logged_in", true).apply();
                    startActivity(new Intent(SignInActivity.this, MainActivity.class));
                    finish();
                } else {
                    Toast.makeText(SignInActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(SignInActivity.this, "Oops...an Error Occurred. Please Try again", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
