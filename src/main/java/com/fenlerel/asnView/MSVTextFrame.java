package com.fenlerel.asnView;

import com.fenlerel.IntRef;
import com.fenlerel.asnView.tfutils.TextFrameLayout;
import com.fenlerel.asnView.tfutils.TextIterator;
import com.fenlerel.debug.DebugUtils;

import java.util.Vector;

/*
* MSVTextFrame
*
* Contains drawable plain text 
*/
public class MSVTextFrame extends MSVFrame {

	boolean m_bBidi = false;

	public Vector m_pLines;	// lines of text

	public static class TLine {
		public int nWidth;		// line length in pixels
		public int nCharCount;  // line length in chars
		public int nHeight;		// line height, in pixels
		public int nBaselineOffset;	// offset of the baseline from the top of the line
		
		public void Set(TLine pAnother) {
			nHeight = pAnother.nHeight;
			nWidth = pAnother.nWidth;
			nCharCount = pAnother.nCharCount;
			nBaselineOffset = pAnother.nBaselineOffset;
		}
	};

	MSVTextFrame(MSVDocumentNode pNode) {
		super(pNode);
	}

	public static MSVTextFrame Create(MSVDocumentNode pNode) {
		return new MSVTextFrame(pNode);
	}

	@Override
	public void FreeMSVFrame() {
	}

	@Override
	public int LineCount() {
		// m_pLines stays null until the first Reflow.
		return m_pLines == null ? 0 : m_pLines.size();
	}

	@Override
	public int LineLength(int line) {
		DebugUtils.Assert(line<LineCount());
		TLine pLine = (TLine)m_pLines.elementAt(line);
		return pLine.nCharCount;
	}

	@Override
	public int LineHeight(int line) {
		DebugUtils.Assert(line<LineCount());
		TLine pLine = (TLine)m_pLines.elementAt(line);
		return pLine.nHeight;
	}

	@Override
	public MSVFrame GetFrameByOffset(int nContentOffset, IntRef nOffsetWithinFrame) {
		// A text frame maps an offset to itself unchanged.
		DebugUtils.Assert(nContentOffset<=ContentLength());
		nOffsetWithinFrame.value = nContentOffset;
		return this;
	}

	/**
	 * Returns the index where the next word starts, or -1 when no break follows nOffset. A space
	 * ends the word after itself. A colon or ideographic comma ends it before the next character
	 * that is not one of these. Example: from 0, "ab cd" gives 3, "a:b" gives 2 and "a: b" gives
	 * 3.
	 */
	int NextWord(char[] pText, int nOffset) {
		int nLen = pText.length;
		boolean bColonDetected = false;
		for(int i = nOffset; i < nLen; i++){
			switch (pText[i]) {
				case 0x3001:	/* ideographic comma */
				case ':':
					bColonDetected = true;
					continue;
				case ' ':		/* whitespace */
					return i + 1;
				default:
					if(bColonDetected){
						return i;
					}
				break;
			}
		}
		return -1;
	}

	/**
	 * Adds up to nMax chars from nOffset to pLine, updates its width and char count, and returns
	 * how many were taken. Text that fits within nMaxWidth is taken whole. Otherwise characters
	 * are measured one at a time and the run stops at the first that would reach nMaxWidth, so the
	 * result may be 0.
	 */
	int AppendToLine(MSVDocViewInternal pDocView, char[] pText, int nOffset, int nMax, TLine pLine, int nMaxWidth) {
		// if the whole text fits => append it
		int nAddWidth = pDocView.TextWidth(pText, nOffset, nMax);

		if(pLine.nWidth + nAddWidth > nMaxWidth) {
			// text doesn't fit, add it character by character
	
			int nWidth = pLine.nWidth;
			int nIdx = nOffset, nCount = 0;;
			for(; nIdx != nOffset + nMax; nIdx++) {
	 
				int nTmpWidth;
				// A code unit in the surrogate range is measured and counted together with the
				// following unit.
				if(nIdx + 1 < nOffset + nMax && pText[nIdx] >= 0xD800 && pText[nIdx] <= 0xDFFF) {
					nCount = 2;
				}
				else {
					nCount = 1;
				}
				nTmpWidth = pDocView.TextWidth(pText, nIdx, nCount);
				if(nWidth + nTmpWidth >= nMaxWidth) {
					break;
				}
				nWidth += nTmpWidth;
				pLine.nCharCount += nCount;
				nIdx += nCount - 1;
			}
	
			pLine.nWidth = nWidth;
			return nIdx - nOffset;
		}
		else {
			pLine.nWidth += nAddWidth;
			pLine.nCharCount += nMax;
			return nMax;
		}
	}

