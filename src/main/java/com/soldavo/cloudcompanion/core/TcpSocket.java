/*
 * Blocking TCP client over java.net.Socket with data streams. Connect must succeed before send or
 * sendString, and each call reports failure by returning false rather than throwing.
 */
package com.soldavo.cloudcompanion.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class TcpSocket {

	Socket _socket;
	DataInputStream _dis;
	DataOutputStream _dos;

	public TcpSocket() {
		_socket = new Socket();
	}

	public boolean Connect(String address, int port) {
		boolean ret = false;
		if (address != null) {
			SocketAddress sockaddr = new InetSocketAddress(address, port);

			try {
				// Waits at most 5000 ms for the connection.
				_socket.connect(sockaddr, 5000);
				_dis = new DataInputStream(_socket.getInputStream());
				_dos = new DataOutputStream(_socket.getOutputStream());
				ret = true;
			} catch (Exception ex) {
			}
		}
		return ret;
	}

	public boolean send(byte[] Data, int offset, int count) {
		boolean ret = false;
		try {
			_dos.write(Data, offset, count);
			_dos.flush();
			ret = true;
		} catch (Exception e) {
		}
		return ret;
	}

	public boolean sendString(String data) {
		boolean ret = false;
		try {
			// writeBytes sends only the low byte of each char, so the text must be ASCII to arrive
			// unchanged.
			_dos.writeBytes(data);
			_dos.flush();
			ret = true;
		} catch (Exception e1) {
		}
		return ret;
	}
	
	public boolean close() {
		boolean ret = false;
		try {
			_dis.close();
			_dos.close();
			_socket.close();
			// Dropping the socket makes the instance single-use: a later Connect returns false.
			_socket = null;
			ret = true;
		} catch (Exception ex) {

		}
		return ret;
	}
}
