/*
 * Collects the query fields through setters and renders them only in toString, so the setters can
 * be called in any order.
 */
package com.fenlerel.msdict.dictionary.v2.url;

/**
 * Writes a dictionary query in the grammar that Query describes. Text wins over an index.
 */
public class QueryBuilder {
	/**
	 * The defaults are the codes that have no word, so a builder left untouched yields an empty
	 * string.
	 */
	byte _articleType = 0;
	byte _operation = 1;
	String _text;
	int _index = -1;

	public void setArticleType(byte articleType) {
		_articleType = articleType;
	}

	public void setOperation(byte operation) {
		_operation = operation;
	}

	public void setText(String text) {
		_text = text;
	}

	public void setIndex(int index) {
		_index = index;
	}

	@Override
	public String toString() {
		// Each word is written with a trailing '&' that expects a location part; if neither text
		// nor a non-negative index follows, the last '&' is cut. For example, type 1, operation 0
		// and text "a b" give "special&locate&txt=a%20b", and type 3 alone gives "sound". Codes
		// outside the word tables throw ArrayIndexOutOfBoundsException.
		StringBuilder s = new StringBuilder();
		if (Query.ARTICLE_TYPES[_articleType] != null)
			s.append(Query.ARTICLE_TYPES[_articleType]).append('&');
		if (Query.OPERATIONS[_operation] != null)
			s.append(Query.OPERATIONS[_operation]).append('&');
		if (_text != null)
			s.append(Query.TEXT).append('=').append(escapeText(_text));
		else if (_index >= 0)
			s.append(Query.INDEX).append('=').append(_index);
		else if (s.length() > 0)
			s.setLength(s.length() - 1);
		return s.toString();
	}

	/**
	 * Escapes UTF-8 bytes, not characters: letters, digits and -_.~ pass through, and every other
	 * byte becomes %XX in upper-case hex. For example, 'é' is two bytes and becomes "%C3%A9".
	 */
	static String escapeText(String text) {
		StringBuilder s = new StringBuilder();
		for (byte b : text.getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
			// Masking with 0xff turns the signed byte into 0 to 255 before the tests and the hex
			// digits.
			char c = (char) (b & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) >= 0)
				s.append(c);
			else
				s.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
						.append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
		}
		return s.toString();
	}
}
