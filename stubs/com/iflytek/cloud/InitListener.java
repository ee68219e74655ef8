package com.iflytek.cloud;

/** Stand-in for iFlytek's speech SDK (com.iflytek.cloud), see SpeechEngine: hears how an engine's creation went, 0 for success. */
public interface InitListener {
	void onInit(int code);
}
