/*
 * A volume slider row: it inflates its layout, then sets the widths and margins of a filled bar
 * and a draggable-looking handle from a volume and maximum. The last values passed to updateVolume
 * are kept in fields, so the one-shot layout listener can apply them again once the child views
 * have real widths. Before the first layout pass, getWidth() returns 0, so any earlier call draws
 * an empty bar.
 */
package com.soldavo.cloudcompanion.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.soldavo.cloudcompanion.R;

import org.paintss.common.Compatibility;

/**
 * Wraps the inflated view_audio layout; the slider children must sit in RelativeLayout parents for
 * the layout-param casts below to hold.
 */
public class AudioView extends LinearLayout {

    private ImageView _iconImageView;

    private RelativeLayout _sliderBar;
    private RelativeLayout _sliderBarValue;
    private ImageView _sliderBarCtrl;

    /**
     * The last volume and maximum passed to updateVolume, replayed after the first layout.
     */
    private int _volume;
    private int _maxVolume;

    public AudioView(Context context) {
        super(context);
        init(context);
    }

    public AudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_audio, null, false);
        addView(view);

        _sliderBar = (RelativeLayout) view.findViewById(R.id.sliderBar);
        _sliderBarValue = (RelativeLayout) view.findViewById(R.id.sliderBarValue);
        _sliderBarCtrl = (ImageView) view.findViewById(R.id.sliderBarCtrl);
        _iconImageView = (ImageView) view.findViewById(R.id.iconImageView);


        // Runs once, at the first layout pass. It removes itself first, then redraws with the
        // stored values now that the slider and handle have measured widths.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Compatibility.removeOnGlobalLayoutListener(getViewTreeObserver(),this);

                updateVolume(_volume, _maxVolume);
            }
        });
    }


    /**
     * Sets the track width, with the handle's width as left and right margin so the handle has
     * room at either end. A later updateVolume sets the right margin back to 0.
     */
    public void setWidth(int width) {

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) _sliderBar.getLayoutParams();
        layoutParams.width = width;

        int ctrlWidth = _sliderBarCtrl.getWidth();
        layoutParams.setMargins(ctrlWidth, 0, ctrlWidth, 0);

        _sliderBar.setLayoutParams(layoutParams);
    }


    public void updateVolume(int volume, int maxVolume) {

        _volume = volume;
        _maxVolume = maxVolume;

        // The fill length in pixels is volume as a fraction of the track width. For example,
        // volume 5 of 10 on a 300 px track gives 150.
        int position = (int) (_volume / (float) _maxVolume * _sliderBar.getWidth());

        RelativeLayout.LayoutParams sliderBarParams = (RelativeLayout.LayoutParams) _sliderBar.getLayoutParams();
        int ctrlWidth = _sliderBarCtrl.getWidth();
        // The track is shifted right by one handle width.
        sliderBarParams.setMargins(ctrlWidth, 0, 0, 0);
        _sliderBar.setLayoutParams(sliderBarParams);

        RelativeLayout.LayoutParams sliderBarValueParams = (RelativeLayout.LayoutParams) _sliderBarValue.getLayoutParams();
        // The filled part and the handle's left offset both take the same position, so the handle
        // sits at the end of the fill.
        sliderBarValueParams.width = position;
        _sliderBarValue.setLayoutParams(sliderBarValueParams);

        RelativeLayout.LayoutParams sliderBarCtrl = (RelativeLayout.LayoutParams) _sliderBarCtrl.getLayoutParams();
        sliderBarCtrl.setMargins(position, 0, 0, 0);
        _sliderBarCtrl.setLayoutParams(sliderBarCtrl);

        // The icon shows muted only at exactly zero volume.
        _iconImageView.setImageResource(_volume!=0? R.drawable.audio_on:R.drawable.audio_off);

    }
}
