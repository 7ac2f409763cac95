/*
 * Collects the second sign-up step: a date of birth from a date picker, plus the number of
 * children and marital status from two spinners. onCreateView binds the widgets and bounds the
 * picker. checkParams later reads the widgets, rejects placeholder selections and, on success,
 * fills paramMap through setParams, which getParams returns.
 */
package com.quadatro.h66.freelance.kpd.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.Toast;

import com.quadatro.h66.freelance.kpd.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

public class SignUpFragment2 extends BaseSignUpFragment {
    private DatePicker dob;
    private Spinner ncSpinner,msSpinner;

    /**
     * Filled only by a passing checkParams; a failing check leaves the values of any earlier pass
     * in place.
     */
    private HashMap<String,String> paramMap = new HashMap<>();
    public static SignUpFragment2 newInstance() {
        return new SignUpFragment2();
    }
    public SignUpFragment2(){}
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(
        R.layout.fragment_sign_up_2, container, false);

        dob = (DatePicker)rootView.findViewById(R.id.dob);
        ncSpinner = (Spinner) rootView.findViewById(R.id.noOfChildren);
        msSpinner = (Spinner) rootView.findViewById(R.id.maritalStatus);

        Calendar c = Calendar.getInstance();
        // The picker starts at today's date, and on newer platforms the bounds set below then
        // apply. The change listener does nothing, so the date is read only when checkParams runs.
        dob.init(c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH),new DatePicker.OnDateChangedListener() {
            @Override public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            }
        });

        // Below Honeycomb the bounds are skipped and any date can be picked.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            TimeZone tz = TimeZone.getDefault();
            Calendar cal = new GregorianCalendar(tz);
            // The allowed range is 1 Jan 1930 to 31 Dec 1995, at local midnight.
            cal.set(1930, Calendar.JANUARY, 1, 0, 0, 0);

            Calendar calMax = new GregorianCalendar(tz);
            calMax.set(1995, Calendar.DECEMBER, 31, 0, 0, 0);

            long minDate = cal.getTimeInMillis();
            long maxDate = calMax.getTimeInMillis();
            dob.setMinDate(minDate);
            dob.setMaxDate(maxDate);
        }
        return rootView;
    }
    @Override
    public boolean checkParams() {
        boolean cancel = false;
        int year = dob.getYear();
        // DatePicker months are zero-based, so March (2) becomes 3.
        int month = dob.getMonth()+1;
        int day = dob.getDayOfMonth();

        String nc = (String)ncSpinner.getSelectedItem();
        String ms = (String)msSpinner.getSelectedItem();

        if(nc.equals(ncSpinner.getItemAtPosition(0).toString())) {
            cancel = true;
            Toast.makeText(getActivity(), "Please select your appropriate Number of children", Toast.LENGTH_LONG).show();
        } else if(ms.equals(msSpinner.getItemAtPosition(0).toString())){
            cancel = true;
            Toast.makeText(getActivity(), "Please provide your Marital Status", Toast.LENGTH_LONG).show();
        }

        // Builds year-month-day, e.g. 1985, 2, 3 gives "1985-02-03".
        String d = padWithZero(year)+"-"+padWithZero(month)+"-"+padWithZero(day);

        if(!cancel) setParams(d,ms,nc);

        return cancel;
    }

    @Override
    public void setParams(String... strings) {
        paramMap.put("date_of_birth",strings[0]);
        paramMap.put("marital_status",strings[1]);
        paramMap.put("no_of_children",strings[2]);
    }
    
    /**
     * Left-pads one-digit values only: 7 gives "07", while 12 and 1985 stay as they are.
     */
    String padWithZero(int value){
        String pp = String.valueOf(value);
        if(pp.length() == 1)
            pp = "0"+pp;
        return pp;
    }

    @Override
    public HashMap<String, String> getParams() {
        return paramMap;
    }
}
