/*
 * Lays out a table frame whose children are row frames and whose grandchildren are cell frames.
 * Reflow counts columns as the most cells in any row. For each column it takes the largest minimum
 * and maximum widths of the cells at that index across rows, clamps them to a width budget, and
 * writes the chosen width into every cell of that column before handing over to MSVFrame's own
 * Reflow.
 */
package com.fenlerel.asnView;

import com.fenlerel.IntRef;
import com.fenlerel.debug.DebugUtils;

public class MSVTableFrame extends MSVFrame
{
	MSVTableFrame(MSVDocumentNode pContent)
	{
		super(pContent);
	}

	public static MSVTableFrame Create(MSVDocumentNode pContent)
	{
		return new MSVTableFrame(pContent);
	}

	/**
	 * A row with fewer cells than nColumnNumber + 1 adds nothing. rnMinWidth and rnMaxWidth serve
	 * as scratch for each cell and then receive the maxima; if no row has the column, both end as
	 * 0.
	 */
	void CalcColumnWidths(int nColumnNumber,MSVDocViewInternal pDocView,IntRef rnMinWidth,IntRef rnMaxWidth)
	{
		long nMinWidth = 0, nMaxWidth = 0;
		for (MSVFrame pRow = FirstChild();
			 pRow!=null;
			 pRow = pRow.NextSibling())
		{
			// row frame
			DebugUtils.Assert(MSVDocumentNode.ETableRow == pRow.Content().Type());
			int nColumnNo = 0;
			for (MSVFrame pCell = pRow.FirstChild();
			pCell!=null;
			pCell = pCell.NextSibling())
			{
				// cell frame
				DebugUtils.Assert(MSVDocumentNode.ETableCell == pCell.Content().Type());
				if (nColumnNo != nColumnNumber)
				{
					nColumnNo++;
					continue;
				}
				pCell.CalcWidths(pDocView, rnMinWidth, rnMaxWidth);
				if (rnMinWidth.value > nMinWidth)
				{
					nMinWidth = rnMinWidth.value;
				}
				if (rnMaxWidth.value > nMaxWidth)
				{
					nMaxWidth= rnMaxWidth.value;
				}
				break;
			}
		}
		rnMinWidth.value = nMinWidth;
		rnMaxWidth.value = nMaxWidth;
	}

	int ColumnsCount()
	{
		int nColumnsTotal = 0;
		for (MSVFrame pRow = FirstChild();
			 pRow!=null;
			 pRow = pRow.NextSibling())
		{
			int nColumns = 0;
			for (MSVFrame pCell = pRow.FirstChild();
			pCell!=null;
			pCell = pCell.NextSibling())
			nColumns++;
			if (nColumnsTotal < nColumns)
				nColumnsTotal = nColumns;
		}
		return nColumnsTotal;
	}

	@Override
	public boolean Reflow(MSVDocViewInternal pDocView) 
	{
		CalcEmCoeff(pDocView);
		int nColumns = ColumnsCount();
		int nClientWidth = clientRectWidth();

		// With more than one column, each column may take at most two thirds of the client width.
		if (nColumns > 1)
			nClientWidth = nClientWidth * 2 / 3;

		IntRef nColumnWidth = new IntRef(),nColumnMax=new IntRef();
		// Example with client width 600 and three columns, so a budget of 400: min 150 and max 500
		// give 400; min 450 and max 900 clamp the min to 400 and give 400; min 50 and max 120 give
		// 120.
		for (int i = 0; i < nColumns; i++)
		{
			CalcColumnWidths(i, pDocView, nColumnWidth, nColumnMax);
			if ((int)nColumnWidth.value > nClientWidth)
				nColumnWidth.value = nClientWidth;
			int nWidth;
			if (nColumnMax.value < nClientWidth)
				nWidth = (int)nColumnMax.value;
			else
				nWidth = nClientWidth;
			if (nWidth < nColumnWidth.value)
				nWidth = (int)nColumnWidth.value;
			SetColumnWidth(i, nWidth);
		}
		SetClientWidth(0);

		return super.Reflow(pDocView);
	}

	/**
	 * Keeps each cell's height; rows with fewer cells than nColumnNumber + 1 are left untouched.
	 */
	void SetColumnWidth(int nColumnNumber, int nWidth)
	{
		for (MSVFrame pRow = FirstChild();pRow!=null;pRow = pRow.NextSibling())
		{
			int nColumnNo = 0;
			for (MSVFrame pCell = pRow.FirstChild();pCell!=null;
			pCell = pCell.NextSibling())
			{
				DebugUtils.Assert(MSVDocumentNode.ETableCell == pCell.Content().Type());
				if (nColumnNo == nColumnNumber)
				{
					pCell.SetSize(nWidth, pCell.getHeight());
					break;
				}
				nColumnNo++;
			}
		}
	}
}
