package com.huawei.ahdp.virtualkeyboard.utils;

import android.util.Log;

/**
 * @apiNote Logging helper; only errors are written to the log.
 * 
 * 
 */
public class LogUtil {

	public static final String TAG = "HDPLOG:";

	/**
	 * Info, debug, warning and verbose are no-ops; only e writes to the log.
	 */
	public static void i(String name, String message) {
    }


	public static void d(String name, String message) {
	}


	public static void w(String name, String message) {
	}


	public static void v(String name, String message) {
	}


	/**
	 * The tag is the prefix followed by name, for example "HDPLOG:Keyboard".
	 */
	public static void e(String name, String message) {
        Log.e(TAG + name,  message);
	}

}
