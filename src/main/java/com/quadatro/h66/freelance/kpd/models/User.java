/*
 * Stores a user profile as a Sugar ORM row. setupUser fills every field from a server JSON object,
 * saves it and reports success through its return value. resetUser blanks every field and saves,
 * so the row stays but holds empty strings.
 */
package com.quadatro.h66.freelance.kpd.models;

import com.orm.SugarRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends SugarRecord<User>{
    /**
     * Fields start as empty strings, so a user that was never set up reads as "" rather than null.
     */
    public String userId = "";
    public String email = "";
    public String ageRangeId = "";
    public String dob = "";
    public String sex = "";
    public String refCode = "";
    public String firstName = "";
    public String lastName = "";
    public String phoneNumber = "";
    public String maritalStatus = "";
    public String imgUrl = "";
    public String nChildren = "";
    public String accessToken = "";
    public String mdcn = "";
    public String country = "";

    /* ------ Table Constructor ------ */
    public  User(){

    }

    /* ------ CREATE and UPDATE User ------ */
    public boolean setupUser(JSONObject userObj){
        // Every key except country is required. org.json's getString throws when a key is absent,
        // which skips save() and leaves this false. Fields read before the missing key are already
        // overwritten in memory.
        boolean userIsSet = false;
        try { // try to get value of associations
            this.userId = userObj.getString("user_id");
            this.email = userObj.getString("user_email");
            this.ageRangeId = userObj.getString("age_range_id");
            this.dob = userObj.getString("date_of_birth");
            this.sex = userObj.getString("sex");
            this.refCode = userObj.getString("referral_code");
            this.firstName = userObj.getString("user_first_name");
            this.lastName = userObj.getString("user_last_name");
            this.phoneNumber = userObj.getString("phone_number");
            this.maritalStatus = userObj.getString("marital_status");
            this.imgUrl = userObj.getString("display_picture_path");
            this.nChildren = userObj.getString("no_of_children");
            this.accessToken = userObj.getString("access_token");
            this.mdcn = userObj.getString("mdcn");
            // country is optional: when the key is missing, the field keeps its previous value and
            // the update does not fail.
            if( userObj.has("country") ){
                this.country = userObj.getString("country");
            }
            save();
            userIsSet = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  userIsSet;
    }

    public void resetUser(){
        this.userId = "";
        this.email = "";
        this.ageRangeId = "";
        this.dob = "";
        this.sex = "";
        this.refCode = "";
        this.firstName = "";
        this.lastName = "";
        this.phoneNumber = "";
        this.maritalStatus = "";
        this.imgUrl = "";
        this.nChildren = "";
        this.accessToken = "";
        this.mdcn = "";
        this.country = "";
        // Saves the blanked row rather than deleting it, so later reads still find a record,
        // holding empty strings.
        save();
    }
}
