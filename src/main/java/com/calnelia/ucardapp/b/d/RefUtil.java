package com.calnelia.ucardapp.b.d;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * Logging and reflection helpers shared by the channel helpers.
 */
public class RefUtil {
	private static final String TAG = "UCARD";

	/**
	 * When set, the phonebook channel leaves a placeholder record behind after each write.
	 */
	public static boolean defaultADN = false;

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void printfException(Exception e) {
		Log.e(TAG, Log.getStackTraceString(e));
	}

	/**
	 * The innermost cause, as its class and message.
	 */
	public static String getExceptionCause(Throwable e) {
		while (e.getCause() != null) {
			e = e.getCause();
		}
		return e.toString();
	}

	/**
	 * The named class, or null when it is absent.
	 */
	public static Class<?> tryClass(String name) {
		try {
			return Class.forName(name);
		} catch (Throwable e) {
			return null;
		}
	}

	public static boolean classHassMethod(Class<?> cls, String name) {
		for (Method method : cls.getMethods()) {
			if (method.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Two bytes to one UCS2 character; an odd last byte becomes the high half of the last one.
	 */
	public static String byte2UCS2(byte[] data) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < data.length; i += 2) {
			int low = i + 1 < data.length ? data[i + 1] & 0xFF : 0;
			text.append((char) (((data[i] & 0xFF) << 8) | low));
		}
		return text.toString();
	}
}
