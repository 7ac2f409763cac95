/*
 * Shows a text view that acts as a spinner: a tap opens an AlertDialog listing the entries, and
 * the chosen index is stored, shown as the text and passed to the optional listener. Entries must
 * be set through setEntries before the view is tapped or queried. Until something is chosen, the
 * position is AdapterView.INVALID_POSITION and the text is the prompt.
 */
package com.quadatro.h66.freelance.kpd.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

/**
 * A text view based spinner used for specific cases where a spinner isn't usable; a simple dialog
 * opens to display all the values of the spinner!
 */
public class SpinnerTextView extends TextView implements View.OnClickListener {

    private int mSelection;
    private String mPrompt;
    private OnItemSelectedListener mListener;
    private String[] mEntries;

    public SpinnerTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public SpinnerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SpinnerTextView(Context context) {
        super(context);
        init(null);
    }

    public void setEntries(String[] entries) {
        this.mEntries = entries;
    }

    @Override
    public void onClick(View v) {
        new AlertDialog.Builder(getContext())
                .setItems(mEntries, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSelection = which;
                        setText(mEntries[mSelection]);
                        if (mListener != null)
                            mListener.onItemSelected(which);
                    }
                })
                .create()
                .show();
    }

    private void init(AttributeSet attrs) {
        mSelection = AdapterView.INVALID_POSITION; //mimic spinner
        // mPrompt is still null whenever a constructor reaches init, so the prompt always starts
        // as an empty string; attrs is not read.
        mPrompt = mPrompt == null ? "" : mPrompt;
        setText(mPrompt);
        setOnClickListener(this);
    }

    public String getSelectedItem() {
        // Returns null for the unselected position -1 and for any stored position past the end of
        // the entries.
        return mSelection >= 0 && mSelection < mEntries.length ? mEntries[mSelection] : null;
    }

    public int getSelectedItemPosition() {
        return mSelection;
    }

    /**
     * A negative selection restores the prompt, and one inside the entries shows that entry and
     * notifies the listener just as a dialog pick does. A value at or past the entry count is
     * stored but leaves the text unchanged and notifies no one.
     */
    public void setSelection(int selection) {
        this.mSelection = selection;
        if (mSelection < 0) {
            setText(mPrompt);
        } else if (selection < mEntries.length){
            setText(mEntries[mSelection]);
            if (mListener != null)
                mListener.onItemSelected(mSelection);
        }
    }

    public void setListener(OnItemSelectedListener listener) {
        this.mListener = listener;
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }
}
