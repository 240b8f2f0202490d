/*
 * Wraps one DatagramSocket for request-and-reply exchanges. The constructor binds it, and connect
 * only records the destination used by the two-argument send. read blocks for the next datagram up
 * to the timeout set with setTimeout. Failures are logged or returned as false and null rather
 * than thrown, so callers have to check the results.
 */
package com.demo.sdk;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * A UDP socket on a local port that can send unicast, multicast and broadcast.
 */
public class UdpSocket {

    private DatagramSocket  _socket;
    private InetAddress     _address;
    private int             _port;
    private byte[]          _readBuffer = new byte[1024];

    public UdpSocket(int localPort)
    {
        try {
            // The socket is created unbound because address reuse must be set before bind for it
            // to apply.
            _socket = new DatagramSocket(null);
            _socket.setReuseAddress(true);
            _socket.setBroadcast(true);
            try {
                // If the port is busy, the socket falls back to an ephemeral port, so the local
                // port may differ from the one requested.
                _socket.bind(new InetSocketAddress(localPort));
            } catch (IOException e) {
                // the port is taken: any free one does
                _socket.bind(new InetSocketAddress(0));
            }
        } catch (IOException e) {
            Module.log(Enums.LogLevel.ERROR, "udp socket: " + e);
        }
    }

    public void connect(String ip, int port)
    {
        try {
            // This only records the destination; DatagramSocket.connect is not called, so replies
            // from any sender are still received. If the lookup fails, the previous destination,
            // initially null, is kept.
            _address = InetAddress.getByName(ip);
            _port = port;
        } catch (IOException e) {
            Module.log(Enums.LogLevel.ERROR, "udp connect " + ip + ": " + e);
        }
    }

    /**
     * @param timeout ms that read waits
     */
    public void setTimeout(int timeout)
    {
        try {
            // A timeout of 0 makes read wait indefinitely, as DatagramSocket defines.
            _socket.setSoTimeout(timeout);
        } catch (Exception e) {
        }
    }

    public boolean send(byte[] data, int length)
    {
        // Until connect has succeeded, this returns false without sending anything.
        return _address != null && send(_address, data, length, _port);
    }

    public boolean send(String ip, byte[] data, int port)
    {
        try {
            // Sends the whole array.
            return send(InetAddress.getByName(ip), data, data.length, port);
        } catch (IOException e) {
            return false;
        }
    }

    private boolean send(InetAddress address, byte[] data, int length, int port)
    {
        try {
            _socket.send(new DatagramPacket(data, length, address, port));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * @return the datagram, or null when nothing came in time
     */
    public byte[] read()
    {
        try {
            DatagramPacket packet = new DatagramPacket(_readBuffer, _readBuffer.length);
            _socket.receive(packet);
            // copyOf returns a new array the size of the datagram, so a 20-byte datagram gives a
            // 20-byte array. The shared 1024-byte read buffer means longer datagrams are cut
            // short.
            return Arrays.copyOf(packet.getData(), packet.getLength());
        } catch (SocketTimeoutException e) {
            return null;
        } catch (Exception e) {
            // Other failures also return null, so null alone does not distinguish a timeout from a
            // closed socket.
            return null;
        }
    }

    public void close()
    {
        // _socket is null only if the constructor failed before creating it.
        if (_socket != null)
            _socket.close();
    }
}
