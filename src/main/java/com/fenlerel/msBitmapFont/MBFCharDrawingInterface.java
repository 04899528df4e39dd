/*
 * The font asks this interface for colours and sets pixels one at a time, so the implementation
 * decides where each pixel lands.
 */
package com.fenlerel.msBitmapFont;

/**
 * Where a bitmap font draws: colours are 0xRRGGBB. A back colour of 0xFFFFFFFF means the
 * background is read from the canvas per pixel through getBackColor(x, y).
 */
public interface MBFCharDrawingInterface
{
	int getTextColor();

	int getBackColor();

	int getBackColor(int x, int y);

	void putPixel(int x, int y, int color);
}
