package com.fenlerel.msdict.dictionary;

import com.fenlerel.IntRef;
import com.fenlerel.StringUtils;

public class StringUtil {

	public static int htons(char v) {
		// Swaps the two bytes of the char: 0x1234 becomes 0x3412.
		return v %256 * 256 + v /256;
	}

	// utility method to check the index records letter check flag
	protected static boolean LetterCheck(byte[] buf, IntRef pIndexPos, IntRef pIndexLen, StrcmpRecordInterface sri) {
		boolean rc = false;
		int indexLen = 0;
		int indexPos = 0;
		
		// 0x20: characters are encoded
		boolean encoded = (sri.getFlags() & 0x20) == 0x20;

		indexLen = (int)pIndexLen.value;
		indexPos = (int)pIndexPos.value;

		char[] uiCh1 = new char[1];
		char[] uiCh2 = new char[1];

		int delta = 0;
		// matches "<letter>, <same letter>" filling the whole index length
		if ((delta = TCharStream.DecodeChar(buf,
						indexPos, uiCh1, encoded)) < indexLen &&
						(delta += TCharStream.DecodeChar(buf,
								indexPos + delta, uiCh2, encoded)) < indexLen &&
								uiCh2[0] == ','
									&& (delta += TCharStream.DecodeChar(buf,indexPos + delta, uiCh2, encoded)) < indexLen
									&& (uiCh2[0] == ' ' || uiCh2[0] == (char)0xa0)
									&& indexPos + delta+(TCharStream.DecodeChar(buf, indexPos + delta,uiCh2, encoded)) == indexLen
									&& isSameLetter(uiCh1[0], uiCh2[0])
									) {
			rc = true;
			// Flag 4 narrows the range to the closing letter. Otherwise only the length changes,
			// to the size of the character at buf[0]. The length is an end position in buf.
			if ((sri.getFlags() & 4) == 4) {
				// set the index len left only the one non comma letter        	  
				pIndexPos.value = indexPos + delta;
				pIndexLen.value = indexPos + delta + TCharStream.DecodeChar(buf, indexPos + delta, uiCh2, encoded);
			} else { 
				pIndexLen.value = TCharStream.DecodeChar(buf,0, uiCh1, encoded);
			}
		}

		return rc;
	}

	// the same letter, whatever its case and accent
	static boolean isSameLetter(char c1, char c2) {
		return StringUtils.StripAccent(Character.toUpperCase(c1)) == StringUtils.StripAccent(Character.toUpperCase(c2));
	}

	// converts the lower case ASCII letters of the string to upper case
	public static void MS_MakeStringUpperCase(byte[] pbStr)
	{
		int	i;

		i = 0;
		// Works in place and stops at the first zero byte.
		while (i < pbStr.length) {
			if (pbStr[i] == 0)
				break;

			if (pbStr[i] >= 'a' && pbStr[i] <= 'z')
				pbStr[i] = (byte) (pbStr[i] - (byte)'a' + (byte)'A');
			i++;
		}
		return;
	}

	// lower 2 upper functions
	public static byte MS_ToLower(byte c)
	{
		// Control bytes 1 to 31 become 0, so callers that stop at zero stop there. Bytes of 0x80
		// and above are negative and pass through unchanged.
		if (c >= 'A' && c <= 'Z')
			c = (byte) (c - (byte)'A' + (byte)'a');
		else if (c < (byte)' ' && c > 0)
			c = (byte)'\0';

		return c;
	}

	public static byte MS_ToUpper(byte c)
	{
		if (c >= 'a' && c <= 'z')
			c = (byte) (c - (byte)'a' + (byte)'A');

		return c;
	}

