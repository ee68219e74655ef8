package com.iflytek.cloud;

import android.content.Context;

import org.json.JSONObject;

/**
 * Stand-in for iFlytek's speech SDK (com.iflytek.cloud), see SpeechEngine: the understander, which takes the audio
 * that its caller writes and answers with JSON {"text": <what it heard>}.
 */
public class SpeechUnderstander extends SpeechEngine {
	private SpeechUnderstander(Context context, InitListener listener) {
		super(context, listener);
	}

	public static SpeechUnderstander createUnderstander(Context context, InitListener listener) {
		return new SpeechUnderstander(context, listener);
	}

	public int startUnderstanding(SpeechUnderstanderListener listener) {
		return begin(listener);
	}

	public boolean isUnderstanding() {
		return running();
	}

	public void writeAudio(byte[] data, int offset, int length) {
		write(data, offset, length);
	}

	public void stopUnderstanding() {
		end();
	}

	@Override
	void answer(Listener listener, String heard) {
		UnderstanderResult result = new UnderstanderResult("{\"text\":" + JSONObject.quote(heard) + "}");
		say(() -> ((SpeechUnderstanderListener) listener).onResult(result));
	}
}
