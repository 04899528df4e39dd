/*
 * Checks the sibling links after inserting between two children, and how font size merges down the
 * chain of styles.
 */
package com.fenlerel.asnView;

import static org.junit.Assert.*;

import org.junit.Test;

public class MSVDocumentNodeTest {
	/**
	 * Sets only fontSize, and sets the mask flag that marks that field as present for
	 * GetMergedStyle.
	 */
	static MSVStyle fontSize(int size) {
		MSVStyle style = new MSVStyle();
		style.fontSize = size;
		style.mask = MSVStyle.EFlgFontSize;
		return style;
	}

	@Test
	public void aSiblingInsertedBeforeAnotherIsLinkedBothWays() {
		MSVDocumentNode body = MSVDocumentNode.Create(MSVDocumentNode.EBody);
		MSVDocumentNode first = body.AppendChild(MSVDocumentNode.EParagraph);
		MSVDocumentNode last = body.AppendChild(MSVDocumentNode.EParagraph);
		// AppendSibling inserts right after first, not at the end of the parent, so last keeps its
		// place as LastChild and now points back to the new node.
		MSVDocumentNode inserted = first.AppendSibling(MSVDocumentNode.EParagraph);
		assertSame(inserted, first.NextSibling());
		assertSame(inserted, last.PrevSibling());
		assertSame(last, body.LastChild());
	}

	@Test
	public void aRelativeFontSizeStepsFromTheInheritedOne() {
		MSVDocumentNode body = MSVDocumentNode.Create(MSVDocumentNode.EBody);
		MSVDocumentNode p = body.AppendChild(MSVDocumentNode.EParagraph);
		p.SetStyle(fontSize(3));
		MSVDocumentNode larger = p.AppendChild(MSVDocumentNode.EInlineFormat);
		larger.SetStyle(fontSize(7));
		MSVStyle merged = new MSVStyle();
		larger.GetMergedStyle(merged, MSVStyle.EFlgFontSize);
		// The inner 7 is taken relative to the paragraph's inherited 3, not as an absolute size,
		// and merges to 4.
		assertEquals(4, merged.fontSize);
	}
}
