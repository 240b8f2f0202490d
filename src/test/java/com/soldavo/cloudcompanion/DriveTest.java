/*
 * Drives the car screen end to end and checks what reaches the car and what the screen shows.
 * drive() stores a remote car if needed, connects through ConnectTest, and waits for the car
 * screen to be ready. Each test then presses buttons, touches views or feeds sensor, microphone
 * and key events. It checks the results through the car's counters and last control frame, through
 * toasts, saved files, pixels and player state. The tests share the connect screen kept by
 * drive(). Some tests stop the player or finish the screen before calling drive() again.
 */
package com.soldavo.cloudcompanion;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.demo.sdk.Enums;
import com.demo.sdk.Module;
import com.soldavo.cloudcompanion.activity.CarActivity;
import com.soldavo.cloudcompanion.activity.CarSettingActivity;
import com.soldavo.cloudcompanion.activity.ConnectCarActivity;
import com.soldavo.cloudcompanion.core.App;
import com.soldavo.cloudcompanion.core.Database;
import com.soldavo.cloudcompanion.entity.CarEntity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import carmodule.CarModule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.soldavo.cloudcompanion.Screens.touch;
import static org.robolectric.Shadows.shadowOf;

/** Driving the car, photo, video, talk, volume, pipes, settings and leaving. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DriveTest extends AppTest {
    /**
     * Set by drive(). The leaving test hands it the car screen's result and checks that it
     * finishes.
     */
    private ConnectCarActivity connect;

    /**
     * For remote, the stored entity's id is the one that RulesTest maps to the name "far-1" (as
     * "abc-1" maps to "abc.1.ytong..."), so connecting by that name finds the stored entry.
     * Readiness is taken from the light button, which the pipe test shows disabled while the
     * stream restarts; the wait is up to 15 s.
     */
    private CarActivity drive(boolean remote) {
        if (remote) {
            // The key is "car_" followed by the car id, so the entry is stored before the connect
            // screen reads it.
            Database db = new Database(app);
            db.putJson("car_far.1.ytong.rakwireless.com", new CarEntity("far.1.ytong.rakwireless.com", "", "far-1", true));
            db.close();
        }
        connect = ConnectTest.connect(this, remote ? "far-1" : "car01-1");
        assertNotNull(ConnectTest.connected(connect, "admin"));
        CarActivity carActivity = next(CarActivity.class);
        Screens.await(() -> carActivity.findViewById(R.id.lightActionButton).isEnabled(), 15000);
        return carActivity;
    }

    private Module module() {
        return ((App) app).getModule();
    }

    /** Waits until the car has the control fields (byte index, value pairs) in its last frame. */
    private void carSees(int... fields) {
        Screens.await(() -> {
            byte[] frame = car.lastControl;
            for (int i = 0; frame != null && i < fields.length; i += 2)
                if (frame[fields[i]] != (byte) fields[i + 1])
                    return false;
            return frame != null;
        }, 5000);
    }

    /**
     * Renders the view into an offscreen bitmap and samples it at fractions of its size. For
     * example, x 0.1 on a 200 px wide view reads column 20. The view must already have a non-zero
     * size, or Bitmap.createBitmap throws.
     */
    private static int pixel(View view, float x, float y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel((int) (x * view.getWidth()), (int) (y * view.getHeight()));
    }

    @Test
    public void driveWithFramesEvery200msAndBatteryFromTheCar() throws Exception {
        // Set before connecting, so the first reading the app gets already carries them; the test
        // then expects red near the left edge of the battery view.
        car.battery = 15;
        car.charging = true;
        CarActivity carActivity = drive(false);
        View battery = carActivity.findViewById(R.id.batteryView);
        Screens.await(() -> pixel(battery, 0.1f, 0.5f) == Color.RED, 5000);
        assertEquals("charging icon", Color.rgb(0xfd, 0xd8, 0x35), pixel(battery, 0.5f, 0.5f));

        // Counts frames over one real second. At one frame per 200 ms that is 5, and the range 3
        // to 7 allows for timing jitter.
        int frames = car.controlFrames;
        Thread.sleep(1000);
        int perSecond = car.controlFrames - frames;
        assertTrue("frames in 1 s: " + perSecond, perSecond >= 3 && perSecond <= 7);
        assertEquals(0, car.badFrames);
        // With nothing pressed, bytes 5 and 7 are 0; the other pairs are the values the test
        // expects from the idle screen.
        carSees(3, 9, 4, 1, 5, 0, 7, 0);

        View joystick = carActivity.findViewById(R.id.joystickView);
        // Top middle of the joystick, the straight-ahead point in RulesTest's direction order.
        touch(joystick, MotionEvent.ACTION_DOWN, joystick.getWidth() / 2f, 0);
        carSees(5, 1, 7, 1);
        touch(joystick, MotionEvent.ACTION_UP, joystick.getWidth() / 2f, 0);
        carSees(5, 0, 7, 0);

        View pad = carActivity.findViewById(R.id.directionControlView);
        // Two px from the left edge lands in the left half of the left pad.
        touch(pad, MotionEvent.ACTION_DOWN, 2, pad.getHeight() / 2f);
        carSees(5, 2, 7, 1);
        touch(pad, MotionEvent.ACTION_UP, 2, pad.getHeight() / 2f);
        carSees(5, 0, 7, 0);

        carActivity.findViewById(R.id.gravityActionButton).performClick();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Enabling gravity mode makes the screen listen to the accelerometer, so this single
        // reading moves bytes 5 and 7.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{0, 5, 9}).build());
        carSees(5, 2, 7, 2);
        carActivity.findViewById(R.id.gravityActionButton).performClick();
        carSees(5, 0, 7, 0);
        // Turning gravity off must hand steering back to the pads.
        assertTrue("pads steer again", pad.isEnabled());

        carActivity.findViewById(R.id.lightActionButton).performClick();
        // Byte 9 stays 1 from the light click just before; the camera buttons change byte 6.
        touch(carActivity.findViewById(R.id.cameraUpActionButton), MotionEvent.ACTION_DOWN, 1, 1);
        carSees(6, 1, 9, 1);
        touch(carActivity.findViewById(R.id.cameraUpActionButton), MotionEvent.ACTION_UP, 1, 1);
        touch(carActivity.findViewById(R.id.cameraDownActionButton), MotionEvent.ACTION_DOWN, 1, 1);
        carSees(6, 2, 9, 1);
        assertEquals(0, car.badFrames);
    }

    /** A diagonal alternates: three frames straight, one turning, and again. */
    @Test
    public void diagonalsCycleStraightAndTurning() throws Exception {
        CarActivity carActivity = drive(false);
        View joystick = carActivity.findViewById(R.id.joystickView);
        // The top right corner gives a diagonal.
        touch(joystick, MotionEvent.ACTION_DOWN, joystick.getWidth(), 0);
        // Waiting for the turning frame first makes the sampled sequence start just after it, so
        // it begins with three straight frames.
        carSees(5, 1, 7, 2);
        StringBuilder seen = new StringBuilder();
        // Polls every 5 ms and records bytes 5 and 7 only when the frame count has moved, taking
        // two digits per frame until 8 frames are in.
        for (int frames = car.controlFrames; seen.length() < 8 * 2; Thread.sleep(5)) {
            if (car.controlFrames != frames) {
                frames = car.controlFrames;
                seen.append(car.lastControl[5]).append(car.lastControl[7]);
            }
        }
        assertEquals("1111111211111112", seen.toString());
    }

    /** A rotation rebinds the screen; the one control session goes on and ends with the screen. */
    @Test
    public void rotatingKeepsOneControlSessionThatEndsWithTheScreen() throws Exception {
        CarActivity carActivity = drive(false);
        Configuration landscape = new Configuration(carActivity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Delivered straight to the screen, so it rebinds its views in place; the light click
        // after it shows the rebound controls still reach the same session.
        carActivity.onConfigurationChanged(landscape);
        carActivity.findViewById(R.id.lightActionButton).performClick();
        carSees(9, 1);
        destroy(carActivity);
        // Lets a frame already on its way arrive before counting starts; after that, no frames may
        // arrive for a whole second.
        Thread.sleep(500);
        int frames = car.controlFrames;
        Thread.sleep(1000);
        assertEquals(frames, car.controlFrames);
    }

    /** The car drops the control session: the app reconnects, also after a failed try, and reads the car again. */
    @Test
    public void controlReconnectsAfterTheCarDropsIt() throws Exception {
        CarActivity carActivity = drive(false);
        View battery = carActivity.findViewById(R.id.batteryView);
        car.stop();
        Thread.sleep(1500); // a write fails, and the first reconnect finds no car
        // A new car object replaces the stopped one; the app must find it by itself. The red
        // battery pixel proves that the state was read again from the new car.
        car = new CarModule();
        car.battery = 15;
        car.start();
        Screens.await(() -> car.controlFrames > 0, 10000);
        Screens.await(() -> pixel(battery, 0.1f, 0.5f) == Color.RED, 5000);
    }

    @Test
    public void photoAndVideoAreSaved() throws Exception {
        CarActivity carActivity = drive(false);
        // where no photo can be written, no path is shown as saved
        File folder = new File(Environment.getExternalStorageDirectory(), "cloudcompanion");
        // The folder is renamed aside and a plain file takes its name, so no photo can be written
        // into it. Afterwards the real folder is put back.
        File aside = new File(folder.getPath() + ".aside");
        assertTrue(folder.renameTo(aside) && folder.createNewFile());
        carActivity.findViewById(R.id.cameraPhotographActionButton).performClick();
        assertFalse(toast().startsWith(string(R.string.photo_save_to)));
        assertTrue(folder.delete() && aside.renameTo(folder));

        carActivity.findViewById(R.id.cameraPhotographActionButton).performClick();
        String shown = toast();
        assertTrue(shown, shown.startsWith(string(R.string.photo_save_to)));
        // The toast is the prefix followed by the path, so cutting off the prefix gives the file.
        File photo = new File(shown.substring(string(R.string.photo_save_to).length()));
        assertTrue(photo.getParentFile().getPath().endsWith("cloudcompanion"));
        byte[] jpeg = head(photo, 3);
        // FF D8 FF is the JPEG start-of-image marker followed by the next marker byte.
        assertArrayEquals(new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff}, jpeg);

        View record = carActivity.findViewById(R.id.cameraShootingActionButton);
        record.performClick();
        // Recording has begun once the record indicator shows; the sleep gives the file some
        // content before stopping.
        Screens.await(() -> carActivity.findViewById(R.id.recordView).getVisibility() == View.VISIBLE, 5000);
        Thread.sleep(1500);
        record.performClick();
        shown = toast();
        assertTrue(shown, shown.startsWith(string(R.string.video_save_to)));
        File video = new File(shown.substring(string(R.string.video_save_to).length()));
        // MP4 files carry the "ftyp" box type in bytes 4 to 8.
        assertEquals("ftyp", new String(Arrays.copyOfRange(head(video, 8), 4, 8), "US-ASCII"));
        assertTrue(video.length() > 1000);
        assertEquals(View.INVISIBLE, carActivity.findViewById(R.id.recordView).getVisibility());
    }

    /**
     * Expects a single read to fill all n bytes, which holds for local files at least n bytes
     * long.
     */
    private static byte[] head(File file, int n) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] data = new byte[n];
            assertEquals(n, in.read(data));
            return data;
        }
    }

    @Test
    public void talkPostsMuLawToTheCar() throws Exception {
        // a microphone error ends the recording, and the next one is recorded
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                return AudioRecord.ERROR_DEAD_OBJECT;
            }
        });
        // The microphone source is installed before the screen starts, so the first recording
        // reads only the error.
        CarActivity carActivity = drive(false);
        View voice = carActivity.findViewById(R.id.voiceButton);
        touch(voice, MotionEvent.ACTION_DOWN, 1, 1);
        Thread.sleep(300);
        touch(voice, MotionEvent.ACTION_UP, 1, 1);
        Screens.await(() -> car.audio != null, 10000);
        // Cleared so the next wait sees only audio from the second recording.
        car.audio = null;

        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // The pause paces reads like a real microphone, so 300 ms of holding gives some
                // chunks.
                SystemClock.sleep(20);
                for (int i = 0; i < sizeInBytes; i += 2) {
                    audioData[offsetInBytes + i] = (byte) 0xe8; // 1000, little-endian
                    audioData[offsetInBytes + i + 1] = 0x03;
                }
                return sizeInBytes;
            }
        });
        touch(voice, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(View.VISIBLE, carActivity.findViewById(R.id.voiceTextView).getVisibility());
        Thread.sleep(300);
        touch(voice, MotionEvent.ACTION_UP, 1, 1);
        Screens.await(() -> car.audio != null, 10000);
        assertTrue(car.audio.length > 0);
        // Every sample is 1000, which RulesTest encodes as 0xce, so any other byte means the
        // samples were not encoded as mu-law.
        for (byte b : car.audio)
            assertEquals((byte) 0xce, b);
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void volumeMutesUnmutesAndFollowsTheKeys() {
        CarActivity carActivity = drive(false);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The music stream is set to 7 so that unmuting has a known level to restore.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        ImageView icon = carActivity.findViewById(R.id.iv_audio);
        icon.performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertIcon(carActivity, icon, R.drawable.voice_0);
        icon.performClick();
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertIcon(carActivity, icon, R.drawable.voice_2);
        for (int i = 0; i < 3; i++)
            carActivity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertIcon(carActivity, icon, R.drawable.voice_3);
        carActivity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertIcon(carActivity, icon, R.drawable.voice_2);
    }

    private static void assertIcon(CarActivity carActivity, ImageView icon, int drawable) {
        // Drawables from the same resource share a constant state, so equal states mean the icon
        // is that resource.
        assertTrue(carActivity.getResources().getDrawable(drawable).getConstantState() == icon.getDrawable().getConstantState());
    }

    @Test
    public void switchPipeLocallyAndRemotely() throws Exception {
        CarActivity carActivity = drive(false);
        carActivity.findViewById(R.id.iV_changePipe).performClick();
        // The light button is disabled while the stream switches, and enabled again once it runs.
        assertFalse(carActivity.findViewById(R.id.lightActionButton).isEnabled());
        Screens.await(() -> carActivity.findViewById(R.id.lightActionButton).isEnabled(), 10000);
        // Locally, the first request asks for the primary stream and the switch asks for the
        // secondary.
        assertEquals(Arrays.asList("H264_PRIMARY", "H264_SECONDARY"), car.videoRequests);
        // After the switch only one reply-reading thread may still run.
        Screens.await(() -> receivers() == 1, 5000);
        carActivity.finish();
        // The player is stopped and the main looper drained before the second drive() reuses the
        // module.
        module().getPlayer().stop();
        idle();

        car.videoRequests.clear();
        CarActivity remote = drive(true);
        remote.findViewById(R.id.iV_changePipe).performClick();
        assertFalse(remote.findViewById(R.id.lightActionButton).isEnabled());
        Screens.await(() -> remote.findViewById(R.id.lightActionButton).isEnabled(), 10000);
        // Remotely the order is reversed: the connection starts on the secondary stream, and the
        // switch moves it to the primary.
        assertEquals(Arrays.asList("H264_SECONDARY", "H264_PRIMARY"), car.videoRequests);
        assertEquals(Enums.State.PLAYING, module().getPlayer().getState());
    }

    /** The live threads that read the car's replies. */
    private static long receivers() {
        // Counts the threads whose current stack holds a frame of that inner class, so only
        // threads inside it at that moment count.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().endsWith("CarActivity$SocketReceiveRunnable"))).count();
    }

    @Test
    public void settingsSendWheelSpeedsAndChangeThePassword() {
        CarActivity carActivity = drive(false);
        carActivity.findViewById(R.id.settingActionButton).performClick();
        // Peeking leaves the intent in place for next(), and it is kept to open a second settings
        // screen later.
        Intent settingsIntent = shadowOf(carActivity).peekNextStartedActivity();
        CarSettingActivity settings = next(CarSettingActivity.class);
        SeekBar left = settings.findViewById(R.id.leftWheelSeekBar);
        SeekBar right = settings.findViewById(R.id.rightWheelSeekBar);
        left.setProgress(60);
        assertEquals("60", ((EditText) settings.findViewById(R.id.leftWheelEditText)).getText().toString());
        ((EditText) settings.findViewById(R.id.rightWheelEditText)).setText("150");
        assertEquals("100", ((EditText) settings.findViewById(R.id.rightWheelEditText)).getText().toString());
        assertEquals(100, right.getProgress());
        settings.findViewById(R.id.modifySpeedButton).performClick();
        Screens.await(settings::isFinishing, 5000);
        assertEquals(string(R.string.change_car_speed_success), toast());
        assertEquals(60, car.leftWheelSpeed);
        assertEquals(100, car.rightWheelSpeed);

        // with the car gone, no acknowledgement: it fails after 10 s
        CarSettingActivity again = start(CarSettingActivity.class, settingsIntent);
        car.stop();
        again.findViewById(R.id.modifySpeedButton).performClick();
        // Moves the main looper clock 10 s forward without waiting, so the acknowledgement timer
        // fires at once.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(string(R.string.change_car_speed_fail), toast());
        assertFalse(again.isFinishing());
    }

    @Test
    public void passwordChangeIsAcceptedAndUsed() throws Exception {
        CarActivity carActivity = drive(false);
        carActivity.findViewById(R.id.settingActionButton).performClick();
        Intent settingsIntent = shadowOf(carActivity).peekNextStartedActivity();
        CarSettingActivity settings = next(CarSettingActivity.class);
        settings.findViewById(R.id.modifyButton).performClick();
        // Pressing modify with the password field untouched only shows the error toast.
        assertEquals(string(R.string.car_pwd_err), toast());
        ((EditText) settings.findViewById(R.id.pwdEditText)).setText("newpass");
        settings.findViewById(R.id.modifyButton).performClick();
        Screens.await(settings::isFinishing, 10000);
        assertEquals(string(R.string.change_car_pwd_success), toast());
        assertEquals("newpass", car.password);
        Database db = new Database(app);
        // The new password is not stored under the "carpwd_" key for this car.
        assertEquals(null, db.get("carpwd_car01.1.ytong.rakwireless.com"));
        db.close();
        assertEquals(13, shadowOf(settings).getResultCode());
        // Handing result 13 and its intent back to the car screen is what updates the module's
        // password.
        shadowOf(carActivity).receiveResult(settingsIntent, 13, shadowOf(settings).getResultIntent());
        assertEquals("newpass", module().getPassword());
    }

    @Test
    public void leavingStopsThePlayerAndClosesTheTunnels() throws Exception {
        CarActivity carActivity = drive(false);
        // Leaving must close exactly one of the tunnels open now.
        int open = ConnectTest.tunnels();
        Intent carIntent = carActivity.getIntent();
        carActivity.onBackPressed();
        idle();
        assertTrue(carActivity.isFinishing());
        assertEquals(Enums.State.IDLE, module().getPlayer().getState());
        assertEquals(open - 1, ConnectTest.tunnels());
        // Result code 0 from the car screen makes the connect screen finish as well.
        shadowOf(connect).receiveResult(carIntent, 0, null);
        assertTrue(connect.isFinishing());
    }

}
