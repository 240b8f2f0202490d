/*
 * Lets the user change a car's two wheel speeds and its password on one settings screen, starting
 * from the car passed in the intent. Each wheel has a seek bar and a text box that are kept in
 * step. Two flags at the end of the class and the shared notHandleAfterTextChangedEvent flag stop
 * each widget's update made in code from bouncing back to the other widget. Speed changes go
 * through the running CarActivity and close this screen on success. Password changes go through
 * the SDK controller, whose result listener also handles resolution replies and sets this screen's
 * result before it closes.
 */
package com.soldavo.cloudcompanion.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

import com.demo.sdk.Controller;
import com.demo.sdk.Enums;
import com.demo.sdk.Player;
import com.soldavo.cloudcompanion.R;
import com.soldavo.cloudcompanion.component.HeaderButtonView;
import com.soldavo.cloudcompanion.core.App;
import com.soldavo.cloudcompanion.core.Database;
import com.soldavo.cloudcompanion.entity.CarEntity;

import java.util.concurrent.TimeUnit;

import org.paintss.common.Toast;
import org.paintss.util.RunUtil;

/** 汽车设置页 */
public class CarSettingActivity extends Activity {
	/**
	 * Read from the intent in onCreate, and the fields below are copied from it once; _password is
	 * later replaced by the newly submitted password.
	 */
	private CarEntity _carEntity;
	private Enums.Resolution _resolution;// 分辨率
	private String _password;// 密码
	private int _type;// 汽车型号
	private String _id;// 汽车数据ID

	private Player _player;
	private ProgressDialog _progressDialog;

