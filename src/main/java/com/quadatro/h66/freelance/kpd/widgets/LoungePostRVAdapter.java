/*
 * Binds lounge posts to RecyclerView rows that show the author's doctor name, a relative post
 * time, the post text and the author's picture. onCreateViewHolder always builds a PostViewHolder
 * from item_lounge_post, and onBindViewHolder casts every holder back to that type, so the adapter
 * supports a single view type. Each holder keeps the parent's context for its Picasso calls.
 */
package com.quadatro.h66.freelance.kpd.widgets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.units.LoungePost;
import com.quadatro.h66.freelance.kpd.utils.Utils;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public
class LoungePostRVAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * The caller's list is held directly, and its size is the item count.
     */
    private List<LoungePost> postList;

    public
    LoungePostRVAdapter(List<LoungePost> list)
    {
        postList = list;
    }

    @Override
    public
    RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View item = LayoutInflater.from( parent.getContext() )
                .inflate( R.layout.item_lounge_post, parent, false );
        return new PostViewHolder( item, parent.getContext() );
    }

    @Override
    public
    void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds because onCreateViewHolder returns only PostViewHolder instances.
        PostViewHolder viewHolder = (PostViewHolder) holder;
        LoungePost post = postList.get( position );
        // Each post needs a non-null author, because the name and picture are both read from it.
        viewHolder.docName.setText( post.getAuthor().getDoctorName() );
        viewHolder.timeStamp.setText( Utils.getRelativeTime( post.getPostTime() ) );
        viewHolder.postMessage.setText( post.getPostText() );
        // A null or empty URL shows the default photo, and cancels a load still pending for a
        // reused holder.
        if ( post.getAuthor().getDocDisplayPicture() != null && !post.getAuthor()
                .getDocDisplayPicture()
                .equals( "" ) )
        {
            // The default photo shows while the author picture loads, resized to 100x100.
            Picasso
                    .with( viewHolder.ctx )
                    .load( post.getAuthor().getDocDisplayPicture() )
                    .placeholder( R.drawable.photo )
                    .resize( 100, 100 )
                    .into( viewHolder.docImage );
        } else {
            Picasso.with( viewHolder.ctx ).cancelRequest( viewHolder.docImage );
            viewHolder.docImage.setImageResource( R.drawable.photo );
        }
    }

    @Override
    public
    int getItemCount()
    {
        return postList.size();
    }

    /**
     * Being an inner class, each holder carries a reference to its adapter; ctx is the parent's
     * context taken when the holder is created.
     */
    class PostViewHolder
            extends RecyclerView.ViewHolder
    {
        public Context ctx;
        public TextView docName;
        public TextView postMessage;
        public TextView timeStamp;
        public CircleImageView docImage;

        public
        PostViewHolder(
                View v,
                Context c
        )
        {
            super( v );
            ctx = c;
            docName = (TextView) v.findViewById( R.id.postAuthor );
            postMessage = (TextView) v.findViewById( R.id.postContent );
            timeStamp = (TextView) v.findViewById( R.id.postTime );
            docImage = (CircleImageView) v.findViewById( R.id.userPhoto );
        }
    }
}
