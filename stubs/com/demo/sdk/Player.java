// Plain stand-in for the SDK's native RTSP/H.264 player (not rebuilt). It reads the asked pipe's
// frames from the car-module stand-in (stubs/carmodule) in that stand-in's plain framing: the pipe
// name and a newline go out; each frame comes back as width and height (two big-endian ints) and
// the I420 planes. Both transports read that TCP stream. Recording writes a real MP4 (JCodec).
package com.demo.sdk;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.scale.ColorUtil;
import org.jcodec.common.model.Picture;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Player {

    private final Module                    _module;
    private final Handler                   _handler = new Handler(Looper.getMainLooper());
    private volatile Enums.State            _state = Enums.State.IDLE;
    private volatile Enums.Pipe             _pipe;
    private Enums.Transport                 _transport;
    private volatile Socket                 _socket;
    private int                             _session;
    private DisplayView                     _displayView;
    private volatile int                    _width;
    private int                             _recordFrameRate = 10;
    private SequenceEncoder                 _encoder;
    private long                            _lastRecordedFrame;
    private OnVideoReceivedListener         _onVideoReceivedListener;
    private OnStateChangedListener          _onStateChangedListener;
    private OnRecordStateChangedListener    _onRecordStateChangedListener;

    Player(Module module)
    {
        _module = module;
    }

    public synchronized void play(Enums.Pipe pipe, Enums.Transport transport)
    {
        if (_state != Enums.State.IDLE)
            return;
        _pipe = pipe;
        _transport = transport;
        setState(Enums.State.CONNECTING);
        start();
    }

    /** Plays the other pipe at once, without passing through IDLE. */
    public synchronized void changePipe(Enums.Pipe pipe)
    {
        _pipe = pipe;
        if (_state == Enums.State.IDLE)
            return;
        closeSocket();
        start();
    }

    public synchronized void stop()
    {
        if (isRecording())
            endRecord();
        _session++;
        closeSocket();
        if (_state != Enums.State.IDLE)
            setState(Enums.State.IDLE);
    }

    private void start()
    {
        final int session = ++_session;
        final String ip = _module.getModuleIp();
        final int port = _module.getPlayerPort();
        final Enums.Pipe pipe = _pipe;
        new Thread(new Runnable() {
            @Override
            public void run() {
                read(session, ip, port, pipe);
            }
        }).start();
    }

    private void read(int session, String ip, int port, Enums.Pipe pipe)
    {
        Module.log(Enums.LogLevel.INFO, "play " + pipe + " from " + ip + ":" + port);
        Socket socket = new Socket();
        boolean first = true;
        try {
            synchronized (this) {
                if (session != _session)
                    return;
                _socket = socket;
            }
            socket.connect(new InetSocketAddress(ip, port), 5000);
            OutputStream out = socket.getOutputStream();
            out.write((pipe.name() + "\n").getBytes("UTF-8"));
            out.flush();
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            while (true) {
                int width = in.readInt();
                int height = in.readInt();
                byte[] y = new byte[width * height];
                byte[] u = new byte[width * height / 4];
                byte[] v = new byte[width * height / 4];
                in.readFully(y);
                in.readFully(u);
                in.readFully(v);
                synchronized (this) {
                    if (session != _session)
                        return;
                    _width = width;
                    if (_displayView != null)
                        _displayView.updateFrame(width, height, y, u, v);
                    record(width, height, y, u, v);
                }
                if (first) {
                    first = false;
                    if (_state != Enums.State.PLAYING)
                        setState(Enums.State.PLAYING);
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (_onVideoReceivedListener != null)
                                _onVideoReceivedListener.onReceived();
                        }
                    });
                }
            }
        } catch (IOException e) {
            Module.log(Enums.LogLevel.INFO, "video ended: " + e);
        }
        synchronized (this) {
            // a stream that ends by itself leaves the player idle
            if (session == _session)
                stop();
        }
    }

    private void closeSocket()
    {
        try {
            if (_socket != null)
                _socket.close();
        } catch (IOException e) {
        }
        _socket = null;
    }

    private void setState(final Enums.State state)
    {
        _state = state;
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_onStateChangedListener != null)
                    _onStateChangedListener.onStateChanged(state);
            }
        });
    }

    public Enums.State getState()
    {
        return _state;
    }

    public Enums.Resolution getResolution()
    {
        return _width >= 1280 ? Enums.Resolution.HD720P : _width >= 640 ? Enums.Resolution.VGA : Enums.Resolution.QVGA;
    }

    public void setDisplayView(DisplayView displayView)
    {
        _displayView = displayView;
    }

    /** The last frame shown, or null before any. */
    public Bitmap takePhoto()
    {
        return _displayView == null ? null : _displayView.takePhoto();
    }

    public void setRecordFrameRate(int recordFrameRate)
    {
        _recordFrameRate = recordFrameRate;
    }

    public synchronized boolean beginRecord(String dir, String name)
    {
        try {
            new File(dir).mkdirs();
            _encoder = SequenceEncoder.createSequenceEncoder(new File(dir, name + ".mp4"), _recordFrameRate);
            _lastRecordedFrame = 0;
        } catch (IOException e) {
            Module.log(Enums.LogLevel.ERROR, "record: " + e);
            return false;
        }
        fireRecordState(true);
        return true;
    }

    public synchronized void endRecord()
    {
        if (_encoder == null)
            return;
        try {
            _encoder.finish();
        } catch (IOException e) {
            Module.log(Enums.LogLevel.ERROR, "record: " + e);
        }
        _encoder = null;
        fireRecordState(false);
    }

    public synchronized boolean isRecording()
    {
        return _encoder != null;
    }

    private void record(int width, int height, byte[] y, byte[] u, byte[] v) throws IOException
    {
        long now = System.currentTimeMillis();
        if (_encoder == null || now - _lastRecordedFrame < 1000 / _recordFrameRate)
            return;
        _lastRecordedFrame = now;
        // JCodec keeps samples as signed bytes, less 128, and its encoder takes RGB pictures
        byte[][] planes = { y.clone(), u.clone(), v.clone() };
        for (byte[] plane : planes)
            for (int i = 0; i < plane.length; i++)
                plane[i] = (byte) ((plane[i] & 0xff) - 128);
        Picture rgb = Picture.create(width, height, ColorSpace.RGB);
        ColorUtil.getTransform(ColorSpace.YUV420, ColorSpace.RGB)
                .transform(Picture.createPicture(width, height, planes, ColorSpace.YUV420), rgb);
        _encoder.encodeNativeFrame(rgb);
    }

    private void fireRecordState(final boolean recording)
    {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_onRecordStateChangedListener != null)
                    _onRecordStateChangedListener.onStateChanged(recording);
            }
        });
    }

    public void setOnVideoReceivedListener(OnVideoReceivedListener listener)
    {
        _onVideoReceivedListener = listener;
    }

    public void setOnStateChangedListener(OnStateChangedListener listener)
    {
        _onStateChangedListener = listener;
    }

    public void setOnRecordStateChangedListener(OnRecordStateChangedListener listener)
    {
        _onRecordStateChangedListener = listener;
    }

    public interface OnVideoReceivedListener
    {
        void onReceived();
    }

    public interface OnStateChangedListener
    {
        void onStateChanged(Enums.State state);
    }

    public interface OnRecordStateChangedListener
    {
        void onStateChanged(boolean recording);
    }
}
