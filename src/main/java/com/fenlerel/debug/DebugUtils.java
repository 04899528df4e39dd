/*
 * Global debug switches: a failed assertion only prints a stack trace, and logging goes to
 * standard output while debugUtilsOn is set.
 */
package com.fenlerel.debug;

/**
 * Debug helpers. A failed assertion is reported and the caller goes on.
 */
public class DebugUtils {
	/**
	 * Public and static, so one assignment turns logging on or off for the whole program.
	 */
	public static boolean debugUtilsOn = false;

	public static void Assert(boolean condition) {
		// A new Throwable records the caller's stack, so the printed trace shows where the failed
		// check was; nothing is thrown.
		if (!condition)
			new Throwable("Assertion failed").printStackTrace();
	}

	public static void debug(String tag, String msg) {
		// Messages print as "tag: msg".
		if (debugUtilsOn)
			System.out.println(tag + ": " + msg);
	}
}
