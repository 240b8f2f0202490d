/*
 * Shows the add-car screen: a close button and two buttons that open AddLocalCarActivity or
 * AddRemoteCarActivity. onCreate registers the screen with ExitApplication and publishes the
 * instance through the static self(), which onDestroy clears again.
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
 * The add-car menu: a local car (set up on the Wi-Fi) or a remote one (by its id).
 *
 * Finished by: {@link AddLocalCarActivity}, {@link AddRemoteCarActivity} and the wizard pages
 */
public class AddCarActivity extends Activity {
    //Views
    private HeaderButtonView _headerCloseButton;
    private Button _localCarButton;
    private Button _remoteCarButton;
    //Super Instance
    private static AddCarActivity _self;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExitApplication.getInstance().addActivity(this);
        // This must come before setContentView; Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_car);

        //Find Views
        _headerCloseButton = (HeaderButtonView)findViewById(R.id.headerCloseButton);
        _localCarButton = (Button)findViewById(R.id.localCarButton);
        _remoteCarButton = (Button)findViewById(R.id.remoteCarButton);

        //Event Binding
        _headerCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        _localCarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AddCarActivity.this, AddLocalCarActivity.class));
            }
        });

        _remoteCarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AddCarActivity.this, AddRemoteCarActivity.class));
            }
        });

        // Set last, after the views are bound, so a caller of self() finds a fully set-up screen.
        _self = this;
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy, so self() returns null once the screen is going away and
        // the static field does not keep the destroyed activity alive.
        _self = null;
        super.onDestroy();
    }

    public static AddCarActivity self() {
        return _self;
    }
}
