/*
 * Turns dictionary text marked up with b, i, sub and sup tags, matched case-insensitively, into an
 * Android Spannable, and also strips that markup for plain-text use. makeSpannable first wraps
 * each char 772 in sup tags, builds the visible text with removeFormatting, then walks the tags
 * with getNextTag and sets style spans on the text between them. Finally wrapSpecialSymbols puts a
 * font span built from the given typeface on each code point listed in MISSING_FONT_SYMBOLS.
 * SpecialSymbolsInputFilter uses the same table to drop those symbols from typed input.
 */
package com.fenlerel.msdict.viewer.listActivity.localisation;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;

import com.fenlerel.StringUtils;

public class SpecialSymbols {
	public static final int[] MISSING_FONT_SYMBOLS = { 0x0000007c, 0x00000180, 0x00000183, 0x00000186, 0x0000018d,
			0x0000018e, 0x0000019b, 0x000001bf, 0x000001c1, 0x000001e3, 0x000001e7, 0x000001eb, 0x000001f5, 0x000001f7, 0x0000021d, 0x00000225,
			0x00000233, 0x00000250, 0x00000251, 0x00000252, 0x00000253, 0x00000254, 0x00000259, 0x0000025b, 0x00000261, 0x00000263, 0x00000268,
			0x0000026a, 0x0000026b, 0x00000272, 0x00000283, 0x0000028a, 0x0000028c, 0x0000028e, 0x00000292, 0x00000294, 0x000002bb, 0x000002c7,
			0x000002c8, 0x000002cc, 0x000002d7, 0x00000300, 0x00000301, 0x00000302, 0x00000303, 0x00000304, 0x00000305, 0x00000306, 0x00000307,
			0x00000308, 0x00000309, 0x0000030a, 0x0000030b, 0x0000030c, 0x0000030d, 0x0000030e, 0x0000030f, 0x00000310, 0x00000311, 0x00000312,
			0x00000313, 0x00000314, 0x00000323, 0x00000327, 0x00000328, 0x00000329, 0x0000032c, 0x0000032d, 0x0000032e, 0x0000032f, 0x00000330,
			0x00000331, 0x00000332, 0x00000335, 0x00000337, 0x00000338, 0x00000358, 0x0000035d, 0x0000035e, 0x000003dc, 0x000003dd, 0x000003de,
			0x00000463, 0x000004a9, 0x000005b0, 0x000005c2, 0x000005d0, 0x000005d1, 0x000005d2, 0x000005d3, 0x000005d4, 0x000005d5, 0x000005d6,
			0x000005d7, 0x000005d8, 0x000005d9, 0x000005da, 0x000005db, 0x000005dc, 0x000005dd, 0x000005de, 0x000005df, 0x000005e0, 0x000005e1,
			0x000005e2, 0x000005e3, 0x000005e4, 0x000005e5, 0x000005e6, 0x000005e7, 0x000005e8, 0x000005e9, 0x000005ea, 0x000016ab, 0x000016b9,
			0x00001e33, 0x00001e37, 0x00001e47, 0x00001e63, 0x00001e6d, 0x00001ffe, 0x00002010, 0x00002023, 0x00002038, 0x00002041, 0x00002042,
			0x0000204b, 0x00002070, 0x00002075, 0x00002076, 0x0000207b, 0x00002085, 0x00002086, 0x00002087, 0x00002088, 0x00002089, 0x000020a0,
			0x0000210f, 0x0000211e, 0x00002135, 0x00002183, 0x00002200, 0x00002219, 0x00002243, 0x000022a2, 0x000022a8, 0x000022a9, 0x000022c2,
			0x000022c3, 0x000022ce, 0x000022ee, 0x000023d1, 0x000023d2, 0x000023d3, 0x000023d4, 0x000023d5, 0x000024c8, 0x000025aa, 0x000025b8,
			0x000025ba, 0x000025bb, 0x000025e0, 0x000025e1, 0x00002609, 0x0000261b, 0x00002648, 0x00002649, 0x0000264a, 0x0000264b, 0x0000264c,
			0x0000264d, 0x0000264e, 0x0000264f, 0x00002650, 0x00002651, 0x00002652, 0x00002653, 0x00002666, 0x0000266e, 0x00002713, 0x00002720,
			0x00002729, 0x00002752, 0x000027aa, 0x000027b2, 0x00002c1f, 0x00002c20, 0x00002c21, 0x0001d10b, 0x0001d110, 0x0001d111, 0x0001d11e,
			0x0001d121, 0x0001d122, 0x0001d12a, 0x0001d12b, 0x0001d135, 0x0001d192, 0x0001d1a3, 0x0001d1a4 };

