/*
 * A scrolling grid of car tiles laid out in a FlowLayout with three per row. setData clears the
 * grid and builds one CarListItemView per entity. Tile size depends on the grid's width, so when
 * the width is not yet known, the build waits for the first global layout. A null list leaves the
 * grid empty.
 */
package com.soldavo.cloudcompanion.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import com.soldavo.cloudcompanion.R;
import com.soldavo.cloudcompanion.entity.CarEntity;

import java.util.ArrayList;

import org.apmem.tools.layouts.FlowLayout;
import org.paintss.common.Compatibility;

public class CarListView extends ScrollView {

    /**
     * Holds the most recent list passed to setData.
     */
    private ArrayList<CarEntity> _data;
    private FlowLayout _mainLayout;
    private Context _context;

    public CarListView(Context context) {
        super(context);
        init(context);
    }

    public CarListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {

        _context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addView(inflater.inflate(R.layout.view_car_list, null));

        // The layout must supply a FlowLayout with this id.
        _mainLayout = (FlowLayout) findViewById(R.id.mainLayout);
    }

    public void setData(final ArrayList<CarEntity> data) {

        _data = data;

        _mainLayout.removeAllViews();

        if (data != null) {

            final Runnable runnable = new Runnable() {

                @Override
                public void run() {

                    // Each column gets a third of the grid width.
                    int width = _mainLayout.getWidth() / 3;
                    // Two deferred calls both run at the first layout: each starts from no tiles.
                    _mainLayout.removeAllViews();

                    for (CarEntity carEntity : data) {

                        CarListItemView carListItemView = new CarListItemView(_context);
                        carListItemView.setCarEntity(carEntity);
                        _mainLayout.addView(carListItemView);

                        FlowLayout.LayoutParams layoutParams = (FlowLayout.LayoutParams) carListItemView.getLayoutParams();
                        // Side margins of 25 each take up 50 px of a column, so the tile is sized
                        // to width - 50. For example, a 900 px grid gives 300 px columns and 250
                        // px tiles.
                        layoutParams.setMargins(25, 25, 25, 50);
                        carListItemView.setLayoutParams(layoutParams);

                        carListItemView.setSize(width - 50);

                    }
                }
            };

            // A zero width means layout has not happened yet. The build is deferred once, and the
            // listener removes itself before running it.
            if (_mainLayout.getWidth() == 0) {
                getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        Compatibility.removeOnGlobalLayoutListener(getViewTreeObserver(),this);
                        runnable.run();
                    }
                });
            } else {

                runnable.run();
            }
        }
    }
}
