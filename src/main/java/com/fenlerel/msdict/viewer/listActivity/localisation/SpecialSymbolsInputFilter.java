/*
 * Drops every symbol in MISSING_FONT_SYMBOLS from typed text and keeps the text between them.
 * Returns null, so the input is accepted as typed, when the input is empty or no symbol was found.
 */
package com.fenlerel.msdict.viewer.listActivity.localisation;

import android.text.InputFilter;
import android.text.Spanned;

import com.fenlerel.StringUtils;

public class SpecialSymbolsInputFilter implements InputFilter
{
	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend)
	{
		if (start == end)
			return null;
		boolean different = false;
		StringBuffer result = new StringBuffer(end - start);
		int pos, offset = start;
		do
		{
			pos = StringUtils.FindFirstOf(source, offset, end - offset, SpecialSymbols.MISSING_FONT_SYMBOLS);
			if (pos > offset)
				result.append(source.subSequence(offset, pos));
			if (pos != -1)
			{
				different = true;
				// Skips the whole symbol, whose length GetNextSymbolLength decides.
				offset = pos + StringUtils.GetNextSymbolLength(source, pos);
			}
		} while (offset < end && pos >= 0);

		if (offset < end)
			result.append(source.subSequence(offset, end));
		return different ? result : null;
	}
}