	/**
	 * Wraps each char 772 in "<sup>" and "</sup>" and returns whether any was found. For "aXb"
	 * with X at index 1: inserting "<sup>" moves X to 6, and the cursor steps past it to 7.
	 * "</sup>" is inserted there and the cursor lands on its last character at 12, so the loop's
	 * increment resumes at b without rescanning inserted text.
	 */
	static boolean processDiacriticalMarks(StringBuffer buffer) {
		boolean ret = false;
		int offset=0;
		for(; offset<buffer.length(); offset++){
			if (buffer.charAt(offset) == (char)772) {
				buffer.insert(offset,"<sup>"); offset+=5; 
				offset += 1;
				buffer.insert(offset, "</sup>"); offset+=5;
				ret = true;
			}
		}
		return ret;
	}

	public static Spannable makeSpannable(String text, Typeface tf) {
		SpannableString str;
		int start = 0, len = 0, end = 0;
		int boldNestingLevel = 0;
		int italicNestingLevel = 0;
		int subNestingLevel = 0;
		int supNestingLevel = 0;
		StringBuffer diacCheckBuffer = new StringBuffer(text);
		if(processDiacriticalMarks(diacCheckBuffer))
			text = diacCheckBuffer.toString();
		// Text with no closing tag is kept verbatim, tags included. Otherwise sb holds the tagged
		// text and is consumed from the front, while start and end are positions in the plain
		// text.
		if (text.contains("</")) {
			String plainText = removeFormatting(text);
			str = new SpannableString(plainText);
			StringBuffer sb = new StringBuffer(text);
			len = sb.length();
			TAG_ID nextTag = getNextTag(sb);
			while (nextTag != TAG_ID.TAG_NOT_FOUND) {
				// getNextTag has just deleted the text before the tag, so the drop in length is
				// the run of plain text since the last tag. For "a<b>c</b>": the first call
				// shrinks 9 to 8, giving [0,1) with no style. After "<b>" is removed, the next
				// call shrinks 5 to 4, giving [1,2) in bold over "c".
				end = start + len - sb.length();
				if (end > start) {
					if (boldNestingLevel > 0) {
						str.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
					}
					if (italicNestingLevel > 0) {
						str.setSpan(new StyleSpan(Typeface.ITALIC), start, end, 0);
					}
					// Adds one span per nesting level, so doubly nested text is shifted twice.
					for (int i = 0; i < subNestingLevel; i++)
						str.setSpan(new SubscriptSpan(), start, end, 0);
					for (int i = 0; i < supNestingLevel; i++)
						str.setSpan(new SuperscriptSpan(), start, end, 0);
				}
				switch (nextTag) {
				case TAG_BOLD_OPEN:
					++boldNestingLevel;
					sb.delete(0, 3);
					break;
				case TAG_ITALIC_OPEN:
					++italicNestingLevel;
					sb.delete(0, 3);
					break;
				case TAG_SUBSCRIPT_OPEN:
					++subNestingLevel;
					sb.delete(0, 5);
					break;
				case TAG_SUPERSCRIPT_OPEN:
					++supNestingLevel;
					sb.delete(0, 5);
					break;
				case TAG_BOLD_CLOSE:
					--boldNestingLevel;
					sb.delete(0, 4);
					break;
				case TAG_ITALIC_CLOSE:
					--italicNestingLevel;
					sb.delete(0, 4);
					break;
				case TAG_SUBSCRIPT_CLOSE:
					--subNestingLevel;
					sb.delete(0, 6);
					break;
				case TAG_SUPERSCRIPT_CLOSE:
					--supNestingLevel;
					sb.delete(0, 6);
					break;
				}
				len = sb.length();
				nextTag = getNextTag(sb);
				start = end;
			}
		} else {
			str = new SpannableString(text);
		}
		wrapSpecialSymbols(str, tf);

		return str;
	}

	/**
	 * Deletes the eight recognised tags wherever they occur and keeps any other '<' by stepping
	 * past it. Text without "</" is returned unchanged, and null becomes "". Example:
	 * "x<y<b>z</b>" gives "x<yz".
	 */
	public static String removeFormatting(String text) {
		String ret = text;
		if (text != null && text.contains("</")) {
			StringBuilder sb = new StringBuilder(text);
			int idx = sb.indexOf("<");
			while (idx != -1) {
				int len = -1;
				if ((sb.length() >= idx + 3) && (
					sb.substring(idx,idx+3).equalsIgnoreCase("<b>") || sb.substring(idx,idx+3).equalsIgnoreCase("<i>")))
					len = 3;
				else
					if (sb.length() >= idx + 4 && (
						sb.substring(idx,idx+4).equalsIgnoreCase("</b>") || sb.substring(idx,idx+4).equalsIgnoreCase("</i>")))
						len = 4;
					else
						if ((sb.length() >= idx + 5) && (
							sb.substring(idx,idx+5).equalsIgnoreCase("<sub>") || sb.substring(idx,idx+5).equalsIgnoreCase("<sup>")))
							len = 5;
						else
							if ((sb.length() >= idx + 6) && (
								sb.substring(idx,idx+6).equalsIgnoreCase("</sub>") || sb.substring(idx,idx+6).equalsIgnoreCase("</sup>")))
								len = 6;

				if (len != -1)
					sb.delete(idx, idx + len);
				else 
					++idx;

				idx = sb.indexOf("<", idx);
			}
			ret = sb.toString();
		} 
		else if(text == null) {
			ret = "";
		}
		return ret;
	}

