/*
 * Drives the add-local-car wizard from the car list through both setup pages to the processing
 * screen, then checks how that screen ends. With the car answering, a success dialog leads to the
 * success screen, whose finish button closes the wizard. With the car stopped, the fail dialog
 * appears and the finish button closes the processing screen. The shared wizard helper also checks
 * how page one reacts to losing Wi-Fi and to a password containing an ampersand.
 */
package com.soldavo.cloudcompanion;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;

import com.soldavo.cloudcompanion.activity.AddCarActivity;
import com.soldavo.cloudcompanion.activity.AddLocalCar2Activity;
import com.soldavo.cloudcompanion.activity.AddLocalCarActivity;
import com.soldavo.cloudcompanion.activity.CarListActivity;
import com.soldavo.cloudcompanion.activity.ProcessCarSuccessActivity;
import com.soldavo.cloudcompanion.activity.ProcessingCarActivity;

import org.apmem.tools.layouts.EditTextWithPicture;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding a local car with EasyConfig. */
public class AddLocalCarTest extends AppTest {

    /**
     * Sets the shadow Wi-Fi NetworkInfo, broadcasts the connectivity action, then idles the main
     * looper so receivers such as NetworkStateReceiver have run before the caller asserts.
     */
    private void network(boolean wifiConnected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                wifiConnected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, wifiConnected));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /**
     * Page one first shows the SSID set by wifi, then the disconnected text once connectivity
     * drops. Each refused attempt is checked by its toast before the given password moves the
     * wizard on to page two.
     */
    private ProcessingCarActivity wizard(String password) throws Exception {
        wifi("HomeNet", "192.168.1.1");
        CarListActivity list = launch();
        CarListTest.tile(list, "Add car").performClick();
        next(AddCarActivity.class).findViewById(R.id.localCarButton).performClick();
        AddLocalCarActivity page1 = next(AddLocalCarActivity.class);
        EditText ssid = page1.findViewById(R.id.ssidEditText);
        assertEquals("Wi-Fi: HomeNet", ssid.getText().toString());
        EditTextWithPicture pwd = page1.findViewById(R.id.wifiPwdEditText);

        network(false);
        assertEquals("Wi-Fi: " + string(R.string.wifi_disconnected), ssid.getText().toString());
        pwd.text.setText(password);
        page1.findViewById(R.id.nextButton).performClick();
        assertEquals(string(R.string.network_err), toast());

        network(true);
        // With Wi-Fi back, a password containing an ampersand is refused with the ssid_error
        // toast.
        pwd.text.setText("bad&password");
        page1.findViewById(R.id.nextButton).performClick();
        assertEquals(string(R.string.ssid_error), toast());

        pwd.text.setText(password);
        page1.findViewById(R.id.nextButton).performClick();
        AddLocalCar2Activity page2 = next(AddLocalCar2Activity.class);
        page2.findViewById(R.id.nextButton).performClick();
        return next(ProcessingCarActivity.class);
    }

    /**
     * True only when the most recent dialog is showing and its content holds the given view id.
     */
    private static boolean shows(int dialog) {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != null && latest.isShowing() && latest.findViewById(dialog) != null;
    }

    @Test
    public void easyConfigEndsWithTheCarsAnswer() throws Exception {
        ProcessingCarActivity processing = wizard("wifi-secret");
        // Polls for up to 20 seconds until both the success dialog and the finish button are
        // visible.
        Screens.await(() -> shows(R.id.esay_config_successed) && processing.findViewById(R.id.finishButton).isShown(), 20000);
        Dialog success = ShadowDialog.getLatestDialog();
        assertTrue(success.isShowing());
        View ok = success.findViewById(R.id.sure_goto_apconfig);
        assertTrue(success.findViewById(R.id.esay_config_successed) != null);
        ok.performClick();
        ProcessCarSuccessActivity done = next(ProcessCarSuccessActivity.class);
        done.findViewById(R.id.finishButton).performClick();
        assertTrue(done.isFinishing());
        assertTrue(processing.isFinishing());
        // AddCarActivity.self() may already be null once the menu is gone, so either state passes.
        assertTrue(AddCarActivity.self() == null || AddCarActivity.self().isFinishing());
    }

    @Test
    public void noAnswerEndsInTheFailDialog() throws Exception {
        // The car is stopped first so the configuration gets no answer; the empty password still
        // gets past page one.
        car.stop();
        ProcessingCarActivity processing = wizard("");
        // The 75-second limit leaves room for the configuration to run out of time before the fail
        // dialog shows.
        Screens.await(() -> shows(R.id.esay_config_failed) && processing.findViewById(R.id.finishButton).isShown(), 75000);
        Dialog fail = ShadowDialog.getLatestDialog();
        assertTrue(fail.isShowing());
        assertTrue(fail.findViewById(R.id.esay_config_failed) != null);
        fail.findViewById(R.id.sure_goto_apconfig).performClick();
        assertTrue(!fail.isShowing());
        processing.findViewById(R.id.finishButton).performClick();
        assertTrue(processing.isFinishing());
    }
}
