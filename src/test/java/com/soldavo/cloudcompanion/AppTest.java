/*
 * Base for the app's Robolectric tests. Before each test it points the tunnel host at the car's
 * address and starts a CarModule; after each test it tears down every screen the test opened and
 * stops the car. Subclasses open screens through launch, next or start so teardown can find them.
 * next consumes the app's queue of started intents in order.
 */
package com.soldavo.cloudcompanion;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.nabto.api.RemoteTunnel;
import com.soldavo.cloudcompanion.activity.CarListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;

import carmodule.CarModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The app in Robolectric with the car-module stand-in on 192.168.100.1 and the tunnel pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected CarModule car;
    /**
     * Holds every controller that start creates, in creation order, so teardown and destroy can
     * reach them.
     */
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
    protected Application app;

    @Before
    public void startCar() throws Exception {
        System.setProperty(RemoteTunnel.HOST_PROPERTY, "192.168.100.1");
        car = new CarModule().start();
        app = RuntimeEnvironment.getApplication();
        // Gives every media source a duration of 100 and no preparation delay, so players in the
        // app can prepare under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    @After
    public void stopCar() throws InterruptedException {
        // let the scans that are still out report to this test's screens, then close them all
        Thread.sleep(1700);
        idle();
        // Tears down newest first, the reverse of creation order; a screen the app already
        // finished throws, and that is ignored.
        for (int i = screens.size() - 1; i >= 0; i--) {
            try {
                screens.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // finished already
            }
        }
        car.stop();
    }

    /** The phone's Wi-Fi: its SSID and gateway. */
    protected void wifi(String ssid, String gateway) throws Exception {
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifiManager).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        byte[] b = java.net.InetAddress.getByName(gateway).getAddress();
        // Packs the four octets with the first in the lowest byte, as DhcpInfo holds addresses.
        // The & 0xff matters because Java bytes are signed: an octet of 192 reads as -64, and
        // unmasked it would fill bits 8 to 31 with ones.
        dhcp.gateway = (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
        shadowOf(wifiManager).setDhcpInfo(dhcp);
    }

    /** The launcher activity, from the manifest, with its scan done. */
    protected CarListActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(CarListActivity.class.getName(), intent.getComponent().getClassName());
        CarListActivity list = start(CarListActivity.class, intent);
        // Waits for the list's first scan so its tiles are complete before the test reads them.
        Screens.waitForTiles(list);
        return list;
    }

    /** Creates the activity the app started last, which must be of that class. */
    protected <T extends Activity> T next(Class<T> type) {
        // Removes and returns the oldest started intent not yet taken, so two calls see two
        // different starts.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs the activity through create, start, resume and visible, so the activity
        // returned is already on screen.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** Pauses, stops and destroys the screen, as the system does. */
    protected void destroy(Activity activity) {
        for (ActivityController<?> screen : screens)
            if (screen.get() == activity)
                screen.pause().stop().destroy();
    }

    protected static void idle() {
        // Runs every task queued on the main looper, so work posted by clicks and broadcasts is
        // done before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String toast() {
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    protected String string(int id) {
        return app.getString(id);
    }
}
