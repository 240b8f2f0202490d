/*
 * Checks that SendAudio.send writes an HTTP POST to /audio.input with a Host header and a
 * Content-Length header, followed by the whole body, to a loopback listener on a free port.
 */
package com.soldavo.cloudcompanion.core;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

/** SendAudio: the header and a body longer than one 4096-byte chunk, all of it. */
public class SendAudioTest {
    @Test
    public void sendsHeaderAndEveryChunk() throws Exception {
        // The 10000 bytes span three 4096-byte chunks (4096 + 4096 + 1808), so a sender that stops
        // early fails the body comparison.
        byte[] body = new byte[10000];
        for (int i = 0; i < body.length; i++)
            body[i] = (byte) i;
        // The listener is bound before send is called, so the connection waits in its backlog
        // until accept.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            new SendAudio().send("127.0.0.1", server.getLocalPort(), body, body.length);
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // This loop ends only at end of stream, so the sender must close its side.
                for (int n; (n = in.read(buffer)) > 0; )
                    all.write(buffer, 0, n);
                byte[] received = all.toByteArray();
                // ISO-8859-1 maps each byte to one char, so indices in text equal offsets in
                // received.
                String text = new String(received, "ISO-8859-1");
                int end = text.indexOf("\r\n\r\n") + 4;
                assertTrue(text.startsWith("POST /audio.input HTTP/1.1\r\nHost: 127.0.0.1\r\n"));
                // The check is limited to the header block, so body bytes cannot satisfy it.
                assertTrue(text.substring(0, end).contains("Content-Length: 10000\r\n"));
                assertArrayEquals(body, Arrays.copyOfRange(received, end, received.length));
            }
        }
    }
}
