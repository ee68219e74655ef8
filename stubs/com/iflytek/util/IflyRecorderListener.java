package com.iflytek.util;

/**
 * Stand-in for iFlytek's recorder callback: each chunk of recorded PCM.
 */
public interface IflyRecorderListener {
	void OnReceiveBytes(byte[] data, int length);
}
