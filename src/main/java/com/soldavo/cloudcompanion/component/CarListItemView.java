/*
 * One tile in the car grid: a square button above a name label. setCarEntity picks the tile's look
 * and what a tap does from the entity. A null remote marks the "add car" tile, which opens
 * AddCarActivity. Any other entity opens ConnectCarActivity on tap and ModifyCarActivity on long
 * press, with the entity passed as the "car" extra. A touch listener gives press feedback by
 * scaling and dimming the button without consuming the event. setSize fixes the tile's square
 * size.
 */
package com.soldavo.cloudcompanion.component;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldavo.cloudcompanion.R;
import com.soldavo.cloudcompanion.activity.AddCarActivity;
import com.soldavo.cloudcompanion.activity.ConnectCarActivity;
import com.soldavo.cloudcompanion.activity.ModifyCarActivity;
import com.soldavo.cloudcompanion.entity.CarEntity;

public class CarListItemView extends LinearLayout {

    private TextView _nameTextView;
    private ButtonView _carButtonView;
    private CarEntity _carEntity;
    /**
     * Built once in init and attached only to tiles that stand for a real car.
     */
    private View.OnLongClickListener _onLongClickListener;

    public CarListItemView(Context context) {
        super(context);
        init(context);
    }

    public CarListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addView(inflater.inflate(R.layout.view_car_list_item, null));

        _carButtonView = (ButtonView) findViewById(R.id.carButtonView);
        _nameTextView = (TextView) findViewById(R.id.nameTextView);

        // On press the button shrinks to 95% about its centre in 50 ms. fillAfter keeps it shrunk
        // until the matching release animation restores it.
        final ScaleAnimation animationDown = new ScaleAnimation(1.0f, 0.95f, 1.0f, 0.95f,
                Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        animationDown.setDuration(50);
        animationDown.setRepeatCount(0);
        animationDown.setFillAfter(true);

        final ScaleAnimation animationUp = new ScaleAnimation(0.95f, 1.0f, 0.95f, 1.0f,
                Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        animationUp.setDuration(50);
        animationUp.setRepeatCount(0);
        animationUp.setFillAfter(true);

        _carButtonView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    // On press the background is dimmed to alpha 200 of 255, and it returns to
                    // full opacity on release or cancel.
                    case MotionEvent.ACTION_DOWN: {

                        _carButtonView.startAnimation(animationDown);
                        _carButtonView.getBackground().setAlpha(200);
                    }
                    break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {

                        _carButtonView.startAnimation(animationUp);
                        _carButtonView.getBackground().setAlpha(255);
                    }
                    break;
                }

                // Returning false lets the button's own click and long-click handling still see
                // the event.
                return false;
            }
        });


        _onLongClickListener = new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                Intent intent = new Intent(getContext(), ModifyCarActivity.class);
                intent.putExtra("car", _carEntity);
                getContext().startActivity(intent);

                return true;
            }
        };
    }

    public void setCarEntity(CarEntity carEntity) {

        _carEntity = carEntity;

        _nameTextView.setText(carEntity.name);

        // remote is a nullable Boolean; null means the entity is the "add car" placeholder, not a
        // stored car.
        boolean addCar = carEntity.remote == null ? true : false;

        if (addCar) {

            _carButtonView.setBackgroundResource(R.drawable.bg_car_list_item_add);

        } else {
            // use different bg to tell 'direct' or 'remote'

            _carButtonView.setBackgroundResource(carEntity.remote ? R.drawable.bg_car_list_item_remote :
                                                    carEntity.direct ? R.drawable.bg_car_list_item_direct : R.drawable.bg_car_list_item_local);
            // A long press on a real car opens the edit screen. Returning true consumes the long
            // press, so no tap is fired after it.
            _carButtonView.setOnLongClickListener(_onLongClickListener);
        }

        // A final copy is needed for the anonymous click listener below.
        final boolean isAddCar=addCar;

        // The listener is replaced on each call, so a reused tile follows its newest entity.
        _carButtonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isAddCar){

                    Intent intent=new Intent(getContext(), AddCarActivity.class);
                    getContext().startActivity(intent);
                } else {

                    Intent intent=new Intent(getContext(), ConnectCarActivity.class);
                    intent.putExtra("car", _carEntity);
                    getContext().startActivity(intent);
                }
            }
        });
    }

    /**
     * The button is made size by size square, and the label is given the same width so names line
     * up under the button.
     */
    public void setSize(int size) {

        _carButtonView.setLayoutParams(new LayoutParams(size, size));
        LayoutParams carButtonLayoutParams = (LayoutParams) _carButtonView.getLayoutParams();
        carButtonLayoutParams.width = size;
        carButtonLayoutParams.height = size;
        _carButtonView.setLayoutParams(carButtonLayoutParams);

        LayoutParams nameTextViewLayoutParams = (LayoutParams) _nameTextView.getLayoutParams();
        nameTextViewLayoutParams.width = size;
        _nameTextView.setLayoutParams(nameTextViewLayoutParams);
    }
}
