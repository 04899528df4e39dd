/*
 * Decodes percent-escaped URI text by collecting raw bytes and reading them as UTF-8, and offers
 * tests for the URI mark and reserved character classes.
 */
package com.fenlerel;

import com.fenlerel.debug.DebugUtils;

import java.io.UnsupportedEncodingException;

public class UriDecoder {
	public static String decode(String s) {
		if (s == null)
			return null;

		// The encoded string contains at least the same number of symbols,
		// and that may be ASCII only
		byte[] bytes = new byte[s.length()];
		int i, byteInd;
		for (i = 0, byteInd = 0; i < s.length(); i++, byteInd++) {

			char c = s.charAt(i);
			// A '%' needs two more hex chars; a truncated or non-hex escape makes decode return
			// null rather than throw.
			if (c == '%') {
				// Decode the %[0-9a-fA-F][0-9a-fA-F] string
				if (s.length() - i - 1 < 2)
					return null;

				char c1 = s.charAt(i + 1);
				if (c1 >= 'a' && c1 <= 'f')
					c1 = (char) (c1 - 'a' + 10);
				else if (c1 >= 'A' && c1 <= 'F')
					c1 = (char) (c1 - 'A' + 10);
				else if (c1 >= '0' && c1 <= '9')
					c1 = (char) (c1 - '0');
				else
					return null;
				bytes[byteInd] = (byte) c1;
				// The high nibble is shifted before the low one is added; for "%C3", 12 becomes
				// 192, stored as byte -64, and adding 3 gives -61, whose bits are 0xC3.
				bytes[byteInd] *= 16;
				
				c1 = s.charAt(i + 2);
				if (c1 >= 'a' && c1 <= 'f')
					c1 = (char) (c1 - 'a' + 10);
				else if (c1 >= 'A' && c1 <= 'F')
					c1 = (char) (c1 - 'A' + 10);
				else if (c1 >= '0' && c1 <= '9')
					c1 = (char) (c1 - '0');
				else
					return null;
				bytes[byteInd] += c1;
				
				// With the loop increment this consumes all three chars of the escape while
				// byteInd advances once.
				i += 2;

			} else {
				bytes[byteInd] = (byte) c;
			}
		}

		try {
			// After the loop byteInd equals the number of bytes written, so the unused tail of the
			// array is left out.
			return new String(bytes, 0, byteInd, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			DebugUtils.Assert(false);
			return null;
		}
	}
	
	public static boolean isurimark(char c) {
		switch (c) {
		case '-':
		case '_':
		case '.':
		case '!':
		case '~':
		case '*':
		case '\'':
		case '(':
		case ')':
			return true;
		default:
			return false;
		}
	}

	public static boolean isurireserved(char c) {
		switch (c) {
		case '/':
		case '?':
		case ':':
		case '@':
		case '&':
		case '$':
		case '+':
		case '=':
		case ',':
		case ';':
			return true;
		default:
			return false;
		}
	}
}
