package com.iflytek.util;

import android.media.AudioRecord;

/**
 * Stand-in for iFlytek's recorder: reads PCM from android.media.AudioRecord on a thread of its own and hands on each
 * chunk. It keeps real-time pace itself, since AudioRecord.read returns at once under Robolectric.
 */
public class IflyRecorder {
	private static final IflyRecorder instance = new IflyRecorder();
	/** 40 ms of 16 kHz 16-bit mono audio. */
	private static final int CHUNK = 1280;

	private int sampleRate = 16000;
	private int channelConfig = 2;
	private int audioFormat = 2;
	private int audioSource = 1;
	private Thread thread;

	public static IflyRecorder getInstance() {
		return instance;
	}

	/**
	 * Takes AudioRecord's arguments: the sample rate, the channel configuration (2: mono), the encoding (2: 16-bit
	 * PCM) and the audio source (1: the microphone). The pace assumes 16-bit mono.
	 */
	public void initRecoder(int sampleRate, int channelConfig, int audioFormat, int audioSource) {
		this.sampleRate = sampleRate;
		this.channelConfig = channelConfig;
		this.audioFormat = audioFormat;
		this.audioSource = audioSource;
	}

	/** Starts recording into listener, ending a recording that still runs. */
	public synchronized void startRecoder(IflyRecorderListener listener) {
		stopRecorder();
		thread = new Thread(() -> record(listener));
		thread.start();
	}

	/** Stops the recording thread, which then releases its AudioRecord. Safe to call from the listener. */
	public synchronized void stopRecorder() {
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}

	private void record(IflyRecorderListener listener) {
		AudioRecord rec = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, CHUNK * 8);
		rec.startRecording();
		long start = System.currentTimeMillis();
		long bytes = 0;
		try {
			while (!Thread.currentThread().isInterrupted()) {
				byte[] buf = new byte[CHUNK];
				int n = rec.read(buf, 0, CHUNK);
				if (n > 0) {
					listener.OnReceiveBytes(buf, n);
					bytes += n;
				}
				long ahead = bytes * 500 / sampleRate - (System.currentTimeMillis() - start);
				Thread.sleep(Math.max(ahead, n > 0 ? 0 : 10));
			}
		} catch (InterruptedException e) {
			// stopped
		} finally {
			rec.stop();
			rec.release();
		}
	}
}
