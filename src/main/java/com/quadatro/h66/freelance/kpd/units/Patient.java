/*
 * Holds a patient's id, sex and date of birth, and works out an age from the birth year.
 */
package com.quadatro.h66.freelance.kpd.units;

import java.io.Serializable;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Patient implements Serializable {
    String patientID, patientSex, patientDOB;

    public String getPatientDOB() {
        return patientDOB;
    }

    public String getPatientSex() {
        return patientSex;
    }

    public String getPatientID() {
        return patientID;
    }

    public Patient(String pID, String pSex, String pDOB){
        this.patientID = pID;
        this.patientSex = pSex;
        this.patientDOB = pDOB;
    }

    /**
     * If any key is missing, all three fields are replaced by fixed fallback values with id "-1".
     */
    public Patient(JSONObject pObj){
        try{
            this.patientID = pObj.getString("user_id");
            this.patientSex = pObj.getString("sex");
            this.patientDOB = pObj.getString("date_of_birth"); //TODO: fix me to age
        } catch (JSONException e){
            e.printStackTrace();
            this.patientID = "-1";
            this.patientSex = "m";
            this.patientDOB = "1992-05-05";
        }
    }

    /**
     * Uses only the part before the first '-' and ignores month and day: a first part of 1990 in
     * calendar year 2020 gives "30". An unparseable year returns the default set before the try.
     * patientDOB must be non-null because split runs outside the try.
     */
    public String getAge(){
        String dob[] = this.patientDOB.split("-");
        int age = 25;
        try {
            age = Calendar.getInstance().get(Calendar.YEAR)
                    - Integer.parseInt(dob[0]);
        } catch (Exception e) {}
        return String.valueOf(age);
    }
}
