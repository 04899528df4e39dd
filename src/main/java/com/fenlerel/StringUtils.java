/*
 * Helpers for scanning UTF-16 text by code point, for folding accented capital Latin letters to
 * plain ASCII capitals, and for parsing a decimal int from a position inside a string. The code
 * point helpers join a surrogate pair into one value and report how many chars it spans, and
 * FindFirstOf uses them to step through a range symbol by symbol.
 */
package com.fenlerel;

import com.fenlerel.debug.DebugUtils;

import java.util.Arrays;

public class StringUtils {
	public static int GetNextSymbol(CharSequence s, int pos) {
		char c1 = s.charAt(pos);
		int nextSymbol = c1;
		
		if (c1 >= 0xd800 && c1 <= 0xdfff) {
			DebugUtils.Assert(pos < s.length()-1);
			c1 &= 0x03ff;
			char c2 = s.charAt(pos+1);

			DebugUtils.Assert(c2 >= 0xdc00 && c2 <= 0xdfff);
			c2 &= 0x03ff;
			
			nextSymbol = (((c1 << 10) | c2) + 0x10000);
		}

		return nextSymbol;
	}
	
	/**
	 * Same decoding as the CharSequence overload, over an array.
	 */
	public static int GetNextSymbol(char[] s, int pos) {
		char c1 = s[pos];
		int nextSymbol = c1;
		
		if (c1 >= 0xd800 && c1 <= 0xdfff) {
			DebugUtils.Assert(pos < s.length-1);
			c1 &= 0x03ff;
			char c2 = s[pos+1];

			DebugUtils.Assert(c2 >= 0xdc00 && c2 <= 0xdfff);
			c2 &= 0x03ff;
			
			nextSymbol = (((c1 << 10) | c2) + 0x10000);
		}

		return nextSymbol;
	}
	
	/**
	 * Gives 2 for any surrogate-range char, the step GetNextSymbol consumes, and 1 otherwise.
	 */
	public static int GetNextSymbolLength(CharSequence s, int pos) {
		char c1 = s.charAt(pos);

		return c1 >= 0xd800 && c1 <= 0xdfff ? 2 : 1;
	}
	
	public static int GetNextSymbolLength(char[] s, int pos) {
		char c1 = s[pos];

		return c1 >= 0xd800 && c1 <= 0xdfff ? 2 : 1;
	}

	/**
	 * Scans len chars from position and returns the index of the first symbol found in
	 * sortedOfSet, or -1. The set must be sorted ascending for Arrays.binarySearch, and a
	 * supplementary code point in it matches at the index of its first surrogate.
	 */
	public static int FindFirstOf(CharSequence s, int position, int len, int[] sortedOfSet) {
		int next = position + len;

		while (position < next) {
			int symbol = GetNextSymbol(s, position);

			if (Arrays.binarySearch(sortedOfSet, symbol) >= 0)
				return position;

			// Decoded values above 0xFFFF come only from pairs, so those step two chars.
			position += (symbol > 0xffff ? 2 : 1);
		}

		return -1;
	}
	
	public static int FindFirstOf(char[] s, int position, int len, int[] sortedOfSet) {
		int next = position + len;

		while (position < next) {
			int symbol = GetNextSymbol(s, position);

			if (Arrays.binarySearch(sortedOfSet, symbol) >= 0)
				return position;

			position += GetNextSymbolLength(s, position);
		}

		return -1;
	}
	
