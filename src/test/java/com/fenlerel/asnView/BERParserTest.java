package com.fenlerel.asnView;

import static org.junit.Assert.*;

import org.junit.Test;

public class BERParserTest {

	/** Header byte of an application tag with the id below 31; 0x20 marks it constructed. */
	static int tag(int id, boolean constructed) {
		return 0x40 | (constructed ? 0x20 : 0) | id;
	}

	@Test
	public void stylesheetIsReadIntoNamedStyles() {
		int sheet = MSVStylesheetLoader.MSVSS_TAG_ID_STYLESHEET;
		// ids of 31 and above take the 0x1F form: the id follows in base-128 bytes
		byte[] name = { 0x5f, (byte) MSVStylesheetLoader.MSVSS_TAG_ID_STYLE_NAME, 2, 'H', 'w' };
		byte[] color = { 0x5f, (byte) MSVStylesheetLoader.MSVSS_TAG_ID_TEXT_COLOR, 3, (byte) 0xff, 0, 0 };
		byte[] size = { 0x5f, (byte) MSVStylesheetLoader.MSVSS_TAG_ID_FONT_SIZE, 1, 2 };
		int styleLen = name.length + color.length + size.length;
		byte[] doc = new byte[3 + 3 + styleLen];
		doc[0] = 0x7f; doc[1] = (byte) sheet; doc[2] = (byte) (3 + styleLen);
		doc[3] = 0x7f; doc[4] = (byte) MSVStylesheetLoader.MSVSS_TAG_ID_STYLE; doc[5] = (byte) styleLen;
		System.arraycopy(name, 0, doc, 6, name.length);
		System.arraycopy(color, 0, doc, 6 + name.length, color.length);
		System.arraycopy(size, 0, doc, 6 + name.length + color.length, size.length);

		MSVStyleSheet styles = new MSVStyleSheet();
		BERParser parser = new BERParser();
		parser.SetDataHandler(new MSVStylesheetLoader(styles));
		assertFalse("a whole document ends the parse", parser.Parse(doc));

		MSVStyle hw = styles.Style("hw");
		assertNotNull(hw);
		assertEquals(0xff0000, hw.textColor);
		assertEquals(2, hw.fontSize);
		assertEquals(0x200 | 0x10, hw.mask);
	}
}
