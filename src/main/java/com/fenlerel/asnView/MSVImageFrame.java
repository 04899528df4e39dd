/*
 * Lays out and draws one image. The image is fetched from the view by the node's source attribute,
 * loaded on demand and cached. Reflow reloads the image and works out a scale that can shrink it
 * to the client width. Redraw paints it at that scale and, when the frame's document offset is
 * selected, adds the selection background, image and border as the view's selection mode asks.
 */
package com.fenlerel.asnView;

import com.fenlerel.IntRef;

public class MSVImageFrame extends MSVFrame
{
	/**
	 * Cached image; null until GetImage succeeds, and cleared again by Reflow and FreeMSVFrame.
	 */
	IMSVImage m_pImage = null;
	/**
	 * Factor applied to the image's size in Reflow and DrawImage: 1.0, or less when the image is
	 * shrunk to fit.
	 */
	float m_nScale;

	protected MSVImageFrame( MSVDocumentNode dramElement )
	{
		super(dramElement);
	}

	public static MSVImageFrame CreateImageFrame( MSVDocumentNode pElement )
	{
		return new MSVImageFrame(pElement);
	}

	public void CalcWidths( MSVDocViewInternal pView, IntRef pMaxWidth, IntRef pMinWidth )
	{
		// Adds the image's natural, unscaled width to both bounds, so the frame never reports a
		// width narrower than the image.
		super.CalcWidths(pView, pMaxWidth, pMinWidth);
		int width = 0;
		if(GetImage(pView) != null)
			width = GetImage(pView).getWidth();
		pMaxWidth.value += width; 
		pMinWidth.value += width;
	}

	public void FreeMSVFrame()
	{
		m_pImage = null;
	}

	IMSVImage GetImage( MSVDocViewInternal pView )
	{
		// Returns the cached image when present. Otherwise it loads it by the node's source
		// attribute, and stays null when there is no attribute or loading throws.
		if ( m_pImage != null )
			return m_pImage;
		else
		{
			String szUri = Content( ).Attribute( MSVDocumentNode.EAttrSrc );
			if ( szUri != null )
			{
				try
				{
					m_pImage = pView.GetImage( szUri );
				}
				catch ( Exception e )
				{
					// an image that fails to load is left out
				}
			}
			return m_pImage;
		}
	}

	void Redraw( MSVRect page, MSVDocViewInternal pView )
	{
		super.Redraw(page, pView);
		pView.DrawImage( clientRectLeft(), clientRectTop(), GetImage(pView), m_nScale);

		if( pView.hasSelection() ) {
			int pos = CalcDocumentOffset();
			// Start is inclusive and end exclusive, so a frame at offset 10 is highlighted for a
			// selection from 10 to 11 but not from 5 to 10.
			if(pos >= pView.selectionStart() && pos < pView.selectionEnd()) {

				MSVStyle lStyle = new MSVStyle();
				GetStyle(lStyle, MSVStyle.EFlgTextColor | MSVStyle.EFlgBackColor, pView );

				long textColor = lStyle.textColor;
				long backColor = lStyle.backColor;

				int mode = pView.GetSelectionDrawMode();
				// From here textColor holds the selection colour that the view derives from the
				// style's text and background colours.
				textColor = pView.GetSelectionBackColor( textColor, backColor);

				// fill the selection background
				if( 0 != (mode & IMSVGraphicContext.ESelDrawBackground)) {
					pView.SetPenColor( textColor);
					pView.SetBrushColor( textColor);
					pView.DrawRect( m_tlx, m_tly, m_brx, m_bry);
				}
				// draw the image again over the background
				if( 0 != (mode & IMSVGraphicContext.ESelDrawText)) {
					pView.DrawImage( clientRectLeft(), clientRectTop(), GetImage(pView), m_nScale);
				}
				// draw a border around the frame
				if( 0 != (mode & IMSVGraphicContext.ESelDrawFrame)) {
					pView.SetPenColor( textColor);
					pView.DrawLine( m_tlx, m_tly, m_brx, m_tly);
					pView.DrawLine( m_tlx, m_bry, m_brx, m_bry);
					pView.DrawLine( m_tlx, m_tly, m_tlx, m_bry);
					pView.DrawLine( m_brx, m_tly, m_brx, m_bry);
				}
			}
		}
	}

	public boolean Reflow( MSVDocViewInternal pView )
	{
		CalcEmCoeff(pView);
		// Clearing the cache makes each reflow fetch the image from the view again.
		m_pImage = null;
		IMSVImage pImage = GetImage(pView);
		if(pImage != null) {
			m_nScale = 1.0f;
			int width = clientRectWidth();
			// Shrinking happens only when the view asks for it and the image is too wide. For a
			// 600 by 400 image in a 300 wide client, the scale is 0.5 and the size becomes 300 by
			// 200.
			if( pView.ShrinkImagesToFitInPage() && width < pImage.getWidth() ) {
				m_nScale = (float)width / (float)pImage.getWidth();
			}
	        // Adding 0.5 before the int cast rounds to the nearest pixel rather than truncating.
	        SetClientHeight((int)(pImage.getHeight() * m_nScale + 0.5 ));
	        SetClientWidth((int)(pImage.getWidth() * m_nScale + 0.5));			
		} else {
	        SetClientHeight(0);
	        SetClientWidth(0);
		}
		m_nContentLength = Content( ).ContentLength( );
		return true;
	}
}
