/*
 * Builds a two-symbol bitmap font in memory, then checks that MsBitmapFont loads it from a stream,
 * measures text and draws it through a callback. drawText hands each drawn pixel to putPixel,
 * which the test records under an "x,y" key so that single pixels can be checked afterwards.
 */
package com.fenlerel.msBitmapFont;

import static org.junit.Assert.*;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class MsBitmapFontTest {

	/** A font of 'A' and 'é' in sizes 10 and 14, each symbol two pixels wide and two rows high. */
	static byte[] font() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] { 0, 2, 'A', (byte) 0xC3, (byte) 0xA9, 2, 10, 14 });
		// Both size blocks are written the same, so any size the font settles on gives the same
		// metrics and pixels.
		for (int size = 0; size < 2; size++) {
			out.writeBytes(new byte[] { 7, 2 }); // text height, descent
			// 'A': one pixel before, two wide, one after; a run of two, a new row, a half-blended pixel
			out.writeBytes(new byte[] { 1, 2, 1, (byte) 0x81, (byte) 0xC4, 0x20, (byte) 0xFF });
			// 'é': skips one pixel, then a full pixel
			out.writeBytes(new byte[] { 0, 3, 0, 0x40, 0x3F, (byte) 0xFF });
		}
		return out.toByteArray();
	}

	@Test
	public void loadsMeasuresAndDraws() throws Exception {
		MsBitmapFont font = MsBitmapFont.createFromStream(new ByteArrayInputStream(font()));
		// 13 is neither stored size; the checks below rely only on values that both blocks share.
		font.setSize((short) 13);
		assertTrue(font.hasSymbol(0xE9));
		assertFalse(font.hasSymbol('B'));
		assertEquals(7, font.textHeight());
		assertEquals(2, font.textDescent());
		char[] text = "AB\u00E9".toCharArray();
		// 17 is 4 for 'A' (one pixel before, two wide, one after), 10 for the block drawn for the
		// missing 'B' and 3 for 'é'.
		assertEquals(4 + 3 + 10, font.textAdvance(text, 0, 3));

		Map<String, Integer> pixels = new HashMap<>();
		font.drawText(new MBFCharDrawingInterface() {
			public int getTextColor() {
				return 0xFF0000;
			}

			public int getBackColor() {
				return 0x0000FF;
			}

			public int getBackColor(int x, int y) {
				return 0;
			}

			public void putPixel(int x, int y, int color) {
				pixels.put(x + "," + y, color);
			}
		}, text, 0, 3, 100, 50);
		assertEquals(0xFF0000, (int) pixels.get("101,50"));
		assertEquals(0xFF0000, (int) pixels.get("102,50"));
		assertEquals("half text, half back colour", 0x7F007F, (int) pixels.get("101,51"));
		// 'A' starts at x 100 and advances 4, so the block for 'B' begins at 104 and 'é' at 114,
		// where its first pixel is skipped.
		assertEquals("the missing 'B' is a red block", 0xFF0000, (int) pixels.get("105,56"));
		assertEquals("'é' after the block's advance and a skipped pixel", 0xFB0003, (int) pixels.get("115,50"));
		// The skipped pixel is not passed to putPixel, so no colour is recorded at that spot.
		assertNull(pixels.get("114,50"));
	}
}
