/*
 * Parse resets every field, then fills them from the query's '&'-separated parts, so the getters
 * describe only the last query parsed. Words and key=value pairs can come in any order, and a
 * later repeat overwrites an earlier one.
 */
package com.fenlerel.msdict.dictionary.v2.url;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Reads a dictionary query (the part after '?') in the grammar that Query describes.
 */
public class QueryParser {
	byte _articleType;
	byte _operation;
	/**
	 * 0 when the query named neither text nor an index, 1 after txt and 2 after idx; the last of
	 * those wins.
	 */
	int _locationMethod;
	String _text;
	int _index;
	String _language;

	/**
	 * Returns false for a word or value it does not know.
	 */
	public boolean Parse(String query) {
		// Defaults: no article-type word, the article operation, and no location.
		_articleType = 0;
		_operation = 1;
		_locationMethod = 0;
		_text = null;
		_index = 0;
		_language = null;
		try {
			// split drops trailing empty parts, and an empty part inside, as in "a&&b", is skipped
			// by the final key-length test.
			for (String part : query.split("&")) {
				int eq = part.indexOf('=');
				String key = eq < 0 ? part : part.substring(0, eq);
				String value = eq < 0 ? null : part.substring(eq + 1);
				// Index 0 is left out because that slot is null, and a word counts as a type or
				// operation only when it has no '='. Any other non-empty part fails the whole
				// parse. For example, "locate&idx=7" gives operation 0, index 7 and location
				// method 2.
				if (value == null && indexOf(Query.ARTICLE_TYPES, key) > 0)
					_articleType = (byte) indexOf(Query.ARTICLE_TYPES, key);
				else if (value == null && indexOf(Query.OPERATIONS, key) >= 0)
					_operation = (byte) indexOf(Query.OPERATIONS, key);
				else if (value != null && key.equals(Query.TEXT)) {
					_text = unescapeText(value);
					_locationMethod = 1;
				} else if (value != null && key.equals(Query.INDEX)) {
					// A non-numeric index makes Parse return false through the
					// NumberFormatException handler, and fields set earlier in this parse keep
					// their values.
					_index = Integer.parseInt(value);
					_locationMethod = 2;
				} else if (value != null && key.equals(Query.LANGUAGE))
					_language = unescapeText(value);
				else if (key.length() > 0)
					return false;
			}
		} catch (NumberFormatException e) {
			return false;
		} catch (UnsupportedEncodingException e) {
			return false;
		}
		return true;
	}

	/**
	 * A linear search using word.equals, so a null slot in the table never matches.
	 */
	static int indexOf(String[] words, String word) {
		for (int i = 0; i < words.length; i++)
			if (word.equals(words[i]))
				return i;
		return -1;
	}

	public byte articleType() {
		return _articleType;
	}

	public byte operation() {
		return _operation;
	}

	public int getLocationMethod() {
		return _locationMethod;
	}

	public String text() {
		return _text;
	}

	public int index() {
		return _index;
	}

	public String getLanguage() {
		return _language;
	}

	/**
	 * Turns %XX escapes (UTF-8 bytes) back into text; a '%' without two hex digits stays as it is.
	 */
	public static String unescapeText(String text) throws UnsupportedEncodingException {
		// Collects bytes from escapes and from literal characters, re-encoded as UTF-8, in one
		// buffer and decodes once at the end. A multi-byte character split across escapes is
		// therefore joined correctly; for example, "%C3%A9t%C3%A9" gives "été".
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// The two-digit lookahead needs index i + 2 to exist, so at the end of the text both
			// digits count as missing. For example, "a%4" keeps "%4" as literal characters.
			int hi = i + 2 < text.length() ? Character.digit(text.charAt(i + 1), 16) : -1;
			int lo = i + 2 < text.length() ? Character.digit(text.charAt(i + 2), 16) : -1;
			if (c == '%' && hi >= 0 && lo >= 0) {
				bytes.write(hi * 16 + lo);
				i += 2;
			} else {
				// codePointAt and charCount keep a surrogate pair together, so a character outside
				// the BMP is encoded once and its second half is skipped.
				int codePoint = text.codePointAt(i);
				byte[] b = new String(Character.toChars(codePoint)).getBytes("UTF-8");
				bytes.write(b, 0, b.length);
				i += Character.charCount(codePoint) - 1;
			}
		}
		// Bytes that are not valid UTF-8 decode to replacement characters rather than failing.
		return bytes.toString("UTF-8");
	}
}
