/*
 * Matches dictionary headwords against a typed filter in three ways: fuzzy, with a limited number
 * of wrong, missing or extra characters; wildcard, with '?' and '*'; and word prefix. Each public
 * matcher walks both strings through FilterCharStream, which case-folds capitals and either skips
 * text in round or square brackets or only records that it saw one. The first pass keeps brackets.
 * If it fails and the text showed a bracket, the match is retried with the bracketed parts of the
 * text skipped.
 */
package com.fenlerel.msdict.dictionary.v2;

import com.fenlerel.debug.DebugUtils;

public class FilterUtils
{
	/**
	 * Cursor over a string, where m_pCh is the next index to read. In skip mode, bracket groups
	 * are stepped over; otherwise skipTextInBrackets only sets m_bContainsBrackets, which stays
	 * set until reset.
	 */
	static class FilterCharStream
	{
		String	m_pText;
		int	m_pCh;
		boolean	m_bContainsBrackets;
		boolean	m_bSkipTextInBrackets;

		public FilterCharStream(String pText, int pCh, boolean bSkipTextInBrackets)
		{
			this.m_pText = pText;
			this.m_pCh = pCh;
			this.m_bSkipTextInBrackets = bSkipTextInBrackets;
			this.m_bContainsBrackets = false;
		}

		public FilterCharStream(FilterCharStream pStream)
		{
			this.m_pText = pStream.m_pText;
			this.m_pCh = pStream.m_pCh;
			this.m_bContainsBrackets = pStream.m_bContainsBrackets;
			this.m_bSkipTextInBrackets = pStream.m_bSkipTextInBrackets;
		}

		public FilterCharStream(String pText, boolean bSkipTextInBrackets)
		{
			this.m_pText = pText;
			this.m_bSkipTextInBrackets = bSkipTextInBrackets;
			this.m_bContainsBrackets = false;
			this.m_pCh = 0;
		}

		// int 0 means that all chars are already used
		// otherwise lowcase char
		char getChar()
		{
			int ch = 0;
			if (m_pCh != m_pText.length())
			{
				m_pCh = skipTextInBrackets(m_pText, m_pCh);
				if (m_pCh != m_pText.length())
				{
					ch = m_pText.charAt(m_pCh++);

					// Adding 32 lowers 'A'-'Z' and the Latin-1 capitals 192-214 and 216-221; 215,
					// the multiplication sign, is left as it is.
					if ((ch >= 65) && (ch <= 90))//"A" <= ch <= "Z"
						ch = ch + 32;
					else if ((ch >= 192) && (ch <= 214))
						ch = ch + 32;
					else if ((ch >= 216) && (ch <= 221))
						ch = ch + 32;
				}
			}

			return (char) ch;
		}

		int getCount()
		{
			int count = 0;
			// Counts from index 0, not from m_pCh, so the result is the whole length minus any
			// skipped groups.
			for (int i = skipTextInBrackets(m_pText, 0); i < m_pText.length(); i++, i = skipTextInBrackets(m_pText, i))
			{
				count++;
			}

			return count;
		}

		int remainingTextOffset()
		{
			return m_pCh;
		}

		void reset()
		{
			m_pCh = 0;
			m_bContainsBrackets = false;
		}

		public boolean	containsBrakcets()
		{
			return m_bContainsBrackets;
		}

		int skipTextInBrackets(String pText, int pCurPos)
		{
			if (m_bSkipTextInBrackets == false)
			{
				if ((m_bContainsBrackets == false) && pText.length() > pCurPos)
				{
					if (pText.charAt(pCurPos) == ' ' && pText.length() > pCurPos + 1)
						m_bContainsBrackets = (pText.charAt(pCurPos + 1) == '(' || pText.charAt(pCurPos + 1) == '[');
					else
						m_bContainsBrackets = (pText.charAt(pCurPos) == '(' || pText.charAt(pCurPos) == '[');
				}

				return pCurPos;
			}

			int oldPos = pCurPos;
			// Repeats both skips until the position stops moving, so adjacent groups go together:
			// in "cat (n) [x]dog", from index 3 the round group ends at 7, the square one with its
			// leading space ends at 11, and the next char is 'd'.
			do
			{
				oldPos = pCurPos;
				pCurPos = FilterUtils.skipTextInBrackets(pText, pCurPos, '(', ')');
				pCurPos = FilterUtils.skipTextInBrackets(pText, pCurPos, '[', ']');
			} while (pCurPos != oldPos);

			return pCurPos;
		}
	}

