/*
 * Tests connecting to a car from its tile, locally with the car's password and remotely through
 * tunnels, then configuring the car's own Wi-Fi. connect opens the connect screen from a tile.
 * connected enters a password and waits for a toast or a started activity. The car passed to the
 * next screen shows which pipe and type the connection chose. tunnels counts listening loopback
 * sockets so tests can see tunnels being opened and closed.
 */
package com.soldavo.cloudcompanion;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nabto.api.RemoteTunnel;
import com.demo.sdk.Enums;
import com.soldavo.cloudcompanion.activity.CarActivity;
import com.soldavo.cloudcompanion.activity.CarListActivity;
import com.soldavo.cloudcompanion.activity.ConfigCarActivity;
import com.soldavo.cloudcompanion.activity.ConnectCarActivity;
import com.soldavo.cloudcompanion.activity.ProcessingCarActivity;
import com.soldavo.cloudcompanion.core.Database;
import com.soldavo.cloudcompanion.entity.CarEntity;

import org.apmem.tools.layouts.EditTextWithPicture;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Connecting locally and remotely, and configuring the car's Wi-Fi. */
public class ConnectTest extends AppTest {

    /** Listening TCP sockets on 127.0.0.1 in this network namespace: the open tunnels. */
    static int tunnels() throws Exception {
        int count = 0;
        // Reads both the IPv4 and IPv6 tables. A line counts when its local field is 0100007F with
        // any port, its remote field is zeros with port 0000, and its state column is 0A.
        for (String file : new String[]{"/proc/self/net/tcp", "/proc/self/net/tcp6"})
            for (String line : Files.readAllLines(Paths.get(file)))
                if (line.trim().matches("\\d+: \\w*0100007F:\\w+ 0+:0000 0A .*"))
                    count++;
        return count;
    }

    /**
     * Launches the list, clicks the named tile and returns the ConnectCarActivity that click
     * started.
     */
    static ConnectCarActivity connect(AppTest test, String tile) {
        CarListActivity list = test.launch();
        CarListTest.tile(list, tile).performClick();
        return test.next(ConnectCarActivity.class);
    }

    static CarEntity connected(ConnectCarActivity connect, String password) {
        // Reset first so an old toast cannot end the wait below at once.
        ShadowToast.reset();
        ((EditText) connect.findViewById(R.id.pwdEditText)).setText(password);
        connect.findViewById(R.id.connectButton).performClick();
        Screens.await(() -> ShadowToast.getLatestToast() != null || shadowOf(connect).peekNextStartedActivity() != null, 15000);
        // Null when only a toast came. Otherwise returns the car extra of the started intent,
        // peeked rather than taken so next can still consume it.
        return shadowOf(connect).peekNextStartedActivity() == null ? null
                : (CarEntity) shadowOf(connect).peekNextStartedActivity().getSerializableExtra("car");
    }

    @Test
    public void connectLocallyChecksThePassword() throws Exception {
        ConnectCarActivity connect = connect(this, "car01-1");
        // Taken before the failed tries, so the count afterwards shows that no tunnel was left
        // open.
        int before = tunnels();
        assertNull(connected(connect, ""));
        assertEquals(string(R.string.car_pwd_intro), toast());

        assertNull(connected(connect, "wrong"));
        assertEquals(string(R.string.car_pwd_err_2), toast());
        assertEquals("tunnels closed", before, tunnels());

        CarEntity car = connected(connect, "admin");
        // A local connection uses the primary H264 pipe, type 0 and the car's gateway address.
        assertEquals(Enums.Pipe.H264_PRIMARY, car.pipe);
        assertEquals(0, car.type);
        assertEquals("192.168.100.1", car.ip);
        next(CarActivity.class).finish();
        Database db = new Database(app);
        // The accepted password is stored under carpwd_ plus the car's id.
        assertEquals("admin", db.get("carpwd_car01.1.ytong.rakwireless.com"));
        db.close();
    }