	static byte[] delimiters = { (byte)' ', (byte)',', (byte)'.', (byte)'!', (byte)'?', (byte)':', (byte)';', (byte)'(', (byte)')', (byte)'\"', (byte)'[', (byte)']', (byte)'{', (byte)'}', (byte)'*', (byte)'+', (byte)'-', (byte)0x09, (byte)'<', (byte)'>', (byte)'\n', (byte)0x18, (byte)0x85, (byte)0x27, (byte)0x93, (byte)0x94, (byte)'/', (byte)0xbf, (byte)0xa1, (byte)0xa0 };

	// checks whether the byte is one of the word delimiters
	public static boolean MS_isDelimiter(byte cTest)
	{

		int   i;
		boolean     rc = false;

		for (i = 0; i < delimiters.length; i++) {
			if (cTest == delimiters[i]) {
				rc = true;
				break;
			}
		}

		return (rc);
	}

	// transforms spaces to non breaking spaces
	public static byte encodeChar(byte cIn)
	{
		byte ret = cIn;
		if (cIn == ' ')
			ret = (byte)0xa0;
		return ret;
	}

	// all the usually first portions of the string are with a deeper look to them pseudo-bold
	// so generate this secondary string for the secondary bold
	public static void extractFirstUppers(byte[] bSrc, byte[] bDest)
	{
		int i, j, k;
		boolean bWordIsBold;

		// Yields the first word made only of uppercase letters, zero-terminated in bDest: "the ABC
		// word" gives "ABC". Bytes 0 to 31 end the scan, and bDest must hold the word plus its
		// terminator.
		for (i = 0; i < bSrc.length; ) {
			if ((bSrc[i] < ' ') && (bSrc[i] >= 0))
				break;

			// skip delimiters at the beginning of the word
			for (; i < bSrc.length; i++) {
				if (!MS_isDelimiter(bSrc[i]))
					break;
			}

			// assume word is all uppercase
			bWordIsBold = true;

			// check word has terminated yet
			for (j = i; j < bSrc.length; j++) {
				if ((bSrc[j] < ' ') && (bSrc[j] >= 0)) // control characters end the word
					break;

				if (MS_isDelimiter(bSrc[j]))
					break;

				if (bWordIsBold && !(Character.isUpperCase((char)bSrc[j])))
					bWordIsBold = false;
			}

			// An empty word, as when delimiters run to the end, also qualifies and yields an empty
			// result.
			if (bWordIsBold == true) { // transfer text to bold buffer and disregard further processing
				k = j - i;
				System.arraycopy(bSrc, i, bDest, 0, k);
				bDest[k] = 0;
				return;
			}

			i = j;
		}

		/* when no bold characters found pad with zero */
		bDest[0] = 0;
		return;
	}

	/* evaluate the weight value from the segmentation table */
	private static int getCharWeight(short[] aWeightTable,
			TCharWeightSegment[] aWeightSegmentTable, char uiCode, int lastWeightValue)
	{
		// Table weights are doubled below, so these two code points get an odd weight just under
		// or just over the preceding character's weight and sort right beside it. With no
		// preceding weight they are looked up like any other code.
		if ((lastWeightValue != 0) && (uiCode == 0x3005))
			return lastWeightValue - 1;
		else if ((lastWeightValue != 0) && (uiCode == 0x30FC))
			return lastWeightValue + 1;
		else {
			int weightOffset = 0;
			int i;
			// The weight table holds all segments back to back, so the offset is the sum of the
			// earlier segment sizes. With segments of 26 and 64 codes, the fifth code of the
			// second segment is at index 26 + 4 = 30. A code outside every segment weighs twice
			// its value, so code 0 weighs 0 unless a segment covers it.
			for (i = 0; i < aWeightSegmentTable.length; i++) {
				TCharWeightSegment CharWeightSegment = aWeightSegmentTable[i];
				if ((uiCode >= CharWeightSegment._FirstCharCode) && (uiCode < (CharWeightSegment._FirstCharCode + CharWeightSegment._CharCount)))
					return ((int)aWeightTable[weightOffset + (char)(uiCode - CharWeightSegment._FirstCharCode)])<<1;
				weightOffset += CharWeightSegment._CharCount;
			}
			return (uiCode << 1);
		}
	}

