package com.iflytek.cloud;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for iFlytek's speech SDK (com.iflytek.cloud): what its understander and recognizer share. No cloud is
 * asked: the words spoken in a session's 16 kHz 16-bit mono PCM are taken to be its non-zero bytes read as UTF-8,
 * zero bytes being silence. Every callback is posted to the main looper, and those of a session are dropped once a
 * later start, cancel or destroy replaces it.
 */
abstract class SpeechEngine {
	/** The callbacks that both kinds of session share. */
	interface Listener {
		void onVolumeChanged(int volume, byte[] data);
		void onBeginOfSpeech();
		void onEndOfSpeech();
		void onError(SpeechError error);
		void onEvent(int eventType, int arg1, int arg2, Bundle obj);
	}

	private final Map<String, String> params = new HashMap<>();
	private final int initCode;
	private Listener listener;
	/** The running session's audio, null when none runs. */
	private ByteArrayOutputStream audio;
	private boolean speech;
	private int silence;
	private int generation;

	SpeechEngine(Context context, InitListener initListener) {
		initCode = SpeechUtility.createdFor(context) ? 0 : SpeechError.NO_UTILITY;
		if (initListener != null)
			post(() -> initListener.onInit(initCode));
	}

	static void post(Runnable callback) {
		new Handler(Looper.getMainLooper()).post(callback);
	}

	/** Key "params" with value null clears them all. */
	public synchronized void setParameter(String key, String value) {
		if ("params".equals(key) && value == null)
			params.clear();
		else
			params.put(key, value);
	}

	synchronized String getParameter(String key) {
		return params.get(key);
	}

	/** Ends the running session with no answer. */
	public synchronized void cancel() {
		generation++;
		audio = null;
		finish();
	}

	public void destroy() {
		cancel();
	}

	/** Called whenever a session ends. */
	void finish() {
	}

	/** Starts a session, replacing the one that runs, and returns 0, or the init error. */
	synchronized int begin(Listener sessionListener) {
		if (initCode != 0)
			return initCode;
		cancel();
		listener = sessionListener;
		audio = new ByteArrayOutputStream();
		speech = false;
		silence = 0;
		return 0;
	}

	synchronized boolean running() {
		return audio != null;
	}

	/** Adds audio; the session ends after vad_eos ms of silence after speech, or vad_bos ms with no speech. */
	synchronized void write(byte[] data, int offset, int length) {
		if (audio == null)
			return;
		audio.write(data, offset, length);
		long level = 0;
		for (int i = offset; i < offset + length; i++)
			level += Math.abs(data[i]);
		Listener l = listener;
		if (level > 0 && !speech)
			say(l::onBeginOfSpeech);
		// Here any non-zero byte makes a chunk speech, and only all-zero chunks count as silence,
		// whereas the SDK's endpoint detection judges the sound itself.
		speech |= level > 0;
		silence = (level > 0) ? 0 : silence + length;
		int volume = (int) (level * 30 / 128 / Math.max(1, length));
		say(() -> l.onVolumeChanged(volume, data));
		if (speech ? silence >= millis("vad_eos", 1600) : audio.size() >= millis("vad_bos", 5000))
			end();
	}

	/** Ends input and answers: what was heard, or the error that nothing was. */
	synchronized void end() {
		if (audio == null)
			return;
		byte[] pcm = audio.toByteArray();
		audio = null;
		finish();
		Listener l = listener;
		if (speech)
			say(l::onEndOfSpeech);
		String path = params.get("asr_audio_path");
		if (path != null)
			saveWav(path, pcm);
		ByteArrayOutputStream words = new ByteArrayOutputStream();
		for (byte b : pcm)
			if (b != 0)
				words.write(b);
		String heard = new String(words.toByteArray(), StandardCharsets.UTF_8).trim();
		if (heard.isEmpty())
			fail(l, SpeechError.NO_SPEECH, "no speech heard");
		else
			answer(l, heard);
	}

	/** Answers a session that heard something. */
	abstract void answer(Listener sessionListener, String heard);

	void fail(Listener sessionListener, int code, String description) {
		SpeechError error = new SpeechError(code, description);
		say(() -> sessionListener.onError(error));
	}

	/** Posts a callback of the current session. */
	synchronized void say(Runnable callback) {
		int of = generation;
		post(() -> {
			synchronized (this) {
				if (of != generation)
					return;
			}
			callback.run();
		});
	}

	private int millis(String key, int byDefault) {
		String value = params.get(key);
		return 32 * ((value == null) ? byDefault : Integer.parseInt(value));
	}

	private static void saveWav(String path, byte[] pcm) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2)
				.putShort((short) 16).put("data".getBytes()).putInt(pcm.length);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(header.array());
			out.write(pcm);
		} catch (IOException e) {
			Log.w("SpeechEngine", "can't write " + path, e);
		}
	}
}
