/*
 * Decodes byte ranges with a java.nio Charset that is looked up once, by name.
 */
package com.fenlerel.msdict.MSVDocumentFactory;

import java.nio.charset.Charset;

public class MSVCharsetConvertor implements IMSVCharsetConverter {
	Charset _charset;

	/**
	 * Charset.forName throws for an unknown or illegal name, so a bad charset fails here rather
	 * than at the first conversion.
	 */
	public MSVCharsetConvertor(String charset) {
		_charset = Charset.forName(charset);
	}

	public String convert(byte[] data, int pos, int len) {
		// The String constructor that takes a Charset replaces malformed bytes rather than
		// reporting them.
		return new String(data, pos, len, _charset);
	}
}
