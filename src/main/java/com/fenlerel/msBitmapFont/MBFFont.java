/*
 * Holds one size of a bitmap font once load has filled it from a stream. Rendering code then asks
 * it for advances and metrics and has it draw symbols through an MBFCharDrawingInterface. Symbols
 * are addressed by index in the font's symbol order. load must run before any other method, or
 * _symbols is still null.
 */
package com.fenlerel.msBitmapFont;

import java.io.IOException;
import java.io.InputStream;

/**
 * One size of a bitmap font. Stream layout: uint8 text height, uint8 descent, then one symbol
 * bitmap per symbol of the font, in the symbol order of MsBitmapFont.
 */
class MBFFont
{
	/**
	 * Stored as a short so the whole 0 to 255 range of a uint8 fits without Java's signed byte.
	 */
	short _height;
	short _descent;
	MBFFontSymbolBitmap[] _symbols;

	MBFFont(short size)
	{
	}

	/**
	 * Reads strictly in stream order: height, descent, then symbolCount bitmaps, each taking its
	 * own bytes before the next starts. The stream holds no symbol count, so it comes from the
	 * caller; a wrong count misaligns every symbol after it.
	 */
	void load(InputStream in, int symbolCount) throws IOException
	{
		_height = MsBitmapFont.readUInt8(in);
		_descent = MsBitmapFont.readUInt8(in);
		_symbols = new MBFFontSymbolBitmap[symbolCount];
		for (int i = 0; i < symbolCount; i++)
		{
			_symbols[i] = new MBFFontSymbolBitmap();
			_symbols[i].load(in);
		}
	}

	/**
	 * symbolIdx must lie from 0 to symbolCount - 1; the only bounds check is the array's own.
	 */
	int charAdvance(int symbolIdx)
	{
		return _symbols[symbolIdx].charAdvance();
	}

	/** Draws the symbol with its top left at x, y. */
	void drawChar(MBFCharDrawingInterface pen, int symbolIdx, int x, int y)
	{
		_symbols[symbolIdx].draw(pen, x, y);
	}

	int textHeight()
	{
		return _height;
	}

	int textDescent()
	{
		return _descent;
	}
}
