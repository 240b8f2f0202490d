/*
 * Shared helpers for the Robolectric tests. await() drains the main looper and retries a condition
 * until a real-time deadline, so work posted from background threads runs between checks. touch()
 * dispatches a single-pointer event. tiles() and waitForTiles() read the car list's tiles as text,
 * telling their kind apart by background drawable.
 */
package com.soldavo.cloudcompanion;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldavo.cloudcompanion.component.CarListItemView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: waiting on the main looper, and reading the car list's tiles. */
public class Screens {
    /** Runs the main looper until the condition holds, for at most ms. */
    public static void await(BooleanSupplier condition, long ms) {
        // A wall-clock deadline, so time spent by background threads counts, not just looper time.
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // Idling before each check runs callbacks that other threads have posted to the main
            // looper since the last pass. The condition is checked at least once, even with ms 0.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                // Gives background threads time to make progress between passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now. The event goes through dispatchTouchEvent, so
        // touch listeners and onTouchEvent both see it.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    public static void waitForTiles(Activity activity) {
        await(() -> !tiles(activity).isEmpty(), 10000);
    }

    /** Each tile as "name (kind)", kind being add, local, direct or remote by its background. */
    public static List<String> tiles(Activity activity) {
        List<String> tiles = new ArrayList<String>();
        ViewGroup flow = activity.findViewById(R.id.mainLayout);
        for (int i = 0; i < flow.getChildCount(); i++) {
            View tile = flow.getChildAt(i);
            if (!(tile instanceof CarListItemView))
                continue;
            Drawable background = tile.findViewById(R.id.carButtonView).getBackground();
            // Stays "?" when the background matches no known drawable.
            String kind = "?";
            int[] ids = {R.drawable.bg_car_list_item_add, R.drawable.bg_car_list_item_local,
                    R.drawable.bg_car_list_item_direct, R.drawable.bg_car_list_item_remote};
            String[] kinds = {"add", "local", "direct", "remote"};
            // Drawables from one resource share a constant state, so comparing states identifies
            // the resource. If several matched, the last would win.
            for (int k = 0; k < ids.length; k++)
                if (activity.getResources().getDrawable(ids[k]).getConstantState() == background.getConstantState())
                    kind = kinds[k];
            tiles.add(((TextView) tile.findViewById(R.id.nameTextView)).getText() + " (" + kind + ")");
        }
        return tiles;
    }
}
