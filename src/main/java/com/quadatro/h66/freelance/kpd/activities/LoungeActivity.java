package com.quadatro.h66.freelance.kpd.activities;

import android.content.DialogInterface;
import android.content.Intent;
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

import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.fragments.LatestTopicsFragment;
import com.quadatro.h66.freelance.kpd.fragments.PopularTopicsFragment;
import com.quadatro.h66.freelance.kpd.fragments.TopicsSearchResultFragment;
import com.quadatro.h66.freelance.kpd.holders.LoungeTopicHolder;
import com.quadatro.h66.freelance.kpd.units.LoungeTopic;
import com.quadatro.h66.freelance.kpd.widgets.ViewPagerAdapter;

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
     * a topic already loaded is used when there is one, and otherwise one holding just the id
     * (TopicActivity loads the posts by id).
     */
    private void openTopicFromIntent(Intent intent) {
        String topicId = intent.getStringExtra("topic_id");
        if (topicId == null) {
            return;
        }
        LoungeTopic topic = LoungeTopicHolder.getLatestTopicFromID(topicId);
        if (topic == null) {
            topic = LoungeTopicHolder.getPopularTopicFromID(topicId);
        }
        if (topic == null) {
            topic = new LoungeTopic(topicId, "", "", "", "", "", "");
        }
        Intent topicIntent = new Intent(this, TopicActivity.class);
        topicIntent.putExtra("topic", topic);
        startActivity(topicIntent);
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
