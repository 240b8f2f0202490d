package com.soldavo.cloudcompanion.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.demo.sdk.DisplayView;
import com.demo.sdk.Enums.Pipe;
import com.demo.sdk.Enums.State;
import com.demo.sdk.Enums.Transport;
import com.demo.sdk.Module;
import com.demo.sdk.Player;
import com.nabto.api.RemoteTunnel;
import com.soldavo.cloudcompanion.R;
import com.soldavo.cloudcompanion.component.ActionButtonView;
import com.soldavo.cloudcompanion.component.BatteryView;
import com.soldavo.cloudcompanion.component.DirectionControlView;
import com.soldavo.cloudcompanion.component.HeaderButtonView;
import com.soldavo.cloudcompanion.component.JoystickView;
import com.soldavo.cloudcompanion.component.RecordView;
import com.soldavo.cloudcompanion.core.App;
import com.soldavo.cloudcompanion.core.RecordAudio;
import com.soldavo.cloudcompanion.entity.CarEntity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.paintss.common.Toast;
import org.paintss.util.ActivityUtil;
import org.paintss.util.SystemUtil;

/**
 * Besides handling UI events, the activity is the accelerometer listener for gravity mode; it
 * registers itself in initView and unregisters in onDestroy.
 */
public class CarActivity extends Activity implements SensorEventListener  {

	/**
	 * Set in onCreate and cleared in onDestroy, so self() returns null once the screen is gone.
	 */
	private static CarActivity _self;
	protected JoystickView _joystickView;
	protected ImageButton _btnLeft;
	protected ImageButton _btnRight;
	protected ImageButton _btnFront;
	protected ImageButton _btnBottom;
	/**
	 * Holds a CarEntity direction constant written by the joystick, the direction pad or the
	 * sensor; the sender thread turns it into wheel values on each tick.
	 */
	private int _directionMessage = 0;
	/**
	 * 1 while the light button is selected, otherwise 0; it is sent as byte 9 of the drive frame
	 * and used to restore the button after a rotation.
	 */
	private int _lightMessage = 0;
	/**
	 * 1 while camera-up is held, 2 while camera-down is held, 0 on release; it is sent as byte 6
	 * of the drive frame.
	 */
	private int _cameraRollMessage = 0;
	private ActionButtonView _lockActionButton;
	private ActionButtonView _lightActionButton;
	private ActionButtonView _gravityActionButton;
	private ActionButtonView _cameraPhotographActionButton;
	private ActionButtonView _cameraShootingActionButton;
	private ActionButtonView _cameraUpActionButton;
	private ActionButtonView _cameraDownActionButton;
	private HeaderButtonView _headerChangeCarButton;
	private ActionButtonView _changeCarActionButton;
	private TextView _headerTextView;
	private ProgressBar _videoProgressBar;
	private File _storagePath = Environment.getExternalStorageDirectory();
	private File _projectPath = new File(_storagePath.getPath() + "/cloudcompanion");
	private BatteryView _batteryView;
	private int _batteryAmount = 100;
	private int _controlPort = 80;
	private CarEntity _carEntity;
	private int _type;
	private DirectionControlView _directionControlView;
	/**
	 * While true, the sender builds wheel-speed frames instead of drive frames;
	 * changeWheelSpeedDone clears it on an acknowledgement or on the 10-second timeout.
	 */
	private boolean _changeWheelSpeed = false;
	private int _leftWheelSpeed = 0;
	private int _rightWheelSpeed = 0;
	private Runnable _changeWheelSpeedTimeoutRunnable;
	private OnChangeWheelSpeedDoneListener _onChangeWheelSpeedDoneListener;
	private SocketRunnable _socketRunnable;
	private SocketReceiveRunnable _socketReceiveRunnable;
	private Handler _mainHandler;
	private RecordView _recordView;
	private DisplayView _displayView;
	/**
	 * Static, so the recording state, file name and start time are shared by every instance of
	 * this screen; the player's record-state listener keeps the flag up to date.
	 */
	private static boolean _recording = false;
	private static String _recordFilename;
	private String _carName;
	private AudioManager _audioManager;
	private int _maxVolume;
	private ImageView _ivAudioView;
	private MediaPlayer _photoMediaPlayer;
	private MediaPlayer _beginRecordMediaPlayer;
	private MediaPlayer _endRecordMediaPlayer;
	private SensorManager _sensorManager;
	private String _carId;
	private String _password;
	private Player _player;
	private Module _module;
	private RecordAudio _recordAudio = new RecordAudio();
	private ActionButtonView _voiceButton;
	/**
	 * Time of the last push-to-talk press; the voice timer shows the time elapsed since then.
	 */
	private long _startTime = 0;
	private static long _beginRecordTime;
	private TextView _voiceTextView;
	private Timer _voiceTimer = new Timer();
	/**
	 * The receiver reads battery values only while _ifUpdateBattery is true, that is while no
	 * direction is being sent. _stopUpdatingBattery records that driving has happened so the
	 * countdown can be shortened, and _firstUpdatingBattery lets the very first reply through at
	 * once.
	 */
	private boolean _ifUpdateBattery = true;
	private boolean _stopUpdatingBattery = false;
	private boolean _firstUpdatingBattery = true;

	private Thread _reOpenRemoteTunnelThread;
	/**
	 * Local port of the most recent pipe-change tunnel; an older tunnel whose result arrives late
	 * sees a different value and does not restart playback.
	 */
	private int _theLastChangingPipePort;
	/**
	 * Last non-zero music volume before the audio icon muted the stream; unmuting restores it, or
	 * 9 if none was saved.
	 */
	private int _volume = 0;
	private ActionButtonView _settingActionButton;
	private ImageView _iV_changePipe;
	private Pipe _pipe;

