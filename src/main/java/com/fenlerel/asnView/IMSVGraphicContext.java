/*
 * Drawing surface used to render the document view: it offers primitive shapes, text drawing and
 * measurement, font metrics, colors, clipping, images, a cursor and the selection style. Colors
 * are passed as long values, and BackupState and RestoreState bracket temporary changes to the
 * context's settings.
 */
package com.fenlerel.asnView;

public interface IMSVGraphicContext
{
	public void ClearRect( int x1, int y1, int x2, int y2 );
	public void BackupState();
	public void RestoreState();
	public void DrawLine( int x1, int y1, int x2, int y2 );
	public void DrawRect( int x1, int y1, int x2, int y2 );
	public void DrawPoint( int x, int y );
	public void DrawText( char[] chars, int offset, int len, int x, int y);
	public int TextWidth( char[] chars, int offset, int len);
	public int CharWidth( char ch );
	public int FontHeight();
	public int FontDescent();
	public void DrawImage( int x, int y, IMSVImage image, float dScale );
	public void SetClippingRect( int x, int y, int width, int height);
	public void DrawCursor( int x, int y, int height );
	
	/**
	 * Gives the color to use for a selected region, derived from the style's color and the
	 * selected color.
	 */
	public long GetSelectionBackColor(long dwStyleBkg, long selectedColor);
	public long GetSelectionTextColor(long dwStyleTextColor, long selectedColor);
	/**
	 * Returns one of the ESelDraw constants below.
	 */
	public int  GetSelectionDrawMode();
	public boolean ShrinkImagesToFitInPage();

	public void SetPenColor( long nColor );
	public void SetBrushColor( long nColor );
	public void UseFont( int nPixSize, int nTextDecoration, int nStyle, int nWeight );
	public void SetTextColor( long nColor );

	// returns true if the context renders base characters together with combining diacritical marks
	public boolean  CombiningDiacriticalMarksSupport();
	
    public static final int ESelDrawNothing    = 0;
    public static final int ESelDrawText       = 1; // draw the text only
    public static final int ESelDrawFrame      = 2; // draw frame around the selection
    public static final int ESelDrawFrameAndText = 3; // draw text of the selection in Inversed Video (text color <-> back color), frame around
    public static final int ESelDrawBackground = 4; // use back color for the selection
    /**
     * Equals ESelDrawText | ESelDrawFrame | ESelDrawBackground (1 + 2 + 4).
     */
    public static final int ESelDrawRectAndText = 7; 
}
