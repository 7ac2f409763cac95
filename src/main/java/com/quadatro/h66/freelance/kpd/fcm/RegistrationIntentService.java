/*
 * Fetches the current Firebase token on the IntentService worker thread and stores it under
 * "fcm_token". When a token exists, it sends the old and new values to the server through
 * RefreshToken. Either way, it sends a local "registrationComplete" broadcast: with the token on
 * success, and without it after an exception, which also sets "sentTokenToServer" to false.
 */
package com.quadatro.h66.freelance.kpd.fcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.codecamp.libs.RestClient;
import com.google.firebase.iid.FirebaseInstanceId;
import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.utils.Utils;

import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = RegistrationIntentService.class.getSimpleName();

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The previous token is read before it is overwritten below. On first use this yields "".
        String oldToken = sharedPreferences.getString("fcm_token","");

        Log.d(TAG,"received intent");
        try {
            FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
            String token = instanceID.getToken();
            Log.i(TAG,"default sender ID >> " + getString(R.string.gcm_defaultSenderId));
            Log.i(TAG, "GCM Registration Token received: " + (token != null));

            if(token != null) {
                // The new token is saved before the server call and stays saved whatever the
                // server answers.
                sharedPreferences.edit().putString("fcm_token",token).apply();
                refreshToken(oldToken, token);
            }

            // Notify UI that registration has completed.
            Intent registrationComplete = new Intent("com.quadatro.h66.freelance.kpd.registrationComplete");
            // token may be null here, in which case receivers get a null "token" extra.
            registrationComplete.putExtra("token",token);
            Log.i(TAG, "sending broadcast intent");
            LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);

            Intent registrationComplete = new Intent("com.quadatro.h66.freelance.kpd.registrationComplete");
            Log.d(TAG, "sending broadcast intent");
            LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
            // This is the only place in this file that writes "sentTokenToServer".
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
    }

    public void refreshToken(String oldToken, String newToken){
        new RefreshToken().execute(oldToken,newToken);
    }

    /**
     * Posts the old token (strings[0]), the new token (strings[1]) and the user's access token.
     * The result is the response's "status" boolean, or null if the request, the JSON parse or the
     * "status" lookup throws.
     */
    public class RefreshToken extends AsyncTask<String,Void,Boolean>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            RestClient restClient = new RestClient("https://api.app.example/2/user/refresh-token");
            restClient.AddParam("fcm_token_old",strings[0]);
            restClient.AddParam("fcm_token",strings[1]);
            restClient.AddParam("access_token", Utils.getUserRecord().accessToken);

            try{
                restClient.Execute(RestClient.RequestMethod.POST);
                JSONObject jsonObject = new JSONObject(restClient.getResponse());
                return jsonObject.getBoolean("status");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

    }
}
