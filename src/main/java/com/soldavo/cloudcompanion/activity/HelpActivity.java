/*
 * Shows the help layout without a title bar and closes when its header close button is tapped. It
 * also registers itself with ExitApplication.
 */
package com.soldavo.cloudcompanion.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.soldavo.cloudcompanion.R;
import com.soldavo.cloudcompanion.component.HeaderButtonView;
import com.soldavo.cloudcompanion.core.ExitApplication;

/**
 * The help text, opened by the car list's help button.
 */
public class HelpActivity extends Activity {
    private HeaderButtonView _headerCloseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExitApplication.getInstance().addActivity(this);
        // This must precede setContentView, which is the next call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_help);

        _headerCloseButton = (HeaderButtonView) findViewById(R.id.headerCloseButton);
        _headerCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