	// =========================================================================
	private Controller _controller;
	// UI 控件声明区域
	private SeekBar _leftWheelSeekBar;
	private SeekBar _rightWheelSeekBar;
	private EditText _leftWheelEditText;
	private EditText _rightWheelEditText;
	private Button _modifySpeedButton;
	private EditText _pwdEditText;
	private Button _modifyButton;
	private HeaderButtonView _headerCloseButton;
	/**
	 * Shared by both wheel text watchers. It is set just before a text box is cleared in code, so
	 * the watcher call that the clearing triggers only moves the cursor to the end and does not
	 * parse the empty text again.
	 */
	private boolean notHandleAfterTextChangedEvent = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_setting);
		Bundle extras = getIntent().getExtras();
		// Expects a Serializable CarEntity in the extras under "car"; it is read without a null
		// check.
		_carEntity = (CarEntity) extras.getSerializable("car");
		_resolution = _carEntity.resolution;
		_password = _carEntity.password;
		_type = _carEntity.type;
		_id = _carEntity.id;
		_leftWheelSeekBar = (SeekBar) findViewById(R.id.leftWheelSeekBar);
		_rightWheelSeekBar = (SeekBar) findViewById(R.id.rightWheelSeekBar);
		_leftWheelEditText = (EditText) findViewById(R.id.leftWheelEditText);
		_rightWheelEditText = (EditText) findViewById(R.id.rightWheelEditText);
		_modifySpeedButton = (Button) findViewById(R.id.modifySpeedButton);
		_pwdEditText = (EditText) findViewById(R.id.pwdEditText);
		_modifyButton = (Button) findViewById(R.id.modifyButton);
		_headerCloseButton = (HeaderButtonView) findViewById(R.id.headerCloseButton);
		_pwdEditText.setTypeface(Typeface.DEFAULT);

		_headerCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing from the header reports RESULT_OK with no data, unlike the password
				// path, which returns result code 13 with the new password.
				setResult(Activity.RESULT_OK);
				finish();
			}

		});

		// seekBar数值修改是否由Edit修改造成的
		_leftWheelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// On a drag, changeFromSeekBar is set before setText, because setText runs the
				// text watcher at once and that watcher must see the flag so it does not write the
				// value back into this seek bar. When the change came from the watcher's own
				// setProgress, the flag is only consumed here.
				if (!changeFromEditText)// 如果不是EditText修改造成的progress改变
				{
					changeFromSeekBar = true;
					// 改变seekBar外观
					_leftWheelSeekBar.setThumb(getResources().getDrawable(R.drawable.speedseekbar_thumb));
					_leftWheelEditText.setText(Integer.toString(progress));
				} else// 如果是EditText修改造成的progress改变
					changeFromEditText = false;
			}
		});

		_rightWheelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Mirrors the left wheel listener and uses the same two shared flags.
				if (!changeFromEditText)// 如果不是EditText修改造成的progress改变
				{
					changeFromSeekBar = true;
					// 改变seekBar外观
					_rightWheelSeekBar.setThumb(getResources().getDrawable(R.drawable.speedseekbar_thumb));
					_rightWheelEditText.setText(Integer.toString(progress));
				} else
					changeFromEditText = false;
			}
		});

		// 修改速度按钮 事件
		_modifySpeedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The speed change is sent through the running CarActivity; if none is registered,
				// the tap does nothing.
				CarActivity carActivity = CarActivity.self();
				if (carActivity != null) {
					// The listener is registered and the progress dialog is created before
					// changeWheelSpeed is called, since the callback dismisses _progressDialog.
					// The screen closes only when the result is true.
					carActivity.setOnChangeWheelSpeedDoneListener(new CarActivity.OnChangeWheelSpeedDoneListener() {
						@Override
						public void onResult(boolean result) {
							_progressDialog.dismiss();
							Toast.show(getApplicationContext(), result ? getString(R.string.change_car_speed_success) : getString(R.string.change_car_speed_fail));
							if (result)
								finish();
						}
					});
					_progressDialog = ProgressDialog.show(CarSettingActivity.this, "", getString(R.string.change_car_speed_progress), true);
					// Sends the current seek bar positions, not the text box contents; an empty
					// box has already moved its seek bar to 0.
					carActivity.changeWheelSpeed(_leftWheelSeekBar.getProgress(), _rightWheelSeekBar.getProgress());
				}
			}
		});

		// 点击setSpeed背景 隐藏键盘
		findViewById(R.id.bg_setSpeed).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The background is made focusable only for this call so it can take focus from
				// the text boxes while the keyboard is hidden, and is then made non-focusable
				// again.
				findViewById(R.id.bg_setSpeed).setFocusable(true);
				findViewById(R.id.bg_setSpeed).setFocusableInTouchMode(true);
				findViewById(R.id.bg_setSpeed).requestFocus();
				InputMethodManager imm = (InputMethodManager) CarSettingActivity.this.getSystemService(
						INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				findViewById(R.id.bg_setSpeed).setFocusable(false);
				findViewById(R.id.bg_setSpeed).setFocusableInTouchMode(false);
			}
		});

		// 检测_left/_rightWheelEditText数值要在0-100之间
		_rightWheelEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// This pass was caused by the code clearing the box, so it only resets the flag
				// and puts the cursor at the end.
				if (notHandleAfterTextChangedEvent) {
					notHandleAfterTextChangedEvent = false;
					CharSequence charSequence = _rightWheelEditText.getText();
					if (charSequence instanceof Spannable) {
						Spannable spanText = (Spannable) charSequence;
						Selection.setSelection(spanText, charSequence.length());
					}
				} else {
					if (s != null) {
						Integer value = 0;
						// Blank text clears the box through the flag above and leaves value at 0,
						// so the seek bar moves to 0 while the box stays empty.
						if (s.toString().trim().equals("")) {
							notHandleAfterTextChangedEvent = true;
							_rightWheelEditText.setText("");
						} else
							value = Integer.parseInt(s.toString());
						if (value != null) {
							// Out-of-range values are clamped: below 0 becomes "0", and above 100
							// becomes "100" with the cursor moved to its end. For example, typing
							// 150 leaves the box showing 100 and the seek bar at 100; the rewrite
							// re-enters this watcher with 100, which passes unchanged.
							if (value < 0) {
								value = 0;
								_rightWheelEditText.setText("0");
							} else if (value > 100) {
								value = 100;
								_rightWheelEditText.setText("100");
								CharSequence charSequence = _rightWheelEditText.getText();
								if (charSequence instanceof Spannable) {
									Spannable spanText = (Spannable) charSequence;
									Selection.setSelection(spanText, charSequence.length());
								}
							}
							// If this text came from the seek bar listener, the flag is consumed
							// and the seek bar is left alone. Otherwise changeFromEditText is set
							// so the seek bar listener does not write the value back into this
							// box.
							if (!changeFromSeekBar) {
								changeFromEditText = true;
								_rightWheelSeekBar.setProgress(value);
								_rightWheelSeekBar.setThumb(getResources().getDrawable(R.drawable.speedseekbar_thumb));
							} else
								changeFromSeekBar = false;
						}
					}
				}
			}
		});

		_leftWheelEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Same handling as the right wheel watcher above, applied to the left text box and
				// seek bar.
				if (notHandleAfterTextChangedEvent) {
					notHandleAfterTextChangedEvent = false;
					CharSequence charSequence = _leftWheelEditText.getText();
					if (charSequence instanceof Spannable) {
						Spannable spanText = (Spannable) charSequence;
						Selection.setSelection(spanText, charSequence.length());
					}
				} else {
					if (s != null) {
						Integer value = 0;
						if (s.toString().trim().equals("")) {
							notHandleAfterTextChangedEvent = true;
							_leftWheelEditText.setText("");
						} else
							value = Integer.parseInt(s.toString());
						if (value != null) {
							if (value < 0) {
								value = 0;
								_leftWheelEditText.setText("0");
							} else if (value > 100) {
								value = 100;
								_leftWheelEditText.setText("100");
								CharSequence charSequence = _leftWheelEditText.getText();
								if (charSequence instanceof Spannable) {
									Spannable spanText = (Spannable) charSequence;
									Selection.setSelection(spanText, charSequence.length());
								}
							}
							if (!changeFromSeekBar) {
								changeFromEditText = true;
								_leftWheelSeekBar.setProgress(value);
								_leftWheelSeekBar.setThumb(getResources().getDrawable(R.drawable.speedseekbar_thumb));
							} else
								changeFromSeekBar = false;
						}
					}
				}
			}
		});

		// ====================================================================
		// 初始化控制器、播放器
		com.demo.sdk.Module module = ((App) getApplication()).getModule();
		// The controller and player come from the module held by the App instance; the listener
		// set below handles both password and resolution replies.
		_controller = module.getController();
		_player = module.getPlayer();

		// Callback
		_controller.setOnResultListener(new Controller.OnResultListener() {
			@Override
			public void onResult(Enums.Action action, boolean result) {
				switch (action) {
				// The progress dialog was created by the password button before updatePassword was
				// called.
				case UPDATE_PASSWORD:// 更新密码
				{
					Toast.show(getApplicationContext(), result ? getString(R.string.change_car_pwd_success) : getString(R.string.change_car_pwd_fail));
					_progressDialog.dismiss();
					if (result) {
						Database db = new Database(getApplicationContext());
						// On success, the entry stored under "carpwd_" plus the car id is deleted
						// from the local Database.
						db.del("carpwd_" + _id);
						db.close();

						Intent intent = new Intent();
						intent.putExtra("password", _password);
						setIntent(intent);
						// Result code 13 together with the "password" extra hands the new password
						// back to the caller.
						setResult(13, intent);// 更新密码resultCode
						finish();
					}
					break;
				}
				case CHANGE_VIDEO_RESOLUTION: // 更换分辨率
				{
					if (result) {
						// The result code is the resolution's ordinal plus 10, so ordinal 2 gives
						// 12. The dialog stays up for 5 seconds before the screen closes.
						setResult(_resolution.ordinal() + 10);
						RunUtil.delayRun(new Runnable() {
							@Override
							public void run() {
								_progressDialog.dismiss();
								finish();
							}
						}, 5, TimeUnit.SECONDS);
					} else {
						Toast.show(getApplicationContext(), getString(R.string.chnage_resolution_err));
						_progressDialog.dismiss();
					}
					break;
				}
				}
			}
		});

		// 修改密码
		_modifyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String pwd = _pwdEditText.getText().toString();
				// matches("") is true only for an empty string, so a password made of spaces is
				// still sent.
				if (pwd.matches("")) {
					Toast.show(getApplicationContext(), getString(R.string.car_pwd_err));
				} else {
					_progressDialog = ProgressDialog.show(CarSettingActivity.this, "", getString(R.string.change_car_pwd_progress), true);
					// 更新密码
					_password = pwd;
					_controller.updatePassword(_password);
				}
			}
		});
	}
	
	/**
	 * Loop guards for the seek bar and text box pairs, shared by both wheels. Each is set by the
	 * side that starts an update in code and cleared by the listener that the update triggers.
	 */
	private boolean changeFromSeekBar = false;
	private boolean changeFromEditText = false;
}
