/*
 * Renders a mixed list of questions and tips as cards grouped under sticky headers. Each item's
 * question type decides everything: getItemViewType and getHeaderId both return it,
 * onCreateViewHolder inflates one of four card layouts from it, and onBindViewHolder fills the
 * matching holder and wires its buttons. Clicks are not handled here but passed on, question cards
 * to an OnItemClickListener and tip cards to an OnTipClickListener, with the bound position. Both
 * listeners must therefore be set before any card is tapped. Patient photos, doctor pictures and
 * tip images are loaded through Picasso with a placeholder drawable.
 */
package com.quadatro.h66.freelance.kpd.widgets;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonFlat;
import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.models.User;
import com.quadatro.h66.freelance.kpd.units.Patient;
import com.quadatro.h66.freelance.kpd.units.Question;
import com.quadatro.h66.freelance.kpd.units.Tip;
import com.quadatro.h66.freelance.kpd.utils.Utils;
import com.squareup.picasso.Picasso;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import de.hdodenhof.circleimageview.CircleImageView;

public class QuestionsRVAdapter extends QuestionsAbstractAdapter<RecyclerView.ViewHolder>
        implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

    /**
     * Receives card, read-more, answer and clear taps from question cards; it is called without a
     * null check, so it must be set before a question card is tapped.
     */
    private OnItemClickListener mOnItemClickListener;
    /**
     * Receives taps and share intents from tip cards; it must likewise be set before a tip card is
     * tapped.
     */
    private OnTipClickListener mOnTipListener;

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public void setOnTipClickListener(final OnTipClickListener mOnTipListener) {
        this.mOnTipListener = mOnTipListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View view;
        // The view type is the item's question type: 0 follow-up, 1 available, 2 answered, 3 tip;
        // any other value ends in a RuntimeException.
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_followup_question_card, parent, false);
                // Each holder keeps the parent's context so the Picasso loads in onBindViewHolder
                // can use it.
                holder = new FollowUpQuestionVH(view, parent.getContext());
                break;
            case 1:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_available_question_card, parent, false);
                holder = new AvailableQuestionVH(view, parent.getContext());
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_answered_question_card, parent, false);
                holder = new AnsweredQuestionVH(view, parent.getContext());
                break;
            case 3:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_tips_card, parent, false);
                holder = new TipsVH(view, parent.getContext());
                break;
            default:
                throw new RuntimeException("there is no type that matches the type "
                        + viewType + " + make sure your using types correctly");
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // Holders are told apart by class rather than by view type, which gives the same result
        // because each holder class is created for exactly one type.
        if (holder instanceof AnsweredQuestionVH) {
            Question question = getItem(position);
            final AnsweredQuestionVH vh = (AnsweredQuestionVH) holder;
            Patient p = question.getPatient();
            // For a 34-year-old patient this reads "A 34 year old ", then the text from
            // Utils.getFullSex, then " asked:".
            vh.patientDetails.setText("A " + p.getAge() + " year old " + Utils.getFullSex(p.getPatientSex()) + " asked:");
            // The patient photo is chosen by Utils.getPhoto from date of birth and sex, resized to
            // 100 by 100, with the default photo shown until it loads.
            Picasso.with(vh.context).load(Utils.getPhoto(p.getPatientDOB(), p.getPatientSex())).placeholder(R.drawable.photo).resize(100,100).into(vh.userPhoto);
            vh.qTime.setText(Utils.getRelativeTime(question.getQuestionTime()));
            vh.questionText.setText(question.getQuestion());
            // The raw like count is formatted by Utils.getLikeNumber before display.
            vh.nLikes.setText(Utils.getLikeNumber(question.getNoOfLikes()));
            // Answered questions must carry an answer with a doctor, since getAnswer and getDoctor
            // are dereferenced here without a null check.
            String img = question.getAnswer().getDoctor().getDocDisplayPicture();
            // The doctor image is loaded only for a non-null, non-empty URL; otherwise docImage
            // shows the default photo and a load still pending for a reused card is cancelled.
            if (img != null && !img.equals(""))
                Picasso.with(vh.context).load(img).placeholder(R.drawable.photo).resize(100,100).into(vh.docImage);
            else {
                Picasso.with(vh.context).cancelRequest(vh.docImage);
                vh.docImage.setImageResource(R.drawable.photo);
            }
            vh.answerTime.setText(Utils.getRelativeTime(question.getAnswer().getAnswerTime()));
            vh.answer.setText(question.getAnswer().getAnswer());
            vh.docName.setText(question.getAnswer().getDoctor().getDoctorName());
            // The listeners capture the position passed to this bind, so a tap reports the index
            // the card had when it was last bound, together with type 2.
            vh.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onItemClick(v, position, 2);
                }
            });
            // Read more reports exactly what a tap on the card reports.
            vh.readMoreBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onItemClick(v, position, 2);
                }
            });
            vh.clearBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clear goes to onClearClick instead of onItemClick, with the same position
                    // and type.
                    mOnItemClickListener.onClearClick(v, position, 2);
                }
            });
        } else if (holder instanceof AvailableQuestionVH) {
            final AvailableQuestionVH vh = (AvailableQuestionVH) holder;
            final Question question = getItem(position);
            vh.qTime.setText(Utils.getRelativeTime(question.getQuestionTime()));
            vh.questionText.setText(question.getQuestion());
            Patient p = question.getPatient();
            vh.patientDetails.setText("A " + p.getAge() + " year old " + Utils.getFullSex(p.getPatientSex()) + " asked:");
            Picasso.with(vh.context).load(Utils.getPhoto(p.getPatientDOB(), p.getPatientSex())).placeholder(R.drawable.photo).resize(100, 100).into(vh.userPhoto);
            vh.points.setText(question.getQuestionPoints());
            // Utils.getUserRecord must return a record, and the question's target id must be
            // non-null, because equals is called on it.
            User user = Utils.getUserRecord();
            // The points badge marks questions aimed at the current user: points_bg_specific when
            // the target id equals the record's userId, points_bg_all otherwise.
            if (question.getQuestionTargetID().equals(user.userId))
                Picasso.with(vh.context).load(R.drawable.points_bg_specific).into(vh.pointsBg);
            else
                Picasso.with(vh.context).load(R.drawable.points_bg_all).into(vh.pointsBg);
            // Tapping an available card does not call the listener; it toggles the question text,
            // collapsing it to 2 lines when it allows more (for example 1000) and expanding it to
            // 1000 lines when it allows 2 or fewer.
            vh.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // toggle between collapsed and expanded question text
                    if (vh.questionText.getMaxLines() > 2)
                        vh.questionText.setMaxLines(2);
                    else
                        vh.questionText.setMaxLines(1000);

                }
            });
            vh.readMoreBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read more and clear report type 1 with the bound position.
                    mOnItemClickListener.onItemClick(v, position, 1);
                }
            });
            vh.clearBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onClearClick(v, position, 1);
                }
            });
        } else if (holder instanceof FollowUpQuestionVH) {
            // Follow-up cards have no clear button; both the card and the answer button report
            // onItemClick with type 0, so the listener can tell them apart only through the view
            // passed in.
            FollowUpQuestionVH vh = (FollowUpQuestionVH) holder;
            Question question = getItem(position);
            vh.qTime.setText(Utils.getRelativeTime(question.getQuestionTime()));
            vh.questionText.setText(question.getQuestion());
            Patient p = question.getPatient();
            vh.patientDetails.setText("A " + p.getAge() + " year old " + Utils.getFullSex(p.getPatientSex()) + " asked:");
            Picasso.with(vh.context).load(Utils.getPhoto(p.getPatientDOB(), p.getPatientSex())).placeholder(R.drawable.photo).resize(100,100).into(vh.userPhoto);
            vh.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onItemClick(v, position, 0);
                }
            });
            vh.answerBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onItemClick(v, position, 0);
                }
            });
        } else if (holder instanceof TipsVH) {
            final TipsVH tipHolder = (TipsVH) holder;
            // Items of type 3 must be Tip instances, or this cast throws a ClassCastException.
            final Tip tip = (Tip) getItem(position);

            // tipImgUrl must not be null here; an empty string shows the default image and cancels a
            // load still pending for a reused card.
            if (!tip.tipImgUrl.equals("")) {
                Picasso.with(tipHolder.ctx)
                        .load(tip.tipImgUrl)
                        .placeholder(R.drawable.bbg_scaled)
                        .into(tipHolder.tipImage);
            } else {
                Picasso.with(tipHolder.ctx).cancelRequest(tipHolder.tipImage);
                tipHolder.tipImage.setImageResource(R.drawable.bbg_scaled);
            }

            // Title and content are shown in full here; the read-more button and the card both
            // defer to onTipClick for anything further.
            tipHolder.tipTitle.setText(tip.getTipTitle());
            tipHolder.tipText.setText(tip.getTipContent());

            tipHolder.tipReadMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnTipListener.onTipClick(view, position);
                }
            });

            tipHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnTipListener.onTipClick(v, position);
                }
            });

            // Sharing builds an intent from the tip's title and URL through Utils.shareUrl and
            // hands it to onTipShare rather than starting it here.
            tipHolder.share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnTipListener.onTipShare(Utils.shareUrl(tip.getTipTitle(), tip.getTipUrl()));
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // RecyclerView uses this to pick the layout, so the value must be 0 to 3 to match
        // onCreateViewHolder.
        return getItem(position).getQuestionType();
    }

    @Override
    public long getHeaderId(int position) {
        // The header id is the type as well, so neighbouring items of the same type sit under one
        // sticky header.
        return getItem(position).getQuestionType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_questions_sticky_header, parent, false);
        // The header needs no fields of its own, so an empty anonymous subclass is enough;
        // RecyclerView.ViewHolder is abstract and cannot be created directly.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The title view is looked up on every bind because the anonymous holder keeps no
        // reference to it.
        TextView headerTitle = (TextView) holder.itemView.findViewById(R.id.sticky_header_title);
        headerTitle.setText(getHeaderTitle(getItem(position).getQuestionType()));
    }

    /**
     * Types 0 to 2 map to their section names; tips (type 3) and any other value get an empty
     * title.
     */
    public String getHeaderTitle(int type) {
        String s = "";
        if (type == 0)
            s = "Follow Up Questions";
        else if (type == 1)
            s = "Available Questions";
        else if (type == 2)
            s = "Answered Questions";

        return s;
    }

    /**
     * type is the card's question type: 0 follow-up, 1 available, 2 answered.
     */
    public interface OnItemClickListener {
        public void onItemClick(View view, int position, int type);

        public void onClearClick(View view, int position, int type);
    }

    /**
     * onTipShare receives a ready share Intent built from the tip, not the view that was tapped.
     */
    public interface OnTipClickListener {
        void onTipClick(View view, int position);

        void onTipShare(Intent i);
    }

    /**
     * Holder for type 2 cards: question, patient, answer and doctor views plus read-more and clear
     * buttons; the whole card view is kept as container so taps on it can be caught.
     */
    public static class AnsweredQuestionVH extends RecyclerView.ViewHolder {

        protected ButtonFlat readMoreBtn;
        protected ButtonFlat clearBtn;
        protected TextView qTime;
        protected View container;
        protected Context context;
        protected TextView patientDetails;
        protected TextView questionText;
        protected TextView docName;
        protected TextView answerTime;
        protected TextView answer;
        protected CircleImageView userPhoto;
        protected CircleImageView docImage;
        protected TextView nLikes;

        /**
         * Each child view is found once here, so binding a recycled card does not repeat
         * findViewById.
         */
        public AnsweredQuestionVH(View v, Context c) {
            super(v);
            container = v;
            context = c;
            readMoreBtn = (ButtonFlat) v.findViewById(R.id.readMoreBtn);
            clearBtn = (ButtonFlat) v.findViewById(R.id.clearBtn);
            qTime = (TextView) v.findViewById(R.id.questionTime);
            patientDetails = (TextView) v.findViewById(R.id.patientDetails);
            questionText = (TextView) v.findViewById(R.id.questionText);
            docName = (TextView) v.findViewById(R.id.docName);
            answerTime = (TextView) v.findViewById(R.id.answerTime);
            answer = (TextView) v.findViewById(R.id.answer);
            userPhoto = (CircleImageView) v.findViewById(R.id.userPhoto);
            docImage = (CircleImageView) v.findViewById(R.id.docImage);
            nLikes = (TextView) v.findViewById(R.id.noOfLikes);
        }
    }

    /**
     * Holder for type 1 cards, which add the points text and its background image to the question
     * views.
     */
    public static class AvailableQuestionVH extends RecyclerView.ViewHolder {

        protected ButtonFlat readMoreBtn;
        protected ButtonFlat clearBtn;
        protected TextView qTime;
        protected View container;
        protected Context context;
        protected TextView patientDetails;
        protected TextView questionText;
        protected CircleImageView userPhoto;
        protected TextView points;
        protected ImageView pointsBg;

        public AvailableQuestionVH(View v, Context c) {
            super(v);
            container = v;
            context = c;
            readMoreBtn = (ButtonFlat) v.findViewById(R.id.readMoreBtn);
            clearBtn = (ButtonFlat) v.findViewById(R.id.clearBtn);
            qTime = (TextView) v.findViewById(R.id.questionTime);
            patientDetails = (TextView) v.findViewById(R.id.patientDetails);
            questionText = (TextView) v.findViewById(R.id.questionText);
            userPhoto = (CircleImageView) v.findViewById(R.id.userPhoto);
            points = (TextView) v.findViewById(R.id.questionPoints);
            pointsBg = (ImageView) v.findViewById(R.id.pointsBg);
        }
    }

    /**
     * Holder for type 0 cards, with an answer button in place of read-more and clear.
     */
    public static class FollowUpQuestionVH extends RecyclerView.ViewHolder {

        protected View container;
        protected Context context;


        protected ButtonFlat answerBtn;
        protected TextView qTime;
        protected TextView patientDetails;
        protected TextView questionText;
        protected CircleImageView userPhoto;

        public FollowUpQuestionVH(View v, Context c) {
            super(v);
            container = v;
            context = c;
            answerBtn = (ButtonFlat) container.findViewById(R.id.answerBtn);
            qTime = (TextView) v.findViewById(R.id.questionTime);
            patientDetails = (TextView) v.findViewById(R.id.patientDetails);
            questionText = (TextView) v.findViewById(R.id.questionText);
            userPhoto = (CircleImageView) v.findViewById(R.id.userPhoto);
        }
    }

    /**
     * Holder for type 3 tip cards; its context field is named ctx rather than context.
     */
    public static class TipsVH extends RecyclerView.ViewHolder {
        protected View container;
        protected Context ctx;
        protected ImageView tipImage;
        protected TextView tipTitle;
        protected TextView tipText;
        protected ButtonFlat tipReadMore;
        protected ButtonFlat share;

        public TipsVH(View v, Context c) {
            super(v);
            container = v;
            ctx = c;
            tipImage = (ImageView) v.findViewById(R.id.cardImage);
            tipTitle = (TextView) v.findViewById(R.id.cardTitle);
            tipText = (TextView) v.findViewById(R.id.cardText);
            tipReadMore = (ButtonFlat) v.findViewById(R.id.tip_read_more);
            share = (ButtonFlat) v.findViewById(R.id.share_button);
        }
    }
}
