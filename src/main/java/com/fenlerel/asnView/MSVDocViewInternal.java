/*
 * Adapts an IMSVGraphicContext for the document view: drawing calls take document coordinates and
 * are shifted by the view's top-left corner minus its visible-rect offset before reaching the
 * context. When the context cannot render combining diacritical marks (U+0300 to U+036F), DrawText
 * splits the text around each mark and paints the mark itself as a small 1-bit bitmap placed over
 * or under the preceding character, and TextWidth gives such marks zero width so that measuring
 * and drawing agree. Font metrics, colors and selection mode are forwarded unchanged, the
 * selection range and default style come from MSVDocView, and images come from an optional loader.
 */
package com.fenlerel.asnView;

import com.fenlerel.debug.DebugUtils;

public class MSVDocViewInternal
{
	public MSVDocViewInternal( IMSVGraphicContext pGraphicContext, MSVDocView pView, IMSVImageLoader imageLoader )
	{
		m_pGraphicContext = pGraphicContext;
		m_pView = pView;
		m_bStateStored = false;
		m_imageLoader = imageLoader;
	}
	
	/**
	 * x is in tenths of an em and is rounded to the nearest pixel: x = 15 with 12 px per em gives
	 * (180 + 5) / 10 = 18.
	 */
	public static int EmToPix( int x, int nPixPerEm )
	{
		int ret = (x*nPixPerEm+5)/10;
		return ret;
	}
	
	/**
	 * Inverse of EmToPix, rounded: 18 px at 12 px per em gives (180 + 6) / 12 = 15 tenths.
	 */
	public static int PixToEm( int x, int nPixPerEm )
	{
		return (10*x + nPixPerEm/2) / nPixPerEm; 
	}
	
	// index of the first combining diacritical mark at or after nFrom, or the array length
	static int FindCDM( char[] chars, int nFrom )
	{
		// Scans to the end of the array, not to a caller's range end; callers compare the result
		// against offset + len themselves.
		int nEnd = chars.length;
		for( int i=nFrom; i<nEnd; ++i )
		{
			char wch = chars[i]; 
			if( wch >= 0x300 && wch <= 0x36F )
				return i;
		}
		return nEnd;
	}

	/**
	 * Only one level of backup is kept: returns false and leaves the context untouched if a backup
	 * is already held, and true if one was taken now, which the caller must later undo with
	 * RestoreState.
	 */
	public boolean BackupState()
	{
		if( m_bStateStored )
			return false;
		m_pGraphicContext.BackupState();
		m_bStateStored = true;
		return true;
	}

	public IMSVImage GetImage( String szCID ) throws Exception
	{	
		// Without a loader no image is found and null is returned.
		return m_imageLoader != null ? m_imageLoader.GetImage( szCID ) : null;
	}

	public int CharWidth( char ch )
	{
		return m_pGraphicContext.CharWidth(ch);
	}
	
	IMSVImageLoader m_imageLoader;
	
	/**
	 * Each row is a short whose columns are read from bit 0x80 downward, one DrawPoint per set
	 * bit; a row 0xA0 over 3 columns paints x and x + 2.
	 */
	void DrawBitmap( int x, int y, TBitmap bmp )
	{
		int x1 = x;
		for( int i=0; i<bmp.nRows; ++i )
		{
			short nMask = 0x80;
			for( int j=0; j<bmp.nCols; ++j )
			{
				if( 0 != (bmp.pArrRows[i] & nMask) )
					m_pGraphicContext.DrawPoint( x,y );
				nMask >>= 1;
				++x;
			}
			x = x1;
			++y;
		}
	}
	void DrawDiacriticalMark( int x, int y, char ch )
	{
		MSVPoint pt = new MSVPoint();
		TBitmap bmp;
		// Font ascent; marks above the letter are shifted up by this much from y, marks below it
		// by a small positive amount.
		int h = m_pGraphicContext.FontHeight()-m_pGraphicContext.FontDescent();

		switch( ch ) 
		{
		case '\u0300' : bmp = GetBmpGrave( h, pt ); break;
		case '\u0301' : bmp = GetBmpAcute( h, pt ); break;
		case '\u0303' : bmp = GetBmpTilde( h, pt ); break;	
		case '\u0304' : bmp = GetBmpMacron( h, pt ); break;	
		case '\u0306' : bmp = GetBmpBreve( h, pt ); break;	
		case '\u0307' : bmp = GetBmpOverDot( h, pt ); break;	
		case '\u0308' : bmp = GetBmpUmlaut( h, pt ); break;	
		case '\u030A' : bmp = GetBmpRingAbove( h, pt ); break;	
		case '\u030C' : bmp = GetBmpHacek( h, pt ); break;	
		case '\u0323' : bmp = GetBmpUnderDot( h, pt ); break;	
		case '\u0327' : bmp = GetBmpCedilla( h, pt ); break;	
		case '\u0328' : bmp = GetBmpOgonek( h, pt ); break;	
		case '\u0335' : bmp = GetBmpBar( h, pt ); break;
		// Marks in the range without a bitmap are not drawn at all.
		default: DebugUtils.Assert( false ); 
			return;
		}
		DrawBitmap( x+pt.x, y+ pt.y, bmp ); 
	}

