/*
 * One public, mutable field holding the driver type, xunfei5mai unless changed.
 */
package com.veldevio.m4;

/**
 * What every microphone-array driver shares: its type. For "xiaohs" no serial port is opened.
 */
public class AiuiObj {
	public String AIUI_TYPE = "xunfei5mai";
}
