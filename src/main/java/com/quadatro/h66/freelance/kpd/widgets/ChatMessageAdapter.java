/*
 * Feeds a list of ChatMessage items to a list view as chat bubbles of two row types.
 * getItemViewType chooses a row type for each message. getView inflates the matching layout once
 * per recycled row and caches its child views in a ViewHolder stored as the row's tag. On every
 * call it rebinds the avatar, the text, the relative time, the header line and the attachment
 * count. The current user's record is read from Utils when the adapter is created and supplies the
 * avatar for the user's own messages. getHeaderDetail builds the header line from the same
 * isFromMe and isSender flags that choose the row type.
 */
package com.quadatro.h66.freelance.kpd.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.models.User;
import com.quadatro.h66.freelance.kpd.units.ChatMessage;
import com.quadatro.h66.freelance.kpd.units.Patient;
import com.quadatro.h66.freelance.kpd.utils.Utils;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public
class ChatMessageAdapter
    extends BaseAdapter
{
    private static final
    String TAG = ChatMessageAdapter.class.getSimpleName();
    private Context _context;
    private static final int VIEW_TYPE_SENDER = 0;
    private static final int VIEW_TYPE_RECEIVER = 1;
    /**
     * Fetched once when the adapter is built, and read only for the avatar of isFromMe messages.
     */
    private User user = Utils.getUserRecord();

    private List<ChatMessage> chatList;
    public ChatMessageAdapter(Context c, List<ChatMessage> cList){
        this._context = c;
        this.chatList = cList;
    }
    @Override
    public
    int getCount()
    {
        return chatList.size();
    }

    @Override
    public
    Object getItem(int position)
    {
        return chatList.get(position);
    }

    @Override
    public
    long getItemId(int position)
    {
        // Parses the message id as a decimal int, so an id that is not such a number makes
        // Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(chatList.get(position).getMessageId());
    }

    @Override
    public
    int getViewTypeCount()
    {
        // Must cover the two values getItemViewType returns, 0 and 1, because ListView expects
        // view types from 0 up to this count minus one.
        return 2;
    }


    @Override
    public
    View getView(int position, View convertView, ViewGroup parent)
    {
        ChatMessage cMessage = chatList.get(position);
        int viewType = getItemViewType(position);
        ViewHolder viewHolder;
        // A row is inflated only when ListView offers none to reuse; a reused row already has this
        // type's layout, because ListView recycles rows per view type.
        if(convertView == null){
            viewHolder = new ViewHolder();

            LayoutInflater inflater = (LayoutInflater) _context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);

            // Each case stores the holder as the row's tag so the else branch below can read it
            // back on reuse.
            switch( viewType )
            {
                case VIEW_TYPE_SENDER:
                    convertView = inflater.inflate(R.layout.item_message_box_left, parent, false);
                    viewHolder.setView( convertView );
                    convertView.setTag(viewHolder);
                    break;
                case VIEW_TYPE_RECEIVER:
                    convertView = inflater.inflate(R.layout.item_message_box_right, parent, false);
                    viewHolder.setView( convertView );
                    convertView.setTag(viewHolder);
                    break;
            }
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Avatars are loaded on every call, since a reused row may have shown another sender. A
        // message without a picture gets the default photo, and a load still pending is cancelled.
        switch( viewType )
        {
            case VIEW_TYPE_SENDER:
                String imgUrl;
                // A left-hand row is either the user's own message, which shows the user's
                // picture, or a doctor message, which shows the doctor's picture.
                if (cMessage.isFromMe() )
                {
                    imgUrl = user.imgUrl;
                } else {
                    imgUrl = cMessage.getDoctor().getDocDisplayPicture();
                }

                // A null value, an empty string and one fixed URL string all count as having no
                // picture and fall through to the default photo.
                if ( imgUrl != null && !imgUrl.equals( "http://google.com" ) && !imgUrl.equals( "" ) )
                {
                    Picasso
                            .with( _context )
                            .load( imgUrl )
                            .placeholder( R.drawable.photo )
                            .resize(100, 100)
                            .into( viewHolder.userImage );
                } else {
                    Picasso.with( _context ).cancelRequest( viewHolder.userImage );
                    viewHolder.userImage.setImageResource( R.drawable.photo );
                }
                break;
            case VIEW_TYPE_RECEIVER:
                Patient p = cMessage.getPatient();
                // Patient avatars are derived by Utils.getPhoto from date of birth and sex; a
                // message without a patient gets the default photo.
                if ( p != null )
                {
                    Picasso
                            .with( _context )
                            .load( Utils.getPhoto( p.getPatientDOB(), p.getPatientSex() ) )
                            .placeholder( R.drawable.photo )
                            .into( viewHolder.userImage );
                } else {
                    Picasso.with( _context ).cancelRequest( viewHolder.userImage );
                    viewHolder.userImage.setImageResource( R.drawable.photo );
                }
                break;
        }

        viewHolder.message.setText(cMessage.getMessageText());
        viewHolder.timeStamp.setText(Utils.getRelativeTime( cMessage.getMessageDate() ) );
        viewHolder.sender.setText( getHeaderDetail( cMessage ) );
        // The count text comes from the no_of_files_attached format string; with 3 attached files,
        // String.format fills its placeholder with 3.
        if ( cMessage.hasAttachments() )
        {
            viewHolder.attachmentCount.setVisibility( View.VISIBLE );
            viewHolder.attachmentCount.setText(
                    String.format(
                            _context.getString( R.string.no_of_files_attached ),
                            cMessage.getAttachedFiles().size()
                    )
            );
        } else if( viewHolder.attachmentCount != null )
        {
            viewHolder.attachmentCount.setVisibility( View.GONE );
        }
        return convertView;
    }

    /**
     * Filled by setView right after inflation; until setView runs, every field is null.
     */
    class ViewHolder {
        private View v;
        private TextView message;
        private TextView timeStamp;
        private TextView sender;
        private CircleImageView userImage;
        private TextView attachmentCount;
        public ViewHolder(){

        }

        public View getView() {
            return v;
        }

        public void setView( View view )
        {
            sender = (TextView)view.findViewById(R.id.userName);
            message = (TextView)view.findViewById(R.id.messageText);
            timeStamp = (TextView)view.findViewById(R.id.messageDate);
            userImage = (CircleImageView)view.findViewById(R.id.userImage);
            attachmentCount = (TextView)view.findViewById(R.id.attachmentCount);

            this.v = view;
        }
    }
    /**
     * Returns "You said:" for the user's own messages and the doctor's name followed by " said"
     * for doctor messages. For any other message it returns the patient description, for example
     * "A 34 year old ", then the getFullSex text, then " said:". It returns an empty string when
     * such a message has no patient.
     */
    public String getHeaderDetail( ChatMessage cM )
    {
        String sender = "";
        if( cM.isFromMe() )
            sender = "You said:";
        else if( cM.isSender() )
            sender = cM.getDoctor().getDoctorName() + " said";
        else
        {
            Patient p = cM.getPatient();
            if ( p != null )
            {
                sender = "A " + p.getAge() + " year old " + Utils.getFullSex(
                        p.getPatientSex() ) + " said:";
            }
        }
        return sender;
    }

    @Override
    public
    int getItemViewType(int position)
    {
        ChatMessage cMessage = chatList.get(position);
        // Messages from the patient side go on the right; own and doctor messages on the left
        return !cMessage.isFromMe() && !cMessage.isSender() ? VIEW_TYPE_RECEIVER : VIEW_TYPE_SENDER;
    }
}
