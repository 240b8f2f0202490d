/*
 * Collects the Wi-Fi password for adding a locally controlled car and shows the current SSID above
 * the password field. On Next, a network state of -1 gives a network error. Otherwise the SSID and
 * password must both pass the CarEntity checks before AddLocalCar2Activity is started with the
 * password, and any other case shows the SSID error. A listener on NetworkStateReceiver keeps
 * _networkState, _ssid and the SSID label current, and it is removed in onDestroy. A static
 * instance reference, set in onCreate and cleared in onDestroy, lets later pages in the flow
 * finish this one.
 */
package com.soldavo.cloudcompanion.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.soldavo.cloudcompanion.R;
import com.soldavo.cloudcompanion.component.HeaderButtonView;
import com.soldavo.cloudcompanion.core.ExitApplication;
import com.soldavo.cloudcompanion.core.NetworkStateReceiver;
import com.soldavo.cloudcompanion.entity.CarEntity;

import org.apmem.tools.layouts.EditTextWithPicture;
import org.paintss.common.Toast;
import org.paintss.util.KeyboardUtil;
import org.paintss.util.NetworkUtil;

/**
 * A activity for adding a local control Car
 *
 * Finish activities: {@link AddCarActivity}
 *
 * Finished by: {@link AddLocalCar2Activity}
 */
public class AddLocalCarActivity extends Activity {
    //Views
    private HeaderButtonView _headerBackButton;
    private HeaderButtonView _headerCloseButton;
    private EditText _ssidEditText;
    private EditTextWithPicture _wifiPwdEditText;
    private Button _nextButton;
    /**
     * Filled only by the network listener when it reports state 1. The label text set in onCreate
     * is read separately and does not assign this field.
     */
    private String _ssid;

    /**
     * Last state reported by NetworkStateReceiver. A value of -1 makes Next show the network
     * error, and 0 is the value before any change is reported.
     */
    private int _networkState =  0;
    private int _passwordEditTextState = 0;
    //Super Instance
    private static AddLocalCarActivity _self;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExitApplication.getInstance().addActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_local_car);
        //Find Views
        _headerBackButton = (HeaderButtonView)findViewById(R.id.headerBackButton);
        _headerCloseButton = (HeaderButtonView)findViewById(R.id.headerCloseButton);
        _ssidEditText = (EditText)findViewById(R.id.ssidEditText);
        _wifiPwdEditText = (EditTextWithPicture)findViewById(R.id.wifiPwdEditText);
        _nextButton = (Button)findViewById(R.id.nextButton);

        //when click the eye picture, turn plain text and encrypted text
        _wifiPwdEditText.text.setTypeface(Typeface.DEFAULT);
        // Input starts masked. _passwordEditTextState records which one is shown, with 0 meaning
        // masked.
        _wifiPwdEditText.text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        _wifiPwdEditText.text.setHint(getString(R.string.wifi_pwd));
        _wifiPwdEditText.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: a first tap with state 0 switches to the normal text variation and
                // stores 1, and the next tap restores the password variation and stores 0.
                if (_passwordEditTextState == 0) {
                    _wifiPwdEditText.text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL);
                    _passwordEditTextState = 1;
                }
                else {
                    _wifiPwdEditText.text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    _passwordEditTextState = 0;
                }
            }
        });

        _headerBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        _nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String wifiPassword = _wifiPwdEditText.text.getText().toString();
                // The network check runs first, so with state -1 the network error shows even when
                // the SSID and password would pass.
                if (_networkState == -1) {
                    Toast.show(getApplicationContext(), getString(R.string.network_err));
                }
                else if (CarEntity.checkRouteName(_ssid) && CarEntity.checkRoutePassword(wifiPassword)) {
                    //Open password confirmation page
                    Intent intent = new Intent(AddLocalCarActivity.this, AddLocalCar2Activity.class);
                    intent.putExtra("password", wifiPassword);
                    AddLocalCarActivity.this.startActivity(intent);
                }
                else {
                    Toast.show(getApplicationContext(), getString(R.string.ssid_error));
                }
            }
        });

        _headerCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddCarActivity addCarActivity = AddCarActivity.self();
                if(addCarActivity != null) {
                    addCarActivity.finish();
                    // Both branches finish this page. The branch only decides whether
                    // AddCarActivity is still open and must be finished first.
                    finish();
                }
                else {
                    finish();
                }

            }
        });

        //SSID
        _ssidEditText.setText(getString(R.string.wifi) + ": " + NetworkUtil.getSsid(this));
        //Set Focus
        _wifiPwdEditText.text.requestFocus();
        //--Hide Key
        KeyboardUtil.hide(this);
        // Published before the network listener is registered, so self() already returns this page
        // by the time the listener can fire.
        _self = this;

        //Listen the SSID change.
        NetworkStateReceiver.setOnNetworkChangedListener(new NetworkStateReceiver.OnNetworkChangedListener() {
            @Override
            public void onChanged(int networkState) {
                _networkState = networkState;
                // Only -1 and 1 change the label. Any other value is just stored in _networkState.
                switch (networkState) {
                    case -1:
                        _ssidEditText.setText(getString(R.string.wifi) + ": " + getResources().getString(R.string.wifi_disconnected));
                        break;
                    case 1:
                        _ssid = NetworkUtil.getSsid(AddLocalCarActivity.this);
                        _ssidEditText.setText(getString(R.string.wifi) + ": " + _ssid);
                        break;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        _self = null;
        // Removes the listener set in onCreate so that later network changes no longer update this
        // page's views.
        NetworkStateReceiver.setOnNetworkChangedListener(null);
        super.onDestroy();
    }

    public static AddLocalCarActivity self() {
        return _self;
    }
}
