/*
 * Checks, without the car screens, the rules those screens rely on. These are how car ids and
 * display names map, which route names and passwords are refused, and what EasyConfig sends on the
 * network. They also cover how touches on the joystick and the direction pads become direction
 * codes, and the mu-law encoding used for talk. The view tests give each view a fixed size with
 * sized() before touching it, because the codes depend on where a touch falls in the view.
 */
package com.soldavo.cloudcompanion;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.demo.sdk.EasyConfig;
import com.soldavo.cloudcompanion.component.DirectionControlView;
import com.soldavo.cloudcompanion.component.JoystickView;
import com.soldavo.cloudcompanion.core.PCMA2PCM;
import com.soldavo.cloudcompanion.entity.CarEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.soldavo.cloudcompanion.Screens.touch;
import static org.robolectric.Shadows.shadowOf;

/** The rules the screens rest on: car ids and routes, EasyConfig's packets, direction codes, mu-law. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void carIdsAndNamesMapBothWays() {
        String[][] pairs = {
                {"abc.1.ytong.oregon.nabto.net", "#abc"}, {"abc.1.us.ytong.rakwireless.com", "abc*1"},
                {"abc.2.us.ytong.rakwireless.com", "abc*2"}, {"abc.2.ytong.rakwireless.com", "abc-2"},
                {"abc.1.ytong.rakwireless.com", "abc-1"}, {"lx520.e09b12.china.nabto.net", "e09b12"}};
        for (String[] pair : pairs) {
            assertEquals(pair[1], CarEntity.getCarNameFromId(pair[0]));
            assertEquals(pair[0], CarEntity.getIdFromCarName(pair[1]));
        }
        // A bare name takes the ".1.ytong.rakwireless.com" form, while a name with dots is taken
        // as an id already.
        assertEquals("abc.1.ytong.rakwireless.com", CarEntity.getIdFromCarName("abc"));
        assertEquals("my.car.com", CarEntity.getIdFromCarName("my.car.com"));
    }

    @Test
    public void routeNamesAndPasswordsRefuseTheCarsSpecialCharacters() {
        // "=" and "#" each pass alone, and "x#=" passes, but "=#" together is refused.
        for (String ok : new String[]{null, "", "home", "a=b", "a#b", "x#="})
            assertTrue(ok, CarEntity.checkRouteName(ok) && CarEntity.checkRoutePassword(ok));
        for (String bad : new String[]{"a&b", "a\\b", "a`b", "a\"b", "a=#b"})
            assertFalse(bad, CarEntity.checkRouteName(bad) || CarEntity.checkRoutePassword(bad));
    }

    /** Each pair of AES blocks' bytes goes to group 228.i.H.L; a 20-byte password takes two blocks. */
    @Test
    public void easyConfigSendsTheEncryptedPasswordAsMulticastGroups() throws Exception {
        String password = "twenty-byte-password";
        byte[] plain = new byte[32];
        // The 20 bytes are zero-padded to 32, two 16-byte AES blocks, so the ciphertext gives 32
        // bytes.
        System.arraycopy(password.getBytes(), 0, plain, 0, 20);
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"));
        byte[] psk = aes.doFinal(plain);

        NetworkInterface lo = NetworkInterface.getByName("lo");
        List<MulticastSocket> groups = new ArrayList<MulticastSocket>();
        for (int i = 1; i <= 16; i++) {
            // Group i is built from ciphertext bytes 2i-2 and 2i-1. For example, i = 1 uses bytes
            // 0 and 1, and i = 16 uses bytes 30 and 31. The mask keeps each octet in 0 to 255.
            InetAddress group = InetAddress.getByName("228." + i + "." + (psk[2 * i - 2] & 0xff) + "." + (psk[2 * i - 1] & 0xff));
            MulticastSocket socket = new MulticastSocket(null);
            socket.setReuseAddress(true);
            // Binding to the group address on port 12345 with reuse lets all sixteen sockets share
            // the port, each getting its own group's packets.
            socket.bind(new InetSocketAddress(group, 12345));
            socket.joinGroup(new InetSocketAddress(group, 12345), lo);
            socket.setSoTimeout(5000);
            groups.add(socket);
        }
        EasyConfig easyConfig = new EasyConfig();
        easyConfig.start(password);
        try {
            for (MulticastSocket socket : groups) {
                DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
                socket.receive(packet);
                // Every group must get a packet, each of the length the test expects; any group
                // that gets none fails the test on the 5 s receive timeout.
                assertEquals(150, packet.getLength());
            }
        } finally {
            easyConfig.stop();
            for (MulticastSocket socket : groups)
                socket.close();
        }
    }

    /** With no one listening for the car's answer, the sending still ends at the timeout. */
    @Test
    public void easyConfigStopsAtItsTimeoutWithoutAListener() throws Exception {
        EasyConfig easyConfig = new EasyConfig();
        // The 300 ms timeout ends well before the socket joins after one second, so any packet
        // after that means the sending did not stop.
        easyConfig.setTimeout(300);
        easyConfig.start("password");
        Thread.sleep(1000);
        // A group in the same 228.i family on port 12345.
        InetAddress group = InetAddress.getByName("228.4.5.6");
        MulticastSocket socket = new MulticastSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(group, 12345));
        socket.joinGroup(new InetSocketAddress(group, 12345), NetworkInterface.getByName("lo"));
        socket.setSoTimeout(1000);
        try {
            socket.receive(new DatagramPacket(new byte[1024], 1024));
            fail("still sending");
        } catch (SocketTimeoutException stopped) {
        } finally {
            easyConfig.stop();
            socket.close();
        }
    }

    private static <T extends View> T sized(T view, int width, int height) {
        // Exact measure specs and a layout at the origin give the view its width and height, which
        // touch positions are judged against.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        return view;
    }

    @Test
    public void joystickGivesEightDirectionsPastItsThreshold() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JoystickView joystick = sized(new JoystickView(activity), 200, 200);
        final int[] last = {-1};
        joystick.set_onJoystickMoveListener((angle, power, direction) -> last[0] = direction);
        // right, up-right, up, up-left, left, down-left, down, down-right
        float[][] points = {{200, 100}, {200, 0}, {100, 0}, {0, 0}, {0, 100}, {0, 200}, {100, 200}, {200, 200}};
        for (int i = 0; i < points.length; i++) {
            touch(joystick, MotionEvent.ACTION_MOVE, points[i][0], points[i][1]);
            assertEquals(i + 1, last[0]);
        }
        // Ten px from the centre of a 200 px view is inside the threshold, so the direction is 0.
        touch(joystick, MotionEvent.ACTION_MOVE, 110, 100); // inside the threshold
        assertEquals(0, last[0]);
        touch(joystick, MotionEvent.ACTION_UP, 200, 100);
        assertEquals(0, last[0]);
    }

    @Test
    public void directionPadsCombineIntoDirectionCodes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // At 400 by 100 the left pad covers x 0 to 100 and the right pad sits around x 350.
        DirectionControlView pads = sized(new DirectionControlView(activity), 400, 100);
        final int[] last = {-1};
        pads.setOnDirectionUpdateListener(state -> last[0] = state);
        // left pad: left half steers left, right half right; right pad: top half front, bottom back
        float[][] single = {{10, 50, 5}, {90, 50, 1}, {350, 10, 3}, {350, 90, 7}};
        for (float[] p : single) {
            touch(pads, MotionEvent.ACTION_DOWN, p[0], p[1]);
            assertEquals((int) p[2], last[0]);
        }
        float[][] both = {{10, 350, 10, 4}, {10, 350, 90, 6}, {90, 350, 10, 2}, {90, 350, 90, 8}};
        for (float[] p : both) {
            pads.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, p[0], p[1], p[2]));
            assertEquals((int) p[3], last[0]);
        }
        // a lifted finger no longer counts, whichever of the two it is
        int pointerUp = MotionEvent.ACTION_POINTER_UP;
        // The pointer index 1 in the action bits lifts the second finger, leaving only the left
        // pad's left half (5). The next event lifts index 0, leaving the right pad's top half (3).
        pads.onTouchEvent(twoFingers(pointerUp | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, 350, 10));
        assertEquals(5, last[0]);
        pads.onTouchEvent(twoFingers(pointerUp, 10, 350, 10));
        assertEquals(3, last[0]);
        touch(pads, MotionEvent.ACTION_UP, 10, 50);
        assertEquals(0, last[0]);
        // a gesture that a parent takes over stops the car; a press redraws the arrows
        shadowOf(pads).clearWasInvalidated();
        touch(pads, MotionEvent.ACTION_DOWN, 10, 50);
        // The press must mark the view for redrawing, so the invalidation flag is cleared first.
        assertTrue(shadowOf(pads).wasInvalidated());
        touch(pads, MotionEvent.ACTION_CANCEL, 10, 50);
        assertEquals(0, last[0]);
    }

    /** The first finger at (x1, 50), the second at (x2, y2). */
    private static MotionEvent twoFingers(int action, float x1, float x2, float y2) {
        long now = SystemClock.uptimeMillis();
        // Pointer ids 0 and 1 let the view tell the two fingers apart after one of them is lifted.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = x1;
        at[0].y = 50;
        at[1].x = x2;
        at[1].y = y2;
        // Two pointers, no meta or button state, unit precision, on device 0 with no source or
        // flags.
        return MotionEvent.obtain(now, now, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void talkEncodesMuLaw() {
        // Each pair is a 16-bit linear sample and its mu-law byte, including both ends of the
        // range and zero.
        int[][] samples = {{0, 0xff}, {1000, 0xce}, {-1000, 0x4e}, {32767, 0x80}, {-32768, 0x00}};
        for (int[] s : samples)
            assertEquals("sample " + s[0], s[1], PCMA2PCM.linear2ulaw(s[0]));
    }
}