	TBitmap GetBmpGrave( int h, MSVPoint pt )
	{
		pt.x = -1; pt.y = -h;
		return GRAVE;
	}
	
	TBitmap GetBmpAcute( int h, MSVPoint pt )
	{
		pt.x =  0; pt.y = -h;
		return ACUTE;
	}
	
	TBitmap GetBmpTilde( int h, MSVPoint pt )
	{
		pt.x =  -3; pt.y = -h;
		return TILDE;
	}
		
	TBitmap GetBmpMacron( int h, MSVPoint pt )
	{
		pt.x =  -3; pt.y = -h;
		return MACRON;
	}

	TBitmap GetBmpBreve( int h, MSVPoint pt )
	{
		pt.x =  -3; pt.y = -h;
		return BREVE;
	}
	
	TBitmap GetBmpOverDot( int h, MSVPoint pt )
	{
		pt.x =  0; pt.y = -h;
		return OVERDOT;
	}

	TBitmap GetBmpUmlaut( int h, MSVPoint pt )
	{
		pt.x =  -2; pt.y = -h;
		return UMLAUT;
	}
	
	TBitmap GetBmpRingAbove( int h, MSVPoint pt )
	{
		pt.x =  -3; pt.y = -h;
		return RINGABOVE;
	}

	TBitmap GetBmpHacek( int h, MSVPoint pt )
	{
		pt.x =  -2; pt.y = -h;
		return HACEK;
	}
	
	TBitmap GetBmpUnderDot( int h, MSVPoint pt )
	{
		pt.x =  0; pt.y = 2;
		return UNDERDOT;
	}

	TBitmap GetBmpCedilla( int h, MSVPoint pt )
	{
		pt.x =  -3; pt.y = 0;
		return CEDILLA;
	}
	
	TBitmap GetBmpOgonek( int h, MSVPoint pt )
	{
		pt.x =  -3; pt.y = 0;
		return OGONEK;
	}
	
	TBitmap GetBmpBar( int h, MSVPoint pt )
	{
		// Half the ascent puts the bar through the middle of the letter.
		pt.x =  -3; pt.y = -h/2; 
		return BAR;
	}
	
	public void DrawImage( int x, int y, IMSVImage pImage, float dScale )
	{	
		if( null == pImage )
			return;
		
		// Same document-to-screen translation as DrawLine, DrawRect and DrawText.
		int nBaseTextLeft = m_pView.getTopLeftX() - m_pView.VisibleRectOffsetX();
		int nTextTop = m_pView.getTopLeftY() - m_pView.VisibleRectOffsetY();
		m_pGraphicContext.DrawImage( nBaseTextLeft + x, nTextTop + y, pImage, dScale );
	}
	