    @Test
    public void connectRemotelyThroughTheTunnels() throws Exception {
        Database db = new Database(app);
        db.putJson("car_far.1.ytong.rakwireless.com", new CarEntity("far.1.ytong.rakwireless.com", "", "far-1", true));
        db.close();
        ConnectCarActivity connect = connect(this, "far-1");
        assertTrue(((TextView) connect.findViewById(R.id.headerTextView)).getText().toString().endsWith("(" + string(R.string.remote) + ")"));

        // With the tunnel host pointed at an address where no car listens, the connection fails
        // and the toast shows the error string followed by the FAILED text.
        System.setProperty(RemoteTunnel.HOST_PROPERTY, "127.0.0.2");
        assertNull(connected(connect, "admin"));
        assertEquals(string(R.string.connect_car_err) + ": FAILED]", toast());

        System.setProperty(RemoteTunnel.HOST_PROPERTY, "192.168.100.1");
        int before = tunnels();
        CarEntity car = connected(connect, "admin");
        assertEquals(Enums.Pipe.H264_SECONDARY, car.pipe);
        assertEquals(1, car.type);
        // A remote connection leaves exactly two more listening loopback sockets open, uses the
        // secondary pipe and has type 1.
        assertEquals(before + 2, tunnels());
        next(CarActivity.class).finish();
    }

    @Test
    public void configureTheCarsWifi() throws Exception {
        wifi("car01", "192.168.100.1");
        ConnectCarActivity connect = connect(this, "car01-1");
        // The config button is shown after the phone's Wi-Fi gateway was set to the car's address.
        assertTrue(connect.findViewById(R.id.configCarButton).isShown());
        ((EditText) connect.findViewById(R.id.pwdEditText)).setText("wrong");
        connect.findViewById(R.id.configCarButton).performClick();
        Screens.await(() -> ShadowToast.getLatestToast() != null, 10000);
        assertEquals(string(R.string.car_pwd_err_2), toast());

        ((EditText) connect.findViewById(R.id.pwdEditText)).setText("admin");
        connect.findViewById(R.id.configCarButton).performClick();
        // A right password finishes the connect screen and starts the config screen, with the
        // car's version in the intent.
        Screens.await(connect::isFinishing, 10000);
        ConfigCarActivity config = next(ConfigCarActivity.class);
        assertEquals("1.0.3", config.getIntent().getStringExtra("version"));

        // Two rounds show that a timed-out scan does not block the next one; the reset lets each
        // round wait for its own toast.
        car.password = "other"; // the car does not answer the scan: it times out, and so does a second one
        for (int scan = 0; scan < 2; scan++) {
            ShadowToast.reset();
            config.findViewById(R.id.configwifi).performClick();
            Screens.await(() -> string(R.string.apscan_timeout).equals(ShadowToast.getTextOfLatestToast()), 20000);
        }
        car.password = "admin";

        config.findViewById(R.id.configwifi).performClick();
        Screens.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.apscan_admin_list) != null, 10000);
        Dialog ssids = ShadowDialog.getLatestDialog();
        ListView list = ssids.findViewById(R.id.apscan_admin_list);
        // The list holds two networks; clicking position 1 copies that entry, Office, into the
        // SSID field.
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(1);
        EditText ssid = config.findViewById(R.id.ssidEditText);
        assertEquals("Office", ssid.getText().toString());

        EditTextWithPicture pwd = config.findViewById(R.id.pwdEditText);
        // A password containing an ampersand is refused first, then an empty SSID, each with its
        // own toast.
        pwd.text.setText("a&b");
        config.findViewById(R.id.nextButton).performClick();
        assertEquals(string(R.string.ssid_error), toast());
        ssid.setText("");
        pwd.text.setText("office-pass");
        config.findViewById(R.id.nextButton).performClick();
        assertEquals(string(R.string.route_ssid_err), toast());

        ssid.setText("Office");
        config.findViewById(R.id.nextButton).performClick();
        ProcessingCarActivity processing = next(ProcessingCarActivity.class);
        // The car itself records the SSID and password it was told to join.
        Screens.await(() -> "Office".equals(car.joinedSsid), 10000);
        assertEquals("office-pass", car.joinedPassword);
        // Allows up to 75 seconds for the processing screen to show its finish button.
        Screens.await(() -> processing.findViewById(R.id.finishButton).getVisibility() == View.VISIBLE, 75000);
        Dialog completed = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) completed.findViewById(R.id.dialog_text)).getText().toString().contains("\"Office\""));
        completed.findViewById(R.id.sure_goto_apconfig).performClick();
        assertTrue(processing.isFinishing());
        assertTrue(config.isFinishing());
        // After a configuration the back button stays hidden.
        assertFalse(processing.findViewById(R.id.headerBackButton).isShown());
    }
}
