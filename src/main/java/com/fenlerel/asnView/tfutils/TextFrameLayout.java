/*
 * Computes where the text of a text frame's already-broken lines goes on screen. It reports each
 * run of same-style characters, or each embedded node, to an ITextLayout callback with its
 * rectangle, baseline and direction. LayoutLines walks the lines top to bottom, and LayoutLine
 * places each line by indent, alignment and paragraph direction, then splits it into alternating
 * left-to-right and right-to-left runs that LayoutCharsLTR and LayoutCharsRTL emit. These share
 * one TextIterator, which must move by exactly each line's character count; CalcWidth and
 * FindDirectionSwitch look ahead with their own iterators and leave it in place.
 */
package com.fenlerel.asnView.tfutils;

import com.fenlerel.asnView.MSVDocViewInternal;
import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVFrame;
import com.fenlerel.asnView.MSVRect;
import com.fenlerel.asnView.MSVStyle;
import com.fenlerel.asnView.MSVTextFrame;
import com.fenlerel.debug.DebugUtils;

/*
 * Layout of a text frame.
 * Assumes the lines are already computed.
 * Calls a callback for every fragment of text formated within the same font and style.
 */

public class TextFrameLayout {
	/*
	 * Just a callback to layout engine
	 */
	public interface ITextLayout {
		/**
		 * pText is null and nLen 0 for a non-text node. pStyle is one reused object and LTR rects
		 * are one reused object, so an implementation that keeps them must copy them.
		 */
		void TextLayout(MSVStyle pStyle, MSVRect rect, int nBlHeight, char[] pText, int nOffs, int nLen, boolean ltr);
	};	
		
	/**
	 * Positions the iterator at the frame's first non-empty node; an empty frame is the only case
	 * where Init may fail. Only paragraph-level flags go into m_style, because character styles
	 * are merged per fragment.
	 */
	public TextFrameLayout(MSVTextFrame pFrame, MSVDocViewInternal pView, ITextLayout pE, boolean bDirectionSwithDisabled) {
		m_pFrame = pFrame;
		m_pView = pView;
		m_pCallback = pE;
		m_bDirectionSwithDisabled = bDirectionSwithDisabled;
		m_iterator = new TextIterator();
		DebugUtils.Assert(m_iterator.Init(m_pFrame.Content(), m_pFrame.EndDocNode()) || m_pFrame.ContentLength() == 0);
		
		m_style = new MSVStyle();
		MSVFrame.GetStyle(m_pFrame.Content(), m_style, MSVStyle.EFlgIndent | MSVStyle.EFlgAlignment | MSVStyle.EFlgLineSpacing | MSVStyle.EFlgDirection, pView);
	}
	
	/**
	 * Lines before nFromLine are not drawn but still move the iterator by their character count
	 * and y by their height, so the requested lines land where a full layout would put them. The
	 * iterator is not reset here.
	 */
	public void LayoutLines(int nFromLine, int nCount) {
		DebugUtils.Assert(nFromLine < m_pFrame.LineCount());
		DebugUtils.Assert(nFromLine + nCount <= m_pFrame.LineCount());
		
		int x = m_pFrame.clientRectLeft();
		int y = m_pFrame.clientRectTop();
		
		for (int i = 0; i < nFromLine + nCount; i++) {
			MSVTextFrame.TLine pLine = (MSVTextFrame.TLine) m_pFrame.m_pLines.elementAt(i);
			if (i >= nFromLine) 
				LayoutLine(x, y, pLine,  i == 0);
			else {
				m_iterator.MoveForward(pLine.nCharCount);
				
			}
			y += pLine.nHeight;
		}
	}
	
	public TextIterator Iterator() {return m_iterator;}  // returns the iterator of current line. Result should not be destoyed by the caller
	
	
	//////////////// Implementation
	