	@Override
	public boolean Reflow(MSVDocViewInternal pDocView) {
		
		CalcEmCoeff(pDocView);
		int nFirstIndent = 0, nIndent = 0;
		
		if(m_pLines != null)
			m_pLines.removeAllElements();
		else
			m_pLines = new Vector();
		
		m_nContentLength = 0;
		TLine line=new TLine(), lastSuccessfullyAddedLine=new TLine();

		// if line spacing = normal, single space
		int lineSpacing = MSVStyle.ESingleSpacing;
		boolean leftToRight = true;
		
		MSVStyle pStyle = new MSVStyle();
		
		MSVDocumentNode pNode = m_pDocumentNode, pEnd = EndDocNode();
		GetStyle(pNode, pStyle, MSVStyle.EFlgIndent | MSVStyle.EFlgLineSpacing, pDocView);
		
		if((pStyle.mask & MSVStyle.EFlgIndent) != 0) {
			nIndent = nFirstIndent = EmToPix(pStyle.indent);
		}
		
		if((pStyle.mask & MSVStyle.EFlgLineSpacing) != 0)
			lineSpacing = pStyle.lineSpacing;

		// Only ERightToLeft is right-to-left; any other value counts as left-to-right.
		leftToRight = MSVStyle.ERightToLeft != pStyle.direction;
		int nWidth = clientRectWidth();

		MSVDocumentNode pNext;
		for(; pNode != null; pNode = pNext) {

			m_nContentLength += pNode.ContentLength();

			if(pNode.ContentLength()!=0){

				// Here we modify line height, if we have some arcane
				// text offset.

				int nDocNodeOffset = TextFrameLayout.CalcVOffset(pNode, pDocView);
				pStyle.Empty();
				GetStyle(pNode, pStyle, MSVStyle.EFlgFont, pDocView);
				pDocView.UseFont(pStyle.fontTypeface, pStyle.fontSize,
						pStyle.fontStyle, pStyle.fontVariant);

				int nFontDescent = pDocView.FontDescent();
				int nFontAscent = pDocView.FontHeight() - pDocView.FontDescent();
				int nFontHeight = nFontDescent;
				
				// A positive node offset takes height from above the baseline and adds it below.
				// Example: ascent 12, descent 3 and offset 4 give 8 above and 7 below.
				nFontAscent -= nDocNodeOffset;
				nFontHeight += nDocNodeOffset;
				
				// Line height is kept as the baseline offset plus the deepest part below it.
				// Raising the baseline grows the height by the same amount, so the part below is
				// preserved.
				if(nFontAscent>0 && nFontAscent>line.nBaselineOffset) {
					line.nHeight -= line.nBaselineOffset;
					line.nHeight += nFontAscent;
					line.nBaselineOffset = nFontAscent;
				}
				
				if(nFontHeight>0 && nFontHeight > line.nHeight - line.nBaselineOffset) {
					DebugUtils.Assert(line.nHeight>=line.nBaselineOffset);
					line.nHeight = line.nBaselineOffset + nFontHeight;
				}
			}
			
			pNext = NextDocNode(pNode,pEnd);

			// check for <br>
			if(pNode.Type()==MSVDocumentNode.ELineBreak) {
				line.nCharCount+=pNode.ContentLength();
				m_pLines.addElement(line);
				
				line = new TLine();
				line.nCharCount = 0;
				line.nWidth = 0;
				line.nHeight = pDocView.FontHeight();
				line.nBaselineOffset = pDocView.FontHeight()-pDocView.FontDescent();
				
				// Clearing the snapshot keeps text placed before the break from being committed a
				// second time.
				lastSuccessfullyAddedLine.nCharCount=0;
				lastSuccessfullyAddedLine.nWidth=0;
			} else {
				MSVFrame pFrame = FrameByNode(pNode); 
				// A child frame for this node marks an embedded object. It is sized to the client
				// area and reflowed before being placed like a word.
				if(pFrame !=null){	// node is an object. Measure it.
					DebugUtils.Assert(pNode.Type()==MSVDocumentNode.EImage);
					pFrame = FrameByNode(pNode);
					pFrame.SetSize(clientRectWidth(), clientRectHeight());
					
					// Propagate Reflow to the child object
					if(!pFrame.Reflow(pDocView))
						return false;
					
					// If currently placed line is not empty, and all 
					// the word doesn't fit in (disregarding possible trailing space), 
					// put it to the next line.

					if(line.nCharCount != 0 ) {
						if(line.nWidth + pFrame.getWidth() > nWidth-nIndent) {
							// The object wraps only when the line already holds something, so an
							// object wider than the frame still lands on an empty line.
							lastSuccessfullyAddedLine.Set(line);
							m_pLines.addElement(lastSuccessfullyAddedLine);
							
							lastSuccessfullyAddedLine = new TLine();
							line.nCharCount = 0;
							line.nWidth = 0;
							line.nHeight = pDocView.FontHeight();
							line.nBaselineOffset = pDocView.FontHeight() - pDocView.FontDescent();
						}
					}

					// The object stands on the baseline, so a taller object raises the baseline to
					// its height and the line grows by the difference.
					if(pFrame.getHeight() > line.nBaselineOffset) {
						line.nHeight = line.nHeight - line.nBaselineOffset;
						line.nHeight+= pFrame.getHeight();
						line.nBaselineOffset = pFrame.getHeight();
						
					}

					line.nCharCount+=pNode.ContentLength();
					line.nWidth+=pFrame.getWidth();

					lastSuccessfullyAddedLine.Set(line);
				} else { // pNode isn't <br> and contains text,
		
					char[] pText = pNode.Text();
					// if node has text to reflow
					if(pNode.Type() == MSVDocumentNode.EText &&
						pText != null) {

						// reflow the contents
						int nOffset = 0;
						int nTextLen = pText.length;
						int nWhite = 0;

						CheckForDirectionSwitch(leftToRight, pText, 0, nTextLen);

						do  {
							nWhite = NextWord(pText,nOffset);
							// Word length includes the trailing space, or the colon run that ends
							// the word. With no break left, it runs to the end of the node.
							int nWordLen = (nWhite != -1) ? (nWhite-nOffset) : (nTextLen-nOffset);
			  
							// if the whole subnode fits into current line => append it
							int nApp = AppendToLine(pDocView, pText, nOffset, nWordLen, line, nWidth - nIndent);
			  
							if(nApp == nWordLen) {	// whole word fits into the line
								
								// A snapshot is taken only at a word break. Text that ends the
								// node without a break is appended, but can still move to the next
								// line if a later word overflows.
								if(nWhite != -1) { // there's whitespace after => seems to fit...
									lastSuccessfullyAddedLine.Set(line);
									nOffset=nWhite;
								} else {	// end of the node completely fits into the line
									nOffset=nTextLen;
								}
								  
							} else { // text doesn't fit into line as it is now

								// if current line is still empty => add nCount and move to the next one
								if(lastSuccessfullyAddedLine.nCharCount == 0) {
									// text exceeds frame width => skip the word; 
									if(line.nCharCount == 0) {
										
										// Line is empty, no word fits into it. 
										// Add at least one character.
										nApp=AppendToLine(pDocView, pText, nOffset, 1, line, 
													pDocView.TextWidth(pText, nOffset, 1));
									} 
									
									// make lastsuccess be actual
									lastSuccessfullyAddedLine.Set(line);
								}
								
								// When nothing fit since the last break, the branch above first
								// forces one character onto an empty line. Its width limit equals
								// that character's own width, so AppendToLine takes it whole and
								// the loop always advances.
								m_pLines.addElement(lastSuccessfullyAddedLine);
								// The committed snapshot holds everything up to the last word
								// break. Subtracting it leaves in line only the part of the
								// overflowing word already appended. Example: 10 chars and 80 px
								// at the break, plus 3 chars and 20 px of the next word, leaves 3
								// chars and 20 px.
								line.nCharCount -= lastSuccessfullyAddedLine.nCharCount;
								line.nWidth -= lastSuccessfullyAddedLine.nWidth;
								// A fresh snapshot object is required because the previous one is
								// now stored in m_pLines and must not be changed.
								lastSuccessfullyAddedLine = new TLine();

								// throw out word's beginning
								nOffset+=nApp;
								// The indent applies only to the first line; every wrapped line
								// gets the full width.
								nIndent=0;
							}
			  
							// proceed with another word
						} while(nOffset < nTextLen);

					} else {
						line.nCharCount += pNode.ContentLength();
					}	// end reflow node
				}
			}
		} // for nodes
	
		// The last line is kept if it holds characters or got a height from a font.
		if(line.nCharCount!=0 || line.nHeight!=0)
			m_pLines.addElement(line);
		
		int reflowWidth = this.clientRectWidth();

		// update line height according to lineSpacing 
		int reflowHeight = 0;
		for(int i=0; i < m_pLines.size(); i++){
			line = (TLine)m_pLines.elementAt(i);
			switch(lineSpacing) {
				case MSVStyle.ELineAndAHalf:	// one and a half
					// One and a half adds half the height, rounded down (20 px becomes 30, 21
					// becomes 31); double spacing doubles it.
					line.nHeight += line.nHeight>>1;
					break;
				case MSVStyle.EDoubleSpacing:	// double
					line.nHeight<<=1;
					break;
				default: 
					break;
			}
			reflowHeight += line.nHeight;
			
			// The frame width is the widest line but never less than the current client width.
			// Only the first line counts the first-line indent.
			reflowWidth = (line.nWidth + nFirstIndent) > reflowWidth ? 
															(line.nWidth + nFirstIndent) : reflowWidth;	
			nFirstIndent = 0;
		}

		// set new width and height
		SetClientWidth(reflowWidth);
		SetClientHeight(reflowHeight);
	
		// get objects to lay their contents
		MSVFrame pObject = FirstChild();
		// Objects are positioned only after all line heights are final, since their y comes from
		// the line layout.
		if(pObject != null){
			
			ObjectLayout objectLayout = new ObjectLayout(this);
			TextFrameLayout textLayout = new TextFrameLayout(this, pDocView, objectLayout, !m_bBidi);
			objectLayout.SetIterator(textLayout.Iterator());
			
			textLayout.LayoutLines(0, m_pLines.size()); 
		}

		return true;
	}

