package com.iflytek.cloud;

/** Stand-in for iFlytek's speech SDK (com.iflytek.cloud), see SpeechEngine: hears a built grammar's id, or the error that stopped the build. */
public interface GrammarListener {
	void onBuildFinish(String grammarId, SpeechError error);
}
