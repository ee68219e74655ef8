package com.iflytek.cloud;

/** Stand-in for iFlytek's speech SDK (com.iflytek.cloud), see SpeechEngine: hears a grammar recognition session. */
public interface RecognizerListener extends SpeechEngine.Listener {
	void onResult(RecognizerResult result, boolean isLast);
}
