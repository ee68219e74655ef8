package com.iflytek.cloud;

/** Stand-in for iFlytek's speech SDK (com.iflytek.cloud), see SpeechEngine: an error, with this stand-in's own codes. */
public class SpeechError {
	static final int NO_UTILITY = 1;
	static final int NO_SPEECH = 2;
	static final int NO_MATCH = 3;
	static final int NO_RULE = 4;

	private final int code;
	private final String description;

	SpeechError(int code, String description) {
		this.code = code;
		this.description = description;
	}

	public int getErrorCode() {
		return code;
	}

	@Override
	public String toString() {
		return description + " (" + code + ")";
	}
}