	void LayoutLine(int x, int y, MSVTextFrame.TLine pLine, 
			boolean bFirstLine) {
		
		// First finds the line's starting x from indent and alignment, then emits its direction
		// runs. Example: client width 300 and line width 200 give x += 50 when centered and x +=
		// 100 when right-aligned.
		int lineHeight = pLine.nHeight;
		MSVStyle parameters = m_style;
		int width = pLine.nWidth;
		
		// The indent applies to the frame's first line only. It always narrows the line, but
		// shifts x only when the direction is not right-to-left.
		if (bFirstLine) {
			int indentPix = m_pFrame.EmToPix(parameters.indent);
			width -= indentPix;
			if (parameters.direction != MSVStyle.ERightToLeft) { 
				x += indentPix;
			}
		}
		switch (parameters.textAlign) {
		case MSVStyle.ETextAlignLeft:
			break;
		
		case MSVStyle.ETextAlignRight:
			x += m_pFrame.clientRectWidth() - width;
			break;
		
		case MSVStyle.ETextAlignCenter:
			x += (m_pFrame.clientRectWidth() - width) / 2;
			break;
			
		// With no explicit alignment, a right-to-left paragraph is right-aligned and a
		// left-to-right one stays left.
		default:
			if (parameters.direction == MSVStyle.ERightToLeft)
				x += m_pFrame.clientRectWidth() - width;
			break;
		}
		
		// Only the height passed to the callback shrinks; LayoutLines still advances y by the full
		// line height. One-and-a-half spacing example: 30 becomes 20.
		if ((parameters.mask & MSVStyle.EFlgLineSpacing) != 0) {
			switch (parameters.lineSpacing) {
			case MSVStyle.ESingleSpacing:
				break;
			
			case MSVStyle.ELineAndAHalf: lineHeight = lineHeight * 2 / 3; 
				break;
			
			// Double spacing halves the height: 30 becomes 15.
			case MSVStyle.EDoubleSpacing: lineHeight >>= 1;
				break;
			}
		}
		else {
			// A style without the line-spacing flag is unexpected, and release builds then fall
			// back to one-and-a-half spacing.
			DebugUtils.Assert(false);
			lineHeight = lineHeight * 2 / 3;
		}
		
		int cchTotal = pLine.nCharCount;
		if (m_style.direction == MSVStyle.ELeftToRight) {
			while(cchTotal > 0) {
				int dir = FindDirectionSwitch(true, cchTotal);
				// gap is the width of the LTR run just found, measured before LayoutCharsLTR moves
				// the shared iterator past it. Since LayoutCharsLTR takes x by value, this is how
				// x gets past the run; gap stays 0 when the run fills the rest of the line.
				int gap = dir < cchTotal ? CalcWidth(dir) : 0;
				LayoutCharsLTR(dir, pLine.nBaselineOffset, x, y, lineHeight);
				cchTotal -= dir;
				
				dir = FindDirectionSwitch(false, cchTotal);
				// x jumps to the right edge of the following RTL run, which LayoutCharsRTL fills
				// leftward; that edge is also where the next LTR run starts.
				x += gap + CalcWidth(dir);
				LayoutCharsRTL(dir, pLine.nBaselineOffset, x, y, lineHeight);
				cchTotal -= dir;
			}
		}
		else {
			// Mirror of the branch above: RTL runs draw leftward from x, which starts at the line's
			// right edge, and each LTR run starts at x minus its own width and the preceding gap.
			DebugUtils.Assert(m_style.direction == MSVStyle.ERightToLeft);
			x += width;
			while(cchTotal > 0) {
				int dir = FindDirectionSwitch(false, cchTotal);
				int gap = dir < cchTotal ? CalcWidth(dir) : 0;
				LayoutCharsRTL(dir, pLine.nBaselineOffset, x, y, lineHeight);
				cchTotal -= dir;
				
				dir = FindDirectionSwitch(true, cchTotal);
				x -= gap + CalcWidth(dir);
				LayoutCharsLTR(dir, pLine.nBaselineOffset, x, y, lineHeight);
				cchTotal -= dir;
			}
		}
		
	}	
	/**
	 * Emits nCharCount characters from the shared iterator, split at node boundaries so each
	 * callback gets one node's style, while x grows rightward. A non-text node is reported with
	 * zero width and no text, yet x still advances by its frame's width, or 0 if FrameByNode finds
	 * none.
	 */
	void LayoutCharsLTR(int nCharCount, int nBlHeight, int x, int y, int nHeight) {
		while (nCharCount > 0) {
			MSVDocumentNode pDocNode = m_iterator.Content();
			int offs = m_iterator.ContentOffset();
			int cch = pDocNode.ContentLength() - offs;
			if (cch > nCharCount)
				cch = nCharCount;
			
			int width = 0;
			// The same temp style is emptied and refilled for each fragment: node styles first,
			// then the view default.
			MSVStyle pStyle = CreateTempStyle();
			pDocNode.GetMergedStyle(pStyle, MSVStyle.EFlgAll);
			pStyle.MergeWith(m_pView.DefaultStyle(), 1048575);
			if (pDocNode.Type() == MSVDocumentNode.EText) {
				// CalcVOffset may switch the view's font, so UseFont must follow it for TextWidth
				// to measure with this fragment's font.
				int y2 = nBlHeight + CalcVOffset(pDocNode, m_pView);
				
				m_pView.UseFont(pStyle.fontTypeface, pStyle.fontSize, pStyle.fontStyle, pStyle.fontVariant);
				width = m_pView.TextWidth(pDocNode.Text(), offs, cch);
				MSVRect rc = CreateTempRect(x, y, width, nHeight);
				m_pCallback.TextLayout(pStyle, rc, y2, pDocNode.Text(), offs, cch, true);
			}
			else if (pDocNode.ContentLength() > 0) {
				MSVFrame frm = m_pFrame.FrameByNode(pDocNode);
				if (frm != null)
					width = frm.getWidth();
				MSVRect rc = CreateTempRect(x, y, 0, nHeight);
				m_pCallback.TextLayout(pStyle, rc, nBlHeight, null, 0, 0, true);
			}	
			x += width;
			m_iterator.MoveForward(cch);
			nCharCount -= cch;
		}
	}
	/**
	 * Mirrors LayoutCharsLTR, but x is the run's right edge and each fragment is placed by first
	 * subtracting its width, so fragments in logical order appear right to left.
	 */
	void LayoutCharsRTL(int nCharCount, int nBlHeight, int x, int y, int nHeight) {		
		while (nCharCount > 0) {
			MSVDocumentNode pDocNode = m_iterator.Content();
			int offs = m_iterator.ContentOffset();
			int cch = pDocNode.ContentLength() - offs;
			if (cch > nCharCount)
				cch = nCharCount;
			
			int width = 0;
			MSVStyle pStyle = CreateTempStyle();
			pDocNode.GetMergedStyle(pStyle, MSVStyle.EFlgAll);
			pStyle.MergeWith(m_pView.DefaultStyle(), 1048575);
			if (pDocNode.Type() == MSVDocumentNode.EText) {
				int y2 = nBlHeight + CalcVOffset(pDocNode, m_pView);
				
				m_pView.UseFont(pStyle.fontTypeface, pStyle.fontSize, pStyle.fontStyle, pStyle.fontVariant);
				width = m_pView.TextWidth(pDocNode.Text(), offs, cch);
				x -= width;
				MSVRect rc = new MSVRect(x, y, width, nHeight);
				m_pCallback.TextLayout(pStyle, rc, y2, pDocNode.Text(), offs, cch, false);
			}
			else if (pDocNode.ContentLength() > 0) {
				MSVFrame frm = m_pFrame.FrameByNode(pDocNode);
				if (frm != null)
					width = frm.getWidth();
				x -= width;
				MSVRect rc = new MSVRect(x, y, 0, nHeight);
				m_pCallback.TextLayout(pStyle, rc, nBlHeight, null, 0, 0, false);
			}	
			
			m_iterator.MoveForward(cch);
			nCharCount -= cch;
		}
	}
	/**
	 * Returns the one shared rect updated in place, so each call overwrites what earlier callers
	 * received.
	 */
	MSVRect CreateTempRect(int x, int y, int width, int nHeight) {
		if (_tmpRect == null)
			_tmpRect = new MSVRect(x, y, width, nHeight);
		else {
			_tmpRect.SetPosition(x, y);
			_tmpRect.SetSize(width, nHeight);
		}
		
		return _tmpRect;
	}
	MSVStyle CreateTempStyle() {
		if (_tmpStyle == null)
			_tmpStyle = new MSVStyle();;
		_tmpStyle.Empty();
		return _tmpStyle;
	}
	