	public void DrawLine( int x1, int y1, int x2, int y2 )
	{
		int nBaseTextLeft = m_pView.getTopLeftX() - m_pView.VisibleRectOffsetX();
		int nTextTop = m_pView.getTopLeftY() - m_pView.VisibleRectOffsetY();
			
		m_pGraphicContext.DrawLine( x1+nBaseTextLeft, y1+nTextTop, x2+nBaseTextLeft, y2+nTextTop );
	}
	public void DrawRect( int x1, int y1, int x2, int y2 )
	{
		int nBaseTextLeft = m_pView.getTopLeftX() - m_pView.VisibleRectOffsetX();
		int nTextTop = m_pView.getTopLeftY() - m_pView.VisibleRectOffsetY();
			
		m_pGraphicContext.DrawRect( x1+nBaseTextLeft, y1+nTextTop,
			x2+nBaseTextLeft, y2+nTextTop );
	}
	
	public void DrawText( char[] chars, int offset, int len, int x, int y)
	{
		if( null == chars )
			return;
		int nBaseTextLeft = m_pView.getTopLeftX() - m_pView.VisibleRectOffsetX();
		int nTextTop = m_pView.getTopLeftY() - m_pView.VisibleRectOffsetY();
		// The context handles marks itself, so the text is drawn in one call.
		if( m_pGraphicContext.CombiningDiacriticalMarksSupport() )
		{
			m_pGraphicContext.DrawText( chars, offset, len,
				x + nBaseTextLeft, y + nTextTop );
			return;
		}
		// draw the text in pieces between combining marks and paint each mark as a bitmap
		int nFrom = offset, nCdm = FindCDM( chars, nFrom );
		while( nCdm < (offset+len) )
		{
			m_pGraphicContext.DrawText( chars, nFrom, nCdm-nFrom,
				x + nBaseTextLeft, 
				y + nTextTop );
			// Marks take no width, so the next piece starts where the previous one ended.
			nBaseTextLeft += m_pGraphicContext.TextWidth( chars, nFrom, nCdm-nFrom );
			int nAuxWidth;
			// The mark is centred over the character before it: for a character 7 px wide,
			// nAuxWidth becomes 8 and the bitmap starts 4 px left of that character's right edge,
			// plus the bitmap's own x offset.
			if( nCdm != nFrom )
				nAuxWidth = m_pGraphicContext.CharWidth(chars[nCdm-1]);
			else
			{
				// A mark with no base character in this piece, such as one at offset or directly
				// after another mark, falls back to a third of the font height.
				DebugUtils.Assert( false );
				nAuxWidth = m_pGraphicContext.FontHeight()/3;
			}
			nAuxWidth++;
			DrawDiacriticalMark( x + nBaseTextLeft - nAuxWidth/2, 
				y + nTextTop, chars [nCdm] ); 
			nFrom = nCdm + 1;
			nCdm = FindCDM( chars, nFrom );
		}
		m_pGraphicContext.DrawText( chars, nFrom, (offset+len)-nFrom,
			x + nBaseTextLeft, 
			y + nTextTop );
	}
		
	public int TextWidth( char[] chars, int offset, int len )
	{	
		if( m_pGraphicContext.CombiningDiacriticalMarksSupport() )
		{
			return m_pGraphicContext.TextWidth(chars, offset, len);
		}

		// Sums the widths of the pieces between marks only, matching where DrawText places them.
		int nWidth = 0;
		int nFrom = offset, nCdm = FindCDM( chars, nFrom );
		while( nCdm < (offset+len) )
		{
			nWidth += m_pGraphicContext.TextWidth( chars, nFrom, nCdm-nFrom );
			nFrom = nCdm + 1;	
			nCdm = FindCDM( chars, nFrom );
		}
		nWidth += m_pGraphicContext.TextWidth( chars, nFrom, (offset+len)-nFrom );
		return nWidth;
	}
	
	public int FontHeight()
	{
		return m_pGraphicContext.FontHeight();
	}
	
	public int FontDescent()
	{
		return m_pGraphicContext.FontDescent();
	}
	
	public long GetSelectionTextColor(long dwStyleTextColor, long selectedColor)
	{
		return m_pGraphicContext.GetSelectionTextColor( dwStyleTextColor, selectedColor );
	}
	public long GetSelectionBackColor(long dwStyleBkg, long selectedColor)
	{
		return m_pGraphicContext.GetSelectionBackColor( dwStyleBkg, selectedColor );
	}

