/*
 * Collects the fourth sign-up step: hospital name and address, country, state, specialty and
 * position. onCreateView binds the fields and fills the spinners. Picking a country replaces the
 * state spinner's adapter with that country's states and enables it. checkParams validates some of
 * the fields, marks or toasts the first problem and focuses it; on success, setParams stores all
 * eight values in paramMap for getParams.
 */
package com.quadatro.h66.freelance.kpd.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.utils.StringArrays;

import java.util.ArrayList;
import java.util.HashMap;

public class SignUpFragment4 extends BaseSignUpFragment {
    private EditText hName,hStreet1, hStreet2, hTown;
    private Spinner cSpinner,sSpinner,spSpinner,pSpinner;

    /**
     * Backs the state spinner until a country is picked, holding only the placeholder added at the
     * end of onCreateView.
     */
    private ArrayList<String> stateArray = new ArrayList<String>();
    private HashMap<String,String> paramMap = new HashMap<>();




    public static SignUpFragment4 newInstance() {
        return new SignUpFragment4();
    }
    public SignUpFragment4(){}
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(
        R.layout.fragment_sign_up_4, container, false);

        cSpinner = (Spinner)rootView.findViewById(R.id.countrySpinner);
        sSpinner = (Spinner)rootView.findViewById(R.id.stateSpinner);
        spSpinner = (Spinner) rootView.findViewById(R.id.specialtySpinner);
        pSpinner = (Spinner) rootView.findViewById(R.id.positionSpinner);

        hName = (EditText)rootView.findViewById(R.id.hospitalNameEditText);
        hStreet1 = (EditText)rootView.findViewById(R.id.streetAddy1EditText);
        hStreet2 = (EditText)rootView.findViewById(R.id.streetAddy2EditText);
        hTown = (EditText)rootView.findViewById(R.id.townEditText);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_dropdown_item, StringArrays.COUNTRIES_WITH_STATES);
        cSpinner.setAdapter(adapter);

        ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_dropdown_item, StringArrays.SPECIALITY);
        spSpinner.setAdapter(adapter3);

        ArrayAdapter<String> adapter4 = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_dropdown_item, StringArrays.POSITION);
        pSpinner.setAdapter(adapter4);

        // The adapter wraps stateArray itself, so the placeholder added below still shows in it.
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_dropdown_item, stateArray);
        sSpinner.setAdapter(adapter2);

        cSpinner.setSelection(168);
        cSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // STATES is read at the same position as COUNTRIES_WITH_STATES, so the two arrays
                // must stay parallel. Each entry is one string split on "|", e.g. "A|B|C" gives
                // three states.
                String [] states = StringArrays.STATES[position].split("\\|");
                // A fresh adapter replaces the stateArray one, so stateArray is no longer shown
                // after the first pick.
                ArrayAdapter<String> adapter2 = new ArrayAdapter<>(getActivity(),android.R.layout.simple_spinner_dropdown_item, states);
                sSpinner.setAdapter(adapter2);
                sSpinner.setEnabled(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        

        stateArray.add("Select a Country first");
        sSpinner.setEnabled(false);

        return rootView;
    }

    @Override
    public boolean checkParams() {

        boolean cancel = false;

        String hname = hName.getText().toString();
        String hstreet1 = hStreet1.getText().toString();
        String hstreet2 = hStreet2.getText().toString();
        String htown = hTown.getText().toString();

        String country = cSpinner.getSelectedItem().toString();
        String state = sSpinner.getSelectedItem().toString();
        String specialty = spSpinner.getSelectedItem().toString();
        String position= pSpinner.getSelectedItem().toString();

        View focusView = null;

        if(TextUtils.isEmpty(hname)) {
            cancel = true;
            focusView = hName;
            hName.setError("Required");
        } else if(TextUtils.isEmpty(hstreet1)) {
            cancel = true;
            focusView = hStreet1;
            hStreet1.setError("Required");
        } else if(country.equals(cSpinner.getItemAtPosition(0).toString())){
            cancel = true;
            focusView = cSpinner;
            Toast.makeText(getActivity(),"Please select a Country",Toast.LENGTH_SHORT).show();
        } else if(specialty.equals(spSpinner.getItemAtPosition(0).toString())){
            cancel = true;
            focusView = spSpinner;
            Toast.makeText(getActivity(),"Please select a Speciality",Toast.LENGTH_SHORT).show();
        }


        if(!cancel){
            setParams(hname,hstreet1,hstreet2,htown,country,state,specialty,position);
        } else {
            // focusView is set in every failing branch, so it is non-null whenever the step is
            // cancelled.
            focusView.requestFocus();
        }

        return cancel;
    }

    @Override
    public void setParams(String... strings) {
        paramMap.put("hospital_name",strings[0]);
        paramMap.put("hospital_address_1",strings[1]);
        paramMap.put("hospital_address_2",strings[2]);
        paramMap.put("hospital_town",strings[3]);
        paramMap.put("hospital_country",strings[4]);
        paramMap.put("hospital_state",strings[5]);
        paramMap.put("specialty_id",StringArrays.SPECIALTY_VALUE.get(strings[6]));
        paramMap.put("position_id",StringArrays.POSITION_VALUE.get(strings[7]));
    }

    @Override
    public HashMap<String, String> getParams() {
        return paramMap;
    }
}
