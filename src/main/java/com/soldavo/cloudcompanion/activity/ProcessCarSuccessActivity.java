/*
 * Shows the last screen of the add-car flow, and its finish button unwinds that whole flow. Each
 * earlier wizard screen is reached through its static self() accessor. A screen is finished only
 * when that accessor returns a live instance, and this screen finishes last.
 */
package com.soldavo.cloudcompanion.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.soldavo.cloudcompanion.R;
import com.soldavo.cloudcompanion.core.ExitApplication;

public class ProcessCarSuccessActivity extends Activity {
	private Button _finishButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApplication.getInstance().addActivity(this);
		// requestWindowFeature has to run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_process_car_success);

		// 初始化控件
		_finishButton = (Button) findViewById(R.id.finishButton);

		// 设置回调事件
		_finishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each self() result is checked for null before finish(), since that screen may
				// already be gone or may never have been opened.
				ProcessingCarActivity processingCarActivity = ProcessingCarActivity.self();
				if (processingCarActivity != null)
					ProcessingCarActivity.self().finish();
				AddCarActivity addCarActivity = AddCarActivity.self();
				if (addCarActivity != null)
					AddCarActivity.self().finish();
				AddLocalCar2Activity addLocalCar2Activity = AddLocalCar2Activity.self();
				if (addLocalCar2Activity != null)
					AddLocalCar2Activity.self().finish();
				AddLocalCarActivity addLocalCarActivity = AddLocalCarActivity.self();
				if (addLocalCarActivity != null)
					AddLocalCarActivity.self().finish();
				ConnectCarActivity connectCarActivity = ConnectCarActivity.self();
				if (connectCarActivity != null)
					ConnectCarActivity.self().finish();
				ConfigCarActivity configCarActivity = ConfigCarActivity.self();
				if (configCarActivity != null)
					ConfigCarActivity.self().finish();
				finish();
			}
		});
	}
}
