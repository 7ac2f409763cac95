/*
 * Stand-in for the material-design widget library's ButtonFlat (com.gc.materialdesign.views), which no
 * registry serves: a plain button view, inflatable from XML, with the members the app calls.
 */
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonFlat extends Button {

    public ButtonFlat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
