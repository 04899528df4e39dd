/*
 * An axis-aligned rectangle stored as its top-left and bottom-right corners; width and height are
 * always derived from them, so moving keeps the size and resizing keeps the top-left corner.
 */
package com.fenlerel.asnView;

public class MSVRect
{
	/**
	 * Corners: top-left (tlx, tly) and bottom-right (brx, bry), where brx = tlx + width.
	 */
	public int tlx, tly, brx, bry;

	public MSVRect( int left, int top, int width, int height )
	{
		tlx = left;
		tly = top;
		brx = left + width;
		bry = top + height;
	}

	public MSVRect( MSVRect rect )
	{
		tlx = rect.tlx;
		tly = rect.tly;
		brx = rect.brx;
		bry = rect.bry;
	}

	public MSVRect( )
	{
	}

	public MSVPoint BottomRight( )
	{
		return new MSVPoint( brx, bry );
	}

	public MSVRect Intersection( int x, int y, int cx, int cy )
	{
		// Here cx and cy are the right and bottom coordinates, not a size. For (0,0)-(10,10) and
		// the call (5,5,20,20) the result is (5,5)-(10,10); with no overlap the result is an
		// all-zero rectangle.
		if ( tlx > cx )
			return new MSVRect( );
		if ( tly > cy )
			return new MSVRect( );
		if ( brx < ( x ) )
			return new MSVRect( );
		if ( bry < ( y ) )
			return new MSVRect( );
		int left = tlx > x ? tlx : x;
		int top = tly > y ? tly : y;
		int right = this.brx < cx ? this.brx : cx;
		int bottom = this.bry < cy ? this.bry : cy;

		return new MSVRect( left, top, right - left, bottom - top );
	}

	public boolean IsInRect( int x, int y )
	{
		// All four edges count as inside, so the point (brx, bry) is in the rectangle.
		return x >= tlx && x <= brx && y >= tly
				&& y <= bry;
	}

	public void SetPosition( int x, int y )
	{
		// Width and height are read before the corner moves, because afterwards they could no
		// longer be derived.
		int w = getWidth(), h = getHeight();
		tlx = x;
		tly = y;
		this.brx = tlx + w;
		this.bry = tly + h;
	}

	public void SetSize( int cx, int cy )
	{
		this.brx = tlx + cx;
		this.bry = tly + cy;
	}

	public MSVPoint TopLeft( )
	{
		return new MSVPoint( tlx, tly );
	}

	public int getHeight( )
	{
		return bry - tly;
	}

	public int getWidth( )
	{
		return brx - tlx;
	}

}
