/*
 * Collects the third sign-up step: undergraduate university, degree, year and licence number, plus
 * a variable number of postgraduate degree rows. Each row is a layout_pgd view inflated into
 * mLayout and tracked by a PGD entry in pgdList, so the list and the holder's children grow and
 * shrink together through addPGD and removePGD. checkParams validates the undergraduate fields. On
 * success, setParams writes them to paramMap and flattens every postgraduate row into one string,
 * and getParams returns that map.
 */
package com.quadatro.h66.freelance.kpd.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.utils.StringArrays;

import java.util.ArrayList;
import java.util.HashMap;

public class SignUpFragment3 extends BaseSignUpFragment {
    private EditText uniET, yearET, medLicenseNumberET;
    private Spinner uniMedDegree;
    private LinearLayout mLayout;
    private TextView pgdCount;

    /**
     * Kept in the same order as the row views in mLayout; removePGD drops from the end of both.
     */
    ArrayList<PGD> pgdList = new ArrayList<SignUpFragment3.PGD>();
    
    private HashMap<String,PGD> pgdMap = new HashMap<>();
    private HashMap<String,String> paramMap = new HashMap<>();


    public static SignUpFragment3 newInstance() {
        return new SignUpFragment3();
    }
    public SignUpFragment3(){}
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(
        R.layout.fragment_sign_up_3, container, false);

        uniET = (EditText) rootView.findViewById(R.id.uniEditText);
        uniMedDegree = (Spinner)rootView.findViewById(R.id.uniMedDegree);
        ImageButton addPGD = (ImageButton) rootView.findViewById(R.id.addPGD);
        ImageButton removePGD = (ImageButton) rootView.findViewById(R.id.removePGD);
        pgdCount = (TextView) rootView.findViewById(R.id.pgdCount);
        mLayout = (LinearLayout)rootView.findViewById(R.id.pdgHolder);
        yearET = (EditText) rootView.findViewById(R.id.yearEditText);
        medLicenseNumberET = (EditText) rootView.findViewById(R.id.medLicenseEditText);

        addPGD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPGD();
            }
        });

        removePGD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removePGD();
            }
        });

        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_dropdown_item, StringArrays.UNDERGMEDICALDEGREE);
        uniMedDegree.setAdapter(adapter2);

        // One postgraduate row is added up front, so the list starts with one entry. Rows of an
        // earlier view are dropped first, as their views are gone.
        pgdList.clear();
        addPGD();
        return rootView;
    }

    public void addPGD(){
        // Inflated with mLayout as parent so it gets fitting layout params, but not attached; it
        // is added explicitly once its spinner is set up.
        View pRoot = getActivity().getLayoutInflater().inflate(R.layout.layout_pgd,mLayout,false);
        
        Spinner pgdSpinner = (Spinner)pRoot.findViewById(R.id.pgdTitle);

        // Each row gets its own adapter over the postgraduate degree titles.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_dropdown_item,StringArrays.POSTMEDICALDEGREE);
        pgdSpinner.setAdapter(adapter);

        pgdList.add(new PGD(pRoot));
        mLayout.addView(pRoot);
        updatePGDCount();
    }

    public void removePGD(){
        // Index 0 is never removed, so at least one row view remains; with one row, the click only
        // refreshes the count.
        int lastIndex = mLayout.getChildCount()-1;
        if(lastIndex > 0){
            View v = mLayout.getChildAt(lastIndex);
            // The list entry is dropped only when a view is actually removed, which keeps pgdList
            // in step with the holder's children.
            if( v instanceof LinearLayout){
                mLayout.removeViewAt(lastIndex);
                pgdList.remove(pgdList.size()-1);
            }
        }
        updatePGDCount();
    }

    public void updatePGDCount(){
        // Shows e.g. "2 Added" after a second row is added.
        pgdCount.setText(pgdList.size()+" Added");
    }


    @Override
    public boolean checkParams() {

        boolean cancel = false;

        String uni = uniET.getText().toString();
        String unidegree = (String)uniMedDegree.getSelectedItem();
        String year = yearET.getText().toString();
        String mlNumber = medLicenseNumberET.getText().toString();

        if(TextUtils.isEmpty(uni)) {
            cancel = true;
            Toast.makeText(getActivity(), "Please provide your University", Toast.LENGTH_LONG).show();
        } else if(unidegree.equals(uniMedDegree.getItemAtPosition(0).toString())){
            cancel = true;
            Toast.makeText(getActivity(), "Please select Degree obtained", Toast.LENGTH_LONG).show();
        } else if(TextUtils.isEmpty(year)){
            cancel = true;
            Toast.makeText(getActivity(), "What year did you attain this degree?", Toast.LENGTH_LONG).show();
        }

        if(!cancel){
            setParams(uni,unidegree,year,mlNumber);
        }

        return cancel;
    }

    @Override
    public void setParams(String... strings) {
        paramMap.put("undergrad_degree_uni_name",strings[0]);
        // The selected degree title is stored as its id from UMD_VALUES, not as the title text.
        paramMap.put("undergrad_degree_id",StringArrays.UMD_VALUES.get(strings[1]));
        paramMap.put("undergrad_degree_year",strings[2]);
        paramMap.put("mdcn",strings[3]);

        String pgds = "";
        // Each row is reread from its views through update() before formatting, so edits made
        // after the row was added are picked up. Rows are joined with "-" and each is id_year: ids
        // 3 and 7 with years 2010 and 2014 give "3_2010-7_2014".
        for(int i =0;i<pgdList.size();i++){
            PGD pgd = pgdList.get(i);
            pgd.update();
            if(i == pgdList.size()-1)
                pgds+= pgd.toString();
            else pgds += pgd.toString()+"-";
        }

        paramMap.put("post_grad_degrees",pgds);

    }

    @Override
    public HashMap<String, String> getParams() {
        return paramMap;
    }

    /**
     * Wraps one postgraduate row view; id and year stay null until update() reads them.
     */
    class PGD{
        String id,year;
        public String getId() {
            return id;
        }

        public String getYear() {
            return year;
        }

        public View getRoot() {
            return root;
        }

        View root;
        public PGD(View v){
            root = v;
        }
        public void update(){
            // The title text is mapped to an id through PMD_VALUES, while the year is taken as
            // typed and may be empty.
            String title = ((Spinner)root.findViewById(R.id.pgdTitle)).getSelectedItem().toString();
            id = StringArrays.PMD_VALUES.get(title);
            year = ((EditText)root.findViewById(R.id.pgdYear)).getText().toString();
        }
        
        @Override
        public String toString(){
            return id+"_"+year;
        }
    }
}
