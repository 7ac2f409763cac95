/*
 * Wraps an AlertDialog built around a custom layout that holds a title TextView, and gives callers
 * show, hide, text-update and dismiss operations on it. The constructor builds the dialog once
 * with the given title and cancelable flag, and every later call acts on that same dialog.
 */
package com.quadatro.h66.freelance.kpd.widgets;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quadatro.h66.freelance.kpd.R;

public
class CustomProgressDialog
{
    protected Context _context;
    private View customView;
    private AlertDialog alertDialog;
    /**
     * loadingText is only stored and returned; nothing in this class puts it on screen.
     */
    private String loadingText;

    public
    String getLoadingText()
    {
        return loadingText;
    }

    public
    void setLoadingText(String loadingText)
    {
        this.loadingText = loadingText;
    }

    public
    CustomProgressDialog(
            Context ctx,
            String title,
            boolean cancelable
    )
    {
        _context = ctx;
        AlertDialog.Builder builder = new AlertDialog.Builder( _context );
        // Inflated with no parent because the view is handed to the builder; updateDialogText
        // looks up the title inside this view.
        customView = LayoutInflater.from( _context ).inflate( R.layout.test_progress_dialog, null );
        updateDialogText(title);
        builder.setView( customView ).setCancelable( cancelable );
        alertDialog = builder.create();
    }

    public
    void showDialog()
    {
        // The isShowing check stops repeated calls from showing an already visible dialog again.
        if ( alertDialog != null && !alertDialog.isShowing() )
            alertDialog.show();
    }

    public
    void updateDialogText(String text)
    {
        if ( customView != null )
        {
            TextView tv = (TextView) customView.findViewById( R.id.title );
            tv.setText( text );
        }
    }

    public
    void hideDialog()
    {
        // hide keeps the dialog so showDialog can show it again. destroyDialog dismisses it, shown
        // or hidden.
        if ( alertDialog != null && alertDialog.isShowing() )
            alertDialog.hide();
    }
    public
    void destroyDialog()
    {
        if ( alertDialog != null )
            alertDialog.dismiss();
    }
}
