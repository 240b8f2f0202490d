/*
 * Records the microphone on a background AsyncTask, turns each 16-bit sample into one byte with
 * PCMA2PCM.linear2ulaw, and writes those bytes to voice.tmp under the cloudcompanion folder.
 * begin() starts a session and stop() clears _recording. The loop then ends after its current
 * read, and onPostExecute releases the recorder, closes the file, reads it back whole and sends it
 * through SendAudio to the current _ip and _port. Only one session runs at a time, because
 * _recordAsyncTask is cleared only in onPostExecute.
 */
package com.soldavo.cloudcompanion.core;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class RecordAudio{
	
	AsyncTask<Void, Void, Void> _recordAsyncTask;
	private File _storagePath;
	private File _projectPath;
	AudioRecord _audioRecord;
	FileOutputStream _recordFile;
	/**
	 * Volatile because stop() sets it on the caller's thread while the background loop reads it.
	 */
	volatile boolean _recording = false;
	/**
	 * Read only when the recording is sent, so setIp and setPort take effect if called any time
	 * before the session finishes.
	 */
	String _ip = "192.168.100.1";
	int _port = 80;
	
	public RecordAudio(){
		_storagePath = Environment.getExternalStorageDirectory();
		_projectPath= new File(_storagePath.getPath()+"/cloudcompanion");	
	}
	
	public void stop(){
		_recording = false;
	}
	
	public void setIp(String ip){
		_ip = ip;
	}
	
	public void setPort(int port){
		_port = port;
	}
	
	public boolean recording(){
		return _recording;
	}
	
	public boolean begin() {
		boolean ret = false;
		// Returns false without starting anything while an earlier session has not reached
		// onPostExecute.
		if (_recordAsyncTask == null) {
			// Set before execute, so recording() reports true at once and the loop does not exit
			// on its first check.
			_recording = true;
			_recordAsyncTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						_recordFile = new FileOutputStream(_projectPath + "/voice.tmp");
					} catch (Exception e) {
						e.printStackTrace();
					}

					int audioSource = MediaRecorder.AudioSource.MIC;
					int sampleRateInHz = 8000;
					int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
					int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
					int bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig,
							audioFormat);

					_audioRecord = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat,
							bufferSizeInBytes);
					if (_audioRecord == null || _recordFile == null)
						return null;

					_audioRecord.startRecording();
					byte[] buffer = new byte[bufferSizeInBytes];
					while (_recording) {
						try {
							int readLen = _audioRecord.read(buffer, 0, bufferSizeInBytes);
							// A negative length is the microphone's error code: recording ends.
							if (readLen < 0)
								break;
							byte[] pcmBuf = new byte[readLen];
							System.arraycopy(buffer, 0, pcmBuf, 0, readLen);
							// Each sample takes two little-endian bytes, so the output is half the
							// input: a 640-byte read yields 320 bytes.
							byte[] pcmaBuf = new byte[readLen / 2];
							for (int i = 0; i < readLen / 2; i++) {
								// Rebuilds the signed sample, with the high byte keeping its sign
								// and the low byte masked to 0–255: high 0x01, low 0x10 gives
								// 1*256+16 = 272, and high 0xFF, low 0x00 gives -256.
								int v = pcmBuf[i * 2 + 1] * 256 + (pcmBuf[i * 2] & 0xff);
								pcmaBuf[i] = (byte) PCMA2PCM.linear2ulaw(v);
							}
							_recordFile.write(pcmaBuf);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					if (_audioRecord != null) {
						_audioRecord.stop();
						_audioRecord.release();
						_audioRecord = null;
					}
					if (_recordFile != null) {
						try {
							_recordFile.flush();
							_recordFile.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						_recordFile = null;
					}
					_recordAsyncTask = null;
					
					//send it to car unit
					File file = new File(_projectPath + "/voice.tmp");
					int size = (int) file.length();
					byte[] bytes = new byte[size];
					try {
						BufferedInputStream buf = null;
						buf = new BufferedInputStream(new FileInputStream(file));
						buf.read(bytes, 0, bytes.length);
						buf.close();
						
						SendAudio sendAudio = new SendAudio();
						sendAudio.send(_ip,_port,bytes,bytes.length);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}.execute();
			ret = true;
		}
		return ret;
	}

}