	@Override
	public void CalcWidths(MSVDocViewInternal pDocView, IntRef pnMin, IntRef pnMax) {

		// Adds to pnMin the widest single word and to pnMax the width of all words on one line.
		// Example: words of 20 and 30 px add 30 to pnMin and 50 to pnMax.
		CalcEmCoeff(pDocView); 
		super.CalcWidths(pDocView, pnMin, pnMax);
		
		int nCurrentMax = 0;
		
		int nMax=0, nMin=0, nOffset = 0;
		
		char[] pText = null;

		MSVDocumentNode pNode = m_pDocumentNode, pEnd = EndDocNode();

		MSVStyle pStyle = new MSVStyle();
		GetStyle(pNode, pStyle, MSVStyle.EFlgIndent, pDocView);
		
		if((pStyle.mask & MSVStyle.EFlgIndent) != 0 && pStyle.indent > 0 ) {
			int nIndent=EmToPix(pStyle.indent);
			// The indent is a floor for the widest word and is also added to the total.
			nMin = nMax = nIndent;
		}
		
		while(pNode != null) {

			if(pNode.Type() == MSVDocumentNode.EText) {
				pStyle.Empty();
				GetStyle(pNode, pStyle, MSVStyle.EFlgFont, pDocView);
				pDocView.UseFont(pStyle.fontTypeface, pStyle.fontSize,
						pStyle.fontStyle, pStyle.fontVariant);

				pText = pNode.Text();
				nOffset = 0;
				
				int nLen = pNode.ContentLength();
				// A word not ended by a break inside this node stays in nCurrentMax and continues
				// into following nodes.
				while(nLen != 0) {
					int nWhite = NextWord(pText, nOffset);

					if(nWhite == -1) {
						nCurrentMax += pDocView.TextWidth(pText, nOffset, nLen);
						break;
					}

					nCurrentMax += pDocView.TextWidth(pText, nOffset, nWhite - nOffset);

					if(nMax < nCurrentMax)
						nMax = nCurrentMax;
					
					nMin += nCurrentMax;
					nLen -= nWhite - nOffset;
					nOffset=nWhite;
					
					nCurrentMax=0;
				}
			}
			else {
				// Only nodes reporting a word break close the current word; other non-text nodes
				// leave it open.
				if(pNode.IsWordBreak()) {
					if(nMax < nCurrentMax)
						nMax = nCurrentMax;
					
					nMin += nCurrentMax;
					nCurrentMax = 0;
				}
			}
			pNode = NextDocNode(pNode, pEnd);
		}
		if(nMax < nCurrentMax) {
			nMax = nCurrentMax;
		}
		
		nMin += nCurrentMax;

		pnMin.value += nMax;
		pnMax.value += nMin;
	}

