package com.iflytek.inputmethod.asr.vad;

/**
 * Stand-in for iFlytek's native VAD engine: an end-of-speech detector for 16 kHz 16-bit mono PCM, deciding voiced or
 * silent by each chunk's energy (its samples' RMS) and counting silence in audio, not wall time.
 */
public class VadEngine {
	private static final VadEngine instance = new VadEngine();
	/** RMS at and above which a chunk is voiced. */
	private static final int VOICED_RMS = 400;
	/** Silence that ends speech: 500 ms of audio, in bytes. */
	private static final int END_SILENCE = 16000;

	private boolean speech;
	private int silence;

	public static VadEngine getInstance() {
		return instance;
	}

	public void reset() {
		speech = false;
		silence = 0;
	}

	/**
	 * Returns the chunk's volume (0 to 32) while speech goes on or has not begun, and -1 once speech has been followed
	 * by END_SILENCE of silence.
	 */
	public int vadCheck(byte[] pcm, int length) {
		double sum = 0;
		for (int i = 0; i + 1 < length; i += 2) {
			int sample = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
			sum += (double) sample * sample;
		}
		int rms = (int) Math.sqrt(sum / Math.max(1, length / 2));
		if (rms >= VOICED_RMS) {
			speech = true;
			silence = 0;
		} else if (speech && (silence += length) >= END_SILENCE) {
			return -1;
		}
		return rms / 1024;
	}
}
