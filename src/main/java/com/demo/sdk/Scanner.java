/*
 * Discovers modules by broadcasting one UDP query and collecting replies for a fixed window.
 * scanAll runs scan and a Wi-Fi address lookup on a new thread and posts both results to the
 * listener on the main thread. scan keeps receiving until the deadline and maps each sender whose
 * reply parses with parseId to that id. A later reply from the same address replaces the earlier
 * id.
 */
package com.demo.sdk;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the car modules on the local network: it broadcasts EasyConfig's device query and maps
 * each answering address to the id in its answer.
 */
public class Scanner {

    /**
     * Length of the listening window, in milliseconds.
     */
    private static final int    SCAN_TIME = 1500;
    private final Context       _context;
    private final Handler       _handler = new Handler(Looper.getMainLooper());
    private OnScanOverListener  _onScanOverListener;

    public Scanner(Context context)
    {
        // Only the application context is kept, so the scanner does not hold on to an activity.
        _context = context.getApplicationContext();
    }

    public void setOnScanOverListener(OnScanOverListener onScanOverListener)
    {
        _onScanOverListener = onScanOverListener;
    }

    public void scanAll()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread because scan blocks for up to SCAN_TIME.
                final Map<InetAddress, String> result = scan();
                final InetAddress localIpAddress = localIpAddress();
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (_onScanOverListener != null)
                            _onScanOverListener.onResult(result, localIpAddress);
                    }
                });
            }
        }).start();
    }

    private Map<InetAddress, String> scan()
    {
        Map<InetAddress, String> result = new HashMap<InetAddress, String>();
        byte[] cmd = "@LT_EASY_DEVICE@".getBytes();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            // Sent once to the limited broadcast address on port 55555. Only replies arriving
            // within the window are counted.
            socket.send(new DatagramPacket(cmd, cmd.length, InetAddress.getByName("255.255.255.255"), 55555));
            long end = System.currentTimeMillis() + SCAN_TIME;
            byte[] buffer = new byte[1024];
            // The remaining time is recomputed on each pass, so the receive timeout shrinks and
            // total listening stays within SCAN_TIME however many replies come. Example: a reply
            // at 1200 ms leaves 300 ms for the next receive.
            for (long left = SCAN_TIME; left > 0; left = end - System.currentTimeMillis()) {
                // One 1024-byte buffer is reused for every reply, and each reply is parsed before
                // the next receive. Longer replies are cut to 1024 bytes.
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.setSoTimeout((int) left);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    break;
                }
                String id = parseId(packet.getData(), packet.getLength());
                if (id != null)
                    result.put(packet.getAddress(), id);
            }
        } catch (IOException e) {
            // On any other I/O failure, the addresses collected so far are still returned.
            Module.log(Enums.LogLevel.WARN, "scan: " + e);
        }
        Module.log(Enums.LogLevel.INFO, "scan found " + result);
        return result;
    }

    /** The id of a device answer: its length at byte 42, the id from byte 43. */
    static String parseId(byte[] data, int length)
    {
        // Example: a 48-byte reply with data[42] == 5 yields the id from bytes 43-47. data[42] is
        // a signed byte, so only ids of 0-127 bytes can match. The string uses the platform's
        // default charset.
        if (length > 42 && length - 43 == data[42])
            return new String(data, 43, data[42]);
        return null;
    }

    private InetAddress localIpAddress()
    {
        WifiManager wifiManager = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
        // getIpAddress puts the first octet in the low byte, hence the shifts. Example: 0x0164A8C0
        // becomes 192.168.100.1. With no connection info, the value is 0, which gives 0.0.0.0.
        int ip = wifiManager.getConnectionInfo() == null ? 0 : wifiManager.getConnectionInfo().getIpAddress();
        try {
            return InetAddress.getByAddress(new byte[]{(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)});
        } catch (IOException e) {
            return null;
        }
    }

    public interface OnScanOverListener
    {
        void onResult(Map<InetAddress, String> data, InetAddress localIpAddress);
    }
}