	/* calculates the compressed article length without terminating zero */
	public static int getCompressedArticleLength(byte[] article)
	{
		int i = 0;
		// Requires a zero byte in article, since the scan has no other bound.
		while (article[i] != 0) 
			i++;
		return i;
	}

	/* get numeric value , member number and where to cut  */
	public static int[] getLenAndIndex(byte[] abString)
	{
		int lastBracket = -1;
		int i;

		for (i = 0; i < abString.length && abString[i] != 0; i++)
			if (abString[i] == '(')
				lastBracket = i;

		int memberNumber;
		// A trailing "(n)" with nonzero n is the member number, and the cut is before the bracket:
		// "abc(3)" gives {3, 3}. Any other string gives its whole length and member 1.
		if (i > 3 && lastBracket != -1 && abString[i - 1] == ')' && (memberNumber = ms_atoui(abString, lastBracket + 1)) != 0)
			return new int[] { lastBracket, memberNumber };
		else {
			memberNumber = 1;
			return new int[] { i, memberNumber };
		}
	}

	/* get numeric value, member number and where to cut  */
	//specifies how many values are listed at the beginning, returns where to cut 
	public static byte[] getLengthAndIndexInFront(byte[] abString, int[] lenAndMemberNumber)
	{
		int i = 0;
		int memberNumber;
		int start, len;

		while (i < abString.length && abString[i] != 0)
			i++;

		// A leading number followed by a dot is the member number: "2.word" gives member 2 and the
		// copy ".word" of length 5, which starts at the dot. At most two digits are expected.
		// Without the dot, the member number resets to 1 and the copy is the whole string.
		if ((memberNumber = ms_atoui(abString, 0)) != 0) {
			start = memberNumber > 9 ? 2 : 1;
			if (start < i && abString[start] == '.')
				len = i - start;
			else
			{
				start = 0;
				len = i;
				memberNumber = 1; //reset member number
			}
		}
		else {
			start = 0;
			len = i;
			memberNumber = 1;
		}

		lenAndMemberNumber[0] = len;
		lenAndMemberNumber[1] = memberNumber;

		byte[] newArray = new byte[len];
		System.arraycopy(abString, start, newArray, 0, len);

		return newArray;
	}

	/* remove annotation string  */
	private static int[] getLengthAndSuffix(byte[] abString, int start, int len, Suffix[]asuffixEvalTable)
	{

		byte ch = 0;                                          // stays 0 when no match found
		int i, j;
		int iRet, lenOfSuffix;

		byte[] bString2_temp = new byte[abString.length-start];
		System.arraycopy(abString, start, bString2_temp, 0, abString.length-start);

		// compare suffix
		for (i = 0; i < asuffixEvalTable.length; i++) {
			if ((lenOfSuffix = asuffixEvalTable[i].str.length) <= len)	{ // suffix can be larger than length of remaining word
				//extract the last n letters

				byte[] bString2 = new byte[bString2_temp.length-len+lenOfSuffix];

				for (j = 0; j < bString2_temp.length - len + lenOfSuffix; j++) {
					bString2[j] = bString2_temp[j + len - lenOfSuffix];
					if((int)(bString2[j] & 0xff) == 160)
						bString2[j] = ' ';
				}

				iRet = ms_strncmp(asuffixEvalTable[i].str, bString2, lenOfSuffix); // extracted text to suffix
				if (iRet == 0)	{                                     // match found, then truncate and transfer suffix
					ch = asuffixEvalTable[i].ch;
					len = (char) (len-lenOfSuffix);
					break;
				}
			}
		}

		// ch stays 0 when no suffix matches, and len is then unchanged.
		return new int[]{ch,len};
	}