	/**
	 * Allows filter length / 3 errors, so none below three chars. On a mismatch it peeks one char
	 * ahead with copies. If the next text char equals the filter char, the text has an extra char;
	 * if the next filter char equals the text char, a char is missing; otherwise it is a
	 * substitution. Example: "hose" against "house" has a budget of 1, and at 's' vs 'u' only the
	 * filter advances.
	 */
	static boolean correspondToFuzzyFilter(FilterCharStream pText, FilterCharStream pFilter)
	{
		int misspellCount = pFilter.getCount() / 3;

		char textChar = pText.getChar();
		char filterChar = pFilter.getChar();

		while (textChar != 0)
		{
			if (textChar == filterChar)
			{
				textChar = pText.getChar();
				filterChar = pFilter.getChar();
			}
			else
			{
				// we have not more than one third of failures
				if (misspellCount == 0)
					return false;

				misspellCount--;

				// filter exhausted: skip the extra text char
				if (filterChar == 0)
				{
					textChar = pText.getChar();
					continue;
				}

				FilterCharStream testText = new FilterCharStream(pText);
				FilterCharStream testFilter = new FilterCharStream(pFilter);

				char deleteChar = testText.getChar();
				char insertChar = testFilter.getChar();

				if (deleteChar == filterChar)
				{
					textChar = pText.getChar();
				}
				else if (insertChar == textChar)
				{
					filterChar = pFilter.getChar();
				}
				else
				{
					textChar = pText.getChar();
					filterChar = pFilter.getChar();
				}
			}
		}

		// The text is used up, and each filter char still left costs one error.
		do
		{
			if (filterChar == 0)
			{
				DebugUtils.Assert(misspellCount >= 0);
				return true;
			}
			filterChar = pFilter.getChar();
		} while (--misspellCount >= 0);

		return false;
	}

	/**
	 * The whole text must match, so extra text costs errors too. The retry needs a bracket in the
	 * part of the text the first pass read; the filter is rewound and keeps its own brackets.
	 */
	public static boolean correspondToFuzzyFilter(String pText, String pFilter)
	{
		FilterCharStream text = new FilterCharStream(pText, false);
		FilterCharStream filter = new FilterCharStream(pFilter, false);

		boolean	result = correspondToFuzzyFilter(text, filter);
		if (result == false)
		{
			if (text.containsBrakcets())
			{
				text = new FilterCharStream(pText, true);
				filter.reset();
				result = correspondToFuzzyFilter(text, filter);
			}
		}

		return result;
	}

	/**
	 * Returns pCurPos unchanged unless an opening bracket, or a space and then one, sits there. In
	 * that case it returns the index after the first closing bracket, or the text length if there
	 * is none.
	 */
	static int skipTextInBrackets( String pText, int pCurPos, char pBracketOpen, char pBracketClose )
	{
		DebugUtils.Assert(pBracketClose != 0 );

		// possible problem if pBracketOpen occurs in false place
		// but it is not important
		if (pCurPos != pText.length())
		{
		if( (pText.length() > pCurPos + 1 && pText.charAt( pCurPos ) == ' ' && pText.charAt( pCurPos + 1 ) == pBracketOpen )
				|| pText.charAt( pCurPos ) == pBracketOpen )
		{
			pCurPos = pCurPos + 1;
			for( ; pCurPos < pText.length(); pCurPos++ )
				if( pText.charAt( pCurPos ) == pBracketClose )
				{
					pCurPos = pCurPos + 1;
					break;
				}
		}
		}

		return pCurPos;
	}