	@Override
	void Redraw(MSVRect prcUpdate, MSVDocViewInternal pDocView) {
		
		/** call the parent's method */
		if(Content() != null && Content().Type() == MSVDocumentNode.EParagraph)
			super.Redraw(prcUpdate, pDocView);

		super.Redraw(prcUpdate,pDocView);
		
		if(LineCount() == 0)
			return;

		int nSelStart,nSelLength;
		{
			IntRef pStart = new IntRef();
			IntRef pEnd = new IntRef();
			// Both values are ContentLength when there is no selection, giving a length of 0.
			Selection(pDocView, pStart, pEnd);
			nSelStart = (int)pStart.value;
			nSelLength = (int)pEnd.value - nSelStart;
		}
		
		MSVDocumentNode pRootNode = Content();
		if(pRootNode.Type()!=MSVDocumentNode.EParagraph)
			pRootNode = pRootNode.Parent();
		TextDrawer pTextDrawer = new TextDrawer(nSelStart, nSelLength, pDocView, pRootNode);
		TextFrameLayout textLayout = new TextFrameLayout(this,  pDocView, pTextDrawer, !m_bBidi);
		pTextDrawer.SetIterator(textLayout.Iterator());

		int nYOffset = clientRectTop();
		
		int i = 0, nIdx=0;
		// Skips lines whose bottom is at or above the top of the update rectangle.
		for(; i < LineCount(); i++){
			TLine pLine = (TLine)m_pLines.elementAt(i);
			if((nYOffset+pLine.nHeight)>prcUpdate.tly)
				break;
			nYOffset += pLine.nHeight;
		}
		
		// Counts the lines to draw, including the one that reaches the bottom of the update
		// rectangle.
		for(; i+nIdx < LineCount(); nIdx++){
			TLine pLine = (TLine)m_pLines.elementAt(i+nIdx);
			nYOffset += pLine.nHeight;
			if(nYOffset>=prcUpdate.bry){
				nIdx++;
				break;
			}
		}
		
		if(i < LineCount()) {
			textLayout.LayoutLines(i, nIdx);
		}
	}

	void SetLastNode(MSVDocumentNode pNode) {
	}
	
