package com.iflytek.cloud;

/** Stand-in for iFlytek's speech SDK (com.iflytek.cloud), see SpeechEngine: hears an understanding session. */
public interface SpeechUnderstanderListener extends SpeechEngine.Listener {
	void onResult(UnderstanderResult result);
}
