/*
 * Lays out one table row by placing its cells side by side. CalcWidths reports the row's extra
 * width plus the sum of every cell's minimum and maximum widths. Reflow places the cells left to
 * right, or from the last cell for right-to-left text, sets the row size from the total width and
 * the tallest cell, then stretches every cell to that height.
 */
package com.fenlerel.asnView;

import com.fenlerel.IntRef;

public class MSVTableRowFrame extends MSVFrame
{
	MSVTableRowFrame(MSVDocumentNode pContent)
	{
		super(pContent);
	}
	public static MSVTableRowFrame Create(MSVDocumentNode pContent)
	{
		return new MSVTableRowFrame(pContent);
	}

	@Override
	public void CalcWidths(MSVDocViewInternal pDocView,
						   IntRef rnMinWidth,IntRef rnMaxWidth)

	{
		// The row's extra width is the base, and each cell's widths are added to it: extra 10 with
		// cell minimums 100 and 80 gives a minimum of 190.
		rnMinWidth.value = CalcExtraWidth(pDocView);
		rnMaxWidth.value = rnMinWidth.value;

		IntRef nRnMinWidth=new IntRef();
		IntRef nRnMaxWidth=new IntRef();

		for (MSVFrame pChld = m_pFirstChild;pChld != null;pChld = pChld.NextSibling())
		{
			pChld.CalcWidths(pDocView, nRnMinWidth, nRnMaxWidth);
			rnMinWidth.value += nRnMinWidth.value;
			rnMaxWidth.value += nRnMaxWidth.value;
		}
	}

	@Override
	public boolean Reflow(MSVDocViewInternal pDocView)
	{
		CalcEmCoeff(pDocView);

		MSVFrame pChild;
		int nOffset = 0;
		int nHeight = 0;

		int nX = m_tlx;
		int nY = m_tly;

		MSVStyle style=new MSVStyle();

		GetStyle(style, MSVStyle.EFlgDirection,pDocView);
		// right-to-left rows lay out the cells starting from the last one
		if (style.direction == MSVStyle.ERightToLeft)
		{
			for (pChild = m_pLastChild;pChild!=null;pChild = pChild.PrevSibling())
			{
				pChild.SetPosition(nX + nOffset, nY);
				// A cell that fails to reflow stops the row at once with false, so the row's
				// client size and content length are not updated.
				if (!pChild.Reflow(pDocView))
				{
					return false;
				}
				nOffset += pChild.getWidth();
				if (nHeight < pChild.getHeight())
					nHeight = pChild.getHeight();
			}
		}
		else
		{
			for (pChild = m_pFirstChild;pChild!=null;pChild = pChild.NextSibling())
			{
				pChild.SetPosition(nX + nOffset, nY);
				if (!pChild.Reflow(pDocView))
				{
					return false;
				}
				nOffset += pChild.getWidth();
				if (nHeight < pChild.getHeight())
					nHeight = pChild.getHeight();
			}
		}
		SetClientWidth(nOffset);
		SetClientHeight(nHeight);
		// Content length is the row's own length plus that of each cell, summed in the pass below.
		m_nContentLength = Content().ContentLength();
		// This second pass is needed because the row height is only known once every cell has
		// reflowed; it gives all cells the same height.
		for (pChild = m_pFirstChild;pChild!=null;pChild = pChild.NextSibling())
		{
			pChild.SetSize(pChild.getWidth(), nHeight);
			m_nContentLength += pChild.ContentLength();
		}
		return true;
	}
}