	/* get numeric value from the beginning of the string  */
	public static int ms_atoui(byte[] str, int offset)
	{
		int sum = 0;

		while (offset < str.length && str[offset] != 0 && str[offset] >= '0' && str[offset] <= '9') {
			sum *= 10;
			sum += str[offset++] - '0';
		}
		return sum;
	}

	// this is the terminating zero compatible strncmp function
	public static int ms_strncmp(byte[] string1, byte[] string2, int count)	{
		int iRet = 0;
		int i;
		boolean isString1Ended;
		boolean isString2Ended;

		// Both the end of an array and a zero byte end a string, and the shorter string sorts
		// first. Bytes are signed, so bytes of 0x80 and above compare below ASCII.
		for (i = 0; i < count; i++) {
			isString1Ended = i == string1.length || string1[i] == 0;
			isString2Ended = i == string2.length || string2[i] == 0;

			if (isString1Ended)	{
				if (!isString2Ended)
					iRet = -1;

				break;
			}

			if (isString2Ended)	{
				if (!isString1Ended)
					iRet = +1;

				break;
			}

			if (string1[i] != string2[i]) {
				iRet = string1[i] - string2[i];
				break;
			}
		}

		return iRet;
	}


	/* Normalize string according to the normalization table */
	public static void normalizeString(byte[] bSrc, byte[] bDest, byte[][] aNormalizationTable)	{
		int       i, j, k;  /* source, destination and table indices */
		int       n;
		byte      ch;

		i = j = 0;
		// Each source byte is lowercased. MS_ToLower turns control bytes 1 to 31 into 0, which
		// ends the string here.
		while (i < bSrc.length && bSrc[i] != 0) {
			ch = MS_ToLower(bSrc[i]);
			if (ch == 0)
				break;
			for (k = 0; k < aNormalizationTable.length;	k++) {
				if (aNormalizationTable[k][0] == ch) {
					// Column 0 is the key and the rest is its replacement. Zero entries are
					// skipped, so rows can be zero-padded. bDest gets no terminator and must be
					// large enough for expanded rows.
					for (n = 1; n < aNormalizationTable[k].length; n++) {
						if (aNormalizationTable[k][n] == 0) {
							continue;
						}
						bDest[j] = aNormalizationTable[k][n];
						j++;
					}
					i++;
					break;
				}
			}

			if (k == aNormalizationTable.length) /* no match for letter in normalization table */		{
				bDest[j] = ch;
				j++;
				i++;
			}
		}
	}


	/* compare two character strings, segmented version of the Oxford American Dictionary compare rule
	 * revision weight compare rule: characters are compared by the highest weight value in each phase
	 * the highest weight value represent the lowest validation
	 */

	/* !! comparision: stop letters allowed */
	private static int oxfordCompareRevWeight(byte[] pbStr1,
			int offset1, int length1,
			byte[] pbStr2, int offset2, int length2,
			int wPhase, StrcmpRecordInterface sri) {
		boolean encoded = (sri.getFlags() & 0x20) == 0x20;

		boolean removeTextInBrackets = ((sri.getFlags() & 1) == 1);

		TCharStream pbStream1 = new TCharStream((TReplacement[]) sri.getReplacePhases().elementAt(wPhase), pbStr1, offset1, length1, encoded, removeTextInBrackets);
		TCharStream pbStream2 = new TCharStream((TReplacement[]) sri.getReplacePhases().elementAt(wPhase), pbStr2, offset2, length2, encoded, removeTextInBrackets);

		char ch1;
		char ch2;
		short[]           pwSegment = (short[]) sri.getWeightPhases().elementAt(wPhase);
		TCharWeightSegment[]           paWeightSegmentTable = sri.getCharWeightSegments();
		int                  dwWeightValue1 = 0;
		int                  dwWeightValue2 = 0;

		do	{
			ch1 = pbStream1.getNextChar();
			ch2 = pbStream2.getNextChar();
			dwWeightValue1 = getCharWeight(pwSegment, paWeightSegmentTable, ch1, dwWeightValue1);
			dwWeightValue2 = getCharWeight(pwSegment, paWeightSegmentTable, ch2, dwWeightValue2);
			if (dwWeightValue1 != dwWeightValue2)
				return (dwWeightValue1 - dwWeightValue2);
		} while (dwWeightValue1 > 0);

		return 0;
	}

