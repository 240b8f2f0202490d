/*
 * Shows a confirmation step in the add-local-car flow. It takes the router password handed over by
 * AddLocalCarActivity and, when Next is tapped, starts ProcessingCarActivity with that password
 * and a type of 1. The back button closes only this page. The close button also finishes
 * AddLocalCarActivity and AddCarActivity through their static self() accessors, then closes this
 * page. A static reference to the live instance is set at the end of onCreate and cleared in
 * onDestroy, so other pages can reach this one the same way.
 */
package com.soldavo.cloudcompanion.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.soldavo.cloudcompanion.R;
import com.soldavo.cloudcompanion.component.HeaderButtonView;
import com.soldavo.cloudcompanion.core.ExitApplication;

/**
 * A activity that passes the router's wifi password on to the processing page.
 *
 * Open the page by {@link AddLocalCarActivity}.
 *
 * Finish activities: {@link AddLocalCarActivity}, {@link AddCarActivity}
 */
public class AddLocalCar2Activity extends Activity {
    //Views
    private HeaderButtonView _headerBackButton;
    private HeaderButtonView _headerCloseButton;
    private Button _nextButton;
    private int _networkState =  0;
    //Super Instance
    private static AddLocalCar2Activity _self;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExitApplication.getInstance().addActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_local_car_2);

        // Assumes the starting intent carries extras, since AddLocalCarActivity always puts the
        // typed password under this key. It is final so the Next click listener below can capture
        // it.
        final String password = getIntent().getExtras().getString("password");

        //Find Views
        _headerBackButton = (HeaderButtonView)findViewById(R.id.headerBackButton);
        _headerCloseButton = (HeaderButtonView)findViewById(R.id.headerCloseButton);
        _nextButton = (Button)findViewById(R.id.nextButton);

        //Event Binding
        _headerBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        _nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Open car processing page
                Intent intent = new Intent(AddLocalCar2Activity.this, ProcessingCarActivity.class);
                intent.putExtra("type", 1);
                intent.putExtra("password", password);
                AddLocalCar2Activity.this.startActivity(intent);
            }
        });

        _headerCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each self() returns null once that page is destroyed, so only pages that are
                // still open get finished here.
                AddLocalCarActivity addLocalCarActivity = AddLocalCarActivity.self();
                if(addLocalCarActivity != null) {
                    addLocalCarActivity.finish();
                }
                AddCarActivity addCarActivity = AddCarActivity.self();
                if(addCarActivity != null) {
                    addCarActivity.finish();
                }
                finish();
            }
        });

        // Assigned last, so self() returns this instance only after its views and listeners are
        // set up.
        _self = this;
    }

    @Override
    protected void onDestroy() {
        // Cleared before the superclass call so self() stops handing out a page that is being
        // destroyed.
        _self = null;
        super.onDestroy();
    }

    public static AddLocalCar2Activity self() {
        return _self;
    }
}
