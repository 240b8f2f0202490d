/*
 * A battery gauge drawn over a fixed background: onDraw fills a rounded bar whose length is a
 * share of the view width, then stretches a charging icon over the whole view when charging.
 * setAmount and setCharging only store values, which take effect at the next onDraw.
 */
package com.soldavo.cloudcompanion.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.soldavo.cloudcompanion.R;

public class BatteryView extends ImageView {

    /**
     * Charge as a percentage, 0 to 100; the gauge starts full.
     */
    private float _value = 100f;
    private boolean _charging = false;

    private Paint _paint;
    private Bitmap _chargingLabel;

    public BatteryView(Context context) {
        super(context);

        init();
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public BatteryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init(){

        // Decoded once here and reused on every draw.
        _chargingLabel= BitmapFactory.decodeResource(getResources(), R.drawable.ico_charging);

        setBackgroundResource(R.drawable.bg_battery);

        _paint=new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Above 20 percent the fill is green; at 20 or below it is red.
        _paint.setColor(Color.parseColor(_value>20?"#22c064":"#ff0000"));
        _paint.setStyle(Paint.Style.FILL);

        // Only 84% of the width is fillable. For example, a 100 px view at value 50 gives a right
        // edge at 42, and the bar runs from x=4 to 42 with a 4 px inset top and bottom.
        float maxWidth=getWidth()*0.84f;
        float width=maxWidth*_value/100;

        RectF rectF=new RectF(4,4,width,getHeight()-4);
        canvas.drawRoundRect(rectF,2,2,_paint);

        if(_charging) {
            // The whole bitmap is scaled to cover the full view.
            canvas.drawBitmap(_chargingLabel,
                    new Rect(0,0,_chargingLabel.getWidth(),_chargingLabel.getHeight()),
                    new Rect(0,0,getWidth(),getHeight()),
                    _paint);
        }

    }

    public void setAmount(float value) {
        _value = value;
    }

    public void setCharging(boolean charging) {
        _charging = charging;
    }
}