	/**
	 * Anchored at both ends. '?' takes one raw text char. A final '*' accepts the rest; any other
	 * '*' recursively tries each later text position, then the end.
	 */
	static boolean correspondToWildCardFilter( String pText, int pTextOffset, String pFilter, int pFilterOffset )
	{
		DebugUtils.Assert(pFilter.length() > pFilterOffset );
		for( ;; )
		{
			while( pFilter.length() > pFilterOffset && ( pFilter.charAt( pFilterOffset ) == '?' || pFilter.charAt( pFilterOffset ) == '*' ) )
			{
				if( pFilter.charAt( pFilterOffset ) == '?' )
				{
					if( pTextOffset == pText.length() )
						return false;
					else
					{
						pTextOffset++;
						pFilterOffset++;
					}
				}
				else // pFilter.charAt( pFilterOffset ) == '*'
				{
					if( pFilter.length() == pFilterOffset + 1 ) // the * is the last char
						return true;

					// try to put * into almost all positions
					for( int i = pTextOffset; i < pText.length(); i++ )
						if( correspondToWildCardFilter( pText, i, pFilter, pFilterOffset + 1 ) == true )
							return true;

					return correspondToWildCardFilter( pText, pText.length(), pFilter, pFilterOffset + 1 );
				}
			}

			FilterCharStream text = new FilterCharStream( pText, pTextOffset, false );


			// A mismatch at a bracket is retried by stepping over that group in the text, while
			// the filter still moves one char.
			if( text.getChar() != new FilterCharStream( pFilter, pFilterOffset, false ).getChar() )
			{
				if( text.containsBrakcets() == false )
					return false;
			
				text = new FilterCharStream( pText, pTextOffset, true );
				if( text.getChar() != new FilterCharStream( pFilter, pFilterOffset, false ).getChar() )
					return false;

				pTextOffset = text.remainingTextOffset();
			}
			else
				pTextOffset = text.remainingTextOffset();

			// An exhausted filter reads as char 0, so getting here means the text ended too, or
			// ended in a skipped group: "cat (n)" matches "cat".
			if( pFilterOffset == pFilter.length() )
				return true;

			pFilterOffset++;
		}
	}

	// pText - included word, pFilter - pattern to check
	public static boolean correspondToWildCardFilter( String pText, String pFilter )
	{
		return correspondToWildCardFilter( pText, 0, pFilter, 0 );
	}

	/**
	 * True when the filter is a prefix of some word, for example "ho" in "big house". A mismatch,
	 * even after a partial match, abandons the whole word, so "hhouse" fails for "ho". An empty
	 * filter always matches.
	 */
	static boolean correspondToWordFilter(FilterCharStream pText, FilterCharStream pFilter)
	{
		char textChar = pText.getChar();
		char filterChar = pFilter.getChar();

		if (filterChar == 0)
			return true;

		// 160 is the no-break space.
		final char[]	separators = { ' ', '-', ',', '.',  160 };

		boolean bWordParsed = false;

		while (textChar != 0)
		{
			if (bWordParsed)
			{
				for (int i = 0; i < separators.length; i++)
				{
					// textChar is a separator: the next word starts after it
					if (separators[i] == textChar)
					{
						bWordParsed = false;
						break;
					}
				}

				textChar = pText.getChar();
			}
			else // !( bParsedWord )
			{
				if (textChar == filterChar)
				{
					textChar = pText.getChar();
					filterChar = pFilter.getChar();
				}
				else if (filterChar == 0)// whole filter matched
				{
					return true;
				}
				else
				{
					// On a mismatch the rest of this word, from the mismatched char on, is skipped
					// and the filter restarts at the next word.
					pFilter.reset();
					filterChar = pFilter.getChar();
					bWordParsed = true;
				}
			}
		}

		return filterChar == 0;
	}

	public static boolean correspondToWordFilter(String pText, String pFilter)
	{
		FilterCharStream filter = new FilterCharStream(pFilter, false);
		FilterCharStream text = new FilterCharStream(pText, false);

		boolean	result = correspondToWordFilter(text, filter);
		if (result == false)
		{
			// A bracket seen in the filter blocks the retry; only brackets in the text trigger it.
			if (filter.containsBrakcets())
				result = false;
			else if (text.containsBrakcets())
			{
				text = new FilterCharStream(pText, true);
				filter.reset();
				result = correspondToWordFilter(text, filter);
			}
		}

		return result;
	}

}
