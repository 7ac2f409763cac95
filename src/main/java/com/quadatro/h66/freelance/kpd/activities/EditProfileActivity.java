/*
 * Hosts one profile-editing fragment, chosen by the int extra edit_profile_detail: 0 for profile
 * details, 1 for work, 2 for education, 3 for bank details and 4 for the display picture, each
 * with a matching title. When the extra is missing it reads as -1, and no transaction is started.
 * Any other unlisted value, such as 7, still commits an empty transaction and leaves the container
 * blank. When a hosted fragment reports back, the activity returns result code 500 and closes.
 */
package com.quadatro.h66.freelance.kpd.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.fragments.UpdateBankDetailsFragment;
import com.quadatro.h66.freelance.kpd.fragments.UpdateDisplayPictureFragment;
import com.quadatro.h66.freelance.kpd.fragments.UpdateEducationDetailsFragment;
import com.quadatro.h66.freelance.kpd.fragments.UpdateProfileDetailsFragment;
import com.quadatro.h66.freelance.kpd.fragments.UpdateWorkDetailsFragment;

/**
 * The single onFragmentInteraction below serves the listener of every fragment this screen can
 * host.
 */
public class EditProfileActivity extends AppCompatActivity implements UpdateProfileDetailsFragment.OnFragmentInteractionListener,
        UpdateDisplayPictureFragment.OnFragmentInteractionListener,
        UpdateBankDetailsFragment.OnFragmentInteractionListener,
        UpdateEducationDetailsFragment.OnFragmentInteractionListener,
        UpdateWorkDetailsFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        // -1 is the default returned when the extra is absent.
        int details = getIntent().getIntExtra("edit_profile_detail", -1);
        if (details != -1) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            switch (details) {
                case 0: {
                    setTitle("Edit Profile Details");
                    ft.replace(R.id.container, UpdateProfileDetailsFragment.newInstance());
                    break;
                }
                case 1: {
                    setTitle("Edit Work Details");
                    ft.replace(R.id.container, UpdateWorkDetailsFragment.newInstance());
                    break;
                }
                case 2: {
                    setTitle("Edit Education Details");
                    ft.replace(R.id.container, UpdateEducationDetailsFragment.newInstance());
                    break;
                }
                case 3:  {
                    setTitle("Edit Bank Details");
                    ft.replace(R.id.container, UpdateBankDetailsFragment.newInstance());
                    break;
                }
                case 4: {
                    setTitle("Edit Display Picture");
                    ft.replace(R.id.container, UpdateDisplayPictureFragment.newInstance());
                    break;
                }

            }

            // A recreated screen keeps the fragment the system restored, which may be waiting for
            // the camera's result.
            if (savedInstanceState == null)
                ft.commit();
        }
    }

    /**
     * Does nothing when the activity has no support action bar.
     */
    public void setActionbarTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public void onFragmentInteraction() {
        // The caller receives 500 as the result code, and the activity then closes.
        setResult(500);
        finish();
    }
}
