/*
 * Collects the Wi-Fi network name and password the car should use and checks them with CarEntity's
 * rules. It then starts ProcessingCarActivity with type 2, the two values and the version string.
 * When the intent's version is not empty, a scan icon asks an Lx520 client for the list of
 * networks, guarded by a 15 second timer. The reply body is parsed on a background task into the
 * shared JsonDecodec.ssids list and shown in a dialog whose choice fills the name field. The
 * timer, the timeout flag and the progress dialog are shared by the click handler, the reply
 * listener, the timer task and onDestroy.
 */
package com.soldavo.cloudcompanion.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldavo.cloudcompanion.R;
import com.soldavo.cloudcompanion.component.HeaderButtonView;
import com.soldavo.cloudcompanion.core.ExitApplication;
import com.soldavo.cloudcompanion.entity.CarEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apmem.tools.layouts.EditTextWithPicture;
import org.paintss.common.Toast;
import org.paintss.util.KeyboardUtil;

/** 汽车Wi-Fi名与密码配置页 */
public class ConfigCarActivity extends Activity {

	private Button _nextButton;
	private HeaderButtonView _headerCloseButton;
	private ImageView _getSsid;
	private EditText _ssidEditText;
	private EditTextWithPicture _pwdEditText;
	private TextView _getListStatus;
	private ProgressDialog _progressDialog;
	private String _version;
	/**
	 * 0 while the password is masked and 1 while it is shown as plain text; the icon inside the
	 * password field toggles it.
	 */
	private int _passwordEditTextState = 0;
	/**
	 * Set on the UI thread when the timer fires first, so a later successful reply is not shown.
	 */
	boolean timeout = false;
	Timer timer = null;
	TimerTask task = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApplication.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_config_car);
		KeyboardUtil.hide(this);

		_version = getIntent().getStringExtra("version");

		_nextButton = (Button) findViewById(R.id.nextButton);
		_headerCloseButton = (HeaderButtonView) findViewById(R.id.headerCloseButton);
		_ssidEditText = (EditText) findViewById(R.id.ssidEditText);
		_pwdEditText = (EditTextWithPicture) findViewById(R.id.pwdEditText);
		_pwdEditText.text.setTypeface(Typeface.DEFAULT);
		_getListStatus = (TextView) findViewById(R.id.apscanStatus);
		_getListStatus.setVisibility(View.INVISIBLE);

		_getSsid = (ImageView) findViewById(R.id.configwifi);
		_getSsid.setOnClickListener(_getSsidClick);

		// The version extra must be present; an empty value hides the scan icon.
		if (_version.equals(""))
			_getSsid.setVisibility(View.INVISIBLE);
		else
			_getSsid.setVisibility(View.VISIBLE);

		// 默认输入框为密码
		_pwdEditText.text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		_pwdEditText.text.setHint(getString(R.string.wifi_pwd));
		_pwdEditText.imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (_passwordEditTextState == 0) { // 明文
					_pwdEditText.text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL);// 实现输入框明文
					_passwordEditTextState = 1;

				} else { // 密文
					_pwdEditText.text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					_passwordEditTextState = 0;
				}
			}
		});

		_nextButton.setOnClickListener(new View.OnClickListener() {// 下一步
					@Override
					public void onClick(View v) {
						String ssid = _ssidEditText.getText().toString();
						String pwd = _pwdEditText.text.getText().toString();

						String msg = null;
						// The checks are not exclusive: a later failing check replaces the earlier
						// message, and only one toast is shown.
						if (ssid.matches("")) {
							msg = getString(R.string.route_ssid_err);
							_ssidEditText.requestFocus();
						}

						if (!CarEntity.checkRouteName(ssid) || !CarEntity.checkRoutePassword(pwd))
							msg = getString(R.string.ssid_error);

						if (msg != null)
							Toast.show(getApplicationContext(), msg);
						else {
							// Passes type 2, both values and the version on; this screen is not
							// finished, so it stays behind the new one.
							Intent intent = new Intent(ConfigCarActivity.this, ProcessingCarActivity.class);
							intent.putExtra("type", 2);
							intent.putExtra("ssid", ssid);
							intent.putExtra("password", pwd);
							intent.putExtra("version", _version);
							startActivity(intent);
						}
					}
				});

		_headerCloseButton.setOnClickListener(new View.OnClickListener() {// 左上角关闭按钮
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		// Held so other screens can reach the live instance through self(); cleared in onDestroy.
		_self = this;
	}

	@Override
	protected void onDestroy() {
		_self = null;
		// Cancels a pending scan timeout so its task never runs against a destroyed screen.
		if (timer != null) {
			task.cancel();
			timer.cancel();
			task = null;
			timer = null;
		}
		super.onDestroy();
	}

	private static ConfigCarActivity _self;

	public static ConfigCarActivity self() {
		return _self;
	}

	/**
	 * Wi-Fi列表 匹配
	 */
	private void Find_Str(String source, String target) {
		// Collects each piece of text that follows target up to the next CRLF. For source
		// "ssidA\r\nssidB\r\n" and target "ssid", the first pass adds "A" and keeps
		// "\r\nssidB\r\n", the second pass adds "B", and the third finds no match and returns. A
		// match with no CRLF after it ends the loop without adding anything.
		while (true) {
			int pos = source.indexOf(target);
			if (pos == -1)
				return;
			int pos1 = source.indexOf("\r\n", pos + target.length());
			if (pos1 == -1)
				break;
			String temp = source.substring(pos + target.length(), pos1);
			JsonDecodec.ssids.add(temp);
			source = source.substring(pos1);
		}
	}

	View.OnClickListener _getSsidClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			_progressDialog = ProgressDialog.show(ConfigCarActivity.this, "",
					getString(R.string.get_network_list), true);
			// The 15 s timer is created only if none is pending. If the timeout fires first, the
			// timer is cleared, the dialog is dismissed and a later reply is ignored.
			timeout = false;
			if (timer == null) {
				timer = new Timer();
				task = new TimerTask() {
					public void run() {
						// Runs on the timer thread, so the timeout is decided on the UI thread, where
						// a reply that came first has already cleared the timer.
						runOnUiThread(new Runnable() { // UI thread
							@Override
							public void run() {
								if(timer != null){
									timeout = true;
									timer.cancel();
									timer = null;
									task = null;
									if (_progressDialog != null && _progressDialog.isShowing()) {
										_progressDialog.dismiss();
									}
									Toast.show(getApplicationContext(), getApplication().getString(R.string.apscan_timeout));
								}
							}
						});
					}
				};
				timer.schedule(task, 15000);// 15s
			}
			
			Lx520 lx520 = new Lx520("192.168.100.1:80", "admin");
			lx520.setOnResultListener(new Lx520.OnResultListener() {
				@Override
				public void onResult(final Lx520.Response result) {
					// Only status 200 is handled. Any other reply is logged, and the dialog stays
					// until the timer closes it.
					if (result.statusCode == 200) {
						// Cancelling here before the timer fires means the timer's UI runnable
						// finds timer null and does nothing.
						if (timer != null) {
							task.cancel();
							timer.cancel();
							task = null;
							timer = null;
						}
						if (timeout == false) {
							Log.e("result.body1==>", result.body);
							String json = "";
							// Two body formats are accepted: text after "wifimessage": goes to the
							// JSON reader as type 0, and text after wifilist: goes to Find_Str as
							// type 1. A body with neither only dismisses the dialog.
							int pos = result.body.indexOf("\"wifimessage\":");// 获取Json数据
							if (pos != -1) {
								json = result.body.substring(pos + "\"wifimessage\":".length());
								Show_List(json, 0);
							} else {
								pos = result.body.indexOf("wifilist:");
								if (pos != -1) {
									json = result.body.substring(pos + "wifilist:".length());
									Show_List(json, 1);
								} else if (_progressDialog != null && _progressDialog.isShowing())
									_progressDialog.dismiss();
							}
						}
					} else
						Log.e("result.body2==>", result.body);

				}
			});
			lx520.Get_Ssid_List();
		}
	};

	/**
	 * 显示Wi-Fi列表
	 */
	private void Show_List(final String srcStr, final int type) {
		new AsyncTask<Void, Void, Void>() {

			// Parsing runs off the UI thread, and the shared list is cleared first so entries from
			// an earlier scan are not shown again.
			@Override
			protected Void doInBackground(Void... params) {
				// 解析Json数据
				JsonDecodec.ssids.clear();
				if (type == 0) {
					JsonDecodec.readJson2List(srcStr);
				} else if (type == 1)
					Find_Str(srcStr, "ssid");
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Runs on the UI thread. If the list is empty, the progress dialog closes and
				// nothing else is shown.
				if (_progressDialog != null && _progressDialog.isShowing())
					_progressDialog.dismiss();

				if (JsonDecodec.ssids.size() > 0) {
					final Dialog apscanDialog = new Dialog(ConfigCarActivity.this, R.style.myDialogTheme);

					// 将布局views传入到dialog中
					LayoutInflater apscan_Dialog_inflater = getLayoutInflater();
					View apscan_Dialog_admin = apscan_Dialog_inflater.inflate(R.layout.apscan_admin,
							(ViewGroup) findViewById(R.id.apscan_admin1));
					final ListView apscan_list = (ListView) apscan_Dialog_admin.findViewById(R.id.apscan_admin_list);
					(((TextView) apscan_Dialog_admin.findViewById(R.id.apscan_admin_head)))
							.setText(R.string.apscan_admin_head);

					final ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
					final adapter_menu listItemAdapter = new adapter_menu(ConfigCarActivity.this, listItem,
							R.layout.apscan_list_item, new String[] { "name", "goto" }, new int[] { R.id.Wifi_name,
									R.id.Wifi_goto });
					apscan_list.setAdapter(listItemAdapter);

					// 填充列表项
					for (int n = 0; n < JsonDecodec.ssids.size(); n++) {
						// Each name becomes a map under "name", the key bound to R.id.Wifi_name.
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("name", JsonDecodec.ssids.get(n).toString());
						listItem.add(map);
						listItemAdapter.notifyDataSetChanged();
					}

					apscan_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						// Picking a network copies its name into the SSID field and closes the
						// list; the password still has to be typed.
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

							// 点击后添加到文本
							_ssidEditText.setText(listItem.get(position).get("name").toString());
							apscanDialog.dismiss();
						}
					});

					apscanDialog.setContentView(apscan_Dialog_admin);
					apscanDialog.show();
				}
			}
		}.execute();
	}
}
