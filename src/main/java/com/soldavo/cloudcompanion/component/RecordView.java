/*
 * Draws a translucent red dot followed by the view's text, vertically centered and in the view's
 * typeface and text size; onDraw does not call super, so TextView's own text drawing is replaced.
 */
package com.soldavo.cloudcompanion.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class RecordView extends TextView {
    private Paint _paint;

    public RecordView(Context context) {
        super(context);
        init();
    }

    public RecordView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public RecordView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context,attributeSet,defStyle);
        init();
    }

    public void init() {
        _paint = new Paint();
        _paint.setAntiAlias(true);
    }

    @Override protected void onDraw(Canvas canvas) {
        _paint.setStyle(Paint.Style.FILL);

        //need to use the #AARRGGBB instead of the #RRGGBBAA
        _paint.setColor(Color.parseColor("#88ff3b30"));

        _paint.setTypeface(this.getTypeface());
        _paint.setTextSize(this.getTextSize());

        int height = this.getHeight();
        // The dot sits in a square as tall as the view, with a radius of one third of the height;
        // the text starts 10 px past that square.
        canvas.drawCircle(height/2, height/2, height/3, _paint);
        Rect bounds = new Rect();

        String text = this.getText().toString();

        _paint.getTextBounds(text, 0, text.length(), bounds);
        // Subtracting bounds.top, which is negative above the baseline, centers the text: height
        // 60 with bounds from -20 to 5 gives a baseline at 17 + 20 = 37.
        canvas.drawText(text, height + 10, (height - bounds.height())/2 - bounds.top, _paint);
    }
}
