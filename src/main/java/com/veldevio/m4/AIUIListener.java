/*
 * Callbacks the caller implements to hear results as raw text and as JSON, errors, status, wake-up
 * angle and beam, sleep, speech start, volume and end, exit reason and code, Wi-Fi state and
 * crashes.
 */
package com.veldevio.m4;

import org.json.JSONObject;

/**
 * The caller's listener, handed to Xunfei.AIUIWork. Every call arrives on the thread that created Xunfei.
 */
public interface AIUIListener {
	void onResultRaw(String text);
	void onResult(JSONObject json);
	void onError(String error);
	void onStat(String stat);
	void onWakeup(int angle, int beam);
	void onSleep();
	void onSpeekBegin();
	void onSpeek(int volume);
	void onSpeekEnd();
	void onExit(String reason, int code);
	void onWifiStat(boolean connected, String info);
	void onCrash(String info);
}
