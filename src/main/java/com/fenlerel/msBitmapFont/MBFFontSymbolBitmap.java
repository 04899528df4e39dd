/*
 * Holds one glyph as a run-length command string and paints it row by row into an
 * MBFCharDrawingInterface. load reads the three spacing values and the command bytes up to and
 * including the 0xFF terminator. draw starts each row _A pixels right of xOffset and decodes each
 * command byte by its range.
 */
package com.fenlerel.msBitmapFont;

import java.io.IOException;
import java.io.InputStream;

public class MBFFontSymbolBitmap
{
	short _A;
	short _B;
	short _C;

	private static final byte END_OF_BITMAP_COMMAND = (byte) 0xFF;
	byte[] _commands;

	MBFFontSymbolBitmap()
	{
	}

	/**
	 * Blends each channel as (fore * alpha + base * (64 - alpha)) >> 6 and masks off the bits the
	 * shift drops into the next channel down; alpha 32 with red 0xFF over 0 gives 0x7F0000.
	 */
	private int calcColor(int alpha, int foreColor, int baseColor)
	{
		// 64 level alpha
		int color;

		color = (((foreColor & 0xFF0000)) * alpha + ((baseColor & 0xFF0000)) * (64 - alpha)) >> 6;
		color &= 0xFF0000;

		color |= (((foreColor & 0x00FF00)) * alpha + ((baseColor & 0x00FF00)) * (64 - alpha)) >> 6;
		color &= 0xFFFF00;

		color |= (((foreColor & 0x0000FF)) * alpha + ((baseColor & 0x0000FF)) * (64 - alpha)) >> 6;
		color &= 0xFFFFFF;

		return color;
	}

	public int charAdvance()
	{
		return _A + _B + _C;
	}

	public void draw(MBFCharDrawingInterface drawCanvas, int xOffset, int yOffset)
	{
		int nibbleData;
		int x = xOffset + _A;

		int baseColor;
		int foreColor = drawCanvas.getTextColor();
		int baseBackColor = drawCanvas.getBackColor();

		// A back color of 0xFFFFFFFF means no fixed background, so each blended pixel reads the
		// canvas color beneath it.
		boolean dynamicBackColor = (baseBackColor == 0xFFFFFFFF);

		for (int command = 0; command < _commands.length; command++)
		{
			nibbleData = _commands[command] & 0xFF;

			// 0x00-0x3F draws one pixel at that alpha, 0x40-0x7F skips 1 to 64 pixels, 0x80-0xC3
			// draws 1 to 68 unblended pixels, and 0xC4 starts the next row. Other values,
			// including the 0xFF terminator, draw nothing.
			if (nibbleData < 0x40)
			{
				// draw pixel
				if (dynamicBackColor)
					baseColor = drawCanvas.getBackColor(x, yOffset);
				else
					baseColor = baseBackColor;

				drawCanvas.putPixel(x, yOffset, calcColor(nibbleData, foreColor, baseColor));
				x++;
			}
			else if (nibbleData < 0x80)
			{
				// advance
				x += (nibbleData - 0x40 + 1);

			}
			else if (nibbleData < 0xC4)
			{
				// string of pixels
				int pixelCount = nibbleData - 0x80 + 1;

				for (int i = 0; i < pixelCount; i++)
				{
					drawCanvas.putPixel(x + i, yOffset, foreColor);
				}

				x += pixelCount;
			}
			else if (nibbleData == 0xC4)
			{
				// new line
				x = xOffset + _A;
				yOffset++;
			}
		}
	}

	void load(InputStream in) throws IOException
	{
		_A = MsBitmapFont.readInt8(in);
		_B = MsBitmapFont.readUInt8(in);
		_C = MsBitmapFont.readInt8(in);

		int commands_count = 0;
		// Holds at most 1000 command bytes, including the terminator.
		byte[] tmpCommands = new byte[1000];
		byte b = MsBitmapFont.readInt8(in);

		for (; b != END_OF_BITMAP_COMMAND; b = MsBitmapFont.readInt8(in))
			tmpCommands[commands_count++] = b;

		tmpCommands[commands_count++] = b;

		_commands = new byte[commands_count];
		System.arraycopy(tmpCommands, 0, _commands, 0, commands_count);
	}
}
