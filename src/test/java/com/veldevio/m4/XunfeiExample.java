/*
 * Runs a single Xunfei session from start to end as an app would. The audio file becomes the
 * microphone, the library is set up in the order it needs, and every listener event is printed.
 * The test thread then pumps the main looper, where the callbacks run. It asks Xunfei to stop once
 * the time is up and returns only when onExit arrives. A grammar, if one is given, is started from
 * the first volume event.
 */
package com.veldevio.m4;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The library's example: what an app does with Xunfei, run in Robolectric, which plays the host's part. Inputs:
 * -Ddevice (the board, a plain file will do), -Daudio (raw 16 kHz 16-bit mono PCM, heard once as the microphone),
 * -Dgrammar (optional ABNF file) and -Dseconds (default 20). Not run by the tests: see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class XunfeiExample {
	private volatile boolean exited;
	private Xunfei xunfei;
	private String grammar = System.getProperty("grammar");

	@Test
	public void run() throws Exception {
		ByteArrayInputStream mic = new ByteArrayInputStream(Files.readAllBytes(Paths.get(System.getProperty("audio"))));
		// Every AudioRecord read takes its bytes from the file. Once the file is used up, mic.read
		// fills nothing but size is still reported, so the recording never meets an end.
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
				mic.read(data, offset, size);
				return size;
			}
		});

		Context context = RuntimeEnvironment.getApplication();
		// InitApp comes before the instance is made and given its context; without it, work
		// reports an init error instead of starting the understander.
		Xunfei.InitApp(context);
		xunfei = new Xunfei();
		xunfei.SetContext(context);
		xunfei.AIUIWork(new AIUIListener() {
			public void onResultRaw(String text) { print("onResultRaw " + text); }
			public void onResult(JSONObject json) { print("onResult " + json); }
			public void onError(String error) { print("onError " + error); }
			public void onStat(String stat) { print("onStat " + stat); }
			public void onWakeup(int angle, int beam) { print("onWakeup " + angle + " " + beam); }
			public void onSleep() { print("onSleep"); }
			public void onSpeekBegin() { print("onSpeekBegin"); }
			public void onSpeek(int volume) { print("onSpeek " + volume); startYufa(); }
			public void onSpeekEnd() { print("onSpeekEnd"); }
			public void onExit(String reason, int code) { print("onExit " + reason + " " + code); exited = true; }
			public void onWifiStat(boolean connected, String info) { print("onWifiStat " + connected + " " + info); }
			public void onCrash(String info) { print("onCrash " + info); }
		}, 0, 0, System.getProperty("device"));

		// -Dseconds=5 sets the deadline 5000 ms from now.
		long stopAt = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 20);
		// The loop ends only on onExit; stopped makes AIUIStop go out once, not on every pass
		// after the deadline.
		for (boolean stopped = false; !exited; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!stopped && System.currentTimeMillis() >= stopAt) {
				xunfei.AIUIStop();
				stopped = true;
			}
		}
	}

	/** Grammar mode once understanding runs: a request made before the loop's own wake-up would be replaced by it. */
	private void startYufa() {
		if (grammar != null)
			xunfei.StartYufa(grammar);
		grammar = null;
	}

	private static void print(String event) {
		System.out.println(event);
	}
}
