/*
 * Turns Firebase data messages into tap-through notifications. onMessageReceived parses the JSON
 * string under the "data" key and stores its type, title, alert and category in fields.
 * parseMessageJSON then reads those fields to choose the target activity and its extras from the
 * nested "message" object. The notification is shown only when the stored preferences allow it.
 * Any parse failure is caught and printed, and no notification is shown for that message.
 */
package com.quadatro.h66.freelance.kpd.fcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quadatro.h66.freelance.kpd.activities.FollowUpQuestionActivity;
import com.quadatro.h66.freelance.kpd.activities.LoungeActivity;
import com.quadatro.h66.freelance.kpd.activities.MainActivity;
import com.quadatro.h66.freelance.kpd.activities.NotificationActivity;
import com.quadatro.h66.freelance.kpd.activities.TipActivity;
import com.quadatro.h66.freelance.kpd.models.Notifications;
import com.quadatro.h66.freelance.kpd.utils.NotificationUtils;
import com.quadatro.h66.freelance.kpd.utils.Utils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmListenerService extends FirebaseMessagingService {

    private static final String TAG = FcmListenerService.class.getSimpleName();
    /**
     * These per-message values live in fields because onMessageReceived writes them and
     * parseMessageJSON reads them, so they must be set before parseMessageJSON runs.
     */
    private String title,alert;
    private int cat,type;

    private boolean showNotif = true;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The service instance and its fields persist between messages, so without this reset a
        // false set by an earlier lounge post would also hide this message.
        showNotif = true;
        String from = remoteMessage.getFrom();
        Map<String, String> _data = remoteMessage.getData();

        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Data: " + _data.toString());


        JSONObject data;
        Log.d(TAG, "Bundle title: " + _data.get("title"));
        Log.d(TAG, "Bundle body: " + _data.get("message"));
        try {
            // The payload is a JSON string nested inside the data map. A missing or malformed
            // value throws here, and the catch below ends handling without showing a notification.
            data = new JSONObject(_data.get("data"));
            Log.d(TAG,"Inner data" +data.toString());

            // getInt and getString throw if a key is absent, so all four header keys are required.
            // For example, type 2 with category 2 leads to TipActivity.
            this.type = data.getInt("type");
            this.title = data.getString("title");
            this.alert = data.getString("alert");
            this.cat = data.getInt("category");

            // This must come after the four assignments, since parseMessageJSON reads them from
            // the fields.
            parseMessageJSON(data.getJSONObject("message"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes first on type and then on cat. Type 1 with cat 1 opens NotificationActivity, and any
     * other type-1 category opens MainActivity with "Refresh". Type 2 with cat 2, 4 or 1 opens the
     * tip, follow-up or lounge screen. Every other combination clears the task and opens
     * MainActivity. A JSONException skips the notification.
     */
    void parseMessageJSON(JSONObject msgObj){
        try {
            Intent resultIntent;
            if(type == 1){
                String content = msgObj.getString("content");
                String imgUrl = "";

                if(msgObj.has("notification_image_url"))
                    imgUrl = msgObj.getString("notification_image_url");

                if(cat == 1){
                    resultIntent = new Intent(this, NotificationActivity.class);
                    resultIntent.putExtra("title", title);
                    resultIntent.putExtra("content", content);

                    long c = System.currentTimeMillis();

                    // The same millisecond value c serves as the record's id string and as the
                    // source of its readable date. The reorder flag is set only when all three
                    // values pass this check; otherwise the intent carries no flags.
                    if(!Utils.isNull(title) && !Utils.isNull(content) && !Utils.isNull(imgUrl)){
                        new Notifications(String.valueOf(c), title, content, Utils.getReadableDateFromLong(c), imgUrl);
                        resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    }
                }
                else{
                    resultIntent = new Intent(this, MainActivity.class);
                    resultIntent.putExtra("Refresh",true);
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
            }
            else if(type == 2){
                if(cat == 2){
                    resultIntent = new Intent(this, TipActivity.class);

                    // For tips, "content" is an object, unlike the plain string that type 1 reads.
                    JSONObject cObj = msgObj.getJSONObject("content");
                    resultIntent.putExtra("tip_title",cObj.getString("title"));
                    resultIntent.putExtra("tip_content",cObj.getString("content"));
                    resultIntent.putExtra("tip_id",cObj.getString("tip_id"));

                    if(cObj.has("tip_image_url")){
                        resultIntent.putExtra("tip_image_url", cObj.getString("tip_image_url"));
                    }
                    if(cObj.has("tip_share_url")) {
                        resultIntent.putExtra("tip_share_url", cObj.getString("tip_share_url"));
                    }
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
                else if(cat == 4){
                    String _type = msgObj.getString("type");
                    // questionID is read as an int and converted to a string before _type is
                    // checked, so a missing or non-numeric id throws even when _type is not "fuq".
                    String _id = String.valueOf(msgObj.getJSONObject("content").getInt("questionID"));

                    if(_type.equals("fuq")) {
                        resultIntent = new Intent(this, FollowUpQuestionActivity.class);
                        resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        resultIntent.putExtra("question_id", _id);
                    }
                    else{
                        resultIntent = new Intent(this, MainActivity.class);
                        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                }
                else if(cat == 1){
                    //LOUNGE
                    resultIntent = new Intent(this, LoungeActivity.class);

                    JSONObject cObj = msgObj.getJSONObject("content");
                    // This local type shadows the int field of the same name within this block.
                    String type = cObj.getString("type");
                    if(type.equals("lounge_post")){
                        resultIntent.putExtra("post_id",cObj.getString("post_id"));

                        String uId = cObj.getString("user_id");
                        // The signed-in user's own lounge post sets showNotif to false, so no
                        // notification is shown for it; each message starts with it true.
                        if(Utils.getUserRecord().userId.equals(uId)){
                            showNotif = false;
                        }
                    }

                    // topic_id is required for every lounge message, not only for "lounge_post".
                    resultIntent.putExtra("topic_id",cObj.getString("topic_id"));
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                }
                else{
                    resultIntent = new Intent(this, MainActivity.class);
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
            }
            else{
                resultIntent = new Intent(this, MainActivity.class);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            // A notification is shown only if "push_enable" (default true) and "logged_in"
            // (default false) are both true and showNotif is still set.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            boolean isActive = pref.getBoolean("push_enable",true);
            boolean isLoggedIn = pref.getBoolean("logged_in",false);
            if(isActive && isLoggedIn && showNotif){
                showNotificationMessage(this, title,alert, resultIntent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * A new NotificationUtils is created on each call. The message header's alert text becomes the
     * notification body.
     */
    private void showNotificationMessage(Context context, String title, String message, Intent intent) {

        NotificationUtils notificationUtils = new NotificationUtils(context);
        notificationUtils.showNotificationMessage(title, message,  intent);
    }

}
