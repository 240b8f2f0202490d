/*
 * Places an AudioView at height 64 in a plain activity. Checks that updateVolume sizes the filled
 * bar and moves the handle to the level's share of the track width, and swaps the icon between
 * audio_on and audio_off.
 */
package com.soldavo.cloudcompanion;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.soldavo.cloudcompanion.component.AudioView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The volume slider view. */
@RunWith(RobolectricTestRunner.class)
public class AudioViewTest {
    @Test
    public void showsTheLevelAsASliderWithTheIconOnOrOff() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AudioView audio = new AudioView(activity);
        activity.setContentView(audio, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 64));
        AppTest.idle();
        View bar = audio.findViewById(R.id.sliderBar);
        ImageView icon = audio.findViewById(R.id.iconImageView);

        audio.updateVolume(5, 10);
        AppTest.idle();
        // 5 of 10 is half, so the fill width and the handle's left margin must both equal half the
        // track width; the track must have been laid out for this to be above zero.
        int half = bar.getWidth() / 2;
        assertTrue(half > 0);
        assertEquals(half, audio.findViewById(R.id.sliderBarValue).getLayoutParams().width);
        assertEquals(half, ((ViewGroup.MarginLayoutParams) audio.findViewById(R.id.sliderBarCtrl).getLayoutParams()).leftMargin);
        assertSame(activity.getResources().getDrawable(R.drawable.audio_on).getConstantState(), icon.getDrawable().getConstantState());

        audio.updateVolume(0, 10);
        // Level 0 gives a fill width of 0 and the off icon, checked here without idling the looper
        // first.
        assertEquals(0, audio.findViewById(R.id.sliderBarValue).getLayoutParams().width);
        assertSame(activity.getResources().getDrawable(R.drawable.audio_off).getConstantState(), icon.getDrawable().getConstantState());
    }
}