	/**
	 * Characters outside those ranges, digits and punctuation included, count as left-to-right, so
	 * callers test IsNeutral first.
	 */
	static public boolean IsLTR(char ch) {
		// Hebrew, Arabic, Syriac, Thaana and NKo blocks are right-to-left
		return !(ch >= 0x600 && ch <= 0x6ff ||
						 ch >= 0x590 && ch <= 0x5ff ||
						 ch >= 0x7c0 && ch <= 0x7ff ||
						 ch >= 0x700 && ch <= 0x74f ||
						 ch >= 0x780 && ch <= 0x7bf);
	}
	/**
	 * Every code below 'A' plus the two square brackets is neutral; every other character counts
	 * as strong.
	 */
	static boolean IsNeutral(char c) {
		return c < 'A' ||    // includes ! " # $ % & ' ( ) * + , - . / 0 1 2 3 4 5 6 7 8 9 : ; < => ? @
			c == 0x5b || c == 0x5d;
	}
	/**
	 * True when the range holds a strong character whose direction differs from ltr; an empty or
	 * all-neutral range gives false.
	 */
	static public boolean IsBidi(boolean ltr, char[] buffer, int nOffs, int nLen) {
		for (int i = nOffs; i < nOffs + nLen; i++) {
			if (!IsNeutral(buffer[i])) {
				if (IsLTR(buffer[i]) != ltr)
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Sums the pixel width of the next nSize characters from the shared iterator's position, using
	 * a private iterator so m_iterator stays put. Non-text nodes add their frame's width or
	 * nothing. It leaves the view's font changed.
	 */
	int CalcWidth(int nSize) {
		TextIterator it = new TextIterator();
		it.Init(m_iterator.Content(), null);
		it.MoveForward(m_iterator.ContentOffset());

		int nWidth = 0;
		while (nSize > 0) {
			MSVDocumentNode pNode = it.Content();
			int nOffs = it.ContentOffset();
			int cch = pNode.ContentLength() - nOffs;
			if (cch > nSize)
				cch = nSize;
			if (pNode.Type() == MSVDocumentNode.EText) {
				MSVStyle pStyle = new MSVStyle();
				pNode.GetMergedStyle(pStyle, MSVStyle.EFlgAll);
				pStyle.MergeWith(m_pView.DefaultStyle(), 69840);
				m_pView.UseFont(pStyle.fontTypeface, pStyle.fontSize, pStyle.fontStyle, pStyle.fontVariant);
				nWidth += m_pView.TextWidth(pNode.Text(), nOffs, cch);
			}
			else {
				MSVFrame pFrame = m_pFrame.FrameByNode(pNode);
				if (pFrame != null)
					nWidth += pFrame.getWidth();
			}
			nSize -= cch;
			it.MoveForward(cch);
		}
		return nWidth;
	}
		
	/**
	 * Returns how many characters from the current position form a run of direction bLTR, at most
	 * nCount. Neutrals and non-text nodes never end a run. In the paragraph's own direction,
	 * neutrals before a switch stay in the run; otherwise the run ends after its last strong
	 * character. Example, LTR paragraph, bLTR false, two Hebrew letters then " 12 c": the scan
	 * stops at 'c' (position 6) and returns 2. A run that starts on an opposite strong character
	 * has length 0.
	 */
	int FindDirectionSwitch(boolean bLTR, int nCount) {
		int pos = 0;
		
		if (!m_bDirectionSwithDisabled) {
			TextIterator it = new TextIterator();
			it.Init(m_iterator.Content(), null);
			it.MoveForward(m_iterator.ContentOffset());

			boolean bLTRPar = m_style.direction == MSVStyle.ELeftToRight;
			// position just after the last strong character of the requested direction
			int afterLastStrong = 0;
			pos = 0;
			while (pos < nCount) {
				MSVDocumentNode pNode = it.Content();
				DebugUtils.Assert(pNode != null);
				if (pNode.Type() == MSVDocumentNode.EText) {
					char ch = pNode.Text()[it.ContentOffset()];
					if (!IsNeutral(ch)) {
						if (IsLTR(ch) != bLTR)
							return bLTR == bLTRPar ? pos : afterLastStrong;
						afterLastStrong = pos + 1;
					}
				}
				++pos;

				it.MoveForward(1);
			}
		}
		else
			pos = nCount;
		
		return pos;
	}
	
	/**
	 * Sums the shift of the node and all its ancestors: subscript moves down, superscript up, by
	 * (font height - descent + 1) / 2 in that node's font. Example: height 16, descent 4 gives 6.
	 * Nested levels add up, and the view's font is left changed.
	 */
	public static int CalcVOffset(MSVDocumentNode pNode, MSVDocViewInternal pView) {
		int nOffs = 0;
		while (pNode != null) {
			MSVStyle pStyle = pNode.GetStyle();
			if (pStyle != null  &&   (pStyle.mask & MSVStyle.EFlgVerticalAlign) != 0) {
				MSVStyle s = new MSVStyle();
				switch (pStyle.verticalAlign) {
				case MSVStyle.EBaseline:
					break;
					
				case MSVStyle.ESubscript: 
					s.Empty();
					pNode.GetMergedStyle(s,  MSVStyle.EFlgFont);
					pView.UseFont(s.fontTypeface, s.fontSize, s.fontStyle, s.fontVariant);
					nOffs += (pView.FontHeight() - pView.FontDescent() + 1) / 2;
					break;
				case MSVStyle.ESuperscript: 
					s.Empty();
					pNode.GetMergedStyle(s,  MSVStyle.EFlgFont);
					pView.UseFont(s.fontTypeface, s.fontSize, s.fontStyle, s.fontVariant);
					nOffs -= (pView.FontHeight() - pView.FontDescent() + 1) / 2;
					break;
				
				default: DebugUtils.Assert(false);
					break;
				
				}
			}
			pNode = pNode.Parent();
		}
		return nOffs;
	}
	
	/**
	 * Shared cursor into the frame's content; each line starts where the previous one left it.
	 */
	TextIterator m_iterator;
	MSVStyle m_style;   // paragraph style not merged with character styles

	MSVTextFrame m_pFrame;
	MSVDocViewInternal m_pView;
	ITextLayout m_pCallback;
	/**
	 * When true, every run found covers the whole remaining count, so lines use the paragraph
	 * direction only.
	 */
	boolean m_bDirectionSwithDisabled;
	
	/**
	 * Scratch objects reused across fragments and handed to the callback.
	 */
	MSVRect _tmpRect = null;
	MSVStyle _tmpStyle = null;
}
