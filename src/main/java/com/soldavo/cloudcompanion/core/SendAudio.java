/*
 * Sends one audio buffer to a host as an HTTP POST over a new TcpSocket: the header first, then a
 * 100 ms pause, then the body in 4096-byte chunks. The socket is closed afterwards whether or not
 * it connected.
 */
package com.soldavo.cloudcompanion.core;

public class SendAudio {
	
	TcpSocket audioSocket = null;
	String _header = "POST /audio.input HTTP/1.1\r\nHost: %s\r\nContent-Type: audio/wav\r\nContent-Length: %d\r\nAccept: */*\r\n\r\n";
	
	void send(String ip, int port, final byte buf[], final int len){
		if (audioSocket == null) {
			audioSocket = new TcpSocket();
			int sentSize = 0;
			int sendChunkSize = 4096;

			if (audioSocket.Connect(ip, port)) {
				audioSocket.sendString(String.format(_header, ip, len));
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// For example, len 10000 goes out as 4096, 4096 and then the remaining 1808 bytes.
				while (sentSize < len) {
					if (len - sentSize <= sendChunkSize) {
						audioSocket.send(buf, sentSize, len - sentSize);
						break;
					}
					audioSocket.send(buf, sentSize, sendChunkSize);
					sentSize += sendChunkSize;
				}
			}
		}
		
		if (audioSocket != null){
			audioSocket.close();
			audioSocket = null;
		}
	
	}

}
