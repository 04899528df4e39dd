/*
 * Parses a strcmp record once into tables, then serves them to StringUtil.strcmp through
 * StrcmpRecordInterface, so each Strcmp is one delegated call. The getters return the stored
 * tables without copying, so the comparison code shares them.
 */
package com.fenlerel.msdict.dictionary.v2;

import com.fenlerel.msdict.dictionary.DictionaryCorruptedException;
import com.fenlerel.msdict.dictionary.StrcmpRecordInterface;
import com.fenlerel.msdict.dictionary.StringUtil;
import com.fenlerel.msdict.dictionary.Suffix;
import com.fenlerel.msdict.dictionary.TCharWeightSegment;
import com.fenlerel.msdict.dictionary.TReplacement;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The comparison rule of a dictionary's phrase lists. Without a record it compares character
 * codes. A strict comparison runs the strict phases and then breaks ties by suffix and member
 * number; otherwise only the non-strict phases run.
 *
 * The strcmp record, all numbers big-endian:
 * <pre>
 * "SORTRSCS"                 8-byte id
 * flags                      u16 (see StrcmpRecordInterface)
 * non-strict phases          u8
 * strict phases              u8, the number of phase tables below
 * segment count              u16, then per segment: first char code u16, char count u16
 * per phase:
 *   weights                  u16 per character of all segments, back to back
 *   replacement count        u16, then per replacement: char u16, length u8, bytes
 * suffix count               u16, then per suffix: length u8, bytes, char u8
 * </pre>
 */
public class StrComparatorV2 implements StrcmpRecordInterface {
	/**
	 * Compared against the record's first eight bytes read as ASCII; its length also sets how many
	 * bytes are read.
	 */
	public static final String ID = "SORTRSCS";

	/**
	 * The defaults describe the rule without a record: one phase of each kind, with empty tables.
	 */
	int _flags;
	int _nonStrictPhases = 1;
	int _strictPhases = 1;
	TCharWeightSegment[] _segments = new TCharWeightSegment[0];
	Vector _weightPhases = new Vector();
	Vector _replacePhases = new Vector();
	Suffix[] _suffixes = new Suffix[0];

	/**
	 * The empty weight and replacement tables match the default of one phase, so the phase lists
	 * hold as many entries as the phase counts say.
	 */
	public StrComparatorV2() {
		_weightPhases.addElement(new short[0]);
		_replacePhases.addElement(new TReplacement[0]);
	}

	/**
	 * Reads the fields strictly in record order. A short read, a failing charset name or a wrong
	 * id each become DictionaryCorruptedException, so a partly read record never yields an object.
	 */
	public StrComparatorV2(byte[] record) throws DictionaryCorruptedException {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
			byte[] id = new byte[ID.length()];
			in.readFully(id);
			if (!ID.equals(new String(id, "ASCII")))
				throw new DictionaryCorruptedException();
			_flags = in.readUnsignedShort();
			_nonStrictPhases = in.readUnsignedByte();
			// Only _strictPhases sets how many phase tables follow; the non-strict count is
			// stored, but no tables are read for it.
			_strictPhases = in.readUnsignedByte();
			_segments = new TCharWeightSegment[in.readUnsignedShort()];
			// The total number of characters over all segments; each phase has exactly this many
			// weights. For example, segments (0x41, 26) and (0x61, 26) give 52 weights, or 104
			// bytes per phase.
			int chars = 0;
			for (int i = 0; i < _segments.length; i++) {
				_segments[i] = new TCharWeightSegment();
				_segments[i]._FirstCharCode = in.readUnsignedShort();
				_segments[i]._CharCount = in.readUnsignedShort();
				chars += _segments[i]._CharCount;
			}
			// This constructor does not call the no-argument one, so the vectors start empty and
			// entry i is phase i.
			for (int phase = 0; phase < _strictPhases; phase++) {
				short[] weights = new short[chars];
				for (int i = 0; i < chars; i++)
					weights[i] = in.readShort();
				_weightPhases.addElement(weights);
				TReplacement[] replacements = new TReplacement[in.readUnsignedShort()];
				for (int i = 0; i < replacements.length; i++) {
					replacements[i] = new TReplacement();
					// readChar reads two big-endian bytes as one UTF-16 code unit.
					replacements[i]._Character = in.readChar();
					// The length is a u8, so a replacement holds at most 255 bytes; a length of 0
					// gives an empty array.
					replacements[i]._Replacement = new byte[in.readUnsignedByte()];
					in.readFully(replacements[i]._Replacement);
				}
				_replacePhases.addElement(replacements);
			}
			_suffixes = new Suffix[in.readUnsignedShort()];
			for (int i = 0; i < _suffixes.length; i++) {
				_suffixes[i] = new Suffix();
				_suffixes[i].str = new byte[in.readUnsignedByte()];
				in.readFully(_suffixes[i].str);
				// readByte is signed, so a char byte above 0x7F is stored as a negative value.
				_suffixes[i].ch = in.readByte();
			}
		} catch (IOException e) {
			throw new DictionaryCorruptedException();
		}
	}

	/**
	 * Both arrays are compared whole, with the rule tables taken from this object.
	 */
	public int Strcmp(byte[] s1, byte[] s2, boolean strict) {
		return StringUtil.strcmp(s1, s2, strict, this);
	}

	public int Strcmp(byte[] s1, int off1, int len1, byte[] s2, int off2, int len2, boolean strict) {
		return StringUtil.strcmp(s1, off1, len1, s2, off2, len2, strict, this);
	}

	/**
	 * With ignoreCase, ASCII letters are compared as lower case.
	 */
	public int Strcmp(byte[] s1, byte[] s2, boolean strict, boolean ignoreCase) {
		// Lower-cased copies are compared, so the caller's arrays stay unchanged; without
		// ignoreCase the originals go straight through.
		if (ignoreCase) {
			s1 = toLower(s1);
			s2 = toLower(s2);
		}
		return Strcmp(s1, s2, strict);
	}

	/**
	 * Always allocates a new array of the same length, even when no byte changes.
	 */
	static byte[] toLower(byte[] s) {
		byte[] r = new byte[s.length];
		for (int i = 0; i < s.length; i++)
			r[i] = StringUtil.MS_ToLower(s[i]);
		return r;
	}

	/**
	 * The getters return the stored tables themselves, so changing one alters this comparator.
	 */
	public int getFlags() {
		return _flags;
	}

	public Vector getReplacePhases() {
		return _replacePhases;
	}

	public Vector getWeightPhases() {
		return _weightPhases;
	}

	public TCharWeightSegment[] getCharWeightSegments() {
		return _segments;
	}

	public Suffix[] getSuffixEvaluateTable() {
		return _suffixes;
	}

	public int getNonStrictPhases() {
		return _nonStrictPhases;
	}

	public int getStrictPhases() {
		return _strictPhases;
	}
}
