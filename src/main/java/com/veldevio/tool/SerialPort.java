/*
 * Keeps one static pair of streams that every caller shares, so opening a port closes the one that
 * was open before. Every method but Log locks the class. Failures are logged and never thrown:
 * Open2 gives -1, Read gives 0, and Write and Close carry on.
 */
package com.veldevio.tool;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The serial port to the five-microphone board, one port at a time. Every call is safe while no port is open.
 * A plain file works as the board as well: reading goes on from where it stopped and writing appends.
 */
public class SerialPort {
	private static final String TAG = "SerialPort";
	private static FileInputStream in;
	private static FileOutputStream out;

	/**
	 * Opens the device for reading and writing and returns 0, or -1 when it can't be opened. A terminal gets its line
	 * set first (speed, data bits, stop bits, raw, no modem control, so that opening it does not wait); stty refuses
	 * a path that is no terminal, which is then used as it is. lockflag and so_appid are taken as they come.
	 */
	public static synchronized int Open2(String path, int baud, int dataBits, int stopBits, int lockflag, int so_appid)
	{
		// Drops any earlier port first.
		Close();
		try {
			// The exit code of stty is ignored; only a failure to run stty at all is logged.
			new ProcessBuilder("stty", "-F", path, String.valueOf(baud), "cs" + dataBits,
					stopBits == 2 ? "cstopb" : "-cstopb", "raw", "-echo", "clocal").start().waitFor();
		} catch (Exception e) {
			Log("stty: " + e);
		}
		try {
			in = new FileInputStream(path);
			// Append mode, so opening a plain file keeps its contents instead of truncating them.
			out = new FileOutputStream(path, true);
		} catch (IOException e) {
			Log("open " + path + ": " + e);
			// Closes the input stream when only the output stream failed to open.
			Close();
			return -1;
		}
		return 0;
	}

	/**
	 * Never blocks: returns the bytes read, at most len, or 0 when nothing waits.
	 */
	public static synchronized int Read(byte[] buf, int len)
	{
		try {
			// available() keeps the read from waiting: with len 64 and 10 bytes waiting, it reads
			// 10.
			int n = (in == null) ? 0 : Math.min(len, in.available());
			return (n > 0) ? in.read(buf, 0, n) : 0;
		} catch (IOException e) {
			Log("read: " + e);
			return 0;
		}
	}

	public static synchronized void Write(byte[] buf, int len)
	{
		try {
			if (out != null)
				out.write(buf, 0, len);
		} catch (IOException e) {
			Log("write: " + e);
		}
	}

	public static synchronized void Close()
	{
		try {
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		} catch (IOException e) {
			Log("close: " + e);
		}
		in = null;
		out = null;
	}

	public static void Log(String msg)
	{
		Log.i(TAG, msg);
	}
}
