/*
 * Binds Notification items to RecyclerView cards and reports taps through
 * OnNotificationClickListener. A card is filled in and shown only when both its text and its image
 * pass the Utils.isNull checks; otherwise the whole card is set to GONE. A filled card gets the
 * title, a truncated text, the date string as stored, an image loaded by Picasso, and a click
 * listener that hands back the bound position.
 */
package com.quadatro.h66.freelance.kpd.widgets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.units.Notification;
import com.quadatro.h66.freelance.kpd.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

public
class NotificationsRVAdapter
        extends RecyclerView.Adapter<NotificationsRVAdapter.NotificationViewHolder>
{
    private List<Notification> notificationsList;
    /**
     * Called on each tap of a filled card without a null check, so it must be set.
     */
    private OnNotificationClickListener mOnNotiListener;

    public
    interface OnNotificationClickListener
    {
        void onNotificationClicked(
                View v,
                int position
        );
    }

    public
    NotificationsRVAdapter(
            List<Notification> nList,
            OnNotificationClickListener onNotiClicked
    )
    {
        mOnNotiListener = onNotiClicked;
        notificationsList = nList;
    }

    @Override
    public
    NotificationViewHolder onCreateViewHolder(
            ViewGroup parent,
            int viewType
    )
    {
        View item = LayoutInflater.from( parent.getContext() )
                .inflate( R.layout.item_notification_card, parent, false );
        // The holder keeps the parent's context for the Picasso calls made in onBindViewHolder.
        return new NotificationViewHolder( item, parent.getContext() );
    }

    @Override
    public
    void onBindViewHolder(
            NotificationViewHolder holder,
            final int position
    )
    {
        Notification noti = notificationsList.get( position );

        if ( !Utils.isNull( noti.getNotificationText() ) &&
                !Utils.isNull( noti.getNotificationImage() ) )
        {
            // A recycled holder may have been hidden by an earlier incomplete notification
            holder.container.setVisibility( View.VISIBLE );
            holder.nTitle.setText( noti.getNotificationTitle() );
            holder.nText.setText( Utils.truncateText( noti.getNotificationText() ) );
            // The date is shown as it was given, without the relative-time formatting the other
            // adapters use.
            holder.nDate.setText( noti.getNotificationDate() );

            String img = noti.getNotificationImage();
            // A load starts only for a non-empty image URL, and bbg shows while it is in flight.
            if ( img != null && !img.equalsIgnoreCase( "" ) )
            {
                Picasso
                        .with( holder.ctx )
                        .load( img )
                        .placeholder( R.drawable.bbg )
                        .into( holder.nImage );
            }

            // The listener captures this bind's position, and each bind of a filled card replaces
            // the previous listener.
            holder.container.setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public
                        void onClick(View v)
                        {
                            mOnNotiListener.onNotificationClicked( v, position );

                        }
                    }
            );
        } else
            holder.container.setVisibility( View.GONE );
    }

    @Override
    public
    int getItemCount()
    {
        return notificationsList.size();
    }


    /**
     * Static, so holders keep no reference to the adapter; container is the whole card and
     * receives both the visibility changes and the click listener.
     */
    public static
    class NotificationViewHolder
            extends RecyclerView.ViewHolder
    {

        protected View container;
        protected TextView nTitle;
        protected TextView nText;
        protected TextView nDate;
        protected ImageView nImage;
        protected Context ctx;

        public
        NotificationViewHolder(
                View v,
                Context _ctx
        )
        {
            super( v );
            container = v;
            ctx = _ctx;
            nTitle = (TextView) v.findViewById( R.id.notificationTitle );
            nText = (TextView) v.findViewById( R.id.notificationText );
            nDate = (TextView) v.findViewById( R.id.notificationDate );
            nImage = (ImageView) v.findViewById( R.id.cardImage );
        }
    }
}
