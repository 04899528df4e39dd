/*
 * Checks small helpers by example under Robolectric, which supplies android.net.Uri and the
 * Android types of the input filters. The cases are code point reading across a surrogate pair,
 * accent stripping, integer parsing with its end position, percent decoding, URI comparison by
 * parts, a seekable view into part of a byte array, and two text input filters.
 */
package com.fenlerel;

import static org.junit.Assert.*;

import android.net.Uri;

import com.fenlerel.msdict.viewer.listActivity.localisation.ArrayMapsInputFilter;
import com.fenlerel.msdict.viewer.listActivity.localisation.SpecialSymbolsInputFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

	@Test
	public void stringUtils() {
		// The smiley is one code point stored as two chars at indexes 1 and 2, so 'b' sits at
		// index 3.
		String smiley = "a\uD83D\uDE00b";
		assertEquals(0x1F600, StringUtils.GetNextSymbol(smiley, 1));
		assertEquals(2, StringUtils.GetNextSymbolLength(smiley, 1));
		// The end index is exclusive: with end 4 'b' is found at 3, and with end 3 the search
		// stops short of it and gives -1.
		assertEquals(3, StringUtils.FindFirstOf(smiley, 0, 4, new int[] { 'b' }));
		assertEquals(-1, StringUtils.FindFirstOf(smiley, 0, 3, new int[] { 'b' }));
		assertEquals("EAcute", StringUtils.StripAccents("\u00C9Acute"));
		// readInt starts at the given position, reads an optional sign and digits, and leaves the
		// position on the first char after them: from 2 in "x=-42;" it reads -42 and stops at 5,
		// the ';'.
		IntRef at = new IntRef(2);
		assertEquals(-42, StringUtils.readInt("x=-42;", at));
		assertEquals(5, at.value);
		assertEquals(Integer.MAX_VALUE, StringUtils.readInt("2147483647", new IntRef()));
		// No digits at all, and a value one past Integer.MAX_VALUE, both throw
		// NumberFormatException.
		for (String bad : new String[] { "x=;", "x=2147483648" })
			try {
				StringUtils.readInt(bad, new IntRef(2));
				fail(bad);
			} catch (NumberFormatException expected) {
			}
	}

	@Test
	public void uriDecoderAndComparator() {
		// Hex digits may be either case. A '%' without two hex digits after it makes decode return
		// null.
		assertEquals("caf\u00E9 au lait", UriDecoder.decode("caf%C3%a9%20au%20lait"));
		assertNull(UriDecoder.decode("100%"));
		assertNull(UriDecoder.decode("%G0"));
		Uri a = Uri.parse("msdict://dict/en?txt=a#top"), b = Uri.parse("msdict://dict/en?txt=a#end");
		// The URIs differ only in fragment: equal counts the fragment, equalToFragment does not.
		// equalToQuery ignores the query but still compares the path, so en against de differs.
		assertFalse(UriComparator.equal(a, b));
		assertTrue(UriComparator.equalToFragment(a, b));
		assertTrue(UriComparator.equalToQuery(a, Uri.parse("msdict://dict/en?txt=b")));
		assertFalse(UriComparator.equalToQuery(a, Uri.parse("msdict://dict/de?txt=a")));
	}

	@Test
	public void seekableStream() {
		// The stream covers the 4 bytes from offset 1, which are 1, 2, 3 and 0xFF. Offsets are
		// counted from the start of that window.
		ByteArraySeekableInputStream in = new ByteArraySeekableInputStream(new byte[] { 9, 1, 2, 3, (byte) 0xFF, 9 }, 1, 4);
		assertEquals(1, in.read());
		// After reading 1 the position is 1, and mark keeps it. skip(2) passes 2 and 3, read gives
		// 0xFF as 255, and the end of the window gives -1.
		in.mark(0);
		assertEquals(2, in.skip(2));
		assertEquals(255, in.read());
		assertEquals(-1, in.read());
		in.reset();
		assertEquals(1, in.getCurrentOffset());
		// seekBeg clamps to the window length 4, leaving nothing available. skip(-1) steps back
		// one and returns -1, so the next read gives the last byte again.
		assertEquals(4, in.seekBeg(10));
		assertEquals(0, in.available());
		assertEquals(-1, in.skip(-1));
		assertEquals(255, in.read());
	}

	@Test
	public void inputFilters() {
		ArrayMapsInputFilter map = new ArrayMapsInputFilter(new char[] { 'a', 'o' }, new char[] { '\u00E4', '\u00F6' });
		// Each char of the first array is replaced by the char at the same index of the second.
		// Text with none of them gives null, which an InputFilter uses to keep the text as typed.
		assertEquals("H\u00E4ll\u00F6", map.filter("Hallo", 0, 5, null, 0, 0).toString());
		assertNull(map.filter("Hilfe", 0, 5, null, 0, 0));
		SpecialSymbolsInputFilter symbols = new SpecialSymbolsInputFilter();
		// The '|' is dropped; text without one gives null.
		assertEquals("ab", symbols.filter("a|b", 0, 3, null, 0, 0).toString());
		assertNull(symbols.filter("ab", 0, 2, null, 0, 0));
	}
}
