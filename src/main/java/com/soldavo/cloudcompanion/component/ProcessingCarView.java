/*
 * Draws a circular progress indicator sized to the view's smaller side: a light grey full ring, a
 * coloured arc for the value running clockwise from the top, and a centred label. setText
 * schedules a redraw itself. setColor, setValue and setTextColor only store their value, so it
 * appears on the next redraw.
 */
package com.soldavo.cloudcompanion.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A progress ring: the value (0-100) drawn in the colour, then the result text in the middle.
 */
public class ProcessingCarView extends View {
    private Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int _color = Color.GRAY;
    private int _value = 0;
    private String _text = "";
    private int _textColor = Color.BLACK;

    public ProcessingCarView(Context context) {
        super(context);
    }

    public ProcessingCarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        _color = color;
    }

    public void setValue(int value) {
        // Clamps the value to 0-100, so 130 becomes 100 and -5 becomes 0.
        _value = Math.max(0, Math.min(100, value));
    }

    public void setText(String text) {
        _text = text;
        postInvalidate();
    }

    public void setTextColor(int color) {
        _textColor = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12;
        // The ring is inset by one stroke width, so the stroke, which straddles the path, stays
        // inside the view. Example: on a 240x240 view, stroke = 20 and the ring's bounds run from
        // 20 to 220.
        RectF ring = new RectF((getWidth() - size) / 2 + stroke, (getHeight() - size) / 2 + stroke,
                (getWidth() + size) / 2 - stroke, (getHeight() + size) / 2 - stroke);
        _paint.setStyle(Paint.Style.STROKE);
        _paint.setStrokeWidth(stroke);
        _paint.setColor(Color.LTGRAY);
        canvas.drawArc(ring, 0, 360, false, _paint);
        _paint.setColor(_color);
        // -90 degrees is the top of the circle. The sweep is 360*value/100, so 25 draws a quarter
        // ring.
        canvas.drawArc(ring, -90, 360f * _value / 100, false, _paint);

        _paint.setStyle(Paint.Style.FILL);
        _paint.setTextAlign(Paint.Align.CENTER);
        _paint.setTextSize(size / 8);
        _paint.setColor(_textColor);
        // An empty text shows the percentage instead, for example "40%".
        String text = _text.isEmpty() ? _value + "%" : _text;
        // The baseline is dropped by size/24, about a third of the size/8 text height, so the
        // centred text sits roughly in the middle vertically.
        canvas.drawText(text, getWidth() / 2f, getHeight() / 2f + size / 24, _paint);
    }
}
