/*
 * Shows one health tip and lets the user share it. The tip comes from the launching intent, either
 * as a serialized Tip or as separate string extras, and is drawn at once; GetTip then fetches its
 * view and share counts. Sharing runs as a chain: the share menu item builds the tip's web address
 * and ShareUrl turns it into a short link. The share chooser is then started for a result, and
 * onActivityResult logs an analytics event and runs ShareTip to report the share to the server.
 */
package com.quadatro.h66.freelance.kpd.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.codecamp.libs.RestClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.units.Tip;
import com.quadatro.h66.freelance.kpd.utils.Utils;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class TipActivity extends AppCompatActivity {

    private static final String TAG = TipActivity.class.getSimpleName();
    private Tip tip;
    private TextView tipTitle;
    private TextView tipText;
    private ImageView tipImage;
    private TextView viewCount;
    private TextView shareCount;

    /**
     * Request code for the share intent, so onActivityResult can tell its return apart from
     * others.
     */
    private static final int REQUEST_SHARE_TIP = 550;
    /*
    STRINGS
     */
    private String title;
    /**
     * Copies of the tip's fields taken in onCreate; GetTip redraws from them and sharing uses
     * title, while url is replaced each time the share item is tapped.
     */
    private String text;
    private String url;
    private String img;
    /**
     * Kept so onDestroy can close their progress dialogs.
     */
    private GetTip getTip;
    private ShareUrl shareUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tip);
        setupToolbarLayout();

        if (getIntent() != null) {
            if (getIntent().hasExtra("tip")) {
                // A serialized Tip is preferred; otherwise one is built from separate extras, with
                // an empty last argument.
                tip = (Tip) getIntent().getSerializableExtra("tip");
            } else {
                Intent mainIntent = getIntent();
                tip = new Tip(mainIntent.getStringExtra("tip_id"),
                        mainIntent.getStringExtra("tip_title"),
                        mainIntent.getStringExtra("tip_content"),
                        mainIntent.getStringExtra("tip_share_url"),
                        mainIntent.getStringExtra("tip_image_url"), "");
            }
            tipTitle = (TextView) findViewById(R.id.tipTitle);
            tipText = (TextView) findViewById(R.id.tipText);
            tipImage = (ImageView) findViewById(R.id.tipImage);
            viewCount = (TextView) findViewById(R.id.viewCount);
            shareCount = (TextView) findViewById(R.id.shareCount);
            title = tip.tipTitle;
            text = tip.getTipContent();
            url = tip.getTipUrl();
            img = tip.getTipImgUrl();

            tipTitle.setText(title);
            tipText.setText(text);
            // A null or empty image address leaves the layout's image in place.
            if (img != null && !img.equals("")) {
                Picasso.with(this).load(img).placeholder(R.drawable.bbg_scaled).into(tipImage);
            }
            // The tip is drawn before the counts arrive, so the screen is filled even if the
            // request fails.
            getTip = new GetTip();
            getTip.execute();
        } else {
            // The dialog is only shown on a live window, and dismissing it closes the activity.
            if (!isFinishing()) {
                new AlertDialog.Builder(this)
                        .setMessage("Oops...an Error Occurred. Please Try again")
                        .setPositiveButton("DISMISS", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tip, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.action_share) {
            // Sharing needs the title to build the address. Spaces become hyphens, so id 7 with
            // the title "Drink Water" ends the path in 7/Drink-Water.
            if (title != null) {
                url = "https://www.medportal.example/tip/view/" + tip.getTipId() + "/" + title.replace(" ", "-");
                shareUrl = new ShareUrl();
                shareUrl.execute(url);
            }
        } else {
            // Other items, including Up, go to the default handling.
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Blanks the title on the collapsing layout. A failing setSupportActionBar is logged and
     * skipped, which is why the action bar is null-checked before the Up arrow is enabled.
     */
    private void setupToolbarLayout() {
        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.colToolbarLayout);
        collapsingToolbarLayout.setTitle("");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        try {
            setSupportActionBar(toolbar);
        } catch (Exception e) {
            Log.e(TAG, "hack for samsung toolbar crash ");
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return from the share chooser counts, whatever resultCode is: an analytics SHARE
        // event is logged with the tip's id and title, and the server is told of the share.
        if (requestCode == REQUEST_SHARE_TIP) {
            FirebaseAnalytics firebaseAnalytics = Utils.initAnalytics(this);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(tip.getTipId()));
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, title);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Tip");
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);
            new ShareTip().execute();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A load or share still running keeps its progress dialog up; it is closed here so it does not
     * outlive the window. Its own dismiss later finds it closed and does nothing.
     */
    @Override
    protected void onDestroy() {
        if (getTip != null)
            getTip.progressDialog.dismiss();
        if (shareUrl != null)
            shareUrl.progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Network request to fetch the tip's view and share counts
     */
    class GetTip extends AsyncTask<String, Void, Boolean> {

        /**
         * Counts as the server sends them, kept as text for the two TextViews.
         */
        String view;
        String share;
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(TipActivity.this);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // A GET with the tip id and the stored user's access token. It returns true only when
            // status is true; a false status or any exception leaves null, and onPostExecute then
            // just closes the dialog.
            RestClient restClient = new RestClient("https://api.medportal.example/2/tip");
            restClient.AddParam("id", String.valueOf(tip.getTipId()));
            restClient.AddParam("access_token", Utils.getUserRecord().accessToken);
            Boolean b = null;
            try {
                restClient.Execute(RestClient.RequestMethod.GET);
                JSONObject jsonObject = new JSONObject(restClient.getResponse());
                Log.d(TAG, jsonObject.toString());
                if (jsonObject.getBoolean("status")) {
                    JSONObject tipObj = jsonObject.getJSONObject("tip");
                    view = tipObj.getString("tip_no_of_views");
                    share = tipObj.getString("tip_no_of_shares");
                    b = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            progressDialog.dismiss();
            if (aBoolean != null) {
                if (aBoolean) {
                    // The counts are shown, and the title, text and image are drawn again from the
                    // copies taken in onCreate.
                    viewCount.setText(view);
                    shareCount.setText(share);
                    tipTitle.setText(title);
                    tipText.setText(text);
                    if (img != null && !img.equals("")) {
                        Picasso.with(TipActivity.this).load(img).placeholder(R.drawable.bbg_scaled).into(tipImage);
                    }
                }
            }
        }
    }

    /**
     * Turns a long tip address into a short link through the Firebase Dynamic Links API, then
     * opens the share chooser with it.
     */
    class ShareUrl extends AsyncTask<String, Void, String> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(TipActivity.this);
            progressDialog.setMessage("Please Wait...");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            // Any failure falls back to the long address passed in, so sharing still goes ahead.
            String url = null;
            RestClient restClient = new RestClient("https://firebasedynamiclinks.googleapis.com/v1/shortLinks?key=YOUR_FIREBASE_API_KEY");
            restClient.AddHeader("content-type", "application/json");
            JSONObject postObject = new JSONObject();
            JSONObject suffixObj = new JSONObject();
            try {
                // The tip address is wrapped into a deep link and a SHORT suffix is requested; the
                // whole JSON is handed to RestClient as one parameter with an empty name.
                postObject.put("longDynamicLink", Utils.buildDeepLink(TipActivity.this, strings[0], "tip_share"));
                suffixObj.put("option", "SHORT");
                postObject.put("suffix", suffixObj);
                Log.d(TAG, "postObj=>" + postObject.toString());
                restClient.AddParam("", postObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                restClient.Execute(RestClient.RequestMethod.POST);
                JSONObject jsonObject = new JSONObject(restClient.getResponse());
                Log.d(TAG, jsonObject.toString());
                // Without a shortLink field in the reply, the long address is used.
                if (jsonObject.has("shortLink")) {
                    url = jsonObject.getString("shortLink");
                } else {
                    url = strings[0];
                }
            } catch (Exception e) {
                e.printStackTrace();
                url = strings[0];
            }
            return url;
        }

        @Override
        protected void onPostExecute(String url) {
            super.onPostExecute(url);
            progressDialog.dismiss();
            // Started for a result so onActivityResult can count the share.
            startActivityForResult(Utils.shareUrl(title, "Hey Check out this Awesome Health Tip", url), REQUEST_SHARE_TIP);
        }
    }

    /**
     * Reports a share to the server by tip id and access token; it has no onPostExecute, so its
     * result is not acted on.
     */
    class ShareTip extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean b = null;
            RestClient restClient = new RestClient("https://api.medportal.example/2/tip/share");
            restClient.AddParam("tip_id", String.valueOf(tip.getTipId()));
            restClient.AddParam("access_token", Utils.getUserRecord().accessToken);
            try {
                restClient.Execute(RestClient.RequestMethod.POST);
                JSONObject jsonObject = new JSONObject(restClient.getResponse());
                if (jsonObject.getBoolean("status")) {
                    b = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return b;
        }
    }

}
