/*
 * Shows the user's referral code in a full-screen dialog, with a button that shares an invitation
 * containing that code. The type from the arguments only changes the toolbar title and the button
 * label: INVITE_DOCTOR gives "Invite Colleagues", and any other value, including INVITE_USER or
 * the default 0 when no type was given, gives "Invite Patients". The shared text is the same for
 * both types.
 */
package com.quadatro.h66.freelance.kpd.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonRectangle;
import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.models.User;
import com.quadatro.h66.freelance.kpd.utils.Utils;

public class InviteFragment extends DialogFragment {

    public static final int INVITE_USER = 1;
    public static final int INVITE_DOCTOR = 2;
    /**
     * Stays 0 when there are no arguments, which takes the patients branch below.
     */
    private int type;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment InviteFragment.
     */
    public static InviteFragment newInstance(int type) {
        Bundle b = new Bundle();
        b.putInt("invite_type",type);

        InviteFragment inv = new InviteFragment();
        inv.setArguments(b);
        
        return inv;
    }

    public InviteFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_Material_Dialog);

        if (getArguments() != null) {
            type = getArguments().getInt("invite_type");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Stretches the dialog window to full screen; it is skipped when the fragment is not shown
        // as a dialog and getDialog is null.
        if (getDialog() != null) {
            getDialog().getWindow().
                    setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_invite, container, false);

        final Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        String btnText;
        // Only INVITE_DOCTOR is tested for, so every other value falls through to the patients
        // label.
        if(type==INVITE_DOCTOR)
            btnText = "Invite Colleagues";
        else
            btnText = "Invite Patients";

        toolbar.setTitle(btnText);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        TextView refCode = (TextView) rootView.findViewById(R.id.referralCode);
        // The user record is read on every view creation, so the code shown is the one stored at
        // that time. It is final so the click listener can embed it.
        final User user = Utils.getUserRecord();
        refCode.setText(user.refCode);

        ButtonRectangle inviteBtn = (ButtonRectangle) rootView.findViewById(R.id.inviteBtn);
        inviteBtn.setText(btnText);
        inviteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Utils.shareUrl builds the intent from the message and the download link. The
                // message includes the referral code, so the receiver can enter it when
                // registering.
                startActivity(Utils.shareUrl(
                        "Hi! I just joined this wonderful community of Doctors, " +
                        "Medvia For Doctors. You can join me by downloading Medvia For Doctors from " +
                        "the link below. Be sure to enter this referral code " + user.refCode +
                        " while registering to get bonus points.",
                        "http://medvia.example/doctors"));
            }
        });

        return rootView;
    }
}
