package com.iflytek.cloud;

/** Stand-in for iFlytek's speech SDK (com.iflytek.cloud), see SpeechEngine: a recognition result, JSON with the grammar's words heard. */
public class RecognizerResult {
	private final String result;

	RecognizerResult(String result) {
		this.result = result;
	}

	public String getResultString() {
		return result;
	}
}
