package com.iflytek.cloud;

/** Stand-in for iFlytek's speech SDK (com.iflytek.cloud), see SpeechEngine: the SDK's settings. */
public class Setting {
	/** The stand-in writes no log of its own, so there is nothing to show or hide. */
	public static void setShowLog(boolean show) {
	}
}
