package com.quadatro.h66.freelance.kpd.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.codecamp.libs.RestClient;

import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.fragments.LatestTopicsFragment;
import com.quadatro.h66.freelance.kpd.fragments.PopularTopicsFragment;
import com.quadatro.h66.freelance.kpd.fragments.TopicsSearchResultFragment;
import com.quadatro.h66.freelance.kpd.units.LoungeTopic;
import com.quadatro.h66.freelance.kpd.utils.Utils;
import com.quadatro.h66.freelance.kpd.widgets.ViewPagerAdapter;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Latest and popular lounge topics as two tabs, with a topic search. A push carrying "topic_id"
 * opens that topic.
 */
public class LoungeActivity extends AppCompatActivity implements LatestTopicsFragment.OnFragmentInteractionListener,
        PopularTopicsFragment.OnFragmentInteractionListener,
        TopicsSearchResultFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lounge);

        List<Fragment> fragments = new ArrayList<>();
        fragments.add(LatestTopicsFragment.newInstance());
        fragments.add(PopularTopicsFragment.newInstance());
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager(), fragments));
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);
        tabLayout.getTabAt(0).setText("Latest");
        tabLayout.getTabAt(1).setText("Popular");

        openTopicFromIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openTopicFromIntent(intent);
    }

    /**
     * TopicActivity needs the whole LoungeTopic in its "topic" extra. A push only has the id, so
     * the topic is fetched by its id first.
     */
    private void openTopicFromIntent(Intent intent) {
        String topicId = intent.getStringExtra("topic_id");
        if (topicId != null) {
            new GetTopic().execute(topicId);
        }
    }

    /**
     * Gets one topic by id through the request TopicActivity makes for its posts, then opens it.
     * The result is true, false (message set) or null (any exception), as in the app's other tasks.
     */
    class GetTopic extends AsyncTask<String, Void, Boolean> {
        private String message;
        private LoungeTopic topic;

        @Override
        protected Boolean doInBackground(String... params) {
            RestClient restClient = new RestClient("https://api.lounge-service.example/2/lounge/topic");
            restClient.AddParam("access_token", Utils.getUserRecord().accessToken);
            restClient.AddParam("lounge_topic_id", params[0]);
            Boolean b;
            try {
                restClient.Execute(RestClient.RequestMethod.GET);
                JSONObject jsonObject = new JSONObject(restClient.getResponse());
                if (jsonObject.getBoolean("status")) {
                    JSONObject item = jsonObject.getJSONObject("topic_details");
                    topic = new LoungeTopic(item);
                    b = true;
                } else {
                    message = jsonObject.getString("error");
                    b = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                b = null;
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean == null) {
                Toast.makeText(LoungeActivity.this, "Oops...an Error Occurred. Please Try again", Toast.LENGTH_SHORT).show();
            } else if (aBoolean) {
                Intent topicIntent = new Intent(LoungeActivity.this, TopicActivity.class);
                topicIntent.putExtra("topic", topic);
                startActivity(topicIntent);
            } else {
                Toast.makeText(LoungeActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_lounge, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            final EditText searchET = new EditText(this);
            searchET.setHint("Search topics");
            new AlertDialog.Builder(this)
                    .setTitle("SEARCH")
                    .setView(searchET)
                    .setPositiveButton("SEARCH", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String query = searchET.getText().toString().trim();
                            if (!TextUtils.isEmpty(query)) {
                                showSearchResults(query);
                            }
                        }
                    })
                    .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showSearchResults(String query) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        TopicsSearchResultFragment.newInstance(query).show(ft, "dialog");
    }

    /**
     * One callback for the latest, popular and search lists: each hands over a TopicActivity
     * Intent.
     */
    @Override
    public void onFragmentInteraction(Intent intent) {
        startActivity(intent);
    }
}
