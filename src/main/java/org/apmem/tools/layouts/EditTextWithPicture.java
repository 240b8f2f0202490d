/*
 * Builds a horizontal row in code: a single-line EditText followed by a clickable eye icon. Both
 * constructors share init, and callers reach the two children through the public fields.
 */
package org.apmem.tools.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A password field: the text and, at its end, the eye that shows or hides it.
 */
public class EditTextWithPicture extends LinearLayout {
    public EditText text;
    public ImageView imageView;

    public EditTextWithPicture(Context context) {
        super(context);
        init(context);
    }

    public EditTextWithPicture(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        text = new EditText(context);
        text.setSingleLine(true);
        // Width 0 with weight 1 lets the text take all the width the icon leaves over.
        addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        imageView = new ImageView(context);
        imageView.setImageResource(android.R.drawable.ic_menu_view);
        // Made clickable so callers can attach the show/hide toggle; this view sets no listener of
        // its own.
        imageView.setClickable(true);
        addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }
}