	/**
	 * Strips formatting, then deletes every char 772, 775 and 862. After a deletion the offset is
	 * stepped back, so the character that shifted into that slot is checked too.
	 */
	public static String removeUnknownSymbols(String text){
		StringBuffer buffer = new StringBuffer(removeFormatting(text));
		int offset = 0;
		while(offset<buffer.length()){
			if (buffer.charAt(offset) == (char) 772 || buffer.charAt(offset) == (char) 775
					|| buffer.charAt(offset) == (char) 862) {
				buffer.deleteCharAt(offset);
				--offset;
			}
			offset++;
		}
		return buffer.toString();
	}
	enum TAG_ID {
		// supported tags
		TAG_NOT_FOUND, 
		TAG_BOLD_OPEN, 
		TAG_BOLD_CLOSE, 
		TAG_ITALIC_OPEN, 
		TAG_ITALIC_CLOSE, 
		TAG_SUBSCRIPT_OPEN, 
		TAG_SUBSCRIPT_CLOSE, 
		TAG_SUPERSCRIPT_OPEN, 
		TAG_SUPERSCRIPT_CLOSE
	};

	/**
	 * Finds the first '<' that starts a recognised tag, deletes everything before it so the tag
	 * sits at index 0, and returns its kind. makeSpannable relies on this deletion to measure the
	 * plain text, and then removes the tag itself. The buffer is left untouched when no tag is
	 * found. The search stops at a '<' in the last two characters, since no tag fits there.
	 */
	static TAG_ID getNextTag(StringBuffer buffer) {
		TAG_ID ret = TAG_ID.TAG_NOT_FOUND;
		int idx = buffer.indexOf("<");
		while (idx != -1 && (buffer.length() >= idx + 3)) {
			if(  buffer.substring(idx,idx+3).equalsIgnoreCase("<b>")) 			
			{
				ret = TAG_ID.TAG_BOLD_OPEN;
			} 
			else if(buffer.substring(idx,idx+3).equalsIgnoreCase("<i>")) 		
			{
				ret = TAG_ID.TAG_ITALIC_OPEN;
			} 
			else if ((buffer.length() >= idx + 5) && 
					buffer.substring(idx,idx+5).equalsIgnoreCase("<sub>")) 	
			{
				ret = TAG_ID.TAG_SUBSCRIPT_OPEN;
			} 
			else if ((buffer.length() >= idx + 5) && 
					buffer.substring(idx,idx+5).equalsIgnoreCase("<sup>")) 	
			{
				ret = TAG_ID.TAG_SUPERSCRIPT_OPEN;
			} 
			else if ((buffer.length() >= idx + 4) && 
					buffer.substring(idx,idx+4).equalsIgnoreCase("</b>")) 	
			{
				ret = TAG_ID.TAG_BOLD_CLOSE;
			} 
			else if ((buffer.length() >= idx + 4) && 
					buffer.substring(idx,idx+4).equalsIgnoreCase("</i>")) 	
			{
				ret = TAG_ID.TAG_ITALIC_CLOSE;
			} 
			else if ((buffer.length() >= idx + 6) && 
					buffer.substring(idx,idx+6).equalsIgnoreCase("</sub>")) 
			{
				ret = TAG_ID.TAG_SUBSCRIPT_CLOSE;
			} 
			else if ((buffer.length() >= idx + 6) && 
					buffer.substring(idx,idx+6).equalsIgnoreCase("</sup>")) 
			{
				ret = TAG_ID.TAG_SUPERSCRIPT_CLOSE;
			}
			if (ret != TAG_ID.TAG_NOT_FOUND) {
				buffer.delete(0, idx);
				break;
			}
			++idx;
			idx = buffer.indexOf("<", idx);
		}
		return ret;
	}

	/**
	 * Returns str itself after adding spans, or unchanged when tf is null. Each match gets its own
	 * font-style span, sized by GetNextSymbolLength, and the search resumes just after it until
	 * none remains.
	 */
	static Spannable wrapSpecialSymbols(SpannableString str, Typeface tf) {
		if (tf != null) {
			// apply the font style to the symbols missing from the default font
			int from = 0, first_idx;
			do {
				first_idx = StringUtils.FindFirstOf(str, from, str.length() - from, MISSING_FONT_SYMBOLS);
				if (first_idx != -1) {
					int len = StringUtils.GetNextSymbolLength(str, first_idx);
					MSDictFontStyle fs = new MSDictFontStyle(tf);
					str.setSpan(fs, first_idx, first_idx + len, 0);
					from = first_idx + len;
				}
			} while (from < str.length() && first_idx >= 0);
		}
		return str;
	}
}
