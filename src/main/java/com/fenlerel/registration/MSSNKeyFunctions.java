/*
 * Turns typed text into a Key and checks it against the device. CheckKey answers false for every
 * key and writes none of its IntRef outputs.
 */
package com.fenlerel.registration;

import com.fenlerel.IntRef;

/**
 * STAND-IN for the maker's registration key functions. The maker's key scheme is not known here,
 * so this stand-in reads no key: CheckKey refuses every key and leaves its outputs untouched, and
 * the trial stays in force.
 */
public class MSSNKeyFunctions {
	/** The device type bit of this platform in a key's device mask. */
	public static final int DEVICE_SYMBIAN = 4;

	/** A key as the user typed it. */
	public static class Key {
	}

	public static Key GetKey(String text) {
		return text == null ? null : new Key();
	}

	/**
	 * Refuses every key.
	 */
	public static boolean CheckKey(Key key, IntRef bundle, IntRef type, IntRef site, IntRef device, IntRef deviceHash) {
		return false;
	}

	/** The hash of a device id that a key would carry. */
	public static long GenerateHash(String deviceId) {
		// Masking with 0xffffffffL keeps the int hash unsigned, so a hashCode of -1 becomes
		// 4294967295.
		return deviceId.hashCode() & 0xffffffffL;
	}
}
