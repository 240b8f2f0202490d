/*
 * Runs a car's network configuration and shows its progress in a ProcessingCarView. The "type"
 * extra picks the path. Type 1 starts EasyConfig with the password, and its progress and stop
 * callbacks drive the view. Type 2 sends the SSID and password through Lx520 while
 * ConfigProcessTask animates progress on a timer. The _processing and _success flags are shared by
 * the UI thread, the callbacks and the task, and they decide which dialog appears and what the
 * finish button does. The static _self lets other screens reach and finish this activity while it
 * exists.
 */
package com.soldavo.cloudcompanion.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.demo.sdk.EasyConfig;
import com.soldavo.cloudcompanion.R;
import com.soldavo.cloudcompanion.component.HeaderButtonView;
import com.soldavo.cloudcompanion.component.ProcessingCarView;
import com.soldavo.cloudcompanion.core.ExitApplication;

public class ProcessingCarActivity extends Activity {
	private HeaderButtonView _headerBackButton;
	private TextView _headerText;
	/**
	 * Set to true when configuration starts. It is cleared by the back button, by EasyConfig's
	 * stop, by onDestroy or at the end of ConfigProcessTask. The task polls it to stop early.
	 */
	private boolean _processing;
	private ProcessingCarView _processingCarView;
	private Button _finishButton;
	private EasyConfig _easyConfig = new EasyConfig();
	private String _password;
	private String _ssid;
	/**
	 * Set when EasyConfig reports a non-null car IP (type 1) or when Lx520 answers with status
	 * code 200 (type 2).
	 */
	private boolean _success = false;
	private Dialog _alertDialog;
	private static ProcessingCarActivity _self;
	/**
	 * Set by the success dialog's button, so that the next onResume checks which access point
	 * Wi-Fi is joined to.
	 */
	private boolean isGotoAp = false;// 跳转后返回时是否检查当前连接
	private String _version;
	/**
	 * Only 1 and 2 match a case in onCreate; any other value starts no configuration.
	 */
	int type = 0;
	Dialog apscanDialog = null;// 引导Dialog

