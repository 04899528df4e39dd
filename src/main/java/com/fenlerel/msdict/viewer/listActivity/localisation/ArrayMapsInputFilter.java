/*
 * Input filter that replaces each typed character listed in _srcChars by the character at the same
 * index of _dstChars.
 */
package com.fenlerel.msdict.viewer.listActivity.localisation;

import android.text.InputFilter;
import android.text.Spanned;

public class ArrayMapsInputFilter implements InputFilter
{
	final char[] _srcChars;
	final char[] _dstChars;

	public ArrayMapsInputFilter(char[] srcChars, char[] dstChars)
	{
		_srcChars = srcChars;
		_dstChars = dstChars;
	}

	/**
	 * Searches the array linearly for each character, and the first match wins. Returns null when
	 * nothing matched, which keeps the input as typed; empty input also yields null, since the
	 * null buffer is never touched.
	 */
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend)
	{
		StringBuffer s = (start == end) ? null : new StringBuffer(end - start);
		boolean different = false;
		int i;
		for (i = start; i < end; i++)
		{
			char c = source.charAt(i);
			int j;
			for (j = 0; j < _srcChars.length; j++)
			{
				char char1 = _srcChars[j];
				if (c == char1)
					break;
			}
			if (j < _srcChars.length)
			{
				different = true;
				s.append(_dstChars[j]);
			}
			else
			{
				s.append(c);
			}
		}
		return different ? s : null;
	}
}
