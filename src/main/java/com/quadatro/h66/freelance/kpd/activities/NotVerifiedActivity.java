package com.quadatro.h66.freelance.kpd.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.quadatro.h66.freelance.kpd.R;

/**
 * Shown after sign-up: the account awaits verification. Sign-up has signed the doctor in, so the
 * button goes on through the sign-in screen to the main screen.
 */
public class NotVerifiedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_not_verified);
    }

    public void continueToApp(View v) {
        startActivity(new Intent(this, SignInActivity.class));
        finish();
    }
}