	/*return difference between the first different number in array*/
	public static int rawCompare(byte[] p1, byte[] p2)	{
		byte b1 = 0, b2 = 0;
		// Compares at most 50 bytes, and bytes past an array's end count as zero.
		for (int i = 0; i < 50; i++) {
			b1 = p1.length > i ? p1[i] : 0;
			b2 = p2.length > i ? p2[i] : 0;

			if ((b1 == 0 && b2 == 0) || (b1 != b2))
				break;
		}
		return (b1 - b2);
	}

	//removes all the characters from brackets to next closing bracket
	public static void removeTextInBrackets(byte[] aTitleString) {
		boolean InBracket = false;
		// Blanks "(...)" in place, brackets included, so the length is kept. An unclosed bracket
		// blanks to the end of the scan. Bytes 0 to 31 stop the scan, but negative bytes do not.
		for (int i = 0; i < aTitleString.length && (aTitleString[i] >= ' ' || aTitleString[i] < 0); i++) {
			if (InBracket) {
				if (aTitleString[i] == ')')
					InBracket = false;
				aTitleString[i] = ' ';
			} else {
				if (aTitleString[i] == '(') {
					aTitleString[i] = ' ';
					InBracket = true;
				}
			}
		}
	}


	/* compare two character strings, segmented version of the Oxford American Dictionary compare rule
	 * revision weight compare rule: characters are compared by the highest weight value in each phase
	 * the highest weight value represent the lowest validation
	 * 
	 * !! comparision: stop letters allowed
	 */

	/* the given ranges are copied, so the original arrays remain intact */
	public static int strcmp(byte[] buffer1,
			int buffer1pos, int buffer1len,
			byte[] buffer2, int buffer2pos, int buffer2len,
			boolean bCheckSuffixEvalTable,
			StrcmpRecordInterface sri) {
		byte[] buffer1TrimedToHead = new byte[buffer1len];
		System.arraycopy(buffer1,buffer1pos, buffer1TrimedToHead,0, buffer1len);

		byte[] buffer2TrimedToHead = new byte[buffer2len];
		System.arraycopy(buffer2,buffer2pos, buffer2TrimedToHead,0, buffer2len);

		return strcmp_int(buffer1TrimedToHead, buffer2TrimedToHead, bCheckSuffixEvalTable, sri);
	}

	public static int strcmp(byte[] buffer1, byte[] buffer2,
			boolean bCheckSuffixEvalTable,StrcmpRecordInterface sri) {
		byte[] buffer1trimedToLen = new byte[buffer1.length];
		System.arraycopy(buffer1,0, buffer1trimedToLen,0, buffer1trimedToLen.length);

		byte[] buffer2trimedToLen = new byte[buffer2.length];
		System.arraycopy(buffer2,0, buffer2trimedToLen,0, buffer2trimedToLen.length);

		return strcmp_int(buffer1trimedToLen, buffer2trimedToLen, bCheckSuffixEvalTable, sri);
	}