	/**
	 * Results of CarSettingActivity, which is started with request code 1. Codes 10 to 12 return
	 * an updated car whose port and pipe are applied to the player, and code 13 returns a new
	 * password for the module.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == 10 || resultCode == 11 || resultCode == 12){
			getIntent().getExtras();
            _carEntity = (CarEntity) data.getExtras().getSerializable("car");

			String resolution = "";
			// Only chooses the label for the toast; 10 shows 320x240, 11 shows 640x320 and 12
			// shows 1280x720.
			switch (resultCode) {
			case 10:
				resolution = "320x240";
				break;
			case 11:
				resolution = "640x320";
				break;
			case 12:
				resolution = "1280x720";
				break;

			}
			// The module's player port is changed before changePipe is called on the player.
			_module.setPlayerPort(_carEntity.playPort);
			_player.changePipe(_carEntity.pipe);
			Log.e("_carEntity.playPort==>", ""+_carEntity.playPort);
			Toast.show(getApplicationContext(), getString(R.string.resolution_to)+": "+resolution);

		}
		// The password is stored on the car entity too, so later settings screens receive the
		// current value.
		if(resultCode == 13){
			_password = data.getExtras().getString("password");
			_carEntity.password = _password;
			_module.setPassword(_password);
		}

	}

	/**
	 * Both orientations load the same layout. The new view tree must be bound again by initView,
	 * because every view field still points at the old tree.
	 */
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);//将onConfigurationChanged的事件反馈到super中
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			setContentView(R.layout.activity_car);//加载竖屏的xml
		}
		//当屏幕是横屏的时候
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			setContentView(R.layout.activity_car);
		}
		// Runs the whole setup again. The player keeps its state, so a car that is already playing
		// has its controls enabled at once.
		initView();
		// The light state lives in _lightMessage rather than in the view, so the new button is
		// reselected from it.
		if(_lightMessage == 1){
			_lightActionButton.setSelected(true);
		}else{
			_lightActionButton.setSelected(false);
		}
	
		
	}
	
	/**
	 * Expects a serialized CarEntity under "car" in the intent extras; initView reads every car
	 * setting from it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_car);
		// Keeps the display awake while the car is driven.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
				
		_mainHandler = new Handler(getMainLooper());
		_self = this;
		Bundle bundle = getIntent().getExtras();
		_carEntity = (CarEntity) bundle.getSerializable("car");
		initView();
		
	}
	
	/**
	 * Binds views and the player, wires every listener, and starts the socket threads only once.
	 * It runs from onCreate and again after each configuration change, so each step must tolerate
	 * a second pass.
	 */
	void initView(){
		
		// Copies the car's settings into fields used by the socket threads and the header text.
		_controlPort = _carEntity.controlPort;
		_type = _carEntity.type;
		_carName = _carEntity.name;
		_carId = _carEntity.id;
		_pipe = _carEntity.pipe;
		
		_lockActionButton = (ActionButtonView) findViewById(R.id.lockActionButton);
		_lightActionButton = (ActionButtonView) findViewById(R.id.lightActionButton);
		_gravityActionButton = (ActionButtonView) findViewById(R.id.gravityActionButton);
		_cameraPhotographActionButton = (ActionButtonView) findViewById(R.id.cameraPhotographActionButton);
		_cameraShootingActionButton = (ActionButtonView) findViewById(R.id.cameraShootingActionButton);
		_cameraUpActionButton = (ActionButtonView) findViewById(R.id.cameraUpActionButton);
		_cameraDownActionButton = (ActionButtonView) findViewById(R.id.cameraDownActionButton);
		_ivAudioView = (ImageView) findViewById(R.id.iv_audio);
		_batteryView = (BatteryView) findViewById(R.id.batteryView);
		_joystickView = (JoystickView) findViewById(R.id.joystickView);
		_headerChangeCarButton = (HeaderButtonView) findViewById(R.id.headerChangeCarButton);
		_changeCarActionButton = (ActionButtonView) findViewById(R.id.changeCarActionButton);
		_settingActionButton = (ActionButtonView) findViewById(R.id.settingActionButton);
		_headerTextView = (TextView) findViewById(R.id.headerTextView);
		_videoProgressBar = (ProgressBar) findViewById(R.id.videoProgressBar);
		_directionControlView = (DirectionControlView) findViewById(R.id.directionControlView);
		_recordView = (RecordView) findViewById(R.id.recordView);
		_displayView = (DisplayView) findViewById(R.id.displayView);
		_voiceButton = (ActionButtonView) findViewById(R.id.voiceButton);
		_voiceTextView = (TextView) findViewById(R.id.voiceTextView);
		_iV_changePipe = (ImageView) findViewById(R.id.iV_changePipe);
		
		// The pipe icon shows the current stream: the primary pipe gets the 720p image, any other
		// pipe gets the VGA image.
		if(_carEntity.pipe == Pipe.H264_PRIMARY){
			_iV_changePipe.setImageResource(R.drawable.bg_changepipe_720p);
		}else{
			_iV_changePipe.setImageResource(R.drawable.bg_changepipe_vga);
		}
		// Controls stay disabled and the orientation stays locked until video arrives, so no
		// commands are sent against a stream that is not yet shown.
		_lockActionButton.setEnabled(false);
		_lightActionButton.setEnabled(false);
		_gravityActionButton.setEnabled(false);
		_cameraPhotographActionButton.setEnabled(false);
		_cameraShootingActionButton.setEnabled(false);
		_cameraUpActionButton.setEnabled(false);
		_cameraDownActionButton.setEnabled(false);
		if(_joystickView != null){
			_joystickView.setEnabled(false);
		}
		_settingActionButton.setEnabled(false);
		_voiceButton.setEnabled(false);
		ActivityUtil.lockScreenOrientation(CarActivity.this, true);
		// The module and its player belong to the App object, so they outlive this activity and
		// keep their state across rotations.
		_module = ((App)getApplication()).getModule();
		_module.setPlayerPort(_carEntity.playPort);
		Log.e("==>", ""+_module.getPlayerPort());
		_player = _module.getPlayer();
		_player.setRecordFrameRate(10);

		
		// If video is already playing, no new frame-received event may arrive, so the controls are
		// enabled here.
		if(_player.getState() == State.PLAYING){
			_videoProgressBar.setVisibility(View.INVISIBLE);
			_lockActionButton.setEnabled(true);
			_lightActionButton.setEnabled(true);
			_gravityActionButton.setEnabled(true);
			_cameraPhotographActionButton.setEnabled(true);
			_cameraShootingActionButton.setEnabled(true);
			_cameraUpActionButton.setEnabled(true);
			_cameraDownActionButton.setEnabled(true);
			if(_joystickView != null){
				_joystickView.setEnabled(true);
			}
			_settingActionButton.setEnabled(true);
			_voiceButton.setEnabled(true);
			ActivityUtil.lockScreenOrientation(CarActivity.this, false);
		}

		// Called when video arrives: it hides the spinner, enables every control and unlocks the
		// orientation. It is also the only place that re-enables controls after a pipe change.
		_player.setOnVideoReceivedListener(new Player.OnVideoReceivedListener() {

			@Override
			public void onReceived() {
				_videoProgressBar.setVisibility(View.INVISIBLE);
				_lockActionButton.setEnabled(true);
				_lightActionButton.setEnabled(true);
				_gravityActionButton.setEnabled(true);
				_cameraPhotographActionButton.setEnabled(true);
				_cameraShootingActionButton.setEnabled(true);
				_cameraUpActionButton.setEnabled(true);
				_cameraDownActionButton.setEnabled(true);
				if(_joystickView != null){
					_joystickView.setEnabled(true);
				}
				_settingActionButton.setEnabled(true);
				_voiceButton.setEnabled(true);
				ActivityUtil.lockScreenOrientation(CarActivity.this, false);
			}
		});
		// Recording starts through the player, and this callback starts the elapsed-time display
		// only once the player confirms; stopping is left to UpdateRecordViewRunnable, which ends
		// when the flag drops.
		_player.setOnRecordStateChangedListener(new Player.OnRecordStateChangedListener() {

			@Override
			public void onStateChanged(boolean recording) {
				_recording = recording;

				if (_recording) {
					_beginRecordTime = System.currentTimeMillis();
					_recordView.setVisibility(View.VISIBLE);
					_updateRecordViewRunnable = new UpdateRecordViewRunnable();
					new Thread(_updateRecordViewRunnable).start();
				}
			}
		});

		_player.setDisplayView(_displayView);

		// Starts playback only from IDLE, so a second initView pass does not restart a running
		// stream. Local cars use UDP and remote cars use TCP.
		if (_player.getState() == State.IDLE) {
			_player.play(_pipe, _carEntity.type == CarEntity.TYPE_LOCAL ? Transport.UDP : Transport.TCP);
		}

		// When the player goes idle, for example after close() stops it, the connect screen closes
		// its tunnels if it still exists.
		_player.setOnStateChangedListener(new Player.OnStateChangedListener() {

			@Override
			public void onStateChanged(State state) {
				if (state == State.IDLE) {
					ConnectCarActivity connectCarActivity = ConnectCarActivity.self();
					if (connectCarActivity != null) {
						ConnectCarActivity.self().closeTunnels();
					}
				}

			}
		});

		// Picks up a recording that is still running from an earlier pass, so the time display
		// resumes after a rotation.
		_recording = _player.isRecording();
		

		if (_recording) {
			_recordView.setVisibility(View.VISIBLE);
			_updateRecordViewRunnable = new UpdateRecordViewRunnable();
			new Thread(_updateRecordViewRunnable).start();
		}

		// Before opening settings, the car's resolution is filled from the player if it is still
		// unset.
		_settingActionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CarActivity.this,CarSettingActivity.class);
				intent.putExtra("car", _carEntity);
				if(_carEntity.resolution == null)
				_carEntity.resolution = _player.getResolution();
				startActivityForResult(intent,1);
			}
		});
		// Acts as a mute toggle. For example, at volume 6 a tap saves 6 and sets 0, and the next
		// tap restores 6; the icon is then refreshed.
		_ivAudioView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				int curVolume = _audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				if(curVolume == 0){
					System.out.println("22222 ivAudioView000");
					if(_volume == 0){
						_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,9, 0);
					}else{
						_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,_volume, 0);
					}
				}else{
					System.out.println("22222 ivAudioView不是000");
					_volume = curVolume;
					_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
				}
				updateVolume();
			}
		});

		// Switches between the primary and secondary pipe, disables the controls until video comes
		// back, and then reconnects the stream in one of two ways depending on the car type.
		_iV_changePipe.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(_carEntity.pipe == Pipe.H264_PRIMARY){
					_carEntity.pipe = Pipe.H264_SECONDARY;
					_iV_changePipe.setImageResource(R.drawable.bg_changepipe_vga);
				}else {
					_carEntity.pipe = Pipe.H264_PRIMARY;
					_iV_changePipe.setImageResource(R.drawable.bg_changepipe_720p);
				}

				_videoProgressBar.setVisibility(View.VISIBLE);
				_lockActionButton.setEnabled(false);
				_lightActionButton.setEnabled(false);
				_gravityActionButton.setEnabled(false);
				_cameraPhotographActionButton.setEnabled(false);
				_cameraShootingActionButton.setEnabled(false);
				_cameraUpActionButton.setEnabled(false);
				_cameraDownActionButton.setEnabled(false);
				if(_joystickView != null){
					_joystickView.setEnabled(false);
				}
				_settingActionButton.setEnabled(false);
				_voiceButton.setEnabled(false);
				ActivityUtil.lockScreenOrientation(CarActivity.this, true);
				// On the local network the pipe is changed in place, and a new receiver replaces
				// the old one on the same socket.
				if(_carEntity.type == CarEntity.TYPE_LOCAL){ //局域网
					_player.changePipe(_carEntity.pipe);
					_socketReceiveRunnable.stop();
					_socketReceiveRunnable = new SocketReceiveRunnable();
					new Thread(_socketReceiveRunnable).start();

				}
				else{ //远程
					// A remote car needs a new tunnel: a random local port is picked, the player
					// is pointed at it and stopped, and a thread opens the tunnel.
					final int rtspPort = genPort();
					_module.setPlayerPort(rtspPort);
					_player.stop();
					_reOpenRemoteTunnelThread = new Thread(new Runnable(){

						@Override
						public void run() {
							// Records that this port belongs to the newest request before the
							// tunnel opens, so a tap that comes in later replaces it.
							_theLastChangingPipePort = rtspPort;

							RemoteTunnel _remoteTunnel = new RemoteTunnel(getApplicationContext());
							// Tunnel id 1 forwards local rtspPort to remote port 554 on the car;
							// the listener below tells id 1 apart from the control tunnel, which
							// uses id 2.
							_remoteTunnel.openTunnel(1, rtspPort, 554, _carEntity.id);
							_remoteTunnel.setOnResultListener(new RemoteTunnel.OnResultListener() {

								@Override
								public void onResult(int id, String result) {
									// Any of these four results counts as failure. The user only
									// sees a toast, and playback is not restarted.
									if (result.equals("CONNECT_TIMEOUT") || result.equals("NTCS_CLOSED")
											|| result.equals("NTCS_UNKNOWN") || result.equals("FAILED")) {
										Toast.show(getApplicationContext(), getString(R.string.connect_car_err) + ": " + result + "]");

									} else {
										switch (id) {
											case 1:
												// If the user is leaving the screen, the tunnel
												// result is ignored instead of starting playback on
												// a closing activity.
												if(_ActivityIsClose){
													_reOpenRemoteTunnelThread.interrupt();
												}else {
													// Only the tunnel for the latest tap may start
													// playback; results from earlier taps interrupt
													// their thread instead.
													if(_theLastChangingPipePort == rtspPort){
														_player.play(_carEntity.pipe, _carEntity.type == CarEntity.TYPE_LOCAL ? Transport.UDP : Transport.TCP);
														_socketReceiveRunnable.stop();
														_socketReceiveRunnable = new SocketReceiveRunnable();
														new Thread(_socketReceiveRunnable).start();
													}else {
														_reOpenRemoteTunnelThread.interrupt();
													}
												}
												break;
										}
									}
								}
							});
						}

					});
					_reOpenRemoteTunnelThread.start();
				}
			}
		});


		// The tilt value is sent on every tick while the button is held down and returns to 0 when
		// it is released.
		_cameraUpActionButton.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						_cameraRollMessage = 1;
						break;
					case MotionEvent.ACTION_UP:
						_cameraRollMessage = 0;
						break;
				}
				// Returning false leaves the event to the button's own handling, so its pressed
				// state still shows.
				return false;
			}
		});

		_cameraDownActionButton.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						_cameraRollMessage = 2;
						break;
					case MotionEvent.ACTION_UP:
						_cameraRollMessage = 0;
						break;
				}
				return false;
			}
		});

		// Toggles the orientation lock. Turning it off also stops the joystick from following the
		// sensor.
		_lockActionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean selected = !_lockActionButton.isSelected();
				_lockActionButton.setSelected(selected);
				// The selected state is already false here; setting it again has no further
				// effect.
				if (!selected) {
					_lockActionButton.setSelected(false);
					if(_joystickView != null){
						_joystickView.setUseSensor(false);
					}
				}
				ActivityUtil.lockScreenOrientation(CarActivity.this, selected);
			}
		});

		// Only flips _lightMessage; the sender picks up the new value within one 200 ms tick.
		_lightActionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean selected = !_lightActionButton.isSelected();
				_lightActionButton.setSelected(selected);
				_lightMessage = selected ? 1 : 0;
			}
		});

		// Gravity mode: manual controls are disabled while the accelerometer drives. The
		// orientation is locked and the lock button is selected so the axis mapping in
		// onSensorChanged does not change while driving.
		_gravityActionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean selected = !_gravityActionButton.isSelected();
				_gravityActionButton.setSelected(selected);
				if(_joystickView != null){
					_joystickView.setEnabled(!selected);
				}
				if(_directionControlView != null){
					_directionControlView.setEnabled(!selected);
				}
				// When gravity mode is switched off, this also clears the lock button and unlocks
				// the screen.
				_lockActionButton.setSelected(selected);
				ActivityUtil.lockScreenOrientation(CarActivity.this, selected);
				if(_btnLeft != null){
					_btnLeft.setEnabled(!selected);
					_btnRight.setEnabled(!selected);
					_btnFront.setEnabled(!selected);
					_btnBottom.setEnabled(selected ? false : true);
				}
				// Leaving gravity mode resets the direction, so the next frame sends zero wheel
				// values instead of the last tilt.
				if (!selected) {
					_directionMessage = CarEntity.NONE;
				}
			}


		});

		// The joystick and the direction pad may be missing from a layout, so each is wired only
		// if present; both write the same direction field.
		if(_joystickView != null){
			_joystickView.set_onJoystickMoveListener(new JoystickView.OnJoystickMoveListener() {

				@Override
				public void onValueChanged(int angle, int power, int direction) {
					_directionMessage = direction;
				}
			});
		}

		if(_directionControlView != null){
			_directionControlView.setOnDirectionUpdateListener(new DirectionControlView.OnDirectionUpdateListener() {

				@Override
				public void onValueChanged(int direction) {
					_directionMessage = direction;

				}
			});
		}

		// Both change-car buttons disable themselves so a second tap cannot call close() twice,
		// and they set _ActivityIsClose first so a pending pipe tunnel does not restart playback.
		if(_headerChangeCarButton != null){
			_headerChangeCarButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					_headerChangeCarButton.setEnabled(false);
					_ActivityIsClose = true;
					close();
				}
			});
		}

		if(_changeCarActionButton != null){
			_changeCarActionButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					_changeCarActionButton.setEnabled(false);
					_ActivityIsClose = true;
					close();

				}
			});
		}


		// Takes a snapshot from the player and writes it as a JPEG at quality 100 to <external
		// storage>/cloudcompanion/<milliseconds>.jpeg.
		_cameraPhotographActionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button stays disabled until the file is written, so repeated taps cannot
				// start overlapping saves.
				_cameraPhotographActionButton.setEnabled(false);
				_photoMediaPlayer.start();
				Bitmap photo = _player.takePhoto();
				if (photo == null) {
					_cameraPhotographActionButton.setEnabled(true);
				} else {
					String filename = _projectPath.getPath() + "/"
							+ Long.toString(System.currentTimeMillis()) + ".jpeg";
					// Creates the folder on first use; mkdirs does nothing if it already exists.
					new File(_projectPath.getPath()).mkdirs();
					FileOutputStream out = null;
					try {
						out = new FileOutputStream(filename);
						photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
						Toast.show(getApplicationContext(), getString(R.string.photo_save_to)
								+ filename);
					} catch (IOException e) {
						Toast.show(getApplicationContext(), e.getMessage());
					} finally {
						try {
							if (out != null) {
								out.close();
							}
						} catch (IOException e) {
						}
					}

					_cameraPhotographActionButton.setEnabled(true);
				}
			}
		});

		// Toggles recording. _recording itself only changes through the player's record-state
		// callback, so this handler just asks the player to begin or end.
		_cameraShootingActionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The toast shows the name stored when recording began.
				if (_recording) {
					_endRecordMediaPlayer.start();
					_player.endRecord();
					Toast.show(getApplicationContext(), getString(R.string.video_save_to) + _recordFilename);
					_recordView.setVisibility(View.INVISIBLE);
				} else {
					_beginRecordMediaPlayer.start();
					String dir = _projectPath.getPath();
					String filename = Long.toString(System.currentTimeMillis());
					// Stores the full name with ".mp4" for the later toast, while the player
					// receives the folder and the bare millisecond name separately.
					_recordFilename = dir + "/" + filename + ".mp4";
					_player.beginRecord(dir, filename);
				}
			}
		});

		// Shows the last known amount at once; on the first pass this is the default of 100, until
		// the receiver reads a real value.
		_batteryView.setAmount(_batteryAmount);

		// For example, a remote car shows its name from CarEntity.getCarNameFromId followed by the
		// remote label in parentheses.
		if(_headerTextView != null){
			_headerTextView.setText(CarEntity.getCarNameFromId(_carId) + " ("
					+ (_type == CarEntity.TYPE_REMOTE ? getString(R.string.remote) : getString(R.string.local))
					+ ")");
		}
		// Hardware volume keys act on the music stream, the same stream the player and the sound
		// effects use.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		_audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		_maxVolume = _audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// A rotation runs initView again: the players of the earlier pass are released first.
		if (_photoMediaPlayer != null) {
			_photoMediaPlayer.release();
			_beginRecordMediaPlayer.release();
			_endRecordMediaPlayer.release();
		}
		_photoMediaPlayer = MediaPlayer.create(getApplicationContext(),
				R.raw.shutter);
		_photoMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		_photoMediaPlayer.setVolume(1, 1);

		_beginRecordMediaPlayer = MediaPlayer.create(getApplicationContext(),
				R.raw.begin_record);
		_beginRecordMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		_beginRecordMediaPlayer.setVolume(1, 1);

		_endRecordMediaPlayer = MediaPlayer.create(getApplicationContext(),
				R.raw.end_record);
		_endRecordMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		_endRecordMediaPlayer.setVolume(1, 1);

		updateVolume();

		_sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
		// Accelerometer events arrive at game rate; onSensorChanged ignores them unless gravity
		// mode is selected.
		_sensorManager.registerListener(this,
				_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
		// A rotation runs initView again: the sender and receiver already running are kept.
		if (_socketRunnable == null) {
			_socketRunnable = new SocketRunnable();
			new Thread(_socketRunnable).start();

			_socketReceiveRunnable = new SocketReceiveRunnable();
			new Thread(_socketReceiveRunnable).start();
		}

		// Push-to-talk: pressing starts RecordAudio aimed at the module's IP and controller port
		// and shows a timer from 00:00; releasing stops it and hides the timer.
		_voiceButton.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				switch (motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN:
						_recordAudio.setIp(_module.getModuleIp());
						_recordAudio.setPort(_module.getControllerPort());
						_recordAudio.begin();
						_voiceTextView.setVisibility(View.VISIBLE);
						_startTime = System.currentTimeMillis();
						_voiceTextView.setText("00:00");
						// Returning true on ACTION_DOWN is what lets the view receive the matching
						// ACTION_UP that stops the audio.
						return true;
					case MotionEvent.ACTION_UP:
						_recordAudio.stop();
						_voiceTextView.setVisibility(View.GONE);
						return true;
				}
				return false;
			}
		});
		
		// Every 500 ms, on the UI thread, shows the time since _startTime as mm:ss; while the text
		// is hidden the update is not visible.
		class VoiceTimerTask  extends TimerTask{

			@Override
			public void run() {
				CarActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						long time = System.currentTimeMillis() - _startTime;
						if(_voiceTextView != null){
							_voiceTextView.setText(SystemUtil.convertDate(time, "mm:ss"));
						}
					}
				});
			}
		}
		// Starts at once and repeats every 500 ms until close() or onDestroy cancels the timer.
		_voiceTimer.schedule(new VoiceTimerTask(), 0,500);
	}
	
	/**
	 * Back behaves like the change-car buttons: the closing flag is set, then close() runs.
	 */
	@Override
	public void onBackPressed() {
		_ActivityIsClose = true;
		close();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Turns tilt into a direction only in gravity mode. Which axis means which direction depends
	 * on the screen orientation, and an orientation outside the four cases leaves every flag
	 * false, which gives NONE.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {

		if(_gravityActionButton.isSelected()){
			float gX = event.values[0];
			float gY = event.values[1];
			// A reading must pass ±2 to count. For example, in portrait gX=3 and gY=-4 set left
			// and front, which gives LEFT_FRONT.
			final int floatReference = 2;
			boolean left = false;
			boolean right = false;
			boolean front = false;
			boolean bottom = false;
			int screenOrientation = ActivityUtil
					.getScreenOrientation(getApplicationContext());
			switch (screenOrientation) {
				case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
					right = gY > floatReference ? true : false;
					left = gY < -floatReference ? true : false;
					bottom = gX > floatReference ? true : false;
					front = gX < -floatReference ? true : false;
					break;
				case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
					bottom = gY > floatReference ? true : false;
					front = gY < -floatReference ? true : false;
					left = gX > floatReference ? true : false;
					right = gX < -floatReference ? true : false;
					break;
				case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
					left = gY > floatReference ? true : false;
					right = gY < -floatReference ? true : false;
					front = gX > floatReference ? true : false;
					bottom = gX < -floatReference ? true : false;
					break;
				case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
					front = gY > floatReference ? true : false;
					bottom = gY < -floatReference ? true : false;
					right = gX > floatReference ? true : false;
					left = gX < -floatReference ? true : false;
					break;
			}

			// One horizontal flag combined with one vertical flag gives a diagonal; a horizontal
			// flag takes priority as the main direction, and with no flags the direction is NONE.
			if (left) {
				if (front) {
					_directionMessage = CarEntity.LEFT_FRONT;
				} else if (bottom) {
					_directionMessage = CarEntity.BOTTOM_LEFT;
				} else {
					_directionMessage = CarEntity.LEFT;
				}
			} else if (right) {
				if (front) {
					_directionMessage = CarEntity.FRONT_RIGHT;
				} else if (bottom) {
					_directionMessage = CarEntity.BOTTOM_RIGHT;
				} else {
					_directionMessage = CarEntity.RIGHT;
				}
			} else if (front) {
				_directionMessage = CarEntity.FRONT;
			} else if (bottom) {
				_directionMessage = CarEntity.BOTTOM;
			} else {
				_directionMessage = CarEntity.NONE;
			}
		}

	}

	/**
	 * Holds the running time-display thread so onDestroy can stop it.
	 */
	private UpdateRecordViewRunnable _updateRecordViewRunnable;

	/**
	 * Updates the record label once a second on the main thread until it is stopped or _recording
	 * becomes false.
	 */
	class UpdateRecordViewRunnable implements Runnable {
		private boolean _stop = false;

		public void stop() {
			_stop = true;
		}

		@Override
		public void run() {
			while (!_stop && _recording) {
				// The digits "00" are literal text, and formatting the elapsed time in UTC shows
				// it as minutes and seconds. For example, 75 000 ms shows "00:01:15".
				final SimpleDateFormat isoFormat = new SimpleDateFormat("00:mm:ss");
				isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				final Date date = new Date(System.currentTimeMillis() - _beginRecordTime);
				// Views may only be changed on the main thread, so each update is posted to
				// _mainHandler.
				_mainHandler.post(new Runnable() {
					@Override
					public void run() {
						_recordView.setText(isoFormat.format(date));
					}
				});
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					continue;
				}
			}
		}
	}


	private Socket _socket;
	DataOutputStream dataStream;

	class SocketRunnable implements Runnable {
		private boolean _stop = false;

		public void stop() {
			_stop = true;
		}

		@Override
		public void run() {
			try {
				// The first run uses the control port from the car entity; any later run picks a
				// random port.
				if(firstSocketRunnable == 1){
					firstSocketRunnable = 2;
				}else{
					_controlPort = genPort();
				}
				// Keep-alive is set on the socket; the reconnect below creates a new socket
				// without setting it.
				_socket = new Socket(InetAddress.getByName("127.0.0.1"), _controlPort);
				_socket.setKeepAlive(true);
				dataStream = new DataOutputStream(_socket.getOutputStream());
				// 11-byte control frame; the last byte is an XOR checksum of bytes 3..9
				byte[] data = new byte[]{1, 85, -110, 9, 1, 0, 0, 0, 0, 0, 8};
				// Step counter for diagonal directions; it resets whenever the direction is NONE.
				int count = 0;
				while (!_stop) {
					System.out.println("22222xiaode");
					// Wheel-speed frame: byte 4 is 3, bytes 5 and 6 hold the speeds, and bytes 7
					// and 8 hold half of each. For example, 100 and 80 give 100, 80, 50, 40.
					// Casting to byte wraps values above 127, so 200 becomes -56.
					if (_changeWheelSpeed) {
						data[4] = 3;
						data[5] = (byte)_leftWheelSpeed;
						data[6] = (byte)_rightWheelSpeed;
						data[7] = (byte)(_leftWheelSpeed / 2);
						data[8] = (byte)(_rightWheelSpeed / 2);
						data[9] = 1;
					}
					else {
						// Drive frame: byte 4 is 1, and the direction is mapped to a pair of wheel
						// values.
						data[4] = 1;
						int leftSpeed = 0;
						int rightSpeed = 0;

						int status = _directionMessage;
						// A diagonal alternates between its two straight parts in a four-tick
						// cycle. For LEFT_FRONT, count 0, 1 and 2 send FRONT and count 3 sends
						// LEFT, then count 4 resets to 0, so FRONT runs for 600 ms and LEFT for
						// 200 ms.
						switch(_directionMessage){
							case CarEntity.NONE:
								count = 0;
								break;
							case CarEntity.BOTTOM_RIGHT:
								if (count == 4) count = 0;
								if (count <= 2) {
									status = CarEntity.BOTTOM;
								}
								else {
									status = CarEntity.RIGHT;
								}
								count++;
								break;
							case CarEntity.BOTTOM_LEFT:
								if (count == 4) count = 0;
								if (count <= 2) {
									status = CarEntity.BOTTOM;
								}
								else {
									status = CarEntity.LEFT;
								}
								count++;
								break;
							case CarEntity.LEFT_FRONT:
								if (count == 4) count = 0;
								if (count <= 2) {
									status = CarEntity.FRONT;
								}
								else {
									status = CarEntity.LEFT;
								}
								count++;
								break;
							case CarEntity.FRONT_RIGHT:
								if (count == 4) count = 0;
								if (count <= 2) {
									status = CarEntity.FRONT;
								}
								else {
									status = CarEntity.RIGHT;
								}
								count++;
								break;
						}

						// Maps each straight direction to wheel values: RIGHT is 1 and 2, LEFT is
						// 2 and 1, FRONT is 1 and 1, BOTTOM is 2 and 2. NONE and any unlisted
						// value leave both at 0.
						switch(status) {
							case CarEntity.RIGHT:
								leftSpeed = 1;
								rightSpeed = 2;
								break;
							case CarEntity.LEFT:
								leftSpeed = 2;
								rightSpeed = 1;
								break;
							case CarEntity.FRONT:
								leftSpeed = 1;
								rightSpeed = 1;
								break;
							case CarEntity.BOTTOM:
								leftSpeed = 2;
								rightSpeed = 2;
								break;
						}
						// Both values are non-zero exactly when a direction is being sent, so
						// battery reads pause while driving, and _stopUpdatingBattery records that
						// driving took place.
						if(leftSpeed != 0 && rightSpeed != 0){
							_ifUpdateBattery = false;
							_stopUpdatingBattery = true;
						}else{
							_ifUpdateBattery = true;
						}
						// Byte 8 is not written in drive frames, so it keeps whatever value it had
						// before.
						data[5] = (byte)leftSpeed;
						data[6] = (byte)_cameraRollMessage;
						data[7] = (byte)rightSpeed;
						data[9] = (byte)_lightMessage;
					}

					// With the starting frame, 9^1^0^0^0^0^0 equals 8, the value the array begins
					// with.
					data[10] = (byte)(data[3] ^ data[4] ^ data[5] ^ data[6] ^ data[7] ^ data[8] ^ data[9]);
					// A closed socket skips the write and goes to the reconnect branch on this and
					// later ticks.
					if (!_socket.isClosed()) {
						try {
							dataStream.write(data);
						}catch (IOException e){
							// A failed write closes the socket and stops the receiver; on the next
							// tick isClosed() is true, so the reconnect branch runs.
							_socket.close();
							dataStream.close();
							if (_socketReceiveRunnable != null) {
								_socketReceiveRunnable.stop();
							}
						}
					}
					else {
						// reConnectState 2 marks a reconnect in progress, so only one tunnel
						// thread runs at a time. It goes back to 1 when the tunnel reports, so a
						// failed reconnect is tried again on the next tick.
						if(reConnectState == 1 ){
							reConnectState = 2;
							// Opens tunnel id 2 from a new random local port to remote port 80 on
							// the car. On success it connects a new socket to it and replaces the
							// receiver, so the sender resumes on its next tick with the new
							// dataStream.
							new Thread(new Runnable() {
								@Override
								public void run() {
									_controlPort = genPort();
									RemoteTunnel _remoteTunnel = new RemoteTunnel(getApplicationContext());
									_remoteTunnel.openTunnel(2, _controlPort, 80, _carEntity.id);
									_remoteTunnel.setOnResultListener(new RemoteTunnel.OnResultListener() {

										@Override
										public void onResult(int id, String result) {
											if (!result.equals("CONNECT_TIMEOUT") && !result.equals("NTCS_CLOSED")
													&& !result.equals("NTCS_UNKNOWN") && !result.equals("FAILED")) {
												switch (id) {
													case 2:
														try {
															// Replacing _socket and dataStream here makes the
															// sender's next isClosed() check see the open
															// socket.
															_socket = new Socket(InetAddress.getByName("127.0.0.1"), _controlPort);
															dataStream = new DataOutputStream(_socket.getOutputStream());
															_socketReceiveRunnable.stop();
															_socketReceiveRunnable = new SocketReceiveRunnable();
															new Thread(_socketReceiveRunnable).start();
														} catch (IOException e) {
															e.printStackTrace();
														}
														reConnectState = 1 ;
														break;
												}
											} else {
												reConnectState = 1;
											}
										}
									});
								}
							}).start();
						}
					}
					// Sets the pace of the loop; the frame is resent five times a second even when
					// nothing has changed.
					Thread.sleep(200);
				}
				// Reached only after stop(): the socket is closed and the receiver is stopped with
				// it, so onDestroy only needs to stop the sender.
				_socket.close();
				dataStream.close();
				if (_socketReceiveRunnable != null) {
					_socketReceiveRunnable.stop();
				}
			} catch (IOException | InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	int reConnectState = 1;
	int firstSocketRunnable = 1;
	int firstGetResolution = 1;

	/**
	 * Stops the sensor, the record-time display, the sender (which also ends the receiver) and the
	 * voice timer, and frees the three sound players.
	 */
	@Override
	protected void onDestroy() {
		_sensorManager.unregisterListener(CarActivity.this);
		if (_updateRecordViewRunnable != null) {
			_updateRecordViewRunnable.stop();
		}
		if(_socketRunnable != null){
			_socketRunnable.stop();
		}
		_voiceTimer.cancel();
		if (_photoMediaPlayer != null) {
			_photoMediaPlayer.reset();
			_photoMediaPlayer.release();
		}
		if (_beginRecordMediaPlayer != null) {
			_beginRecordMediaPlayer.reset();
			_beginRecordMediaPlayer.release();
		}
		if (_endRecordMediaPlayer != null) {
			_endRecordMediaPlayer.reset();
			_endRecordMediaPlayer.release();
		}
		_self = null;
		super.onDestroy();
	}

	/**
	 * The volume keys change the music stream with the system volume bar and refresh the icon;
	 * they return true so the default handling is skipped. Every other key goes to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			_audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			updateVolume();
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			_audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			updateVolume();
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	/**
	 * Picks the icon by volume: 0 gives voice_0, 1 to 4 gives voice_1, 5 to 9 gives voice_2 and 10
	 * or more gives voice_3. For example, 7 shows voice_2.
	 */
	private void updateVolume() {
		int volume = _audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (volume == 0) {
			_ivAudioView.setImageResource(R.drawable.voice_0);
		} else if (volume > 0 && volume < 5) {
			_ivAudioView.setImageResource(R.drawable.voice_1);
		} else if (volume >= 5 && volume < 10) {
			_ivAudioView.setImageResource(R.drawable.voice_2);
		} else {
			_ivAudioView.setImageResource(R.drawable.voice_3);
		}
	}

	/**
	 * Set before close() so a pipe-change tunnel that reports later interrupts its thread instead
	 * of playing.
	 */
	private boolean _ActivityIsClose = false;
	/**
	 * Plays the end-of-recording sound if a recording is still running, stops the player (which
	 * may lead the connect screen to close its tunnels) and finishes the activity.
	 */
	public void close() {
		if (_recording) {
			_endRecordMediaPlayer.start();
		}
		_player.stop();
		_voiceTimer.cancel();
		finish();
	}

	/**
	 * Reads 9-byte replies from the shared socket. Battery replies are accepted only when a
	 * countdown reaches 250, and wheel-speed acknowledgements end a pending changeWheelSpeed.
	 */
	class SocketReceiveRunnable implements Runnable {
		private boolean _stop = false;

		public void stop() {
			_stop = true;
		}

		@Override
		public void run() {
			try {
				byte[] buffer = new byte[9];
				int count = 250;
				while (!_stop) {
					int res = 0;
					// It reads the shared _socket on each pass, so after a reconnect a new
					// receiver reads from the new socket.
					if (_socket != null && _socket.isConnected() && !_socket.isInputShutdown()) {
						res = _socket.getInputStream().read(buffer);
					}
					// Only reads that return exactly 9 bytes are handled; shorter or empty reads
					// are skipped.
					if (res == 9) {
						// The charging flag comes from byte 6 of any 9-byte reply, while no
						// direction is being sent, before the header is checked.
						if(_ifUpdateBattery){
							final boolean charging = buffer[6] == 1;
							_batteryView.setCharging(charging);
							_batteryView.postInvalidate();
							// After driving, the countdown restarts at 100, so a battery value is
							// taken again after 30 more passes instead of 50.
							if(_stopUpdatingBattery){
								count = 100;
								_stopUpdatingBattery = false;
							}
							if(_firstUpdatingBattery){
								count = 250;
								_firstUpdatingBattery = false;
							}
							// Byte 2 is compared after masking, because the signed byte -110 &
							// 0xFF equals 146, the same value the sender writes.
							if (count >= 250) {
								// Taking a value resets the countdown to 0, so the next value
								// needs 50 more passes of 5 each.
								if (buffer[0] == 1 && buffer[1] == 85 && (buffer[2] & 0xFF) == 146 && buffer[3] == 7 && buffer[4] == 1) {
									_batteryAmount = buffer[5];
									if (_batteryView != null) {
										_batteryView.setAmount(_batteryAmount);
									}
									count = 0;
								}
							}
						}

						// A wheel-speed acknowledgement has 3 in byte 4 and 1 in byte 5, and byte
						// 6 gives success; it is only looked for while a change is pending.
						if(_changeWheelSpeed){
							if (buffer[0] == 1 && buffer[1] == 85  && (buffer[2] & 0xFF) == 146 && buffer[3] == 7 && buffer[4] == 3 && buffer[5] == 1) {
								final boolean success = buffer[6] == 1;
								changeWheelSpeedDone(success);
							}
						}
						System.out.println("22222SocketReceiveRunnable");
					}
					// The counter advances by 5 on every pass, including passes where the read
					// returned nothing usable.
					Thread.sleep(5);
					count = count + 5;
				}
			} catch (IOException | InterruptedException e) {
			}
		}
	}

	/**
	 * Returns null before onCreate and after onDestroy, so callers must check it.
	 */
	public static CarActivity self() {
		return _self;
	}

	/**
	 * Asks the sender to send wheel-speed frames with these values until the car acknowledges; if
	 * no acknowledgement comes within 10 seconds, the change is reported as failed.
	 */
	public void changeWheelSpeed(int leftWheelSpeed, int rightWheelSpeed) {
		System.out.println("22222changeWheelSpeed");
		_leftWheelSpeed = leftWheelSpeed;
		_rightWheelSpeed = rightWheelSpeed;
		_changeWheelSpeed = true;
		_changeWheelSpeedTimeoutRunnable = new Runnable() {
			@Override
			public void run() {
				changeWheelSpeedDone(false);
			}
		};
		// The timeout is posted on the main thread; changeWheelSpeedDone removes it once an answer
		// arrives.
		_mainHandler.postDelayed(_changeWheelSpeedTimeoutRunnable, 10000);
	}

	/**
	 * Reached from the receiver thread or from the timeout. It cancels the timeout, returns the
	 * sender to drive frames and reports the result.
	 */
	private void changeWheelSpeedDone(final boolean success) {
		System.out.println("22222changeWheelSpeedDone");
		_mainHandler.removeCallbacks(_changeWheelSpeedTimeoutRunnable);
		_changeWheelSpeed = false;
		if (_onChangeWheelSpeedDoneListener != null) {
			// The listener is always called on the main thread, whichever thread detected the
			// result.
			_mainHandler.post(new Runnable() {
				@Override
				public void run() {
					_onChangeWheelSpeedDoneListener.onResult(success);
				}
			});
		}
	}

	public void setOnChangeWheelSpeedDoneListener(OnChangeWheelSpeedDoneListener onChangeWheelSpeedDone) {
		_onChangeWheelSpeedDoneListener = onChangeWheelSpeedDone;
	}

	/**
	 * Receives the outcome of changeWheelSpeed: true when the car acknowledged the change with
	 * success, false on a refusal or timeout.
	 */
	public interface OnChangeWheelSpeedDoneListener {
		public void onResult(boolean success);
	}

	/**
	 * Returns a random port from 5000 to 65530: Math.random() times 60531 truncates to 0 to 60530.
	 * For example, 0.5 gives 30265 + 5000 = 35265.
	 */
	private int genPort() {
		return (int) (Math.random() * 60531) + 5000;
	}

}
