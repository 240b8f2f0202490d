package com.soldavo.cloudcompanion.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A control of the car screen (lock, light, tilt, photo, record, camera up and down, voice,
 * settings, change car): its word and its selected and enabled colours come from the layout.
 */
public class ActionButtonView extends Button {

    public ActionButtonView(Context context) {
        super(context);
    }

    public ActionButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