	private static int strcmp_int(byte[] aBufTrimmed1, byte[] aBufTrimmed2,
			boolean bCheckSuffixEvalTable,
			StrcmpRecordInterface sri)
	{
		byte[] abString1;
		byte[] abString2;

		int   dwLength1;
		int   dwLength2;
		int   dwStart1;
		int   dwStart2;
		int   i;                /* loop variable with counter of phase */
		int   iRetVal;          /* return value */
		int   dwMemNr1;         /* Member number 1 */
		int   dwMemNr2;         /* Member number 2 */

		// 0x10: member number stands in front of the string
		if ((sri.getFlags() & 0x10) == 0x10) {
			int[] pdwLenAndMemNr1= new int[2];
			int[] pdwLenAndMemNr2= new int[2];
			abString1 = getLengthAndIndexInFront(aBufTrimmed1, pdwLenAndMemNr1);
			dwLength1 = pdwLenAndMemNr1[0];
			dwMemNr1 = pdwLenAndMemNr1[1];
			abString2 = getLengthAndIndexInFront(aBufTrimmed2, pdwLenAndMemNr2);
			dwLength2 = pdwLenAndMemNr2[0];
			dwMemNr2 = pdwLenAndMemNr2[1];
			// The returned arrays are fresh copies, so both starts are 0.
			dwStart1 = 0;
			dwStart2 = 0;
		}	else {
			abString1 = aBufTrimmed1;
			int[] lenAndMemNr1 = getLenAndIndex(abString1);
			dwLength1 = (char) lenAndMemNr1[0];
			dwMemNr1 = lenAndMemNr1[1];
			abString2 = aBufTrimmed2;
			int[] lenAndMemNr2 = getLenAndIndex(abString2);
			dwLength2 = (char) lenAndMemNr2[0];
			dwMemNr2 = lenAndMemNr2[1];
			dwStart1 = 0;
			dwStart2 = 0;
		}

		IntRef pStart1 = new IntRef(dwStart1);
		IntRef pStart2 = new IntRef(dwStart2);

		// 0x02: two letter check
		if ((sri.getFlags() & 2) == 2) {
			IntRef pLen = new IntRef(dwLength1);
			// A matched letter pair gets member number -1. Parsed member numbers are at least 1,
			// so in strict comparison the pair sorts before an otherwise equal entry.
			if(LetterCheck(abString1, pStart1, pLen, sri)) {
				dwMemNr1 = -1;
			}
			dwLength1 = (int)pLen.value;

			pLen.value = dwLength2;
			if(LetterCheck(abString2, pStart2, pLen, sri)) {
				dwMemNr2 = -1;
			}
			dwLength2 = (int)pLen.value;

		}

		// LetterCheck may have moved the start to the closing letter, and the later steps read
		// from there.
		dwStart1 = (int)pStart1.value;
		dwStart2 = (int)pStart2.value;

		byte char1 = 0, char2 = 0;
		// 0x08: check the suffix evaluate table
		if ((sri.getFlags() & 8) == 8) {
			int[] suffixAndLen1 = getLengthAndSuffix(abString1, dwStart1, dwLength1, sri.getSuffixEvaluateTable());
			char1 = (byte) suffixAndLen1[0];
			dwLength1 = suffixAndLen1[1];
			int[] suffixAndLen2 = getLengthAndSuffix(abString2, dwStart2, dwLength2, sri.getSuffixEvaluateTable());
			char2 = (byte) suffixAndLen2[0];
			dwLength2 = suffixAndLen2[1];
		}

		int nMaxPhase = sri.getNonStrictPhases();

		if (bCheckSuffixEvalTable)
			nMaxPhase = sri.getStrictPhases();

		for (i = 0; i < nMaxPhase; i++) {
			if ((iRetVal = oxfordCompareRevWeight(abString1, dwStart1, dwLength1,
					abString2, dwStart2, dwLength2, i, sri)) != 0)
				return iRetVal;	
		}

		// Only strict comparison breaks ties, first by suffix character and then by member number.
		// Non-strict comparison calls the strings equal once all phases match.
		if (bCheckSuffixEvalTable) {
			if((char1 - char2)!=0) {
				iRetVal = char1 - char2;
			}	else	{
				iRetVal = dwMemNr1 - dwMemNr2;
			}

			return iRetVal;
		}
		return 0;
	}

	public static class TCharStream
	{
		private byte[] buf;
		private int pos;
		private int length;
		private TReplacement[] replacements;
		private int replpos;
		boolean _Encoded;
		boolean m_bRemoveTextInBrackets;

