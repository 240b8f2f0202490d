/*
 * Sends authenticated HTTP GET requests to the module and reports success or failure to one
 * listener. checkPassword and updatePassword both go through request. request reads the module's
 * address and credentials on the calling thread and then connects on a new thread. deliver posts
 * the outcome to the main looper. A successful update also stores the new password in the shared
 * Module, so later requests authenticate with it.
 */
package com.demo.sdk;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * HTTP requests to the module's ip and controller port, as its username and password. Each runs
 * off the main thread and its result comes on the main thread; a refused or unreachable car gives
 * false.
 */
public class Controller {

    private final Module        _module;
    /**
     * Bound to the main looper so that results produced on worker threads reach the listener on
     * the UI thread.
     */
    private final Handler       _handler = new Handler(Looper.getMainLooper());
    private OnResultListener    _onResultListener;

    Controller(Module module)
    {
        _module = module;
    }

    public void setOnResultListener(OnResultListener onResultListener)
    {
        _onResultListener = onResultListener;
    }

    public void checkPassword()
    {
        request(Enums.Action.CHECK_PASSWORD, "/check_password", null);
    }

    public void updatePassword(final String password)
    {
        try {
            // URL-encoding keeps characters such as & or spaces from splitting the query string.
            // The raw password goes in as newPassword so it can be stored only once the module
            // accepts it. If the encoding fails, no request is made and false is reported.
            request(Enums.Action.UPDATE_PASSWORD, "/set_password?password=" + URLEncoder.encode(password, "UTF-8"), password);
        } catch (IOException e) {
            deliver(Enums.Action.UPDATE_PASSWORD, false);
        }
    }

    private void request(final Enums.Action action, final String path, final String newPassword)
    {
        final String address = "http://" + _module.getModuleIp() + ":" + _module.getControllerPort() + path;
        final String credentials = _module.getUsername() + ":" + _module.getPassword();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = false;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setRequestProperty("Authorization", "Basic "
                            + java.util.Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8")));
                    // Only exactly 200 counts as success, so any other status, such as a 401 for
                    // wrong credentials, yields false.
                    result = connection.getResponseCode() == 200;
                    connection.disconnect();
                } catch (IOException e) {
                    Module.log(Enums.LogLevel.WARN, action + " failed: " + e);
                }
                Module.log(Enums.LogLevel.INFO, action + " => " + result);
                // The stored password is replaced only after a 200 answer, so a failed update
                // leaves the old credentials in use.
                if (result && newPassword != null)
                    _module.setPassword(newPassword);
                deliver(action, result);
            }
        }).start();
    }

    private void deliver(final Enums.Action action, final boolean result)
    {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the result is delivered, not when the request started.
                // With no listener set, the result is dropped.
                if (_onResultListener != null)
                    _onResultListener.onResult(action, result);
            }
        });
    }

    public interface OnResultListener
    {
        void onResult(Enums.Action action, boolean result);
    }
}
