/*
 * Binds a list of Question items to answered-question cards in a RecyclerView. onCreateViewHolder
 * inflates one card layout and wraps it in AnswersViewHolder, which looks up the card's child
 * views once. onBindViewHolder then fills in the question text, relative time, like count and a
 * one-line patient description, and loads the patient photo through Picasso. It also shows or
 * hides the answer section according to the question's hasAnswer flag. A tap on a card goes to the
 * OnItemClickListener given at construction, along with the position that card was bound with.
 */
package com.quadatro.h66.freelance.kpd.widgets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.units.Doctor;
import com.quadatro.h66.freelance.kpd.units.Patient;
import com.quadatro.h66.freelance.kpd.units.Question;
import com.quadatro.h66.freelance.kpd.utils.Utils;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public
class AnswerRVAdapter
        extends RecyclerView.Adapter<AnswerRVAdapter.AnswersViewHolder>
{
    /**
     * Caches the card's child views so that binding does not search the layout again; ctx is the
     * parent's context, kept for the Picasso calls made during binding.
     */
    public static
    class AnswersViewHolder
            extends RecyclerView.ViewHolder
    {
        protected CircleImageView docImage;
        protected CircleImageView userPhoto;
        protected TextView qTv;
        protected TextView aTv;
        protected TextView qtTv;
        protected TextView atTv;
        protected TextView docName;
        protected TextView pDetails;
        protected TextView nLikes;
        protected LinearLayout aLayout;
        protected View container;
        protected Context ctx;

        public
        AnswersViewHolder(
                View v,
                Context c
        )
        {
            super( v );
            this.container = v;
            this.ctx = c;
            docImage = (CircleImageView) v.findViewById( R.id.docImage );
            userPhoto = (CircleImageView) v.findViewById( R.id.userPhoto );
            qTv = (TextView) v.findViewById( R.id.questionText );
            aTv = (TextView) v.findViewById( R.id.answer );
            qtTv = (TextView) v.findViewById( R.id.questionTime );
            atTv = (TextView) v.findViewById( R.id.answerTime );
            docName = (TextView) v.findViewById( R.id.docName );
            pDetails = (TextView) v.findViewById( R.id.patientDetails );
            aLayout = (LinearLayout) v.findViewById( R.id.answerLayout );
            nLikes = (TextView) v.findViewById( R.id.noOfLikes );
        }
    }
    private List<Question> questionList;
    /**
     * Must be non-null, because each card's click calls it without a check.
     */
    private OnItemClickListener mOnItemClickListener;

    public
    interface OnItemClickListener
    {
        void onItemClick(
                View v,
                int position
        );
    }

    public
    AnswerRVAdapter(
            List<Question> qList,
            OnItemClickListener onItemClickListener
    )
    {
        mOnItemClickListener = onItemClickListener;
        questionList = qList;
    }

    @Override
    public
    AnswersViewHolder onCreateViewHolder(
            ViewGroup parent,
            int viewType
    )
    {
        // attachToRoot is false because RecyclerView adds the card to the parent itself.
        View item = LayoutInflater.from( parent.getContext() )
                .inflate( R.layout.item_answered_question_card, parent, false );
        return new AnswersViewHolder( item, parent.getContext() );
    }

    @Override
    public
    void onBindViewHolder(
            final AnswersViewHolder holder,
            final int position
    )
    {
        Question question = questionList.get( position );
        holder.qTv.setText( question.getQuestion() );
        holder.qtTv.setText( Utils.getRelativeTime( question.getQuestionTime() ) );
        holder.nLikes.setText( Utils.getLikeNumber( question.getNoOfLikes() ) );

        final Patient p = question.getPatient();
        // For a patient aged 34 this reads "A 34 year old ", then the text from Utils.getFullSex,
        // then " asked:".
        holder.pDetails.setText(
                "A " + p.getAge() + " year old " + Utils.getFullSex(
                        p.getPatientSex() ) + " asked:" );
        // The photo URL comes from Utils.getPhoto, which is given the patient's date of birth and
        // sex rather than a stored picture URL.
        Picasso
                .with( holder.ctx )
                .load( Utils.getPhoto( p.getPatientDOB(), p.getPatientSex() ) )
                .into( holder.userPhoto );

        // Both branches set aLayout's visibility, because a recycled holder may still show the
        // answer of the question it last bound.
        if ( question.hasAnswer )
        {
            holder.aTv.setText( Utils.truncateText( question.getAnswer().getAnswer() ) );
            holder.atTv.setText(
                    "Answered " + Utils.getRelativeTime( question.getAnswer().getAnswerTime() )
            );
            Doctor doc = question.getAnswer().getDoctor();
            holder.docName.setText( doc.getDoctorName() );
            holder.aLayout.setVisibility( View.VISIBLE );
            // A null or empty picture URL shows the stock photo directly; otherwise Picasso loads
            // the picture resized to 100x100, with the stock photo as placeholder.
            if ( doc.getDocDisplayPicture() != null && !doc.getDocDisplayPicture().equals( "" ) )
                Picasso
                        .with( holder.ctx )
                        .load( doc.getDocDisplayPicture() )
                        .placeholder( R.drawable.photo )
                        .resize( 100, 100 )
                        .into( holder.docImage );
            else
                holder.docImage.setImageResource( R.drawable.photo );
        } else
            holder.aLayout.setVisibility( View.GONE );

        // The listener captures the position passed to this bind call and reports that value on
        // every tap.
        holder.container.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public
                    void onClick(View v)
                    {
                        mOnItemClickListener.onItemClick( v, position );
                    }
                }
        );
    }

    @Override
    public
    int getItemCount()
    {
        return questionList.size();
    }

}