		public TCharStream(TReplacement[] replacements, byte[] buf, int pos,
				int length, boolean encoded, boolean removeTextInBrackets) {
			this.replacements = replacements;
			this.buf = buf;
			this.length = length;
			this._Encoded = encoded;
			this.m_bRemoveTextInBrackets = removeTextInBrackets;
			this.pos = pos;
			replpos = 0;
		}
		public char getNextChar() {
			int n;
			char ch = 0;
			char result = 0;
			char[] temp_ch=new char[1];
			// length is an end position in buf, not a count from the starting pos.
			if (pos < length) {
				if ((n = TCharStream.DecodeChar(buf,pos, temp_ch, _Encoded)) > 0) {
					ch = temp_ch[0];
					// Skips "(...)" with both brackets and goes on with the character after ")".
					// Returns 0 when the range ends inside the brackets or right after them.
					if ((m_bRemoveTextInBrackets) && (ch == '(')) {
						do {
							pos += n;
							if (pos == length)
								return result;
							if ((n = TCharStream.DecodeChar(buf,pos, temp_ch, _Encoded)) > 0)
								ch = temp_ch[0];
							else
								return result;
						} while (ch != ')');
						pos += n;
						if (pos == length)
							return result;
						if ((n = TCharStream.DecodeChar(buf,pos, temp_ch, _Encoded)) > 0)
							ch = temp_ch[0];
						else
							return result;
					}

					// A matched character is emitted as its replacement, one byte per call, while
					// pos stays on the source character and replpos tracks progress. Once the
					// replacement is used up, or is null or empty, the source character is passed
					// over and the next one is read, so an empty replacement deletes the
					// character.
					for (int i = 0; i < replacements.length; i++) {
						if(replacements[i]._Character == ch) {
							if((replacements[i]._Replacement == null) || ((replacements[i]._Replacement.length) <= replpos)) {
								replpos = 0;
								pos += n;
								return getNextChar();
							} else {
								if(replacements[i]._Replacement.length == 0) {
									replpos = 0;
									pos += n;
									return getNextChar();
								} else {
									result = (char) (replacements[i]._Replacement[replpos] & 0xff);
									replpos++;
									return result;
								}
							}
						}
					}
					pos += n;
				} else
					return result;
			}

			return ch;
		}

		static public int DecodeChar(byte[] data, int startPos, char[] character, boolean bEncoded)
		{
			int   iCount = 0;          /* character counter */

			if ( bEncoded && (data[startPos] & 0x80) == 0x80) { /* test high bit */
				// Counts the one bits after the high bit of the lead byte, which is the number of
				// continuation bytes: 110xxxxx gives 1 and 1110xxxx gives 2.
				while (((data[startPos] & (0x40 >> iCount)) != 0)) {
					iCount++;
				}

				/* invalid leading count */
				if (iCount == 0 || iCount > 2) {
					character[0] = MSByteToChar(data[startPos]);
					return 1;
				}

				/* remove leading one bits */
				character[0] = (char) (0x7f >> iCount);
				character[0] &= data[startPos];

				/* invalid following bits */
				for (int i = 1; i <= iCount; i++) {
					if (((data[i + startPos]) & 0xC0) != 0x80)
					{
						character[0] = MSByteToChar(data[startPos]);
						return 1;
					}
					character[0] <<= 6;
					character[0] |= (data[i + startPos] & 0x3f);
				}
				return iCount + 1;
			}
			else
			{
				character[0] = MSByteToChar(data[startPos]);
				iCount = 1;
			}

			return iCount;
		}

		static public char MSByteToChar(byte by)
		{
			// Masking keeps bytes of 0x80 and above in 0..255: 0xE9 gives 0x00E9 rather than
			// 0xFFE9.
			return (char) (by & 0xff);
		}

		static public int MSByteToUnsigned(byte by)
		{
			return by & 0xff;
		}
	}

}
