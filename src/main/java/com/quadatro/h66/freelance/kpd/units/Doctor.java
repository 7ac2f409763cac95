/*
 * Holds a doctor's id, names and picture path, read either from separate values or from a server
 * JSON object, and builds a display name from them.
 */
package com.quadatro.h66.freelance.kpd.units;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Doctor implements Serializable {

    private String doctorID;
    private String docFirstName;
    private String docLastName;
    private String docDisplayPicture;

    public String getDoctorID() {
        return doctorID;
    }

    public String getDocFirstName() {
        return docFirstName;
    }

    public String getDocLastName() {
        return docLastName;
    }

    /**
     * Joins the names after fixed text: first name A and last name B give "Dr. A B"; names that
     * were never set appear as "null".
     */
    public String getDoctorName() {
        return "Dr. "+ this.docFirstName +" " + this.docLastName;
    }

    public String getDocDisplayPicture() {
        return docDisplayPicture;
    }

    public Doctor(String dId, String dFname, String dLname, String dImg){
        this.doctorID = dId;
        this.docFirstName = dFname;
        this.docLastName = dLname;
        this.docDisplayPicture = dImg;
    }

    /**
     * If any key is missing, every field is replaced by fixed fallback values with id "-1", so
     * even fields read before the failure are overwritten.
     */
    public Doctor(JSONObject dObj){
        try{
            this.doctorID = dObj.getString("doctor_id");
            this.docFirstName = dObj.getString("first_name");
            this.docLastName = dObj.getString("last_name");
            this.docDisplayPicture = dObj.getString("display_picture_path");
        } catch (JSONException e){
            e.printStackTrace();
            this.doctorID = "-1";
            this.docFirstName = "Lorem";
            this.docLastName = "Ipsum";
            this.docDisplayPicture = "";
        }
    }
}