	// Gets the selection start and end relative to the frame.
	// Both are set to ContentLength() if there is no selection
	// or the selection ends before the frame.
	void Selection(MSVDocViewInternal pDocView, IntRef nOffset, IntRef nLen) {

		if(!pDocView.hasSelection()) {
			nOffset.value = ContentLength();	
			nLen.value = ContentLength();	
			return;
		}

		// From here nLen holds the selection end, not its length.
		nOffset.value = pDocView.selectionStart();
		nLen.value = pDocView.selectionEnd();
		
		int nDocOffset = 0;
		MSVFrame pFrame = this;
		
		// Builds this frame's document offset from earlier siblings and from nodes ahead of each
		// ancestor's content in its parent's flow. It gives up as soon as the sum passes the
		// selection end.
		while (true) {
			if(pFrame.PrevSibling()!=null) {
				pFrame = pFrame.PrevSibling();
				nDocOffset += pFrame.ContentLength();
				if(nDocOffset > nLen.value){
					nOffset.value = ContentLength();
					nLen.value = ContentLength();
					return;
				}
				continue;
			}

			if(pFrame.Parent()!=null) {
				MSVDocumentNode pNode = pFrame.Parent().Content();
				boolean bFound = false;
				do {
					if(pNode == pFrame.Content()) {
						bFound = true;
						break;
					}
					nDocOffset+=pNode.ContentLength();
					pNode = pNode.NextInFlow();
				} while(nDocOffset <= nLen.value);
				
				if(!bFound) {
					nOffset.value = ContentLength();
					nLen.value = ContentLength();
					return;
				}
			}
			
			if((pFrame=pFrame.Parent())!=null) 
				continue;
			
			// The start is clamped to 0 when the selection began before this frame.
			if(nDocOffset<nOffset.value)
				nOffset.value-=nDocOffset;
			else
				nOffset.value=0;
			
			nLen.value -= nDocOffset;
			break;
		}	
	}
	
	@Override
	public MSVFrame ContentOffsetFromPoint(MSVDocViewInternal pDocView, int ptX, int ptY,
												ContentOffsetFromPointResult result, boolean bStrict) {	
			// Resolution strategy:
			// 
			// First, decide on which lines the point
			// is located. This could be done quickly by
			// adding line heights and comparing the total height
			// to the bottom of the line set
			//
			// Then, call ITextLayout to find a character 
			// which located after that point.
			//
			// We use TextIterator to iterate all the characters.
			{
				// first check margins
				if(bStrict){
					if(ptX<clientRectLeft() || ptX>(clientRectLeft()+clientRectWidth()))
						return null;
					if(ptY<clientRectTop() || ptY>(clientRectTop() + clientRectHeight()))
						return null;
				}
				
				MSVFrame pChildFrame = FirstChild();
				for(; pChildFrame != null; pChildFrame = pChildFrame.NextSibling()) {
		
					// Child objects are tested before the text, so a point on an object resolves
					// inside it.
					if(!pChildFrame.IsInRect(ptX, ptY)) 
						continue;

					// Another object => propagate the watch further
					return pChildFrame.ContentOffsetFromPoint(pDocView, ptX, ptY, result, bStrict);
				}

				if(LineCount()==0) {
					DebugUtils.Assert(ContentLength()==0);
					result.content = Content(); 
					result.offset = 0;
				}
				else {

					// find a line
					int nLine = 0;

					// This loop runs only once. A point below the frame picks the last line;
					// otherwise it picks the first line whose bottom reaches ptY.
					for(; nLine < LineCount(); nLine++) {
						if((clientRectTop()+clientRectHeight())<ptY)
							nLine = LineCount()-1;
						else {
							int nHeight = clientRectTop();
							for(; nLine < LineCount(); nLine++){
								TLine tLine = (TLine)m_pLines.elementAt(nLine);
								nHeight += tLine.nHeight;

								if(nHeight >= ptY)
									break;
							}
						}
						break;
					}

					// iterate all the characters in the line
					// using callback mechanism
					// invoke reflow on that particular line
					OffsetPeeker pOffsetPeeker = 
						new OffsetPeeker(pDocView, ptX, ptY, bStrict);

					TextFrameLayout textLayout =
						new TextFrameLayout(
							this, pDocView, pOffsetPeeker, !m_bBidi);

					pOffsetPeeker.SetIterator(textLayout.Iterator());
					
					textLayout.LayoutLines(nLine,1);
			
					if(pOffsetPeeker.GetResult()) {
						result.content = pOffsetPeeker.Content();
						result.offset = pOffsetPeeker.ContentOffset();
					}
					else {
			
						if(bStrict)
							return null;
					
						TextIterator pIterator = new TextIterator();
						pIterator.Init(Content(), null);			

						int i = 0;	//line index.
					
						for(; i <= nLine; i++) { 
							pIterator.MoveForward(LineLength(i));
						}
						result.content = pIterator.Content();
						result.offset = pIterator.ContentOffset();
					}
				}	
			}
			return this;									
	}

	
	@Override
	public MSVPoint GetPointFromOffset(MSVDocViewInternal pDocView, int nOffset) {
	{
		// An offset at or past the end maps to the bottom-right corner of the client rectangle.
		MSVPoint result = new MSVPoint(clientRectLeft()+clientRectWidth(), 
										clientRectTop() + clientRectHeight());

		// for end offset
		 if(nOffset>=ContentLength())
			 return result;
		 
		PointPeeker pPointPeeker = new PointPeeker(nOffset, pDocView);
		
		TextFrameLayout textLayout = 
			new TextFrameLayout(this, pDocView, pPointPeeker, !m_bBidi);

		pPointPeeker.SetIterator(textLayout.Iterator());
		
		// a simple linear search for line
		for(int i=0; i<LineCount(); i++){
				TLine pLine = (TLine) m_pLines.elementAt(i);

				// nOffset is reduced line by line until it falls inside a line, and only that line
				// is laid out.
				if(pLine.nCharCount > nOffset) {
					textLayout.LayoutLines(i, 1);
					pPointPeeker.GetResult(result);
					break;
				}
				nOffset -= pLine.nCharCount;
		}
		
		return result;		
	}
	}
	
