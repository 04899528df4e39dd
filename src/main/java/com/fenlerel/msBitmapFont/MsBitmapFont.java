/*
 * Loads a bitmap font holding several pixel sizes of one symbol set, then measures or draws UTF-8
 * text with the size chosen by setSize. The stream is big-endian: a 16-bit symbol count, that many
 * UTF-8 code points, an 8-bit size count, the sizes, then each MBFFont's data. A symbol's glyph
 * index is its position in _symbols, which drawText and textAdvance look up for each character.
 * Symbols that are not found take a 10-pixel box.
 */
package com.fenlerel.msBitmapFont;

import com.fenlerel.StringUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class MsBitmapFont
{
	MBFFont[] _fonts;
	int[] _symbols;
	short[] _sizes;

	protected MsBitmapFont()
	{
	}

	private static int abs(int a)
	{
		if (a < 0)
			return -a;
		return a;
	}

	public static MsBitmapFont createFromStream(InputStream in) throws IOException
	{
		MsBitmapFont res = new MsBitmapFont();
		res.load(in);
		return res;
	}

	private void load(InputStream in) throws IOException
	{
		int symbolCount = readUInt16(in);
		int currentSymbol;
		int currentFont;
		int fontCount;

		_symbols = new int[symbolCount];

		for (currentSymbol = 0; currentSymbol < symbolCount; currentSymbol++)
			_symbols[currentSymbol] = readUtf8Symbol(in);

		// Load sizes
		fontCount = readUInt8(in);
		_sizes = new short[fontCount];

		for (currentFont = 0; currentFont < fontCount; currentFont++)
			_sizes[currentFont] = readUInt8(in);

		// Load symbol bitmaps
		_fonts = new MBFFont[fontCount];

		for (currentFont = 0; currentFont < fontCount; currentFont++)
		{
			_fonts[currentFont] = new MBFFont(_sizes[currentFont]);
			_fonts[currentFont].load(in, symbolCount);
		}
	}

	/**
	 * Returns a signed value and, like the other read helpers, throws EOFException at end of
	 * stream.
	 */
	static byte readInt8(InputStream in) throws IOException
	{
		int res = in.read();

		if (res < 0)
			throw new EOFException();

		return (byte) res;
	}

	static int readUInt16(InputStream in) throws IOException
	{
		int res = in.read();

		if (res < 0)
			throw new EOFException();

		// If the second read hits end of stream, OR-ing in -1 makes res negative, which the next
		// check catches.
		res <<= 8;
		res |= in.read();

		if (res < 0)
			throw new EOFException();

		return res;
	}

	static long readUInt32(InputStream in) throws IOException
	{
		long res = 0;

		for (int i = 0; i < 4; i++)
		{
			res <<= 8;
			// OR-ing in a -1 from end of stream sets every bit of the long, so the check below
			// catches it.
			res |= in.read();

			if (res < 0)
				throw new EOFException();
		}

		return res;
	}

	static short readUInt8(InputStream in) throws IOException
	{
		int res = in.read();

		if (res < 0)
			throw new EOFException();

		return (short) res;
	}

	/**
	 * A lead byte sets how many 0x80-0xBF continuation bytes follow, and each adds six bits: 0xD0
	 * 0x96 gives (0x10 << 6) | 0x16 = 0x416. Continuation bytes out of place, or lead bytes above
	 * 0xF4, throw IOException.
	 */
	static int readUtf8Symbol(InputStream in) throws IOException
	{
		int res = 0;
		int nextBytes = 0;
		do
		{
			int b = in.read();
			if (b < 0)
				throw new EOFException();

			if (b <= 0x7F)
			{
				// one byte symbol
				if (nextBytes > 0)
					throw new IOException("Invalid utf-8 encoding.");

				res = b;

			}
			else if (b <= 0xBF)
			{
				// next byte of a multi-byte symbol
				if (nextBytes == 0)
					throw new IOException("Invalid utf-8 encoding.");

				res <<= 6;
				res |= (b & 0x3F);
				nextBytes--;

			}
			else if (b <= 0xDF)
			{
				// first byte of 2-bytes symbol
				if (nextBytes > 0)
					throw new IOException("Invalid utf-8 encoding.");

				res = (b & 0x1F);
				nextBytes = 1;

			}
			else if (b <= 0xEF)
			{
				// first byte of 3-bytes symbol
				if (nextBytes > 0)
					throw new IOException("Invalid utf-8 encoding.");

				res = (b & 0x0F);
				nextBytes = 2;

			}
			else if (b <= 0xF4)
			{
				// first byte of 4-bytes symbol
				if (nextBytes > 0)
					throw new IOException("Invalid utf-8 encoding.");

				res = (b & 0x07);
				nextBytes = 3;

			}
			else
				throw new IOException("Invalid utf-8 encoding.");

		}
		while (nextBytes != 0);

		return res;
	}

	/**
	 * Takes a symbol index, not a code point; a negative index gives the 10-pixel width of the
	 * missing-symbol box.
	 */
	public int charAdvance(int c)
	{
		if (c < 0)
			return 10;
		else
			return _fonts[_currentSizeIdx].charAdvance(c);
	}

	public void drawText(MBFCharDrawingInterface pen, char[] text, int offset, int length, int penX, int penY)
	{
		int c, cLength;
		int cIdx;

		for (int i = offset; i - offset < length; i += cLength)
		{
			c = StringUtils.GetNextSymbol(text, i);
			cLength = StringUtils.GetNextSymbolLength(text, i);

			cIdx = getSymbolIdx(c);

			// Missing symbol: a red box eight pixels wide and textHeight tall, one pixel in from
			// penX.
			if (cIdx < 0)
			{
				for (int x = 1; x < 9; x++)
					for (int y = 0; y < textHeight(); y++)
						pen.putPixel(penX + x, penY + y, 0xFF0000);
			}
			else
			{
				_fonts[_currentSizeIdx].drawChar(pen, cIdx, penX, penY);
			}
			penX += charAdvance(cIdx);
		}
	}

	/**
	 * Returns the field itself, so a caller that changes it changes later lookups.
	 */
	public int[] getSupportdSymbols()
	{
		return _symbols;
	}

	/**
	 * Linear search returning the first matching index, or -1.
	 */
	public int getSymbolIdx(int symbol)
	{
		int i = 0;

		for (i = 0; (i < _symbols.length) && (_symbols[i] != symbol); i++)
			;

		if (i == _symbols.length)
			return -1;

		return i;
	}

	public boolean hasSymbol(int symbol)
	{
		return getSymbolIdx(symbol) != -1;
	}

	/**
	 * Index into _sizes and _fonts; 0 until setSize picks another.
	 */
	int _currentSizeIdx;

	/**
	 * The scan stops at the first entry farther from size than the best so far, so it finds the
	 * nearest size only when _sizes ascends; ties keep the earlier entry. Sizes 8, 12, 16 with
	 * size 13 give distances 5, 1, 3 and index 1. At least one size must exist.
	 */
	public void setSize(short size)
	{
		int i = 0;
		int t;
		_currentSizeIdx = 0;

		int seek = 0xFFFF;
		do
		{
			t = abs(size - _sizes[i]);
			if (t < seek)
			{
				_currentSizeIdx = i;
				seek = t;
			}

			i++;

		}
		while (t == seek && i < _sizes.length);
	}

	public int textAdvance(char[] text, int offset, int length)
	{
		int advance = 0;
		int c, c_length;
		int cIdx;
		int maxOffset = offset + length;

		for (int i = offset; i < maxOffset;)
		{
			c_length = StringUtils.GetNextSymbolLength(text, i);
			c = -1;
			// A symbol whose encoding runs past offset + length is counted as missing.
			if (i + c_length <= maxOffset)
				c = StringUtils.GetNextSymbol(text, i);
			i += c_length;

			cIdx = getSymbolIdx(c);

			if (cIdx < 0)
			{
				// cannot find char, so we will draw a 'box'
				advance += 10;
			}
			else
				advance += charAdvance(cIdx);
		}

		return advance;
	}

	public int textDescent()
	{
		return _fonts[_currentSizeIdx].textDescent();
	}

	public int textHeight()
	{
		return _fonts[_currentSizeIdx].textHeight();
	}
}
