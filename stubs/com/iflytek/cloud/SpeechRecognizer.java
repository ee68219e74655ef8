package com.iflytek.cloud;

import android.content.Context;

import com.iflytek.util.IflyRecorder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for iFlytek's speech SDK (com.iflytek.cloud), see SpeechEngine: the grammar recognizer. It records from
 * the microphone itself and answers with the words of the grammar named by "cloud_grammar" that make up what it
 * heard, as JSON {"ws":[{"cw":[{"w":<word>}]}, ...]}.
 */
public class SpeechRecognizer extends SpeechEngine {
	/** The words of every grammar built, by grammar id. */
	private static final Map<String, List<String>> grammars = new ConcurrentHashMap<>();

	private final IflyRecorder recorder = new IflyRecorder();

	private SpeechRecognizer(Context context, InitListener listener) {
		super(context, listener);
	}

	public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
		return new SpeechRecognizer(context, listener);
	}

	/**
	 * The words are the alternatives written in the rules ("$cmd = 打开 | 关闭;"); header lines and $references hold
	 * none. A text with no such word answers with an error and no id.
	 */
	public int buildGrammar(String grammarType, String text, GrammarListener listener) {
		List<String> words = new ArrayList<>();
		for (String statement : text.split(";")) {
			int rule = statement.indexOf('=');
			if (rule < 0)
				continue;
			for (String word : statement.substring(rule + 1).split("[|()\\[\\]\\s]+"))
				if (!word.isEmpty() && !word.startsWith("$") && !words.contains(word))
					words.add(word);
		}
		if (words.isEmpty()) {
			post(() -> listener.onBuildFinish(null, new SpeechError(SpeechError.NO_RULE, "no rule in grammar")));
		} else {
			String id = Integer.toHexString(words.hashCode());
			grammars.put(id, words);
			post(() -> listener.onBuildFinish(id, null));
		}
		return 0;
	}

	public int startListening(RecognizerListener listener) {
		int ret = begin(listener);
		if (ret == 0)
			recorder.startRecoder((data, length) -> write(data, 0, length));
		return ret;
	}

	public boolean isListening() {
		return running();
	}

	public void stopListening() {
		end();
	}

	@Override
	void finish() {
		recorder.stopRecorder();
	}

	@Override
	void answer(Listener listener, String heard) {
		List<String> words = grammars.getOrDefault(String.valueOf(getParameter("cloud_grammar")), List.of());
		// Any run of the grammar's words is accepted, whatever order or count its rules set, so
		// 电视打开 matches too; the SDK's recognizer holds to the grammar's rules.
		List<String> said = split(heard.replaceAll("\\s", ""), words);
		if (said == null) {
			fail(listener, SpeechError.NO_MATCH, "no match in the grammar for " + heard);
			return;
		}
		JSONArray ws = new JSONArray();
		for (String word : said)
			ws.put(new JSONObject(Map.of("cw", new JSONArray(List.of(new JSONObject(Map.of("w", word)))))));
		RecognizerResult result = new RecognizerResult("{\"ws\":" + ws + "}");
		say(() -> ((RecognizerListener) listener).onResult(result, true));
	}

	/** The words that make up text, in order, or null when they don't. */
	private static List<String> split(String text, List<String> words) {
		if (text.isEmpty())
			return new ArrayList<>();
		for (String word : words) {
			List<String> rest = text.startsWith(word) ? split(text.substring(word.length()), words) : null;
			if (rest != null) {
				rest.add(0, word);
				return rest;
			}
		}
		return null;
	}
}