	static class OffsetPeeker  implements TextFrameLayout.ITextLayout {

		int m_pointX;
		boolean m_bStrict;
		MSVDocViewInternal m_pView;

		boolean m_bResult;
		int m_nContentOffset;
		MSVDocumentNode m_pContent;
		TextIterator m_pIterator; 

		public OffsetPeeker(MSVDocViewInternal pDocView, int x, int y, boolean bStrict){
			m_bResult = false;			
			m_pointX = x;
			m_bStrict = bStrict;
			m_pView = pDocView;
		}

		public void TextLayout(
					MSVStyle style, MSVRect pRect, int nYOffset,
					   char[] pText, int nOffset, int nCharCount, boolean bLeftToRight) {

			// Only the first run that yields a hit counts. In strict mode, runs lying wholly past
			// the point in reading direction are skipped.
			if(m_bResult || (m_bStrict && 
				(bLeftToRight ? m_pointX < pRect.tlx : m_pointX > pRect.brx)))
				return;
			// if the char in the run is found => recalc text offset in node (init char# - remaining chars#)
			// strategy: if contains the x of interest => set the offset and proceed
			//  if doesn't contain => leave the offset and proceed
			// if!(line contains the y of interest) => skip the line
			
				// empty line
			if(pText == null)
				return;
			
			// remove chars until the x of interest is in
			while(nCharCount > 0) {
				
				// Characters are dropped from the end of the run until the remaining prefix no
				// longer reaches past the point. The count left then is the offset of the
				// character under it. Example: four 10 px chars from tlx 0 with x 25 give offset
				// 2.
				int nTextWidth = m_pView.TextWidth(pText, nOffset , nCharCount);
		        if(bLeftToRight ? m_pointX  > pRect.tlx+nTextWidth :
				 				  m_pointX  < pRect.brx-nTextWidth) {
					return;	// strict equality is important here to keep consistency of
							// return values of this function and point from offset
				}
	 			nCharCount--;
					  
				m_bResult = true;
				m_nContentOffset = m_pIterator.ContentOffset() + nCharCount;
				m_pContent = m_pIterator.Content();
			}
		}

		public void SetIterator(TextIterator pIterator) {
			m_pIterator = pIterator;
		}

		boolean GetResult() { return m_bResult;}

		public int ContentOffset() { return m_nContentOffset; }
		public MSVDocumentNode Content() { return m_pContent; }
	
	};

	static class PointPeeker implements TextFrameLayout.ITextLayout {

		int m_nContentOffset;
		int	m_pointResultX, m_pointResultY; 
		boolean m_bResult;

		TextIterator m_pIterator;
		MSVDocViewInternal m_pView;

		public PointPeeker(int nContentOffset, MSVDocViewInternal pDocView) {
			m_pView = pDocView;
			m_nContentOffset = nContentOffset;
			m_bResult = false;
		}

		public void TextLayout(MSVStyle style,
					MSVRect pRect, int nYOffset, 
								char[] pText, int nCharOffset, int nCharCount, 
								boolean bLeftToRight) {
			// Picks the first run whose end reaches the requested offset.
			if(m_bResult || m_pIterator.DocumentOffset() + nCharCount < m_nContentOffset)
				return;

			m_bResult = true;

			// init values
			m_pointResultX = pRect.tlx;
			m_pointResultY = pRect.tly;

			// get offset
			m_pointResultY += nYOffset;
			// y moves from the baseline up by the font ascent, giving the top of the character
			// cell.
			m_pointResultY += m_pView.FontDescent();
			m_pointResultY -= m_pView.FontHeight();
			int nActualOffset =  m_nContentOffset - m_pIterator.DocumentOffset();
		
			// x advances by the width of the run's characters before the offset; an empty line
			// keeps the run's left edge.
			if (m_pIterator.DocumentOffset() < m_nContentOffset) {
				if(pText!=null)	// if not empty line
					m_pointResultX += m_pView.TextWidth( pText, nCharOffset, nActualOffset);
			}
		}

	    public void SetIterator(TextIterator pIterator) { 
			m_pIterator = pIterator;
		}

		public boolean GetResult(MSVPoint point) {
			point.x = m_pointResultX;
			point.y = m_pointResultY;
			return m_bResult;
		}
	} 
	
	private static class ObjectLayout implements TextFrameLayout.ITextLayout {

		private TextIterator m_pIterator;
		private MSVTextFrame m_pFrame;

		public ObjectLayout(MSVTextFrame pFrame) {
			m_pIterator = null;
			m_pFrame = pFrame;
		 }

		public void LayoutObject(MSVPoint pt, int nLineHeight) {
			DebugUtils.Assert(m_pIterator!=null);
			MSVFrame pFrame = m_pFrame.FrameByNode(m_pIterator.Content()); 
			if(pFrame !=null){
				int x = pt.x, 
					y = pt.y + nLineHeight-pFrame.getHeight();
				pFrame.SetPosition(x, y);
			}
		}

