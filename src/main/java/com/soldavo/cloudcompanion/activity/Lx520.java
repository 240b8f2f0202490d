/*
 * Sends HTTP requests to the car module to get its version or SSID list, or to make it join a
 * Wi-Fi network. Each public call picks a method, a path and an optional form body and hands them
 * to request. request runs the exchange on a new thread, fills a Response with the status code and
 * body text, and posts it to the listener on the main looper. The address and password from the
 * constructor are used for every request.
 */
package com.soldavo.cloudcompanion.activity;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * HTTP requests to the car module at "host:port" as admin with the given password. Each runs off
 * the main thread and its Response comes on the main thread; an unreachable car gives a non-200
 * status.
 */
public class Lx520 {
	private String _address;
	private String _password;
	private OnResultListener _onResultListener;
	private Handler _mainHandler = new Handler(Looper.getMainLooper());

	public Lx520(String address, String password) {
		_address = address;
		_password = password;
	}

	public void setOnResultListener(OnResultListener onResultListener) {
		_onResultListener = onResultListener;
	}

	public void Get_Version() {
		request("GET", "/version", null);
	}

	public void Get_Ssid_List() {
		request("GET", "/ssid_list", null);
	}

	public void joinWifi(String ssid, String pwd) {
		// The GET form carries the SSID and password in the query string.
		request("GET", "/join_wifi?" + form(ssid, pwd), null);
	}

	/**
	 * The form for firmware that reports no version: the values go in a POST body.
	 */
	public void joinWifi2(String ssid, String pwd) {
		request("POST", "/join_wifi", form(ssid, pwd));
	}

	/**
	 * Example: ssid "My Net" with pwd "a&b" gives "ssid=My+Net&password=a%26b". Every Java
	 * platform must support UTF-8, so the catch is not expected to run.
	 */
	private static String form(String ssid, String pwd) {
		try {
			return "ssid=" + URLEncoder.encode(ssid, "UTF-8") + "&password=" + URLEncoder.encode(pwd, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private void request(final String method, final String path, final String body) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Response response = new Response();
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL("http://" + _address + path).openConnection();
					connection.setRequestMethod(method);
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(5000);
					// NO_WRAP keeps the encoded credentials on one line; the default flags would
					// add a line break inside the header.
					connection.setRequestProperty("Authorization", "Basic "
							+ Base64.encodeToString(("admin:" + _password).getBytes("UTF-8"), Base64.NO_WRAP));
					// Only joinWifi2 passes a body. setDoOutput must be set before
					// getOutputStream, and writing the body sends the request before the status is
					// read.
					if (body != null) {
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						OutputStream out = connection.getOutputStream();
						out.write(body.getBytes("UTF-8"));
						out.close();
					}
					response.statusCode = connection.getResponseCode();
					// A status of 400 or above reads the error stream, which can be null. In that
					// case the loop does not run and the body stays empty.
					InputStream in = response.statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
					ByteArrayOutputStream text = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					// read returns -1 at the end of the stream, which stops the loop.
					for (int n; in != null && (n = in.read(buffer)) > 0; )
						text.write(buffer, 0, n);
					response.body = text.toString("UTF-8");
					connection.disconnect();
				} catch (IOException e) {
					// After a connection failure, statusCode stays 0 and the body holds the
					// exception text. A listener can therefore tell a network failure from an HTTP
					// error by the status of 0.
					response.body = e.toString();
				}
				_mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// The listener is read when the response is delivered. With none set, the
						// response is dropped.
						if (_onResultListener != null)
							_onResultListener.onResult(response);
					}
				});
			}
		}).start();
	}

	public static class Response {
		/**
		 * These defaults stand until request fills in the values, and after a failure they remain
		 * in place.
		 */
		public int statusCode = 0;
		public String body = "";
	}

	public interface OnResultListener {
		void onResult(Response result);
	}
}
