/*
 * Supplies lounge posts to a list view, one row per LoungePost from the list given at
 * construction. The caller chooses the row layout id, and the inflated row must contain
 * postAuthor, postContent, postTime and userPhoto views for the ViewHolder to find. getView binds
 * the author's doctor name, a relative post time, the post text and the author's picture. It
 * recycles rows through the ViewHolder kept as each row's tag.
 */
package com.quadatro.h66.freelance.kpd.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.units.LoungePost;
import com.quadatro.h66.freelance.kpd.utils.Utils;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public
class LoungePostAdapter
        extends BaseAdapter
{
    private Context ctx;
    private int layout;
    private List<LoungePost> postList;

    public
    LoungePostAdapter(
            Context c,
            int resource,
            List<LoungePost> objects
    )
    {
        ctx = c;
        layout = resource;
        postList = objects;
    }

    @Override
    public
    int getCount()
    {
        return postList.size();
    }

    @Override
    public
    LoungePost getItem(int position)
    {
        return postList.get( position );
    }

    @Override
    public
    long getItemId(int position)
    {
        // Positions past the end give id 0; otherwise the post id must be a decimal integer
        // string, or Integer.parseInt throws NumberFormatException.
        return position < postList.size() ?
                Integer.parseInt( postList.get( position ).getPostId() ) : 0;
    }

    @Override
    public
    View getView(int position, View convertView, ViewGroup parent)
    {
        // For a position at or past the list size, nothing is bound and convertView is returned as
        // it was passed in.
        if ( position < postList.size() )
        {
            LoungePost post = postList.get( position );
            ViewHolder viewHolder;
            if ( convertView == null )
            {
                LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE );
                // The parent supplies the layout parameters but the row is not attached, since
                // ListView adds the row itself.
                convertView = inflater.inflate( layout, parent, false );
                viewHolder = new ViewHolder( convertView );
                convertView.setTag( viewHolder );
            } else
                viewHolder = (ViewHolder) convertView.getTag();

            // Each post needs a non-null author, because the name and picture URL below are both
            // read from it.
            viewHolder.docName.setText( post.getAuthor().getDoctorName() );
            viewHolder.timeStamp.setText( Utils.getRelativeTime( post.getPostTime() ) );
            viewHolder.postMessage.setText( post.getPostText() );
            // With no picture URL the default photo shows, and a load still pending for a reused
            // row is cancelled.
            if ( post.getAuthor().getDocDisplayPicture() != null && !post.getAuthor()
                    .getDocDisplayPicture()
                    .equals( "" ) )
                Picasso
                        .with( ctx )
                        .load( post.getAuthor().getDocDisplayPicture() )
                        .resize( 100, 100 )
                        .into( viewHolder.docImage );
            else
            {
                Picasso.with( ctx ).cancelRequest( viewHolder.docImage );
                viewHolder.docImage.setImageResource( R.drawable.photo );
            }
        }
        return convertView;
    }

    class ViewHolder
    {
        public TextView docName;
        public TextView postMessage;
        public TextView timeStamp;
        public CircleImageView docImage;

        public
        ViewHolder(View v)
        {
            docName = (TextView) v.findViewById( R.id.postAuthor );
            postMessage = (TextView) v.findViewById( R.id.postContent );
            timeStamp = (TextView) v.findViewById( R.id.postTime );
            docImage = (CircleImageView) v.findViewById( R.id.userPhoto );
        }
    }
}