		public void SetIterator(TextIterator pIterator) {
			m_pIterator = pIterator;
		}

		public void TextLayout(MSVStyle style,
					MSVRect pRect, int nYOffset, 
					char[] pText, int nCharOffset, int nCharCount, 
					boolean bLeftToRight) {
			LayoutObject(pRect.TopLeft(), nYOffset);
		}
	}

	public MSVFrame FrameByNode(MSVDocumentNode pNode) {
		for(MSVFrame ret = FirstChild(); ret != null; ret = ret.NextSibling()) {
			if(ret.Content() == pNode) 
				return ret;
		}
		return null;
	}

	//////// TextDrawer

	static class TextDrawer implements TextFrameLayout.ITextLayout {
		
		TextIterator m_pIterator;
		
		int m_nSelStart;
		int m_nSelLength;
		MSVDocViewInternal m_pView;
		
		MSVDocumentNode m_pRootNode;
	
		public TextDrawer(int nSelStart, int nSelLength,
		 				   MSVDocViewInternal pDocView, 
						   MSVDocumentNode pRootNode) {
			m_nSelStart = nSelStart;
			m_nSelLength = nSelLength;;
			m_pView = pDocView;
			m_pRootNode = pRootNode;
		}

		static final int DecorationOffset_Underline = 1;
	    static final int DecorationOffset_Overline   = 2;
		static final int DecorationOffset_Strikeout    = 4;
		
		// Vertical offset of a decoration line relative to the baseline
		int DecorationOffset(int nType) {
			
			// Offsets are relative to the baseline, negative upward. Underline is 1 or 2 px below,
			// overline at the top of the ascent, and strikeout a third of the ascent up. Example:
			// height 15 and descent 3 give -12 and -4.
			switch(nType) {
				case DecorationOffset_Underline:
					return m_pView.FontDescent() < 2 ? 1 : 2;

				case DecorationOffset_Overline:
					return (m_pView.FontDescent() - m_pView.FontHeight());
		
				case DecorationOffset_Strikeout:
					return (m_pView.FontDescent() - m_pView.FontHeight()) / 3;
			}
		
			return 0;
		}
		
		void DrawBackground(int nLeft, int nTop, int nRight, int nBottom) {
	 		if(nLeft==nRight)
			 return; 

	    	MSVDocumentNode pNode = m_pIterator.Content();
			// Uses the nearest ancestor below the root node that sets a background colour. Runs
			// without one leave the background untouched.
			while(pNode != null && pNode!=m_pRootNode) {
				MSVStyle pStyle = pNode.GetStyle();
				if(pStyle != null && (pStyle.mask & MSVStyle.EFlgBackColor) != 0) {
					m_pView.SetPenColor(pStyle.backColor);
					m_pView.SetBrushColor(pStyle.backColor);
					m_pView.DrawRect(nLeft, nTop, nRight, nBottom);
					return;
				}
				pNode = pNode.Parent();
			}
	    }
	
		public void SetIterator(TextIterator pIterator) { m_pIterator = pIterator;}
	
		boolean SetPenColor(int nStyle) {
	
			MSVDocumentNode pNode = m_pIterator.Content();
		
			// search for pen-changing styles 
			while(pNode != null) {

				MSVStyle pStyle = pNode.GetStyle();
				// The pen comes from the nearest ancestor whose text decoration includes nStyle.
				// False means none does, and no line is drawn.
				if(pStyle==null || (pStyle.mask&MSVStyle.EFlgTextDecoration)==0 ||
								(pStyle.textDecoration & nStyle)==0) { 
					pNode = pNode.Parent();
					continue;
				}
				// effective style found
				MSVStyle pSingleStyle = new MSVStyle();
				pNode.GetMergedStyle(pSingleStyle, MSVStyle.EFlgTextColor);
				m_pView.SetPenColor(pSingleStyle.textColor);
			
				return true;
			}
			return false;
		}
		
	 	/** Implementation of ITextLayout interface
		* Draws a run of text with its background, decorations and selection
		*/

