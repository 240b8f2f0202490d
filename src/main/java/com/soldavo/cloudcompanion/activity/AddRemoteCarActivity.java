/*
 * Adds a remotely controlled car from a typed car ID and then closes the add flow. On Finish the
 * input is lowercased and rejected if empty. Otherwise CarEntity derives an id from it and a car
 * name from that id, and the car is stored as JSON under the key "car_" plus the id, unless
 * findKeys already returns results for that key. After a successful save, AddCarActivity (if still
 * open) and this page are both finished. The close button does the same without saving, and the
 * back button closes only this page.
 */
package com.soldavo.cloudcompanion.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.soldavo.cloudcompanion.R;
import com.soldavo.cloudcompanion.component.HeaderButtonView;
import com.soldavo.cloudcompanion.core.Database;
import com.soldavo.cloudcompanion.core.ExitApplication;
import com.soldavo.cloudcompanion.entity.CarEntity;

import org.paintss.common.Toast;
import org.paintss.util.KeyboardUtil;

/**
 * A Activity for adding a remote Car.
 *
 * Finish activities: {@link AddCarActivity}
 */
public class AddRemoteCarActivity extends Activity {
    //Views
    private HeaderButtonView _headerBackButton;
    private HeaderButtonView _headerCloseButton;
    private Button _finishButton;
    private EditText _carIdEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExitApplication.getInstance().addActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_remote_car);

        //Find views
        _headerBackButton = (HeaderButtonView)findViewById(R.id.headerBackButton);
        _headerCloseButton = (HeaderButtonView)findViewById(R.id.headerCloseButton);
        _finishButton = (Button)findViewById(R.id.finishButton);
        _carIdEditText = (EditText)findViewById(R.id.carIdEditText);

        // Event Binding
        _headerBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddRemoteCarActivity.this.finish();
            }
        });

        _finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Check car ID
                String temCarId = _carIdEditText.getText().toString().toLowerCase();
                String msg = null;
                // matches("") is true only for input with no characters, so input made only of
                // whitespace passes this check.
                if(temCarId.matches("")) {
                    msg = getString(R.string.car_id_err);
                    _carIdEditText.requestFocus();
                }

                // msg stays null unless a check above set it, so a null msg means the input is
                // accepted.
                if(msg != null) {
                    Toast.show(getApplicationContext(), msg);
                }
                else {
                    // Because the input was lowercased first, IDs that differ only in letter case
                    // give the same string here and so map to the same id and storage key.
                    String _tempId = CarEntity.getIdFromCarName(temCarId);
                    String _tempCarName = CarEntity.getCarNameFromId(_tempId);
                    //Check duplicate
                    Database database = new Database(getApplicationContext());
                    String[] duplicateCars = database.findKeys("car_" + _tempId);
                    // Any key returned counts as a duplicate. The database is closed in both
                    // branches before the handler returns.
                    if(duplicateCars.length > 0) {
                        Toast.show(getApplicationContext(), getString(R.string.car_exists_err));
                        database.close();
                    }
                    else {
                        //Save data
                        database.putJson("car_" + _tempId, new CarEntity(_tempId, "", _tempCarName, true));
                        database.close();
                        //close add page
                        AddCarActivity _addCarActivity = AddCarActivity.self();
                        if(_addCarActivity != null) {
                            AddCarActivity.self().finish();
                        }
                        //close self
                        AddRemoteCarActivity.this.finish();
                    }
                }
            }
        });

        _headerCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddCarActivity _addCarActivity = AddCarActivity.self();
                if(_addCarActivity != null) {
                    AddCarActivity.self().finish();
                }
                AddRemoteCarActivity.this.finish();
            }
        });

        //Hide keyboard
        KeyboardUtil.hide(this);
    }
}
