/*
 * Drives Xunfei through its public calls and checks three things: listener calls, recorded as text
 * by a proxy; bytes written to a temporary file that takes the board's place; and log lines.
 * Speech comes from swapping the stream that every AudioRecord read draws from. Callbacks run only
 * while the test pumps the main looper, so every wait goes through until. stop then checks for a
 * normal exit and that no other thread died.
 */
package com.veldevio.m4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

/**
 * Each job of Xunfei as an app runs it, with a plain file as the board and speech played as the microphone: UTF-8
 * text after 200 ms of silence.
 */
@RunWith(RobolectricTestRunner.class)
public class XunfeiTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> events = new CopyOnWriteArrayList<>();
	private final List<Throwable> crashes = new CopyOnWriteArrayList<>();
	/**
	 * Records each call as its name followed by its space-separated arguments: onWakeup(45, 0)
	 * becomes "onWakeup 45 0", and onSleep() becomes "onSleep" because args is null.
	 */
	private final AIUIListener listener = (AIUIListener) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {AIUIListener.class}, (proxy, method, args) -> {
				events.add(method.getName() + (args == null ? "" : Arrays.stream(args).map(String::valueOf)
						.collect(Collectors.joining(" ", " ", ""))));
				return null;
			});
	/**
	 * Volatile because say swaps it on the test thread while a recording thread reads it; it
	 * starts empty, so no words are heard until say is called.
	 */
	private volatile ByteArrayInputStream mic = new ByteArrayInputStream(new byte[0]);
	private File board;
	private Xunfei xunfei;

	@Before
	public void setUp() throws Exception {
		board = File.createTempFile("board", ".tty");
		board.deleteOnExit();
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
				// The result of mic.read is ignored: once the stream is drained, the buffer is
				// left as it was and size is still reported.
				mic.read(data, offset, size);
				return size;
			}
		});
		// Exceptions that escape any other thread land in crashes, which stop requires to be
		// empty.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		xunfei = new Xunfei();
	}

	private void start(String device) {
		Xunfei.InitApp(app);
		xunfei.SetContext(app);
		xunfei.AIUIWork(listener, 0, 0, device);
	}

	private void stop() throws Exception {
		// Stops only once the system property prop_startaiui reads "1", or when until gives up.
		until(() -> "1".equals(SystemProperties.get(Xunfei.prop_startaiui)));
		xunfei.AIUIStop();
		await("onExit 正常退出 0");
		assertTrue(crashes.toString(), crashes.isEmpty());
	}

	private void say(String text) {
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		// 6400 bytes at 32 bytes per ms (16000 samples a second, 2 bytes each) come to 200 ms.
		pcm.writeBytes(new byte[6400]);
		pcm.writeBytes(text.getBytes(StandardCharsets.UTF_8));
		mic = new ByteArrayInputStream(pcm.toByteArray());
	}

	private String board() {
		try {
			return Files.readString(board.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void pump(long millis) throws Exception {
		// Callbacks posted to the main looper run only when idle() is called here, about every 10
		// ms.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10))
			shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pumps the main looper until done holds, 15 s at most. */
	private void until(BooleanSupplier done) throws Exception {
		// Returns on timeout without failing; the callers assert afterwards.
		for (int i = 0; i < 1500 && !done.getAsBoolean(); i++)
			pump(10);
	}

	/**
	 * Takes the first match, so tests clear events when an earlier equal event would hide a later
	 * one.
	 */
	private String event(String prefix) {
		return events.stream().filter(e -> e.startsWith(prefix)).findFirst().orElse(null);
	}

	private String await(String prefix) throws Exception {
		until(() -> event(prefix) != null);
		assertNotNull("no " + prefix + " in " + events, event(prefix));
		return event(prefix);
	}

	/**
	 * Compares the whole file, so every write and their order are checked, not only the last
	 * write.
	 */
	private void awaitBoard(String written) throws Exception {
		until(() -> board().equals(written));
		assertEquals(written, board());
	}

	private void awaitLog(String tag, String msg) throws Exception {
		until(() -> ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(msg)));
		assertTrue(msg, ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(msg)));
	}

	/** Feeder threads that have started and not yet ended, after a moment to start. */
	private long feeders() throws Exception {
		pump(200);
		// Adds 1 for each start and subtracts 1 for each stop logged so far: two starts and one
		// stop give 1.
		return ShadowLog.getLogsForTag("xunfei5Mai").stream().mapToInt(l -> l.msg.equals("vadRunner start") ? 1
				: l.msg.equals("vadRunner stop") ? -1 : 0).sum();
	}

	@Test
	public void setupReportsTheUnderstandersInit() throws Exception {
		start(board.getPath());
		await("onStat asr_inist_succ");
		stop();
	}

	@Test
	public void setupWithoutInitAppFails() throws Exception {
		xunfei.SetContext(app);
		xunfei.AIUIWork(listener, 0, 0, board.getPath());
		await("onError asr初始化失败");
		assertFalse(events.contains("onStat asr_inist_succ"));
		stop();
	}

	@Test
	public void startWorkTakesTheDeviceByRuleAndWakesTheBoard() throws Exception {
		// With "/dev" as the argument, the device comes from prop_aiuidev; a later AIUIWork with
		// "" keeps the device already found, even after the property changes.
		SystemProperties.set(Xunfei.prop_aiuidev, board.getPath());
		start("/dev");
		assertEquals(board.getPath(), xunfei.GetDevice());
		awaitBoard("BEAM 0\r\n");
		SystemProperties.set(Xunfei.prop_aiuidev, "/dev");
		// A second AIUIWork ends the running work with a normal exit, then wakes the board again
		// after a RESET.
		xunfei.AIUIWork(listener, 0, 0, "");
		assertEquals(board.getPath(), xunfei.GetDevice());
		await("onExit 正常退出 0");
		// Cleared so that stop's await sees the second work's exit, not the first.
		events.clear();
		awaitBoard("BEAM 0\r\nRESET\r\nBEAM 0\r\n");
		stop();
	}

	@Test
	public void deviceThatCannotBeOpenedEndsWork() throws Exception {
		// A path below a regular file can't be opened, so work ends at once and audio control then
		// returns -1.
		String device = board.getPath() + "/tty";
		start(device);
		assertTrue(await("onExit").startsWith("onExit 打开串口【" + device + "】失败! -"));
		assertEquals(-1, xunfei.OpenAudio());
		assertEquals(-1, xunfei.CloseAudio());
	}

	@Test
	public void boardWakeUpReportsItsAngle() throws Exception {
		start(board.getPath());
		awaitBoard("BEAM 0\r\n");
		// Half a line goes first and must be logged with an empty angle; the whole line, ending in
		// CR LF, then gives the wake-up.
		Files.write(board.toPath(), "WAKE UP angle:".getBytes(), StandardOpenOption.APPEND);
		awaitLog("xunfei5Mai", "WAKE UP.angle=");
		Files.write(board.toPath(), "WAKE UP angle:45\r\n".getBytes(), StandardOpenOption.APPEND);
		await("onWakeup 45 0");
		assertEquals(1, feeders());
		stop();
	}

	@Test
	public void speechIsUnderstood() throws Exception {
		start(board.getPath());
		say("打开空调");
		await("onResultRaw 打开空调");
		assertEquals("onResult {\"text\":\"打开空调\"}", await("onResult {"));
		assertTrue(events.indexOf("onSpeekBegin") < events.indexOf("onSpeekEnd"));
		assertTrue(events.indexOf("onSpeekEnd") < events.indexOf("onResultRaw 打开空调"));
		// The trailing space keeps onSpeekBegin and onSpeekEnd from matching.
		assertNotNull(event("onSpeek "));
		stop();
	}

	@Test
	public void grammarRecognitionThenUnderstandingAgain() throws Exception {
		File grammar = File.createTempFile("cmd", ".abnf");
		grammar.deleteOnExit();
		Files.writeString(grammar.toPath(), "#ABNF 1.0 UTF-8;\nlanguage zh-CN;\nmode voice;\nroot $main;\n"
				+ "$main = $cmd $obj;\n$cmd = 打开 | 关闭;\n$obj = 空调 | 电视;\n");
		start(board.getPath());
		awaitLog("SerialPort", "开始录音");
		// A grammar path that doesn't exist must be logged as a build failure with code 4.
		xunfei.StartYufa(grammar.getPath() + ".none");
		awaitLog("SerialPort", "语法构建失败,错误码：4");
		xunfei.ResetAiui();
		await("onSleep");
		assertEquals(0, feeders());
		xunfei.StartYufa(grammar.getPath());
		awaitLog("xunfei5Mai", "开始语法识别");
		say("关闭电视");
		// Grammar results come as JSON holding the words in spoken order, while onResultRaw
		// carries only the first word.
		assertEquals("onResult {\"ws\":[{\"cw\":[{\"w\":\"关闭\"}]},{\"cw\":[{\"w\":\"电视\"}]}]}", await("onResult {"));
		assertEquals("onResultRaw 关闭", event("onResultRaw"));
		events.clear();
		xunfei.StartYuyi();
		await("onStat asr_inist_succ");
		say("你好");
		await("onResultRaw 你好");
		stop();
	}

	@Test
	public void hostWakeUpIsIgnoredWhileAwakeAndWakesFromSleep() throws Exception {
		start(board.getPath());
		awaitLog("SerialPort", "开始录音");
		// Right after start the board is already awake, so this WakeUp must write nothing: only
		// one BEAM 0 comes before the RESET.
		xunfei.WakeUp();
		pump(600);
		xunfei.ResetAiui();
		await("onSleep");
		assertEquals("BEAM 0\r\nRESET\r\n", board());
		xunfei.WakeUp();
		awaitBoard("BEAM 0\r\nRESET\r\nBEAM 0\r\n");
		stop();
	}

	@Test
	public void stopResetsTheBoardAndSleepsBeforeExit() throws Exception {
		start(board.getPath());
		awaitBoard("BEAM 0\r\n");
		stop();
		assertEquals("BEAM 0\r\nRESET\r\n", board());
		assertTrue(events.indexOf("onSleep") < events.indexOf("onExit 正常退出 0"));
	}

	@Test
	public void openAndCloseAudioWriteOnceEach() throws Exception {
		start(board.getPath());
		awaitBoard("BEAM 0\r\n");
		stop();
		events.clear();
		// After stop, OpenAudio and CloseAudio still write one line each, BEAM 0 and RESET, and
		// CloseAudio brings onSleep.
		assertEquals(0, xunfei.OpenAudio());
		assertEquals("BEAM 0\r\nRESET\r\nBEAM 0\r\n", board());
		assertEquals(0, xunfei.CloseAudio());
		assertEquals("BEAM 0\r\nRESET\r\nBEAM 0\r\nRESET\r\n", board());
		await("onSleep");
	}

	@Test
	public void settingsReachTheEngines() throws Exception {
		// SetBos("400") must end a silent session with no speech heard within 3 s;
		// SetSaveWav(true) must leave the session's audio in a file.
		xunfei.SetBos("400");
		xunfei.SetSaveWav(true);
		long started = System.currentTimeMillis();
		start(board.getPath());
		await("onError no speech heard");
		assertTrue(System.currentTimeMillis() - started < 3000);
		// Cleared so the wait finds a further no-speech error rather than the first one.
		xunfei.SetBos("5000");
		events.clear();
		await("onError no speech heard");
		String text = "一二三四五六七八九十一二三四五六七八九十二十一";
		say(text);
		await("onResultRaw " + text);
		stop();
		// A saved file's name must hold a 14-digit prefix and the first 20 characters of the text.
		// Its size must exceed the 44-byte WAV header plus the 6400 bytes of leading silence.
		File[] saved = new File("/sdcard/msc/record").listFiles((dir, name) -> name.matches(".*r\\d{10}_\\d+\\.wav.*"));
		assertTrue(Arrays.stream(saved).anyMatch(f -> f.getName().matches(
				"\\d{14}_r\\d{10}_\\d+\\.wav\\." + text.substring(0, 20) + "\\.wav") && f.length() > 44 + 6400));
		for (File f : saved)
			f.delete();
	}

	@Test
	public void xiaohsOpensNoPort() throws Exception {
		// With type xiaohs, a device that can't be opened ends nothing: no onExit comes within 500
		// ms, and OpenAudio returns 0.
		xunfei.AIUI_TYPE = "xiaohs";
		start(board.getPath() + "/tty");
		await("onStat asr_inist_succ");
		pump(500);
		assertEquals(null, event("onExit"));
		assertEquals(0, xunfei.OpenAudio());
		stop();
	}
}