	@Override
	protected void onResume() {
		super.onResume();

		// The flag is cleared before the check, so the check runs once per return from the success
		// screen.
		if (isGotoAp) {
			isGotoAp = false;
			WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager.isWifiEnabled()) {
				WLANAPI mWifiAdmin = new WLANAPI(this);
				// The BSSID is upper-cased so that the prefix comparison below ignores the case of
				// the hex letters.
				String mac = mWifiAdmin.getBSSID().toUpperCase();
				// A BSSID with either prefix dismisses the dialog, closes the wizard screens and
				// opens ConfigCarActivity. Any other BSSID, or Wi-Fi switched off, only shows the
				// same toast.
				if (mac.startsWith("60:C5:A8:") || mac.startsWith("62:C5:A8:")) {
					if (apscanDialog != null) {
						apscanDialog.dismiss();
					}
					closeActivity();
					Intent intent = new Intent();
					intent.setClass(this, ConfigCarActivity.class);
					startActivity(intent);
				} else {
					DisplayToast(getApplication().getString(
							R.string.go_to_apconfig_filed2));
				}
			} else {
				DisplayToast(getApplication().getString(
						R.string.go_to_apconfig_filed2));
			}
		}

	}
	
	public void DisplayToast(String str) {
		Toast toast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
		toast.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApplication.getInstance().addActivity(this);
		// Must come before setContentView, as the window feature cannot be requested after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_processing_car);
		// 保持屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		isGotoAp = false;
		// The type 2 path calls equals on this value, so that path needs the "version" extra to be
		// present.
		_version = this.getIntent().getStringExtra("version");

		// 初始化控件
		_processingCarView = (ProcessingCarView) findViewById(R.id.processingCarView);
		_finishButton = (Button) findViewById(R.id.finishButton);
		_headerBackButton = (HeaderButtonView) findViewById(R.id.headerBackButton);

		// 初始化数据
		Bundle bundle = getIntent().getExtras();
		type = bundle.getInt("type");
		_password = bundle.getString("password");
		_ssid = bundle.getString("ssid");
		// Type 1 gets the local-car colour; every other type gets the config-car colour.
		_processingCarView.setColor(getResources().getColor(type == 1 ? R.color.local_car : R.color.config_car));
		_headerText = (TextView) findViewById(R.id.headerText);
		_headerText.setText(type == 1 ? getString(R.string.add_wizard) : getString(R.string.setting_wizard));

		// 设置回调事件
		_finishButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a successful type 1 run opens the success screen. A failed run, or any type
				// 2 run, closes the wizard screens and this activity.
				if (_success && type == 1) {
					Intent intent = new Intent(
							ProcessingCarActivity.this,
							ProcessCarSuccessActivity.class);
					startActivity(intent);
				} else
					closeActivity();
			}
		});
		_headerBackButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the flag first stops ConfigProcessTask's loop and skips its final UI.
				// EasyConfig runs only for type 1, so it is stopped only then.
				_processing = false;
				if (type == 1)
					_easyConfig.stop();
				finish();
			}
		});

		// 开始配网
		_processing = true;
		switch (type) {
		case 1: // 添加为本地车
			_easyConfig.start(_password);
			_easyConfig.setOnStopListener(new EasyConfig.OnStopListener() {
				@Override
				public void onStop() {
					// The view changes are posted to the UI thread, while _processing below is
					// cleared on the thread that calls onStop.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The bar is forced to 100 whatever the last reported progress was.
							_processingCarView.setValue(100);
							_processingCarView.invalidate();
							_headerBackButton.setVisibility(View.GONE);
							_finishButton.setVisibility(View.VISIBLE);
							_processingCarView.setText(_success ? getString(R.string.config_success) : getString(R.string.config_fail));
							_processingCarView.setTextColor(getResources().getColor(_success ? R.color.success : R.color.error));
							_processingCarView.startAnimation(AnimationUtils.loadAnimation(ProcessingCarActivity.this, R.anim.processing_car));
						}
					});
					_processing = false;
				}
			});
			_easyConfig.setOnProgressListener(new EasyConfig.OnProgressListener() {
				@Override
				public void onData(int progress, String car_ip, String car_mac, String car_id) {
					// A non-null car_ip means success: the progress value is ignored and the
					// success dialog is built instead.
					if (car_ip != null) {
						_success = true;
						// The thread only posts to the UI thread, where the dialog is built and
						// shown.
						new Thread() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										apscanDialog = new Dialog(ProcessingCarActivity.this, R.style.myDialogTheme);
										// 成功提示框
										LayoutInflater apscan_Dialog_inflater = getLayoutInflater();
										View apscan_Dialog_admin = apscan_Dialog_inflater.inflate(R.layout.easy_config_successed,
												(ViewGroup) findViewById(R.id.esay_config_successed));
										TextView sure_goto_apconfig = (TextView) apscan_Dialog_admin.findViewById(R.id.sure_goto_apconfig);
										sure_goto_apconfig.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												// Arms the access-point check in onResume for when
												// the user comes back from
												// ProcessCarSuccessActivity.
												isGotoAp = true;// 跳转后
												apscanDialog.dismiss();
												Intent intent = new Intent(ProcessingCarActivity.this, ProcessCarSuccessActivity.class);
												startActivity(intent);
											}
										});
										apscanDialog.setContentView(apscan_Dialog_admin);
										apscanDialog.show();
									}
								});
							}
						}.start();
					} else {
						// postInvalidate queues the redraw, so it works from whichever thread
						// delivers onData.
						_processingCarView.setValue(progress);
						_processingCarView.postInvalidate();
						// Reaching 100 on a type 1 run with no IP ever reported shows the failure
						// dialog; its button only dismisses it.
						if (progress == 100 && !_success && type == 1) {
							new Thread() {
								@Override
								public void run() {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											apscanDialog = new Dialog(ProcessingCarActivity.this, R.style.myDialogTheme);
											// 失败提示框
											LayoutInflater apscan_Dialog_inflater = getLayoutInflater();
											View apscan_Dialog_admin = apscan_Dialog_inflater.inflate(
													R.layout.esay_config_failed,
													(ViewGroup) findViewById(R.id.esay_config_failed));
											TextView sure_goto_apconfig = (TextView) apscan_Dialog_admin.findViewById(R.id.sure_goto_apconfig);
											sure_goto_apconfig.setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View v) {
													apscanDialog.dismiss();
												}
											});

											apscanDialog.setContentView(apscan_Dialog_admin);
											apscanDialog.show();
										}
									});
								}
							}.start();
						}
					}
				}
			});
			break;
		case 2: // lx520配置
			Lx520 lx520 = new Lx520("192.168.100.1:80", "admin");
			lx520.setOnResultListener(new Lx520.OnResultListener() {
				@Override
				public void onResult(Lx520.Response result) {
					// Any other status code leaves _success false, and the run ends as a failure.
					if (result.statusCode == 200)
						_success = true;
				}
			});
			// An empty version string selects joinWifi2; any other value selects joinWifi.
			if (_version.equals(""))
				lx520.joinWifi2(_ssid, _password);
			else
				lx520.joinWifi(_ssid, _password);
			// The task only paces the progress bar; the outcome is whatever _success holds when
			// the task finishes.
			new ConfigProcessTask().execute();
			break;
		}

		// 设置当前活动
		_self = this;
	}

	@Override
	protected void onDestroy() {
		_processing = false;
		// Cleared so that self() returns null after destruction, which the null checks in other
		// screens rely on.
		_self = null;
		super.onDestroy();
	}

	public static ProcessingCarActivity self() {
		return _self;
	}

	@Override
	public void onBackPressed() {
		// Back does the same as the header back button, including stopping EasyConfig for type 1.
		_headerBackButton.performClick();
	}

	/**
	 * 功能：配网
	 */
	class ConfigProcessTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... v) {
			// Covers 101 steps of 600 ms, about 60.6 seconds for a full run, and stops early once
			// _processing is cleared. An interrupt only cuts the current sleep short.
			for (int i = 0; i <= 100; i++) {
				if (!_processing)
					break;
				_processingCarView.setValue(i);
				_processingCarView.postInvalidate();
				try {
					Thread.sleep(600);
				} catch (InterruptedException e) {
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			// Does nothing if the run was cancelled or the activity destroyed. Otherwise it shows
			// the SSID dialog on success and the result text either way.
			if (_processing) {
				if (_success) {
					_headerBackButton.setVisibility(View.GONE);
					_alertDialog = new Dialog(ProcessingCarActivity.this, R.style.myDialogTheme);
					LayoutInflater apscan_Dialog_inflater = getLayoutInflater();
					View apscan_Dialog_admin = apscan_Dialog_inflater.inflate(R.layout.apconfig_completed,
							(ViewGroup) findViewById(R.id.apconfig_completed));
					// 提示所配置的WiFi名称
					TextView dialog_text = (TextView) apscan_Dialog_admin.findViewById(R.id.dialog_text);

					String text_1 = ProcessingCarActivity.this.getApplicationContext().getString(R.string.config_completed_tips_1);
					String text_2 = ProcessingCarActivity.this.getApplicationContext().getString(R.string.config_completed_tips_2);

					// For an SSID of home, the text is tips_1, a space, "home" in quotes, then
					// tips_2, with no space added before tips_2.
					dialog_text.setText(text_1 + " " + "\"" + _ssid + "\"" + text_2);
					TextView sure_goto_apconfig = (TextView) apscan_Dialog_admin.findViewById(R.id.sure_goto_apconfig);
					sure_goto_apconfig.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The dialog's button hands this activity to ExitApplication.exit.
							ExitApplication.getInstance().exit(_self);
						}
					});
					_alertDialog.setContentView(apscan_Dialog_admin);
					_alertDialog.show();
				}
				_processingCarView.setText(_success ? getString(R.string.config_success) : getString(R.string.config_fail));
				_processingCarView.setTextColor(getResources().getColor(_success ? R.color.success : R.color.error));
				_finishButton.setVisibility(View.VISIBLE);
				_processingCarView.startAnimation(AnimationUtils.loadAnimation(ProcessingCarActivity.this, R.anim.processing_car));
				_processing = false;
			}
		}
	}

	/**
	 * 功能：关闭窗体
	 */
	private void closeActivity() {
		// Finishes each wizard screen whose self() is non-null, then this activity.
		// ProcessCarSuccessActivity is not among them.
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
}
