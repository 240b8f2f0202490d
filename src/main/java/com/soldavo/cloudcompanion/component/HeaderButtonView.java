package com.soldavo.cloudcompanion.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A header button (close, back, refresh, help, change car): its word and state colours come from
 * the layout.
 */
public class HeaderButtonView extends Button {

    public HeaderButtonView(Context context) {
        super(context);
    }

    public HeaderButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