	/**
	 * Only the capitals listed below are folded, with two-letter forms such as U+01C4 and U+0132
	 * mapped to their first letter; lowercase letters such as U+00E9 and any other char come back
	 * unchanged.
	 */
	public static char StripAccent(char c)
	{
		if (c >= 0x80)
		{
			switch (c)
			{
			case '\u00C0':
			case '\u00C1':
			case '\u00C2':
			case '\u00C3':
			case '\u00C4':
			case '\u00C5':
			case '\u0100':
			case '\u0102':
			case '\u0104':
			case '\u01CD':
			case '\u0200':
			case '\u0202':
			case '\u0226':
				c = 'A';
				break;
			case '\u00C7':
			case '\u0106':
			case '\u0108':
			case '\u010A':
			case '\u010C':
				c = 'C';
				break;
			case '\u010E':
			case '\u01C4':
			case '\u01C5':
			case '\u01F1':
			case '\u01F2':
				c = 'D';
				break;
			case '\u00C8':
			case '\u00C9':
			case '\u00CA':
			case '\u00CB':
			case '\u0112':
			case '\u0114':
			case '\u0116':
			case '\u0118':
			case '\u011A':
			case '\u0204':
			case '\u0206':
			case '\u0228':
				c = 'E';
				break;
			case '\u011C':
			case '\u011E':
			case '\u0120':
			case '\u0122':
			case '\u01E6':
			case '\u01F4':
				c = 'G';
				break;
			case '\u0124':
			case '\u021E':
				c = 'H';
				break;
			case '\u00CC':
			case '\u00CD':
			case '\u00CE':
			case '\u00CF':
			case '\u0128':
			case '\u012A':
			case '\u012C':
			case '\u012E':
			case '\u0130':
			case '\u0132':
			case '\u01CF':
			case '\u0208':
			case '\u020A':
				c = 'I';
				break;
			case '\u0134':
				c = 'J';
				break;
			case '\u0136':
			case '\u01E8':
				c = 'K';
				break;
			case '\u0139':
			case '\u013B':
			case '\u013D':
			case '\u013F':
			case '\u01C7':
			case '\u01C8':
				c = 'L';
				break;
			case '\u00D1':
			case '\u0143':
			case '\u0145':
			case '\u0147':
			case '\u01CA':
			case '\u01CB':
			case '\u01F8':
				c = 'N';
				break;
			case '\u00D2':
			case '\u00D3':
			case '\u00D4':
			case '\u00D5':
			case '\u00D6':
			case '\u014C':
			case '\u014E':
			case '\u0150':
			case '\u01A0':
			case '\u01D1':
			case '\u01EA':
			case '\u020C':
			case '\u020E':
			case '\u022E':
				c = 'O';
				break;
			case '\u0154':
			case '\u0156':
			case '\u0158':
			case '\u0210':
			case '\u0212':
				c = 'R';
				break;
			case '\u015A':
			case '\u015C':
			case '\u015E':
			case '\u0160':
			case '\u0218':
				c = 'S';
				break;
			case '\u0162':
			case '\u0164':
			case '\u021A':
				c = 'T';
				break;
			case '\u00D9':
			case '\u00DA':
			case '\u00DB':
			case '\u00DC':
			case '\u0168':
			case '\u016A':
			case '\u016C':
			case '\u016E':
			case '\u0170':
			case '\u0172':
			case '\u01AF':
			case '\u01D3':
			case '\u0214':
			case '\u0216':
				c = 'U';
				break;
			case '\u0174':
				c = 'W';
				break;
			case '\u00DD':
			case '\u0176':
			case '\u0178':
			case '\u0232':
				c = 'Y';
				break;
			case '\u0179':
			case '\u017B':
			case '\u017D':
				c = 'Z';
				break;
			default:
				break;
			}
		}
		return c;
	}
	
	public static String StripAccents(String s)
	{
		// Folding works per char, and no surrogate is listed, so surrogate pairs pass through
		// unchanged.
		char[] chars = s.toCharArray();
		
		for(int i=0; i<chars.length; i++)
			chars[i] = StripAccent(chars[i]);
	
		return new String(chars);
	}
	
	/**
	 * Parses an optional '-' and at least one digit starting at offset, stops at the first
	 * non-digit, and writes the index after the last digit back to offset only on success. For
	 * "x-42," at offset 1 it returns -42 and sets offset to 4.
	 */
	public static int readInt(String s, IntRef offset) {
		
		int position = (int) offset.value;
		boolean isNeg = false;
		
		try {
			char c = s.charAt(position);
			position++;
			if (c == '-') {
				c = s.charAt(position);
				position++;
				isNeg = true;
			}
			
			if (c < '0' || c > '9')
				throw new NumberFormatException();
			
			int result = c - '0';
			
			while (position < s.length()) {
				c = s.charAt(position);
				
				if (c < '0' || c > '9')
					break;
				
				position++;
				// Rejects a digit that would push result past Integer.MAX_VALUE: with result
				// 214748364, digit 8 fails since (2147483647 - 8) / 10 = 214748363, while digit 7
				// passes.
				if (result > (Integer.MAX_VALUE - (c - '0')) / 10)
					throw new NumberFormatException();
				
				result = result * 10 + c - '0';
			}
			
			offset.value = position;
			
			return isNeg ? -result : result;
		}
		catch (IndexOutOfBoundsException e) {
			// Running past the end, as with an empty tail or a lone '-', is reported as a
			// NumberFormatException too.
			throw new NumberFormatException();
		}
	}
}
