/*
 * Binds lounge topics to RecyclerView rows that show the title, the relative creation time, the
 * creator and the view and post counts. There is one view type: onCreateViewHolder inflates
 * item_lounge_list_topic into a TopicViewHolder, and onBindViewHolder casts back to it before
 * filling in the text fields.
 */
package com.quadatro.h66.freelance.kpd.widgets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.units.LoungeTopic;
import com.quadatro.h66.freelance.kpd.utils.Utils;

import java.util.List;

public
class LoungeTopicRVAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private Context _ctx;
    private List<LoungeTopic> topicList;

    public
    LoungeTopicRVAdapter(
            Context c,
            List<LoungeTopic> list
    )
    {
        _ctx = c;
        topicList = list;

    }

    @Override
    public
    RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View item = LayoutInflater.from( parent.getContext() )
                .inflate( R.layout.item_lounge_list_topic, parent, false );
        return new TopicViewHolder( item );
    }

    @Override
    public
    void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds because TopicViewHolder is the only holder type that onCreateViewHolder
        // creates.
        TopicViewHolder vh = (TopicViewHolder) holder;
        LoungeTopic topic = topicList.get( position );
        vh.topicTitle.setText( topic.getTopicTitle() );
        vh.topicTime.setText( Utils.getRelativeTime( topic.getTopicCreatedAt() ) );
        // The creator string gets a fixed "Dr. " prefix, so a creator of "X" shows as "Dr. X".
        vh.docName.setText( "Dr. " + topic.getTopicCreator() );
        // The counts are joined to fixed English words, so 12 views show as "12 views" and 40
        // posts as "40 posts".
        vh.nViews.setText( topic.getnViews() + " views" );
        vh.nPosts.setText( topic.getnPosts() + " posts" );
    }

    @Override
    public
    int getItemCount()
    {
        return topicList.size();
    }

    /**
     * Holds the five text views, looked up once per inflated row.
     */
    class TopicViewHolder
            extends RecyclerView.ViewHolder
    {
        public TextView docName;
        public TextView topicTitle;
        public TextView topicTime;
        public TextView nPosts;
        public TextView nViews;

        public
        TopicViewHolder(View itemView)
        {
            super( itemView );
            docName = (TextView) itemView.findViewById( R.id.docName );
            topicTime = (TextView) itemView.findViewById( R.id.topicTime );
            topicTitle = (TextView) itemView.findViewById( R.id.topicTitle );
            nPosts = (TextView) itemView.findViewById( R.id.nPosts );
            nViews = (TextView) itemView.findViewById( R.id.nViews );

        }
    }
}
