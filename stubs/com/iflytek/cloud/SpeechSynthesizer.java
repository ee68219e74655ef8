package com.iflytek.cloud;

/** Stand-in for iFlytek's speech SDK (com.iflytek.cloud), see SpeechEngine: the synthesizer, of which Xunfei only declares a field. */
public class SpeechSynthesizer {
}