		public void TextLayout(MSVStyle style,
					 MSVRect pRect, int nYOffset,
								char[] pText, int nCharOffset, int nCharCount, 
								boolean bDirection) {

			int nOffset = pRect.tlx;

			DrawBackground(pRect.tlx, pRect.tly, pRect.brx, pRect.bry);
			
			int nTextY = pRect.tly + nYOffset;
			m_pView.SetTextColor(style.textColor);
			m_pView.DrawText(pText, nCharOffset, nCharCount, nOffset, nTextY);

			if(SetPenColor(MSVStyle.EUnderline)) {	// underline
				int nLineY = pRect.tly + (DecorationOffset(DecorationOffset_Underline) + nYOffset);
				m_pView.DrawLine(pRect.tlx, nLineY, pRect.brx, nLineY);
			}

			if(SetPenColor(MSVStyle.EOverline)) {	// overline
				int nLineY = pRect.tly + (DecorationOffset(DecorationOffset_Overline) + nYOffset);
				m_pView.DrawLine(pRect.tlx, nLineY, pRect.brx, nLineY);
			}

			if(SetPenColor(MSVStyle.ELineThrough)) {	// line-through
				int nLineY = pRect.tly + (DecorationOffset(DecorationOffset_Strikeout) + nYOffset);
				m_pView.DrawLine(pRect.tlx, nLineY, pRect.brx, nLineY);
			}

			// draw selection, if any
			if(m_nSelLength != 0) {
				// Selection in current run is drawn as follows:
				// the selection draw mode determines how selection is drawn: 
				// with brush, with pen, and whether the text is drawn
				// again in the selection text color.

				// limit the selection
				int nSelStartLim = m_nSelStart;
				int nSelEnd = m_nSelStart + m_nSelLength;
				// limit the end
				if(nSelEnd > (m_pIterator.DocumentOffset() + nCharCount))
					nSelEnd = m_pIterator.DocumentOffset() + nCharCount;
	  
				// The selection is clipped to this run, and nothing is drawn unless it starts
				// inside the run.
				if(nSelStartLim < m_pIterator.DocumentOffset())
					nSelStartLim = m_pIterator.DocumentOffset();

				if((nSelStartLim<nSelEnd) &&
					nSelStartLim >= m_pIterator.DocumentOffset() &&
					nSelStartLim < m_pIterator.DocumentOffset() + nCharCount) {

					// draw selection within this frame
					int nSelLen =  nSelEnd - nSelStartLim;
					int nSelOffset = nSelStartLim - m_pIterator.DocumentOffset();
				
					// recalculate the selection rectangle
					nOffset = pRect.tlx;
					int nSelRectTop = pRect.tly;
					int nSelRectWidth = 0;
					if(pText != null && nSelLen > 0) {
						nSelRectWidth = m_pView.TextWidth(pText, nCharOffset + nSelOffset, nSelLen);
						// For left-to-right text, the selection x is the width of the characters
						// before it: the prefix through the first selected character minus that
						// character's width. Right-to-left text mirrors this from the right edge.
						if(bDirection)
							nOffset+=m_pView.TextWidth(pText, nCharOffset, nSelOffset+1)-
										m_pView.CharWidth(pText[nCharOffset+nSelOffset]);
						else
							nOffset = pRect.brx - nSelRectWidth - m_pView.TextWidth(pText, nCharOffset, nSelOffset+1)
											  + m_pView.CharWidth(pText[nCharOffset+nSelOffset]);
					}

					long pSelectedTextColor = m_pView.GetSelectionTextColor(style.textColor, style.backColor);
					long pSelectedBackColor = m_pView.GetSelectionBackColor(style.textColor, style.backColor);
					int nDrawMode = m_pView.GetSelectionDrawMode();
					// draw the selection (first rect, then text) 
					
					if ((nDrawMode & IMSVGraphicContext.ESelDrawBackground) != 0) {	// brush
						// Draw mode bits: background fills with a brush, frame uses the selection
						// colour for the pen, text redraws the selected text in the selection
						// text colour.
						m_pView.SetBrushColor(pSelectedBackColor);

						if ((nDrawMode & IMSVGraphicContext.ESelDrawFrame) != 0)
							m_pView.SetPenColor(pSelectedBackColor);
						else
							m_pView.SetPenColor(style.backColor);

						m_pView.DrawRect(nOffset, nSelRectTop, nOffset + nSelRectWidth, 
												nSelRectTop + pRect.getHeight());
					} else {
						if ((nDrawMode & IMSVGraphicContext.ESelDrawFrame) != 0) {	// pen
							m_pView.SetPenColor(pSelectedBackColor);
							
							int nRight = nOffset + nSelRectWidth;
							int nLeft = nOffset - 1;
							int nBottom = nSelRectTop + pRect.getHeight();
							int nTop = nSelRectTop;

                            m_pView.DrawLine(nLeft, nTop, nRight + 1, nTop);
                            m_pView.DrawLine(nLeft, nBottom, nRight + 1, nBottom);
							
							// Side edges are drawn only where the selection begins or ends inside
							// this run, so a selection spanning several runs reads as one box.
							if(m_pIterator.DocumentOffset() <= m_nSelStart)
								m_pView.DrawLine(nLeft, nTop, nLeft, nBottom + 1);							
							if(m_pIterator.DocumentOffset() + nCharCount >= (m_nSelStart+m_nSelLength))
								m_pView.DrawLine(nRight, nTop, nRight, nBottom + 1);
						}
					}

					// The selected text is drawn again on top in the selection text color.
					if ((nDrawMode & IMSVGraphicContext.ESelDrawText) != 0) {								
						if(pText!=null) {
							m_pView.SetTextColor(pSelectedTextColor);
							m_pView.DrawText(pText, nCharOffset + nSelOffset, nSelLen, 
												 nOffset, nSelRectTop+nYOffset);
						}
					}
				}
			}
		}
	};

	void CheckForDirectionSwitch(boolean bLeftToRight, 
			char[] pText, int nCharOffset, int nCharCount) {
		// m_bBidi is set at most once and nothing here clears it; it is passed negated to every
		// TextFrameLayout.
		if(m_bBidi || !TextFrameLayout.IsBidi(bLeftToRight, pText, nCharOffset, nCharCount)) 
			return;
		m_bBidi = true;
	}
}
