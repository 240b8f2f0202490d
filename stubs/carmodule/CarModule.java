// Plain stand-in for the car module (a device, not rebuilt). It listens on the car's address and
// plays the car's side of every exchange the app makes:
// - UDP 55555: answers "@LT_EASY_DEVICE@" with the device record (IPv4 at 32-35, MAC at 36-41,
//   the id's length at 42 and the id from 43);
// - TCP 80: HTTP with basic authentication as admin (check and change the password, version,
//   SSID list, join a Wi-Fi) and POST /audio.input; a connection whose first byte is 0x01 is the
//   control session of 11-byte frames, answered with 9-byte status frames;
// - TCP 554: video for the Player stand-in, a test pattern that changes from frame to frame.
// Settings are system properties: car.address, car.id, car.password, car.battery, car.charging,
// car.version, car.ssids, car.fps. Its state is public and printed when it changes.
package carmodule;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CarModule {
    public final String address = System.getProperty("car.address", "192.168.100.1");
    public final String id = System.getProperty("car.id", "car01.1.ytong.rakwireless.com");
    public final String version = System.getProperty("car.version", "1.0.3");
    public final String[] ssids = System.getProperty("car.ssids", "HomeNet,Office").split(",");
    public final int fps = Integer.getInteger("car.fps", 5);
    public volatile String password = System.getProperty("car.password", "admin");
    public volatile int battery = Integer.getInteger("car.battery", 80);
    public volatile boolean charging = Boolean.getBoolean("car.charging");

    /** The last valid control frame, the count of frames and of frames with a bad checksum. */
    public volatile byte[] lastControl;
    public volatile int controlFrames, badFrames;
    public volatile int leftWheelSpeed = -1, rightWheelSpeed = -1;
    public volatile String joinedSsid, joinedPassword;
    public volatile byte[] audio;
    /** The pipes asked for on 554, in order. */
    public final List<String> videoRequests = new ArrayList<String>();

    private final List<AutoCloseable> _open = new ArrayList<AutoCloseable>();
    private volatile boolean _running = true;

    public static void main(String[] args) throws IOException, InterruptedException {
        new CarModule().start();
        Thread.sleep(Long.MAX_VALUE);
    }

    public CarModule start() throws IOException {
        InetAddress host = InetAddress.getByName(address);
        final DatagramSocket query = new DatagramSocket(null);
        query.setReuseAddress(true);
        query.bind(new InetSocketAddress(55555));
        final DatagramSocket answer = new DatagramSocket(new InetSocketAddress(host, 0));
        final ServerSocket http = listen(host, 80);
        final ServerSocket video = listen(host, 554);
        synchronized (_open) {
            _open.add(query);
            _open.add(answer);
            _open.add(http);
            _open.add(video);
        }
        thread(new Task() {
            public void run() throws IOException {
                answerQueries(query, answer);
            }
        });
        acceptLoop(http, false);
        acceptLoop(video, true);
        log("car " + id + " on " + address + ", password " + password);
        return this;
    }

    private static ServerSocket listen(InetAddress host, int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, port));
        return server;
    }

    public void stop() {
        _running = false;
        synchronized (_open) {
            for (AutoCloseable closeable : _open) {
                try {
                    closeable.close();
                } catch (Exception e) {
                }
            }
            _open.clear();
        }
    }

    private interface Task {
        void run() throws IOException;
    }

    private void thread(final Task task) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    task.run();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop(final ServerSocket server, final boolean isVideo) {
        thread(new Task() {
            public void run() throws IOException {
                while (_running) {
                    final Socket socket = server.accept();
                    synchronized (_open) {
                        _open.add(socket);
                    }
                    thread(new Task() {
                        public void run() throws IOException {
                            try {
                                if (isVideo)
                                    video(socket);
                                else
                                    serve(socket);
                            } finally {
                                socket.close();
                            }
                        }
                    });
                }
            }
        });
    }

    private void answerQueries(DatagramSocket query, DatagramSocket answer) throws IOException {
        byte[] buffer = new byte[1024];
        while (_running) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            query.receive(packet);
            if (!new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII).equals("@LT_EASY_DEVICE@"))
                continue;
            byte[] idBytes = id.getBytes(StandardCharsets.US_ASCII);
            byte[] record = new byte[43 + idBytes.length];
            System.arraycopy(InetAddress.getByName(address).getAddress(), 0, record, 32, 4);
            byte[] mac = {0x60, (byte) 0xc5, (byte) 0xa8, 0x12, 0x34, 0x56};
            System.arraycopy(mac, 0, record, 36, 6);
            record[42] = (byte) idBytes.length;
            System.arraycopy(idBytes, 0, record, 43, idBytes.length);
            answer.send(new DatagramPacket(record, record.length, packet.getSocketAddress()));
        }
    }

    private void serve(Socket socket) throws IOException {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        in.mark(1);
        int first = in.read();
        if (first == -1)
            return;
        if (first == 1) {
            in.reset();
            control(in, socket.getOutputStream());
            return;
        }
        in.reset();
        http(in, socket.getOutputStream());
    }

    // ---------------------------------------------------------------- control session

    private void control(InputStream in, final OutputStream out) throws IOException {
        log("control session open");
        thread(new Task() {
            public void run() throws IOException {
                while (_running) {
                    send(out, new byte[]{1, 85, (byte) 146, 7, 1, (byte) battery, (byte) (charging ? 1 : 0), 0, 0});
                    sleep(500);
                }
            }
        });
        byte[] frame = new byte[11];
        while (readFully(in, frame)) {
            byte sum = 0;
            for (int i = 3; i <= 9; i++)
                sum ^= frame[i];
            if (frame[0] != 1 || frame[1] != 85 || frame[2] != (byte) 146 || sum != frame[10]) {
                badFrames++;
                log("bad control frame " + hex(frame));
                continue;
            }
            controlFrames++;
            byte[] last = lastControl;
            lastControl = frame.clone();
            if (frame[4] == 3) {
                leftWheelSpeed = frame[5] & 0xff;
                rightWheelSpeed = frame[6] & 0xff;
                send(out, new byte[]{1, 85, (byte) 146, 7, 3, 1, 1, 0, 0});
            }
            if (last == null || !java.util.Arrays.equals(last, frame))
                log("control " + hex(frame));
        }
        log("control session closed");
    }

    private static synchronized void send(OutputStream out, byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }

    private static boolean readFully(InputStream in, byte[] buffer) throws IOException {
        int n = 0;
        while (n < buffer.length) {
            int r = in.read(buffer, n, buffer.length - n);
            if (r < 0)
                return false;
            n += r;
        }
        return true;
    }

    // ---------------------------------------------------------------- HTTP

    private void http(InputStream in, OutputStream out) throws IOException {
        String requestLine = line(in);
        if (requestLine == null)
            return;
        Map<String, String> headers = new HashMap<String, String>();
        for (String header = line(in); header != null && !header.isEmpty(); header = line(in)) {
            int colon = header.indexOf(':');
            if (colon > 0)
                headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
        }
        String[] parts = requestLine.split(" ");
        String method = parts[0];
        String target = parts.length > 1 ? parts[1] : "/";
        String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
        String body = "";
        int length = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0;
        byte[] content = new byte[length];
        if (!readFully(in, content))
            return;
        log(method + " " + target);

        if (path.equals("/audio.input") && method.equals("POST")) {
            audio = content;
            log("audio received: " + content.length + " bytes");
            respond(out, 200, "OK");
            return;
        }
        String expected = "Basic " + Base64.getEncoder().encodeToString(("admin:" + password).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(headers.get("authorization"))) {
            respond(out, 401, "Unauthorized");
            return;
        }
        Map<String, String> query = form(target.contains("?") ? target.substring(target.indexOf('?') + 1) : "");
        query.putAll(form(new String(content, StandardCharsets.UTF_8)));
        switch (path) {
            case "/check_password":
                body = "OK";
                break;
            case "/set_password":
                password = query.get("password");
                log("password changed to " + password);
                body = "OK";
                break;
            case "/version":
                body = version;
                break;
            case "/ssid_list":
                StringBuilder list = new StringBuilder("{\"status\":0,\"wifimessage\":[");
                for (int i = 0; i < ssids.length; i++)
                    list.append(i == 0 ? "" : ",").append("{\"ssid\":\"").append(ssids[i]).append("\"}");
                body = list.append("]}").toString();
                break;
            case "/join_wifi":
                joinedSsid = query.get("ssid");
                joinedPassword = query.get("password");
                log("joining Wi-Fi " + joinedSsid);
                body = "OK";
                break;
            default:
                respond(out, 404, "Not Found");
                return;
        }
        respond(out, 200, body);
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return values;
    }

    private static void respond(OutputStream out, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + status + " " + (status == 200 ? "OK" : body) + "\r\nContent-Type: text/plain\r\n"
                + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r')
                line.write(c);
        }
        return c == -1 && line.size() == 0 ? null : line.toString("UTF-8");
    }

    // ---------------------------------------------------------------- video

    private void video(Socket socket) throws IOException {
        String pipe = line(socket.getInputStream());
        if (pipe == null)
            return;
        synchronized (videoRequests) {
            videoRequests.add(pipe);
        }
        log("video " + pipe);
        int width = "H264_PRIMARY".equals(pipe) ? 1280 : 640;
        int height = "H264_PRIMARY".equals(pipe) ? 720 : 480;
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        byte[] y = new byte[width * height];
        byte[] u = new byte[width * height / 4];
        byte[] v = new byte[width * height / 4];
        for (int frame = 0; _running; frame++) {
            for (int row = 0; row < height; row++)
                for (int col = 0; col < width; col++)
                    y[row * width + col] = (byte) ((col + row + frame * 8) & 0xff);
            java.util.Arrays.fill(u, (byte) (frame * 16));
            java.util.Arrays.fill(v, (byte) (255 - frame * 16));
            out.writeInt(width);
            out.writeInt(height);
            out.write(y);
            out.write(u);
            out.write(v);
            out.flush();
            sleep(1000 / fps);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    private static String hex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data)
            text.append(b & 0xff).append(',');
        return text.substring(0, text.length() - 1);
    }

    private static void log(String text) {
        System.out.println("car: " + text);
    }
}
