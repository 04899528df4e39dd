/*
 * Lays out and draws one list item: a bullet or a right-aligned number, indented by the depth of
 * enclosing lists, with the child frames stacked below it. The prefix slot is as wide as a bullet
 * plus space, or as a digit template sized for the number. CalcWidths and Reflow reserve one slot
 * per nesting level plus one for the marker. Redraw draws the marker in the last slot, and Reflow
 * places the children after it.
 */
package com.fenlerel.asnView;

import com.fenlerel.IntRef;
import com.fenlerel.debug.DebugUtils;

public class MSVListItemFrame extends MSVFrame
{
	static final String	NUMBER_SUFFIX = ". ";	
	/**
	 * Only measured, never drawn: five zero digits followed by the suffix. Trailing parts of it
	 * set the width of a number slot.
	 */
	static final char[]	MAX_STR_VALUE = { '0', '0', '0', '0', '0', NUMBER_SUFFIX.charAt(0), NUMBER_SUFFIX.charAt(1) };	
	static final char[]	m_szPrefix   = new char[] { '\u2022', ' ' };
	/**
	 * Zero-based position in the list; the number drawn is this plus one.
	 */
	int m_listIndex;

	protected MSVListItemFrame( MSVDocumentNode dramElement )
	{
		super(dramElement);
	}

	public static MSVListItemFrame Create( MSVDocumentNode content )
	{
		return new MSVListItemFrame(content);
	}

	public void CalcWidths( MSVDocViewInternal pView, IntRef pMaxWidth, IntRef pMinWidth )
	{
		super.CalcWidths(pView, pMaxWidth, pMinWidth);
		
		// One prefix slot per enclosing list plus one for the marker; a level-2 item with a 12
		// pixel prefix adds 36 to both bounds.
		long width = (NestingLevel() + 1) * PrefixWidth(pView);
		pMaxWidth.value += width; 
		pMinWidth.value += width;		
	}

	int NestingLevel( )
	{
		// Counts EList nodes from this item's own node up to the root, so an item in a single list
		// has level 1.
		MSVDocumentNode pElement = Content();
		int count = 0;
		while(pElement != null) {
			if(pElement.Type() == MSVDocumentNode.EList)
				count++;
			pElement = pElement.Parent();
		}
		return count;
	}

	int PrefixWidth( MSVDocViewInternal pView )
	{
		MSVStyle lStyle = new MSVStyle();
		GetStyle(lStyle, MSVStyle.EFlgFont | MSVStyle.EFlgListStyle, pView );
		pView.UseFont( lStyle.fontTypeface, lStyle.fontSize, lStyle.fontStyle, lStyle.fontVariant );
		int prefixWidth;
		// For numbers, the template is cut to fit the index: index 5 (shown as 6) measures "00. "
		// from offset 3, index 150 measures "000. ", and index 1000 or more measures the whole
		// template.
		if(lStyle.listStyle == MSVStyle.EDisc)
			prefixWidth = pView.TextWidth(m_szPrefix, 0, m_szPrefix.length);
		else if( m_listIndex < 99)
			prefixWidth = pView.TextWidth(MAX_STR_VALUE, 3, MAX_STR_VALUE.length - 3); 
		else if( m_listIndex < 999)
			prefixWidth = pView.TextWidth(MAX_STR_VALUE, 2, MAX_STR_VALUE.length - 2); 
		else
			prefixWidth = pView.TextWidth(MAX_STR_VALUE, 0, MAX_STR_VALUE.length);
		return prefixWidth; 
	}

	void Redraw( MSVRect page, MSVDocViewInternal pView )
	{
		super.Redraw(page, pView);
		
		MSVStyle lStyle = new MSVStyle();
		GetStyle(lStyle, MSVStyle.EFlgFont | MSVStyle.EFlgListStyle | MSVStyle.EFlgTextColor, pView );
		DebugUtils.Assert((lStyle.mask & MSVStyle.EFlgTextColor) != 0);
		pView.SetTextColor( lStyle.textColor );
		pView.UseFont( lStyle.fontTypeface, lStyle.fontSize, lStyle.fontStyle, lStyle.fontVariant );

		int tlx = clientRectLeft();
		int tly = clientRectTop();

		int prefixWidth = PrefixWidth(pView);
		// Markers are drawn in the slot just before the children, which Reflow places after (level
		// + 1) slots.
		int lineLeftX = tlx + NestingLevel() * prefixWidth;
		// Baseline of the first line: the top plus the font height minus its descent.
		int lineBaseY = tly + (pView.FontHeight() - pView.FontDescent() );
		if(lStyle.listStyle == MSVStyle.EDisc)
			pView.DrawText(m_szPrefix, 0, m_szPrefix.length, lineLeftX, lineBaseY);
		else {
			// Despite the name, this is the one-based item number; with the suffix, index 0 draws
			// as "1. ".
			int len = m_listIndex + 1;
			StringBuffer sb = new StringBuffer(NUMBER_SUFFIX.length() + 5);
			sb.append(len);
			sb.append(NUMBER_SUFFIX);
			char[] szLine = new char[sb.length()];
			sb.getChars(0, szLine.length, szLine, 0);
			// The gap between the slot and the real text moves the number right. For example, "7.
			// " in a slot sized for "00. " shifts by one digit's width.
			int lineWidth = pView.TextWidth(szLine, 0, szLine.length);
			// numbers are right-aligned within the prefix
			lineLeftX +=(prefixWidth - lineWidth);
			pView.DrawText(szLine, 0, szLine.length, lineLeftX, lineBaseY);
		}
	}

	public boolean Reflow( MSVDocViewInternal pView )
	{
		CalcEmCoeff(pView);
		
		IntRef minWidth = new IntRef(0), maxWidth = new IntRef(0);
		CalcWidths(pView, maxWidth, minWidth);
		int offset = (NestingLevel() + 1) * PrefixWidth(pView);
		int width = clientRectWidth();
		// The width is never less than the widest content reported by CalcWidths, minus the extra
		// width CalcExtraWidth accounts for.
		if(width + CalcExtraWidth(pView) < maxWidth.value) {
			width = (int)(maxWidth.value - CalcExtraWidth(pView));
		}
		MSVFrame pChild = FirstChild();
		m_nContentLength = Content( ).ContentLength( );
		int tlx = clientRectLeft();
		int tly = clientRectTop();
		int height = 0;		
		while ( null != pChild )
		{
			// Children stack top to bottom, each indented by the full prefix offset and first
			// given the remaining width; they must reflow in order because each one's top depends
			// on the heights before it.
			pChild.SetPosition( tlx + offset, tly + height );
			pChild.SetSize( width - offset, pChild.getHeight() );
			if ( !pChild.Reflow( pView ) )
				return false;
			height += pChild.getHeight();
			// Set the width
			if( width < pChild.getWidth() + offset)
				width = pChild.getWidth() + offset;
			// The item's content length is its own node's length plus that of every child.
			m_nContentLength += pChild.ContentLength();
			pChild = pChild.NextSibling();
		}
		SetClientWidth( width );
		SetClientHeight( height );
		return true;
	}
	/**
	 * Must be set before Reflow and Redraw, because the index picks the template width and the
	 * number drawn.
	 */
	public void SetItemIndex( int index )
	{
		m_listIndex = index;
	}

}
