/*
 * Base class for sign-up fragments: unless a subclass overrides them, setParams ignores its input,
 * getParams returns null and checkParams returns false.
 */
package com.quadatro.h66.freelance.kpd.fragments;

import android.support.v4.app.Fragment;

import java.util.HashMap;

public class BaseSignUpFragment extends Fragment {
    public void setParams(String... args){

    }
    public HashMap<String,String> getParams(){
        return null;
    }
    public boolean checkParams(){
        return false;
    }


}
