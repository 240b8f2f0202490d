package com.soldavo.cloudcompanion.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The car tile: CarListItemView sets its background and its click and long click.
 */
public class ButtonView extends View {

    public ButtonView(Context context) {
        super(context);
        setClickable(true);
    }

    public ButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }
}
