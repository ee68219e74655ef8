package com.iflytek.cloud;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

/** Stand-in for iFlytek's speech SDK (com.iflytek.cloud), see SpeechEngine: the utility that an application creates, with its app id, before any engine. Any app id is taken. */
public class SpeechUtility {
	private static final Map<Context, SpeechUtility> utilities = new WeakHashMap<>();

	private final String params;

	private SpeechUtility(String params) {
		this.params = params;
	}

	public static synchronized SpeechUtility createUtility(Context context, String params) {
		SpeechUtility utility = new SpeechUtility(params);
		utilities.put(context.getApplicationContext(), utility);
		return utility;
	}

	/** Whether the application of context has created its utility. */
	static synchronized boolean createdFor(Context context) {
		return utilities.containsKey(context.getApplicationContext());
	}
}
