// Plain stand-in for the remote-access tunnel service (not rebuilt): each tunnel listens on
// 127.0.0.1:localPort and forwards every connection, both ways, to the car at host:remotePort. The
// host is the system property "remotetunnel.host", by default the remote address itself.
package com.nabto.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class RemoteTunnel {
    public static final String HOST_PROPERTY = "remotetunnel.host";
    private static final int CONNECT_TIMEOUT_MS = 3000;

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final List<Closeable> _open = new ArrayList<Closeable>();
    private final List<Runnable> _held = new ArrayList<Runnable>();
    private OnResultListener _listener;

    public RemoteTunnel(Context context) {
    }

    public void openTunnel(final int index, final int localPort, final int remotePort, String remoteAddress) {
        final String host = System.getProperty(HOST_PROPERTY, remoteAddress);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = "OK";
                try {
                    Socket probe = new Socket();
                    probe.connect(new InetSocketAddress(host, remotePort), CONNECT_TIMEOUT_MS);
                    probe.close();
                    final ServerSocket server = new ServerSocket(localPort, 50, InetAddress.getByName("127.0.0.1"));
                    keep(server);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            accept(server, host, remotePort);
                        }
                    }).start();
                } catch (SocketTimeoutException e) {
                    result = "CONNECT_TIMEOUT";
                } catch (IOException e) {
                    result = "FAILED";
                }
                report(index, result);
            }
        }).start();
    }

    private void accept(ServerSocket server, String host, int remotePort) {
        try {
            while (true) {
                Socket local = server.accept();
                Socket car = new Socket();
                keep(local);
                keep(car);
                try {
                    car.connect(new InetSocketAddress(host, remotePort), CONNECT_TIMEOUT_MS);
                } catch (IOException e) {
                    local.close();
                    continue;
                }
                pump(local, car);
                pump(car, local);
            }
        } catch (IOException e) {
            // closed by closeTunnels
        }
    }

    private static void pump(final Socket from, final Socket to) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[16384];
                try {
                    InputStream in = from.getInputStream();
                    OutputStream out = to.getOutputStream();
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        out.flush();
                    }
                } catch (IOException e) {
                    // either side closed
                }
                try {
                    from.close();
                    to.close();
                } catch (IOException e) {
                }
            }
        }).start();
    }

    private synchronized void keep(Closeable closeable) {
        _open.add(closeable);
    }

    /** Results come on the main thread; one that comes before a listener is set is held until then. */
    private void report(final int index, final String result) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                OnResultListener listener;
                synchronized (RemoteTunnel.this) {
                    listener = _listener;
                    if (listener == null)
                        _held.add(this);
                }
                if (listener != null)
                    listener.onResult(index, result);
            }
        });
    }

    public void setOnResultListener(OnResultListener listener) {
        synchronized (this) {
            _listener = listener;
            for (Runnable held : _held)
                _handler.post(held);
            _held.clear();
        }
    }

    public synchronized void closeTunnels() {
        for (Closeable closeable : _open) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
        _open.clear();
    }

    public interface OnResultListener {
        void onResult(int index, String errorDescription);
    }
}