	public int GetSelectionDrawMode()
	{
		return m_pGraphicContext.GetSelectionDrawMode();
	}

	/**
	 * Must follow a successful BackupState; clearing the flag allows the next backup.
	 */
	public void RestoreState()
	{
		DebugUtils.Assert( m_bStateStored );
		m_pGraphicContext.RestoreState();
		m_bStateStored = false;
	}

	public void SetPenColor( long nColor ) 
	{
		m_pGraphicContext.SetPenColor( nColor );
	}
	
	public void SetBrushColor( long nColor ) 
	{
		m_pGraphicContext.SetBrushColor( nColor );
	}

	public void SetTextColor( long nColor ) 
	{
		m_pGraphicContext.SetTextColor( nColor );
	}

	public void UseFont( int nPixSize, int nTextDecoration, int nStyle, int nWeight )
	{
		m_pGraphicContext.UseFont( nPixSize,nTextDecoration, nStyle, nWeight );
	}

	public MSVStyle DefaultStyle()
	{
		return m_pView.GetDefaultStyle();
	}

	public boolean ShrinkImagesToFitInPage()
	{
		return m_pGraphicContext.ShrinkImagesToFitInPage(); 
	}


	boolean hasSelection()
	{
		return m_pView.selectionLength() != 0;
	}

	
	/**
	 * Sum of the view's selection start and length.
	 */
	int selectionEnd()
	{
		return (m_pView.selectionStart() + m_pView.selectionLength());
	}

	int selectionStart()
	{
		return m_pView.selectionStart();
	}


	public void setImageLoader(IMSVImageLoader imageLoader)
	{
		m_imageLoader = imageLoader;
	}

	IMSVGraphicContext  m_pGraphicContext;
	MSVDocView          m_pView;

	boolean             m_bStateStored;

	/**
	 * Bitmap of nCols by nRows pixels, one short per row, used by DrawBitmap.
	 */
	final static class TBitmap
	{
		TBitmap( int c, int r, short[] a ) { nCols=c; nRows=r; pArrRows=a; }
		public final int nCols, nRows;
		public final short[] pArrRows;
	};

	/**
	 * Mark shapes drawn by DrawDiacriticalMark, each positioned by the offsets its GetBmp method
	 * sets.
	 */
	public final static TBitmap GRAVE = new TBitmap( 2,  2, new short[]{ (short)0x80, (short)0x40 } );
	public final static TBitmap ACUTE = new TBitmap( 2,  2, new short[]{ (short)0x40, (short)0x80 } );
	public final static TBitmap TILDE = new TBitmap( 6,  2, new short[]{ (short)0x64, (short)0x98 } );
	public final static TBitmap MACRON = new TBitmap( 6,  1, new short[]{ (short)0xFC } );
	public final static TBitmap BREVE = new TBitmap( 6,  3, new short[]{ (short)0x48, (short)0x48, (short)0x30 } );
	public final static TBitmap OVERDOT=new TBitmap( 1,  1, new short[]{ (short)0x80 } );
	public final static TBitmap UMLAUT = new TBitmap( 4,  1, new short[]{ (short)0x90 } );
	public final static TBitmap RINGABOVE = new TBitmap( 6,  3, new short[]{ (short)0x30, (short)0x48, (short)0x30 } );
	public final static TBitmap HACEK = new TBitmap( 5,  3, new short[]{ (short)0x88, (short)0x50, (short)0x20 } );
	public final static TBitmap UNDERDOT = new TBitmap( 1,  1, new short[]{ (short)0x80 } );
	public final static TBitmap CEDILLA = new TBitmap( 6,  4, new short[]{ (short)0x20, (short)0x70, (short)0x08, (short)0x70 } );
	public final static TBitmap OGONEK = new TBitmap( 6,  4, new short[]{ (short)0x20, (short)0x40, (short)0x48, (short)0x30 } );
	public final static TBitmap BAR = new TBitmap( 6,  1, new short[]{ (short)0xFC } );
}
