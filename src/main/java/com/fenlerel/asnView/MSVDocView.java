/*
 * Displays a document tree that has been laid out into a tree of frames, and keeps a caret and a
 * selection as character offsets into the flat content of that layout. A document offset is turned
 * into a frame plus an offset inside it, and from there into a point in document pixel
 * coordinates. Screen coordinates differ from those by the view rectangle's top-left corner and
 * the scroll offset m_TopLeftPointOffset. Caret operations change _cursorPos and _anchorPos,
 * recompute the cached caret geometry with CalcCursorInfo and call ScrollToMakeCursorVisible, then
 * redraw either the whole view or only the span whose selection changed. Many public operations
 * bracket their work with BackupState and RestoreState on the internal drawing helper, restoring
 * only when the backup returned true, and many return 0, null, -1 or an empty string until
 * SetDocument has built a root frame.
 */
package com.fenlerel.asnView;

import com.fenlerel.BoolRef;
import com.fenlerel.IntRef;
import com.fenlerel.debug.DebugUtils;

public class MSVDocView
{
    /**
     * Describes a span of flat document content by its start offset and character count;
     * GetLinkByDocOffset fills szHref and szName from the anchor node, while GetWordByDocOffset
     * leaves both null.
     */
    public static class TLink {
        public int nContentOffset;
        public int nContentLength;
        public String szHref;
        public String szName;
    }
    
    /**
     * Single characters that IsWordDelimter treats as word boundaries; each entry is compared with
     * ==, so their order does not matter.
     */
    static char[] DELIMITERS_ARR = new char[] {' ', ',', '.', '(', ')', ';', '.', '!', '?', ':', '[', ']', '/', '"'};
    /**
     * Inclusive low/high pairs of character codes that also count as delimiters; IsWordDelimter
     * reads entries i and i+1 together, so the array length must stay even.
     */
    static int[] DELIMITERS_RANGES = new int[] {0x25A0, 0x25FF };
    /**
     * Finds the run of non-delimiter characters around pos and reports it as a start index and a
     * length within text. Example: text "ab cd" with pos 4 scans left to index 2, the space, so
     * the start is 3, and scans right to 5, the array end, so the length is 2. If text[pos] is
     * itself a delimiter the start is pos and the length 0. pos must be below text.length, and a
     * negative pos would index out of range.
     */
    public static void GetWordByPos(int pos, char[] text, IntRef pWordStart, IntRef wordLength)
    {
        DebugUtils.Assert(pos < text.length);
        wordLength.value = 0;
        pWordStart.value = pos;
        if (IsWordDelimter(text[pos]))
            return;
        int left = pos;
        // left may reach -1 when the word starts at index 0; the increment below brings it back to
        // the first word character.
        while (left >= 0 && !IsWordDelimter(text[left]))
            left--;
        left++;
        int right = pos;
        // right stops at the first delimiter after the word or at text.length, so right - left is
        // the word length.
        while (right < text.length && !IsWordDelimter(text[right]))
            right++;
        pWordStart.value = left;
        wordLength.value = right - left;
    }
    
    /**
     * Returns true when c matches any entry of DELIMITERS_ARR or lies inside any pair of
     * DELIMITERS_RANGES; the range loop runs only when no single character matched.
     */
    public static boolean IsWordDelimter(char c)
    {
        boolean bRes = false;
        for (int i = 0; i < DELIMITERS_ARR.length; i++)
            if (DELIMITERS_ARR[i] == c) {
                bRes = true;
                break;
            }
        if (!bRes)
            for (int i = 0; i < DELIMITERS_RANGES.length; i += 2)
                if (c >= DELIMITERS_RANGES[i] && c <= DELIMITERS_RANGES[i+1]) {
                    bRes = true;
                    break;
                }
        return bRes;
    }
    
    /**
     * Target of DrawCursor and of the clipping and clearing done by Redraw(MSVRect).
     */
    IMSVGraphicContext m_pGraphicContext;
    MSVDocViewInternal m_DocViewInternal;
    /**
     * Screen rectangle of the view; its top-left corner is added to document coordinates to get
     * screen coordinates, and its size bounds the scroll offsets.
     */
    MSVRect m_Rect;
    /**
     * Scroll offset in document pixels, read through VisibleRectOffsetX and VisibleRectOffsetY;
     * ScrollVert, ScrollToMakeCursorVisible, Invalidate and MoveTo clamp its y part to the range
     * from 0 to DocHeightInPixels minus the view height.
     */
    MSVPoint m_TopLeftPointOffset;
    /**
     * Root of the document; ClearContent and Free release it only when m_bOwnsDocument is set.
     */
    MSVDocumentNode m_pDocument;
    /**
     * Root of the frame tree built from m_pDocument; null until SetDocument succeeds, and many
     * methods return early while it is null.
     */
    MSVFrame m_pFrame;
    /**
     * Width handed to the root frame before reflow; 0 means none was set, in which case
     * SetDocument sizes the frame to 1000 by 1000 without reflowing.
     */
    int m_nPageWidth;
    /**
     * Caret offset; together with _anchorPos it bounds the selection, the smaller of the two being
     * its start, and both are kept at most DocumentLength.
     */
    int _cursorPos;
    int _anchorPos;
    /**
     * Caret geometry for _cursorPos in document pixel coordinates; each change of _cursorPos here
     * is followed by CalcCursorInfo on it so that DrawCursor paints the right place.
     */
    TCursorInfo m_CursorInfo;
    MSVStyle m_defaultStyle;
    boolean m_bOwnsDocument;
    
    /**
     * Copies the rectangle and creates the internal drawing helper; no document is attached, so
     * m_pFrame stays null and the page width stays 0 until set.
     */
    public MSVDocView( IMSVGraphicContext pGraphicContext, MSVRect r, IMSVImageLoader imageLoader )
    {
        m_pGraphicContext = pGraphicContext;
        m_Rect = new MSVRect( r );
        m_TopLeftPointOffset = new MSVPoint();
        m_DocViewInternal = new MSVDocViewInternal( m_pGraphicContext, this, imageLoader );
        _cursorPos = 0;
        _anchorPos = 0;
        m_CursorInfo = new TCursorInfo();
        m_defaultStyle = MSVStyle.BasicStyle();
    }
    
    /**
     * Absolute distance between caret and anchor. Example: caret 3 and anchor 10 give 7, as do
     * caret 10 and anchor 3.
     */
    public int selectionLength()
    {
        return _cursorPos > _anchorPos ? _cursorPos - _anchorPos : _anchorPos - _cursorPos;
    }
    
    /**
     * The smaller of caret and anchor, so selectionStart() plus selectionLength() is the selection
     * end whichever direction it was made in.
     */
    public int selectionStart()
    {
        return _cursorPos < _anchorPos ? _cursorPos : _anchorPos;
    }

    /**
     * Caret geometry: top-left point in document pixel coordinates, line height in pixels, and the
     * frame holding the caret with the offset inside that frame.
     */
    public static class TCursorInfo
    {
        int height;
        int pointTlX;
        int pointTlY;
        MSVFrame pFrame;
        int nFrameOffset;

        public TCursorInfo()
        {
        }

        /**
         * Copies every field; the frame reference is shared between both objects.
         */
        public TCursorInfo( TCursorInfo ci )
        {
            height = ci.height;
            pointTlX = ci.pointTlX;
            pointTlY = ci.pointTlY;
            pFrame = ci.pFrame;
            nFrameOffset = ci.nFrameOffset;
        }
    }

    /**
     * Fills ci for a caret standing before the character at cursorPos. At the document end it
     * measures the last character and then adds that character's width, so the caret stands after
     * it: with length 10 and cursorPos 10, charPos becomes 9, after the increment charPos equals
     * cursorPos, and the width is added. For any other position the increment gives cursorPos + 1
     * and no width is added. When no frame holds the offset, as with an empty document, the caret
     * falls back to the root frame at 0,0 with the default style's font height.
     */
    void CalcCursorInfo( int cursorPos, TCursorInfo ci )
    {
        DebugUtils.Assert( cursorPos <= DocumentLength() );
        int charPos = cursorPos;
        // At the document end the cursor is placed after the last character.
        if (cursorPos == DocumentLength() && DocumentLength() != 0)
            charPos--;
        IntRef frameOffset = new IntRef();
        frameOffset.value = ci.nFrameOffset;
        // The frame lookup rewrites frameOffset to the offset inside the returned frame, which is
        // stored as the caret's frame offset.
        ci.pFrame = GetFrameByOffset( charPos, frameOffset );
        ci.nFrameOffset = (int)frameOffset.value;
        if (ci.pFrame != null) {
            MSVPoint p = ci.pFrame.GetPointFromOffset( m_DocViewInternal, ci.nFrameOffset );
            ci.pointTlX = p.x;
            ci.pointTlY = p.y;
            // frameOffset is reused here to receive the offset inside the document node; the width
            // lookup below indexes the node's text with it.
            MSVDocumentNode pDocNode = ci.pFrame.GetDocNodeByOffset( ci.nFrameOffset, frameOffset );            
            MSVStyle style = new MSVStyle();
            MSVFrame.GetStyle( pDocNode, style, MSVStyle.EFlgFontSize | MSVStyle.EFlgFontTypeface, m_DocViewInternal );
            // Switching the helper's font changes its state; the public methods that reach this
            // wrap their work in BackupState and RestoreState.
            m_DocViewInternal.UseFont( style.fontTypeface, style.fontSize, style.fontStyle, style.fontVariant );
            // The caret takes the height of the font under it, so a caret in larger text is
            // taller.
            ci.height = m_DocViewInternal.FontHeight();
            charPos++;
            // Only a text node has a character to measure; for other node types the caret stays at
            // the last character's left edge.
            if ( charPos == cursorPos && pDocNode != null && pDocNode.Type() == MSVDocumentNode.EText ) {
                char[] text  = pDocNode.Text();                
                ci.pointTlX += m_DocViewInternal.CharWidth( text[ (int)frameOffset.value ] );
            }
        } else {
            // Fallback when the offset maps to no frame: the caret sits at the root frame's
            // origin.
            ci.pFrame = m_pFrame;
            ci.pointTlX = 0;
            ci.pointTlY = 0;
            m_DocViewInternal.UseFont( m_defaultStyle.fontTypeface, m_defaultStyle.fontSize, m_defaultStyle.fontStyle, m_defaultStyle.fontVariant );
            ci.height = m_DocViewInternal.FontHeight();
        }
    }

    /**
     * Releases the frame tree and, only if owned, the document, then resets scrolling and caret
     * and anchor to 0. m_CursorInfo is not recomputed here; SetDocument recomputes it after
     * building new frames.
     */
    public void ClearContent()
    {
        if (m_pFrame != null) {
            m_pFrame.FreeMSVFrame();
            m_pFrame = null;
        }
        if (m_pDocument != null) {
            if ( m_bOwnsDocument )
                m_pDocument.FreeMSVDocumentNode();
            m_pDocument = null;
        }
        m_TopLeftPointOffset.x = 0;
        m_TopLeftPointOffset.y = 0;
        _anchorPos = _cursorPos = 0;
    }

    /**
     * Twice the default style's font height, used by MoveDown and MoveUp as the scroll step for a
     * frame with no lines. Example: a font height of 14 gives 28.
     */
    int DefaultLineHeight()
    {
        m_DocViewInternal.UseFont( m_defaultStyle.fontTypeface, m_defaultStyle.fontSize, m_defaultStyle.fontStyle, m_defaultStyle.fontVariant );
        return m_DocViewInternal.FontHeight() << 1;
    }
    
    public int DocHeightInPixels()
    {
        if (m_pFrame != null)
            return m_pFrame.getHeight();
        return 0;
    }
    
    /**
     * Maps a document offset to a screen point: the frame gives document pixel coordinates, then
     * the view's top-left corner is added and the scroll offset subtracted. Example: a point at x
     * 50 with the view at x 10 and no horizontal scroll lands at screen x 60. A built frame tree
     * is required.
     */
    public MSVPoint DocOffsetToPoint( int docOffset )
    {
        DebugUtils.Assert( m_pFrame != null );
        MSVPoint point = m_pFrame.GetPointFromOffset( m_DocViewInternal, docOffset );
        point.x += m_Rect.tlx - VisibleRectOffsetX();
        point.y += m_Rect.tly - VisibleRectOffsetY();
        return point;
    }

    public int DocWidthInPixels()
    {
        if (m_pFrame != null)
            return m_pFrame.getWidth();
        return 0;
    }

    /**
     * Total content length of the root frame, the range for caret, anchor and the other offsets in
     * this class; 0 without a document.
     */
    public int DocumentLength()
    {
        if (m_pFrame != null)
            return m_pFrame.ContentLength();
        return 0;
    }
    
    /**
     * Draws the whole view rectangle, then the caret.
     */
    public void Draw()
    {
        Draw( m_Rect );
    }
    
    /** Draws view on the document on the screen. */
    public void Draw( MSVRect r )
    {
        // The caret is painted after the content so the cleared and redrawn area does not cover
        // it.
        Redraw( r );
        DrawCursor();
    }

    /**
     * Paints the caret from the cached m_CursorInfo, converted to screen coordinates the same way
     * as DocOffsetToPoint; m_CursorInfo must already match _cursorPos.
     */
    void DrawCursor()
    {
        m_pGraphicContext.DrawCursor( m_CursorInfo.pointTlX + m_Rect.tlx - VisibleRectOffsetX(),
                m_CursorInfo.pointTlY + m_Rect.tly - VisibleRectOffsetY(), m_CursorInfo.height );
    }
    
    /** Converts Em to pixels. */
    public int EmToPix( int nEm, int nScreenResolutionY )
    {
        return MSVDocViewInternal.EmToPix( nEm, nScreenResolutionY );
    }

    /** Extracts text of the specified length starting at the specified document offset. */
    public String ExtractText( int nDocOffset, int nLength, boolean bTakeIntoAccountInvisibleText )
    {
        // Starts at the node holding nDocOffset and walks forward, appending characters until
        // nLength is used up or the nodes run out; only the first node is read from an inner
        // offset. Example, if each node's ExtractText returns up to the requested count from the
        // given offset: nodes "Hello", a line break and "World", offset 3, length 5, give "lo", a
        // newline, then "Wo". With bTakeIntoAccountInvisibleText false every text node adds its
        // own text whatever its typeface.
        IntRef nContentOffset = new IntRef();
        MSVDocumentNode pDocNode = GetDocNodeByOffset( nDocOffset, nContentOffset );
        int nQuestions = 0;
        String sResult;
        // An offset that maps to no node, including any offset when no document is set, yields an
        // empty string.
        if (pDocNode == null)
            sResult = "";
        else {
            StringBuffer builder = new StringBuffer();
            MSVStyle style = new MSVStyle();
            while (pDocNode != null && nLength > 0) {
                if (pDocNode.Type() == MSVDocumentNode.EText) {
                    if ( !bTakeIntoAccountInvisibleText ) {
                        String sText = pDocNode.ExtractText( (int)nContentOffset.value, nLength );
                        builder.append( sText );
                        nQuestions += sText.length();
                        nLength -= sText.length();
                    } else {
                        // Only the typeface is resolved, since it alone picks the branch below.
                        MSVFrame.GetStyle( pDocNode, style, MSVStyle.EFlgFontTypeface, m_DocViewInternal );
                        switch ( style.fontTypeface ) {
                            // The symbol typefaces add no text but still consume the node's full
                            // ContentLength from nLength, not only the part after the start
                            // offset.
                            case MSVStyle.ETfSymbol:
                            case MSVStyle.ETfSymbol2:
                                if (nLength < pDocNode.ContentLength())
                                    nLength = 0;
                                else
                                    nLength -= pDocNode.ContentLength();
                                break;
                            // The transcription typeface adds one '?' per character, up to nLength.
                            case MSVStyle.ETfTrancription:
                                for (int i = 0; nLength > 0 && i < pDocNode.ContentLength(); i++) {
                                    builder.append( '?' );
                                    nQuestions++;
                                    nLength--;
                                }
                                break;
                            default: {
                                String sText = pDocNode.ExtractText( (int)nContentOffset.value, nLength );
                                builder.append( sText );
                                nQuestions += sText.length();
                                nLength -= sText.length();
                                break;
                            }
                        }
                    }
                    // Every node after the first is read from its start.
                    nContentOffset.value = 0;
                } else {
                    // A non-text node with content adds exactly one character, a space for an image
                    // and a newline otherwise, and consumes one unit of nLength. Zero-length nodes
                    // add nothing.
                    if (pDocNode.ContentLength() > 0) {
                        DebugUtils.Assert( pDocNode.ContentLength() > 0 );
                        DebugUtils.Assert( pDocNode.Type() == MSVDocumentNode.ELineBreak || pDocNode.Type() == MSVDocumentNode.EHiddenBreak || pDocNode.Type() == MSVDocumentNode.EImage );
                        if (pDocNode.Type() == MSVDocumentNode.EImage)
                            builder.append( ' ' );
                        else
                            builder.append( '\n' );
                        nQuestions++;
                        nLength--;
                        nContentOffset.value = 0;
                    }
                }
                // With no end node given, the loop stops only on a null node or when nLength
                // reaches 0.
                pDocNode = MSVFrame.NextDocNode( pDocNode, null );
            }
            sResult = builder.toString(); 
        }
        return sResult;
    }

    /** Returns doc offset of the character that is currently at the top left position in the view. */
    public int FirstVisibleCharOffset()
    {
        // Without frames the first visible offset is 0. Otherwise frames are visited in flow order
        // from the one at the top scroll line, passing over those wholly left or right of the
        // visible horizontal range. In a frame, the first line whose top is at or below the top
        // scroll line is taken, and inside it the first character whose x lies in the visible
        // range. If no frame yields a line, the document length is returned.
        if (m_pFrame == null)
            return 0;
        boolean bRestore = m_DocViewInternal.BackupState();
        for (MSVFrame pFrame = m_pFrame.GetFrameByY( VisibleRectOffsetY() ); pFrame != null; pFrame = pFrame.NextInFlow()) {
            if (pFrame.clientRectLeft() + pFrame.clientRectWidth() < VisibleRectOffsetX())
                continue;
            if (pFrame.clientRectLeft() > VisibleRectOffsetX() + getWidth())
                continue;
            int nNumLines = pFrame.LineCount();
            int y = pFrame.clientRectTop();
            int firstVisibleOffset = 0;
            for (int i = 0; i < nNumLines; i++) {
                // A line that starts above the visible top is skipped even when its lower part is
                // on screen.
                if (y >= VisibleRectOffsetY()) {
                    int offset;
                    // If no character of the line is horizontally in view, the loop ends at the
                    // line's end, which is the first offset of the next line.
                    for (offset = firstVisibleOffset; offset < firstVisibleOffset + pFrame.LineLength( i ); offset++) {
                        MSVPoint p = pFrame.GetPointFromOffset( m_DocViewInternal, offset );
                        if (p.x >= VisibleRectOffsetX() && p.x <= VisibleRectOffsetX() + getWidth())
                            break;
                    }
                    // The frame's own start offset turns the offset within the frame into a
                    // document offset.
                    int res = offset + pFrame.CalcDocumentOffset();
                    // The helper state is restored on this early exit as well as on the final one.
                    if (bRestore)
                        m_DocViewInternal.RestoreState();
                    return res;
                }
                y += pFrame.LineHeight( i );
                firstVisibleOffset += pFrame.LineLength( i );
            }
        }
        if (bRestore)
            m_DocViewInternal.RestoreState();
        return DocumentLength();
    }

    /** Free internal data. */
    public void Free()
    {
        // Releases the document if owned and the frame tree, but unlike ClearContent leaves the
        // scroll offset, caret and anchor as they are.
        if (m_pDocument != null && m_bOwnsDocument)
            m_pDocument.FreeMSVDocumentNode();
        m_pDocument = null;
        if (m_pFrame != null)
            m_pFrame.FreeMSVFrame();
        m_pFrame = null;
    }
    
    /** Returns the first attribute from the enclosing tree with the specified index. */
    public String GetAttribute( int nContentOffset, int nAttrIndex )
    {
        // Takes the node at the offset and climbs Parent links until a node returns a non-null
        // attribute; the result is null when no node on that chain has the attribute or the offset
        // maps to no node.
        IntRef outOffset = new IntRef();
        MSVDocumentNode pDocNode = GetDocNodeByOffset( nContentOffset, outOffset );
        String sValue = null;
        while (sValue == null && pDocNode != null) {
            sValue = pDocNode.Attribute( nAttrIndex );
            pDocNode = pDocNode.Parent();
        }
        return sValue;
    }

    public MSVStyle GetDefaultStyle()
    {
        return m_defaultStyle;
    }

    /**
     * Returns the node holding docOffset and writes the offset inside that node. With frames, the
     * root frame first narrows the search to one frame, docOffset becomes frame-relative, and
     * nodes from that frame's content are walked in flow up to the root frame's end node, each
     * length being subtracted until the offset falls inside one. Example: nodes of lengths 3 and 4
     * with a frame-relative offset 5 give the second node and offset 2. For an offset of 0 or more
     * a zero-length node is passed over, and the out parameter is written only on success.
     */
    public MSVDocumentNode GetDocNodeByOffset( int docOffset, IntRef nOffsetInDocNodeOut )
    {
        MSVDocumentNode pNode = m_pDocument;
        MSVDocumentNode pEndNode = null;
        if (m_pFrame != null) {
            pEndNode = m_pFrame.EndDocNode();
            // outOffset starts at docOffset; the frame lookup leaves in it the offset inside the
            // frame found, which the walk below uses.
            IntRef outOffset = new IntRef(docOffset);
            MSVFrame pFrame = GetFrameByOffset( docOffset, outOffset );
            docOffset = (int)outOffset.value;
            if (pFrame == null)
                return null;
            // The walk starts at the frame's first content node rather than at the document root.
            pNode = pFrame.Content();
        }
        while (pNode != null) {
            if (docOffset < pNode.ContentLength()) {
                nOffsetInDocNodeOut.value = docOffset;
                return pNode;
            }
            docOffset -= pNode.ContentLength();
            pNode = MSVFrame.NextDocNode( pNode, pEndNode );
        }
        return null;
    }
    
    /**
     * Delegates to the root frame, which returns the frame at docOffset and writes the offset
     * inside it; null without frames.
     */
    MSVFrame GetFrameByOffset( int docOffset, IntRef nOffsetInFrame )
    {
        if (m_pFrame != null)
            return m_pFrame.GetFrameByOffset( docOffset, nOffsetInFrame );
        return null;
    }

    /**
     * Climbs from the node at the offset to the nearest anchor ancestor and returns the span of
     * that ancestor's whole subtree. Example: children A(3), B(4), C(2), offset one char into B:
     * start = offset - 1 - 3, length = 4 + 3 + 2 = 9. The anchor node's own ContentLength is never
     * counted.
     */
    public TLink GetLinkByDocOffset( int nContentOffset )
    {
        IntRef nOffsetInDocNode = new IntRef();
        MSVDocumentNode pDocNode = GetDocNodeByOffset( nContentOffset, nOffsetInDocNode );
        if (pDocNode == null)
            return null;
        MSVDocumentNode pNode = pDocNode;
        
        // Starts from the hit node itself and climbs Parent links until an anchor is found; null
        // when no anchor encloses the offset.
        do {
            if (pNode.Type() == MSVDocumentNode.EAnchor) {
                TLink linkInfo = new TLink();
                linkInfo.nContentOffset = nContentOffset;
                // Moves the start back from the offset to the start of the hit node.
                linkInfo.nContentOffset -= nOffsetInDocNode.value;
                // The hit node's own length; the two walks below add the nodes before and after it
                // inside the anchor.
                linkInfo.nContentLength = pDocNode.ContentLength();
                // Walks back along the flow from the hit node to the anchor node. Each node in
                // between moves the start back and adds to the length.
                MSVDocumentNode p = pDocNode.PrevInFlow();
                while (p != pNode) {
                    linkInfo.nContentOffset -= p.ContentLength();
                    linkInfo.nContentLength += p.ContentLength();
                    p = p.PrevInFlow();
                }
                // Descends along LastChild to the anchor's deepest last node, then walks back to
                // the hit node, adding every node after the hit node to the length.
                p = pNode;
                while (p.LastChild() != null)
                    p = p.LastChild();
                while (p != pDocNode) {
                    linkInfo.nContentLength += p.ContentLength();
                    p = p.PrevInFlow();
                }
                // Href and name are read from the anchor node.
                linkInfo.szHref = pNode.Attribute( MSVDocumentNode.EAttrHref );
                linkInfo.szName = pNode.Attribute( MSVDocumentNode.EAttrName );
                return linkInfo;
            } else
                pNode = pNode.Parent();
        } while (pNode != null);
        return null;
    }

    /**
     * Converts a screen point to a document offset with alwaysReturnOffset set, then looks up the
     * enclosing link; a point reported as -1 gives null.
     */
    public TLink GetLinkByPoint( int screenX, int screenY )
    {
        int nOffset = PointToDocOffset( screenX, screenY, true );
        if (nOffset != -1)
            return GetLinkByDocOffset( nOffset );
        return null;
    }

    /**
     * Finds the word around the offset inside its text node, then grows it across neighbouring
     * text nodes when it touches a node edge; non-text nodes and offsets outside any node give
     * null. nContentLength holds the word's end offset until the result is built. Example: text
     * nodes "foo" and "bar baz" with nothing before them, offset 4 lies at index 1 of the second
     * node, so the in-node word "bar" has start 3 and end 6; it begins at its node's start, so all
     * of "foo" is added, giving offset 0 and length 6.
     */
    public TLink GetWordByDocOffset( int nContentOffset )
    {
        IntRef outOffset = new IntRef();
        MSVDocumentNode pDocNode = GetDocNodeByOffset( nContentOffset, outOffset );

        if (pDocNode == null)
            return null;
        if (pDocNode.Type() != MSVDocumentNode.EText)
            return null;
        
        IntRef wordStart = new IntRef();
        IntRef wordLength = new IntRef();
        GetWordByPos( (int)outOffset.value, pDocNode.Text(), wordStart, wordLength );
        
        // The offset is on a delimiter, so there is no word.
        if (wordLength.value == 0)
            return null;
        // outOffset minus wordStart is how far the offset sits into the word; subtracting it gives
        // the word's document start.
        nContentOffset -= outOffset.value - wordStart.value;
        int nContentLength = (int)(nContentOffset + wordLength.value);
        
        // A word that starts at its node's start may continue in earlier text nodes.
        if (wordStart.value == 0) {
            MSVDocumentNode pNode = pDocNode.PrevInFlow();
            while (pNode != null) {
                // Empty text nodes are passed over; a non-text node ends the word only when
                // IsWordBreak is true and is otherwise passed over without changing the offset.
                if (pNode.Type() == MSVDocumentNode.EText) {
                    if (pNode.ContentLength() != 0) {
                        IntRef charCount = new IntRef();
                        IntRef len = new IntRef();
                        // Measures the word ending at the previous node's last character; its
                        // length is 0 when that character is a delimiter, and the check below then
                        // stops the walk.
                        GetWordByPos( pNode.ContentLength() - 1, pNode.Text(), charCount, len );
                        nContentOffset -= len.value;
                        // Only a word filling the whole previous node lets the walk go on to the
                        // node before it.
                        if (len.value < pNode.ContentLength())
                            break;
                    }
                } else if (pNode.IsWordBreak())
                    break;
                pNode = pNode.PrevInFlow();
            }
        }
        // Mirrors the backward walk: a word ending at its node's end may continue into later text
        // nodes, each adding the length of the word at its first character.
        if ( pDocNode.ContentLength() == wordStart.value + wordLength.value ) {
            MSVDocumentNode pNode = pDocNode.NextInFlow();
            while (pNode != null) {
                if (pNode.Type() == MSVDocumentNode.EText) {
                    if (pNode.ContentLength() != 0) {
                        IntRef charCount = new IntRef();
                        IntRef len = new IntRef();
                        GetWordByPos( 0, pNode.Text(), charCount, len );
                        nContentLength += len.value;
                        // The walk stops unless the word fills the whole next node.
                        if (len.value < pNode.ContentLength())
                            break;
                    }
                } else if (pNode.IsWordBreak())
                    break;
                pNode = pNode.NextInFlow();
            }
        }
        if (nContentLength == nContentOffset)
            return null;
        TLink res = new TLink();
        res.nContentOffset = nContentOffset;
        res.nContentLength = nContentLength - nContentOffset;
        res.szHref = null;
        res.szName = null;
        return res;
    }
    
    /** Recalculates a frame contained in the view. */
    public boolean Invalidate()
    {
        // Without frames there is nothing to lay out and the call succeeds.
        if (m_pFrame == null)
            return true;
        
        boolean bRestore = m_DocViewInternal.BackupState();
        // Lays the frames out again at the page width with a height of 0; a failed reflow drops
        // all content and returns false. Otherwise the caret geometry is recomputed for the new
        // layout, scrolled into view, and the vertical scroll clamped to the new height. Example:
        // a document 500 high, a view 200 high and a scroll of 400 leave a scroll of 300.
        m_pFrame.SetSize( m_nPageWidth, 0 );
        if (!m_pFrame.Reflow( m_DocViewInternal )) {
            ClearContent();
            if (bRestore)
                m_DocViewInternal.RestoreState();
            return false;
        }
        
        CalcCursorInfo( _cursorPos, m_CursorInfo );
        ScrollToMakeCursorVisible( m_CursorInfo );
        if (m_TopLeftPointOffset.y > DocHeightInPixels() - m_Rect.getHeight()) {
            m_TopLeftPointOffset.y = DocHeightInPixels() - m_Rect.getHeight();
            if (m_TopLeftPointOffset.y < 0)
                m_TopLeftPointOffset.y = 0;
        }
        
        if (bRestore)
            m_DocViewInternal.RestoreState();
        
        return true;
    }
    
    public static final int EAboveScreen   = 0;
    public static final int EBelowScreen   = 1;
    public static final int ELRScreen      = 2;
    public static final int EOnScreen      = 3;
    public static final int ENoSelection   = 4;
    /** Checks where the specified region lies relative to the view. Returns one of the E...Screen constants or ENoSelection. */
    public int IsPartliVisible( int nDocOffset, int nLength )
    {
        // An empty region is reported as ENoSelection before any geometry is computed.
        if (nLength == 0)
            return ENoSelection;
        // Visible area in document coordinates, shrunk by 4 pixels on each side, so a caret point
        // within 4 pixels of the view edge does not count as on screen.
        MSVRect rect = new MSVRect(	VisibleRectOffsetX(), VisibleRectOffsetY(), m_Rect.getWidth(), m_Rect.getHeight() );
        rect.tlx += 4;
        rect.tly += 4;
        rect.brx -= 4;
        rect.bry -= 4;
        TCursorInfo a = new TCursorInfo();
        // The region is on screen when the top or bottom of the caret at its first character lies
        // in the shrunk area, or, below, when the same holds for its last character.
        CalcCursorInfo( nDocOffset, a );
        if (rect.IsInRect( a.pointTlX, a.pointTlY ) || rect.IsInRect( a.pointTlX, a.pointTlY + a.height ))
            return EOnScreen;
        
        CalcCursorInfo( nDocOffset + nLength - 1, a );
        if (rect.IsInRect( a.pointTlX, a.pointTlY ) || rect.IsInRect( a.pointTlX, a.pointTlY + a.height ))
            return EOnScreen;

        // Otherwise the last character alone decides: a caret ending at or above the shrunk top
        // means above, one starting at or below the shrunk bottom means below, anything else means
        // off to the left or right. Example: shrunk top 104 and a last caret at y 50 with height
        // 20 ending at 70 give EAboveScreen.
        if (a.pointTlY + a.height <= rect.tly)
            return EAboveScreen;
        if (a.pointTlY >= rect.bry)
            return EBelowScreen;
        return ELRScreen;
    }
    
    /** Returns doc offset of the character that is currently at the bottom right position in the view. */
    public int LastVisibleCharOffset()
    {
        // Walks the frame tree backwards, depth first from the last leaf, keeping docOffset at the
        // start of the leaf being examined by subtracting each leaf's length from the document
        // length. Each leaf that overlaps the visible rectangle is searched from its end for a
        // character whose top-left point lies inside that rectangle, and the first such character
        // is returned as a document offset. Returns -1 when none is found, including when there
        // are no frames.
        boolean bRestore = m_DocViewInternal.BackupState();
        MSVFrame pFrame = m_pFrame;
        MSVRect visibleRect = new MSVRect( VisibleRectOffsetX(), VisibleRectOffsetY(), m_Rect.getWidth(), m_Rect.getHeight() );
        int docOffset = DocumentLength();
        
        while (pFrame != null) {
            // Descends along the last child until reaching a leaf frame.
            if (pFrame.LastChild() != null) {
                pFrame = pFrame.LastChild();
                continue;
            }
            docOffset -= pFrame.ContentLength();
            MSVRect frameRect = visibleRect.Intersection( pFrame.m_tlx, pFrame.m_tly, pFrame.m_brx, pFrame.m_bry );
            if (frameRect.getWidth() != 0 && frameRect.getHeight() != 0) {
                // Counts characters, not lines: it starts at the leaf's content length and loses
                // the length of each trailing line dropped below.
                int nNumLines = pFrame.ContentLength();
                int y = pFrame.clientRectTop();
                int i = pFrame.LineCount();
                while (i-- != 0) {
                    if (visibleRect.bry >= y)
                        break;
                    y -= pFrame.LineHeight( i );
                    nNumLines -= pFrame.LineLength( i );
                }
                // Steps back one offset at a time and returns the first whose point lies inside
                // the visible rectangle.
                while (nNumLines != 0) {
                    nNumLines--;
                    MSVPoint p = pFrame.GetPointFromOffset( m_DocViewInternal, nNumLines );
                    if (!visibleRect.IsInRect( p.x, p.y ))
                        continue;
                    if (bRestore)
                        m_DocViewInternal.RestoreState();
                    return docOffset + nNumLines;
                }
            }
            // Moves to the previous sibling, or climbs to the parent; on each climb, the parent's
            // content nodes ahead of its first child's content are subtracted, so docOffset stays
            // at the start of what is examined next.
            while (pFrame != null) {
                if (pFrame.PrevSibling() != null) {
                    pFrame = pFrame.PrevSibling();
                    break;
                }
                pFrame = pFrame.Parent();
                if (pFrame != null) {
                    MSVDocumentNode pDocNode = pFrame.Content();
                    while (pDocNode != pFrame.FirstChild().Content()) {
                        docOffset -= pDocNode.ContentLength();
                        pDocNode = pDocNode.NextInFlow();
                    }
                }
            }
        }
        if (bRestore)
            m_DocViewInternal.RestoreState();
        
        return -1;
    }

    /**
     * Returns the offset one visual line below cursorPos, keeping the caret's x as the target
     * column. It steps forward through the frame while the next character's top is above the
     * caret's bottom, that is, on the same line. The first character below starts the new line:
     * its geometry is taken but x is kept, and stepping goes on while characters are at or left of
     * that x and on that line. When the frame runs out, the search goes on at the start of the
     * lower neighbouring frame. The offset is unchanged at the document end and becomes the
     * document end when no lower line exists.
     */
    int MoveCursorDown( int cursorPos )
    {
        if (cursorPos == DocumentLength())
            return cursorPos;
        // Copies the cached caret so the lookups below leave m_CursorInfo alone; it is recomputed
        // only when cursorPos is not the caret offset, as on later steps of a multi-line move.
        TCursorInfo ci = new TCursorInfo( m_CursorInfo );
        if (cursorPos != _cursorPos)
            CalcCursorInfo( cursorPos, ci );
        IntRef resCursorPos = new IntRef();
        MSVFrame pFrame = GetFrameByOffset( cursorPos, resCursorPos );
        boolean bMoved = false;
        int offset = (int)resCursorPos.value;
        for (;;) {
            for (; offset + 1 < pFrame.ContentLength(); offset++) {
                MSVPoint p = pFrame.GetPointFromOffset( m_DocViewInternal, offset + 1 );
                // Before the move every character is examined; after it, only characters at or
                // left of the remembered column.
                if (!bMoved || p.x <= ci.pointTlX) {
                    if (p.y < ci.pointTlY + ci.height) {
                        cursorPos++;
                        continue;
                    } else if (!bMoved) {
                        // Keeps the remembered x so the column survives the jump to the new line.
                        int pos = ci.pointTlX;
                        CalcCursorInfo( cursorPos + 1, ci );
                        ci.pointTlX = pos;
                        bMoved = true;
                        cursorPos++;
                        continue;
                    }
                }
                break;
            }
            if (bMoved)
                break;
            pFrame = pFrame.LowerNeighbour();
            if (pFrame == null)
                break;
            // Empty neighbour frames are passed over and the next lower neighbour is asked for.
            if (pFrame.ContentLength() != 0) {
                cursorPos = pFrame.CalcDocumentOffset();
                int pos = ci.pointTlX;
                CalcCursorInfo( cursorPos, ci );
                ci.pointTlX = pos;
                bMoved = true;
                offset = 0;
            }
        }
        // No lower line was found, so the caret goes to the document end.
        if (!bMoved)
            cursorPos = DocumentLength();
        return cursorPos;
    }

    /** Moves cursor some lines down. */
    public boolean MoveCursorDown(int nLinesToMove, boolean isSelecting)
    {
        // Returns false at the document end without redrawing. With isSelecting false the anchor
        // follows the caret, collapsing the selection. The view is fully redrawn if it had to
        // scroll, otherwise only the span whose selection state changed, and the caret is then
        // repainted.
        int _prevCursorPos = _cursorPos;
        int _prevAnchorPos = _anchorPos;
        if(_cursorPos == DocumentLength())
            return false;
        boolean bRestore = m_DocViewInternal.BackupState();
        // The cached caret info belongs to _cursorPos, so each further line starts from the
        // caret info of the line reached.
        int cursorPos = _cursorPos;
        while (nLinesToMove != 0) {
            --nLinesToMove;
            cursorPos = MoveCursorDown( cursorPos );
        }
        _cursorPos = cursorPos;
        if(!isSelecting)
            _anchorPos = _cursorPos;
        CalcCursorInfo( _cursorPos, m_CursorInfo );
        if (ScrollToMakeCursorVisible( m_CursorInfo ))
            Redraw( m_Rect );
        else
            RedrawSelection( _prevCursorPos, _prevAnchorPos, _cursorPos, _anchorPos );
        DrawCursor();
        if (bRestore)
            m_DocViewInternal.RestoreState();
        return true;
    }

    /** Moves cursor some characters left. */
    public boolean MoveCursorLeft( int nCharsToMove, boolean isSelecting )
    {
        // Returns false at offset 0. The step is clamped so the caret cannot pass 0: caret 3 moved
        // by 5 steps 3 and ends at 0.
        int _prevCursorPos = _cursorPos;
        int _prevAnchorPos = _anchorPos;
        if (_cursorPos == 0)
            return false;
        int nCharsFromCursorToEnd;
        if (nCharsToMove > _cursorPos)
            nCharsFromCursorToEnd = _cursorPos;
        else
            nCharsFromCursorToEnd = nCharsToMove;
        _cursorPos -= nCharsFromCursorToEnd;
        if(!isSelecting)
            _anchorPos = _cursorPos;
        boolean bRestore = m_DocViewInternal.BackupState();
        CalcCursorInfo( _cursorPos, m_CursorInfo );
        if (ScrollToMakeCursorVisible( m_CursorInfo ))
            Redraw( m_Rect );
        else
            RedrawSelection( _prevCursorPos, _prevAnchorPos, _cursorPos, _anchorPos );
        DrawCursor();
        if (bRestore)
            m_DocViewInternal.RestoreState();
        return true;
    }

    /** Moves cursor some characters right. */
    public boolean MoveCursorRight( int nCharsToMove, boolean isSelecting )
    {
        // Returns false at the document end. The step is clamped to the characters left: length
        // 10, caret 8 and a move of 5 give a step of 2, ending at 10.
        int _prevCursorPos = _cursorPos;
        int _prevAnchorPos = _anchorPos;
        if (_cursorPos == DocumentLength())
            return false;
        int nCharsFromCursorToEnd;
        if (_cursorPos + nCharsToMove > DocumentLength())
            nCharsFromCursorToEnd = DocumentLength() - _cursorPos;
        else
            nCharsFromCursorToEnd = nCharsToMove;
        _cursorPos += nCharsFromCursorToEnd;
        if(!isSelecting)
            _anchorPos = _cursorPos;
        boolean bRestore = m_DocViewInternal.BackupState();
        CalcCursorInfo( _cursorPos, m_CursorInfo );
        if (ScrollToMakeCursorVisible( m_CursorInfo ))
            Redraw( m_Rect );
        else
            RedrawSelection( _prevCursorPos, _prevAnchorPos, _cursorPos, _anchorPos );
        DrawCursor();
        if (bRestore)
            m_DocViewInternal.RestoreState();
        return true;
    }

    /**
     * Returns the offset one visual line above cursorPos, mirroring MoveCursorDown(int) but always
     * computing fresh caret geometry and stepping backwards. A preceding character is on the
     * caret's line while its bottom, measured with its own node's font height, is below the
     * caret's top. The first one above starts the new line with x kept, and stepping goes on while
     * characters are at or right of that x and still on that line. When the frame runs out the
     * search goes on at the last character of the upper neighbour; 0 is returned when no upper
     * line exists.
     */
    int MoveCursorUp( int cursorPos )
    {
        if (cursorPos == 0)
            return 0;
        TCursorInfo ci = new TCursorInfo();
        CalcCursorInfo( cursorPos, ci );
        IntRef resCursorPos = new IntRef();
        // When no frame holds cursorPos, the frame of the previous character is used and the
        // offset moved one past it.
        MSVFrame pFrame = GetFrameByOffset( cursorPos, resCursorPos );
        if (pFrame == null) {
            pFrame = GetFrameByOffset( cursorPos - 1, resCursorPos );
            resCursorPos.value++;
        }
        boolean bMoved = false;
        int offset = (int)resCursorPos.value;
        for (;;) {
            for (; offset != 0; offset--) {
                MSVPoint p = pFrame.GetPointFromOffset( m_DocViewInternal, offset - 1 );
                if (!bMoved || p.x >= ci.pointTlX) {
                    // resCursorPos is reused as the out offset of the node lookup; only the node
                    // is used here, for its font height.
                    MSVDocumentNode pDocNode = pFrame.GetDocNodeByOffset( offset - 1, resCursorPos );
                    MSVStyle style = new MSVStyle();
                    MSVFrame.GetStyle( pDocNode, style, MSVStyle.EFlgFontSize | MSVStyle.EFlgFontTypeface, m_DocViewInternal );
                    m_DocViewInternal.UseFont( style.fontTypeface, style.fontSize, style.fontStyle, style.fontVariant );
                    if (p.y + m_DocViewInternal.FontHeight() > ci.pointTlY) {
                        cursorPos--;
                        continue;
                    } else if (!bMoved) {
                        int pos = ci.pointTlX;
                        CalcCursorInfo( cursorPos - 1, ci );
                        ci.pointTlX = pos;
                        bMoved = true;
                        cursorPos--;
                        continue;
                    }
                }
                break;
            }
            if (bMoved)
                break;
            pFrame = pFrame.UpperNeighbour();
            if (pFrame == null)
                break;
            // Jumps to the last character of the upper neighbour; an empty neighbour leaves bMoved
            // false, so the search goes on upward.
            cursorPos = pFrame.CalcDocumentOffset();
            offset = pFrame.ContentLength();
            if (offset != 0) {
                cursorPos = pFrame.CalcDocumentOffset() + offset - 1;
                int pos = ci.pointTlX;
                CalcCursorInfo( cursorPos, ci );
                ci.pointTlX = pos;
                // offset now indexes that last character, so the inner loop compares the
                // characters before it.
                offset--;
                bMoved = true;
            }
        }
        // No upper line was found, so the caret goes to the document start.
        if (!bMoved)
            cursorPos = 0;
        return cursorPos;
    }

    /** Moves cursor some lines up. */
    public boolean MoveCursorUp(int nLinesToMove, boolean isSelecting)
    {
        // Each step computes its own caret geometry, so _cursorPos can be updated directly in the
        // loop; the anchor follows only when not selecting.
        int _prevCursorPos = _cursorPos;
        int _prevAnchorPos = _anchorPos;
        if(_cursorPos == 0)
            return false;
        boolean bRestore = m_DocViewInternal.BackupState();
        while(nLinesToMove-- != 0)
            _cursorPos = MoveCursorUp( _cursorPos );
        
        if(!isSelecting)
            _anchorPos = _cursorPos;
        CalcCursorInfo( _cursorPos, m_CursorInfo );
        if (ScrollToMakeCursorVisible( m_CursorInfo ))
            Redraw( m_Rect );
        else
            RedrawSelection( _prevCursorPos, _prevAnchorPos, _cursorPos, _anchorPos );
        DrawCursor();
        if (bRestore)
            m_DocViewInternal.RestoreState();
        return true;
    }
    
    /** Scroll the view one page down. */
    public boolean MoveDown( boolean bMoveSelection, boolean bCursorFollows )
    {
        // With bMoveSelection set, a visible next link is selected first and nothing scrolls.
        // Otherwise the frame at the bottom visible pixel is found, with the line that crosses
        // that pixel. With bCursorFollows the scroll is the view height minus that line's height;
        // without it, the height of the line after it, or of the first line of the next visible
        // leaf frame in flow. A negative amount to ScrollVert scrolls down. Returns whether a link
        // was selected, the view scrolled, or the selection collapsed.
        if (m_pFrame == null)
            return false;
        
        boolean bRestore = m_DocViewInternal.BackupState();
        int nPixelsToMove = 0;
        BoolRef bMoveToNextLink = new BoolRef(false);
        boolean res;
        
        if ( !bMoveSelection || !SelectNextLink( bMoveToNextLink ) ) {
            MSVFrame pFrame;
            int bottom = VisibleRectOffsetY() + m_Rect.getHeight();
            pFrame = m_pFrame.GetFrameByY( bottom );
            if (pFrame != null) {
                if (pFrame.LineCount() == 0)
                    nPixelsToMove = DefaultLineHeight();
                else {
                    int y = pFrame.clientRectTop();
                    int i;
                    // Sums line heights until they reach the bottom; if none does, i is set back
                    // to the last line.
                    for (i = 0; i < pFrame.LineCount(); i++) {
                        y += pFrame.LineHeight( i );
                        if (y >= bottom)
                            break;
                    }
                    if (i == pFrame.LineCount())
                        --i;
                    if (bCursorFollows)
                        nPixelsToMove = pFrame.LineHeight( i );
                    else {
                        if (i < pFrame.LineCount() - 1) 
                            nPixelsToMove = pFrame.LineHeight( i + 1 );
                        else {
                            MSVFrame pNextFrame = pFrame.NextInFlow();
                            // Skips zero-height frames in flow and descends along FirstChild to
                            // the first leaf of the next visible frame.
                            for (;;) {
                                while (pNextFrame != null && pNextFrame.getHeight() == 0)
                                    pNextFrame = pNextFrame.NextInFlow();
                                if (pNextFrame == null || pNextFrame.FirstChild() == null)
                                    break;
                                pNextFrame = pNextFrame.FirstChild();
                            }
                            
                            if (pNextFrame != null) {
                                if (pNextFrame.LineCount() == 0)
                                    nPixelsToMove = DefaultLineHeight();
                                else
                                    nPixelsToMove = pNextFrame.LineHeight( 0 );
                            }
                        }
                    }
                }
                
                if (nPixelsToMove == 0)
                    nPixelsToMove = 0;
                else if (bCursorFollows)
                    nPixelsToMove = m_Rect.getHeight() - nPixelsToMove;
            }
            
            boolean bScrolled = false;
            if (nPixelsToMove != 0)
                if (ScrollVert( -nPixelsToMove ) != 0)
                    bScrolled = true;
            // A link may have come into view after the scroll, so selecting one is tried again.
            if ( !bMoveSelection || !SelectNextLink( bMoveToNextLink ) ) {
                if (!bScrolled && DocHeightInPixels() > m_Rect.getHeight() && VisibleRectOffsetY() + m_Rect.getHeight() < DocHeightInPixels())
                    if (ScrollVert( VisibleRectOffsetY() - DocHeightInPixels() ) != 0)
                        bScrolled = true;
                
                // bMoveToNextLink is set by SelectNextLink when it ran out of nodes; then an
                // existing selection is collapsed to the caret, which counts as a change.
                if ( selectionLength() != 0 && !bScrolled && bMoveToNextLink.value ) {
                    SetSelection( _cursorPos, _cursorPos, false );
                    res = true;
                } else
                    res = bScrolled;
            } else
                res = true;
        } else
            res = true;
        
        if (bRestore)
            m_DocViewInternal.RestoreState();
        return res;
    }

    /** Scrolls the view to the specified document offset. */
    public void MoveTo( int nDocOffset )
    {
        // Puts the line holding nDocOffset at the top, clamped so the view does not pass the
        // document bottom, without moving the caret. Horizontal scroll returns to 0 only when the
        // frame is exactly as wide as the view; offset 0 resets both axes.
        if (m_pFrame == null)
            return;

        boolean bRestore = m_DocViewInternal.BackupState();
        if ( nDocOffset != 0 ) {
            MSVPoint p = m_pFrame.GetPointFromOffset( m_DocViewInternal, nDocOffset );
            m_TopLeftPointOffset.y = p.y;
            if (m_TopLeftPointOffset.y > DocHeightInPixels() - m_Rect.getHeight()) {
                m_TopLeftPointOffset.y = DocHeightInPixels() - m_Rect.getHeight();
                if (m_TopLeftPointOffset.y < 0)
                    m_TopLeftPointOffset.y = 0;
            }
            if ( m_pFrame.getWidth() == m_Rect.getWidth() )
                m_TopLeftPointOffset.x = 0;
        } else {
            m_TopLeftPointOffset.x = 0;
            m_TopLeftPointOffset.y = 0;
        }
        Redraw( m_Rect );
        DrawCursor();

        if (bRestore)
            m_DocViewInternal.RestoreState();
    }

    /** Sets the display position to the specified offset and then selects the region as if the user has done it. */
    public void MoveTo( int nDocOffset, int startOffset, int endOffset )
    {
        // Like MoveTo(int), but also scrolls horizontally when the point's x is outside the
        // visible range, clamped so the right edge stays within the frame width, then puts the
        // caret at startOffset and the anchor at endOffset. The view is scrolled to the caret only
        // when the selection is non-empty.
        if (m_pFrame == null)
            return;
        boolean bRestore = m_DocViewInternal.BackupState();
        if ( nDocOffset != 0 ) {
            MSVPoint p = m_pFrame.GetPointFromOffset( m_DocViewInternal, nDocOffset );
            m_TopLeftPointOffset.y = p.y;
            if (m_TopLeftPointOffset.x > p.x || p.x > m_TopLeftPointOffset.x + m_Rect.getWidth()) {
                m_TopLeftPointOffset.x = p.x;
                if (m_TopLeftPointOffset.x > m_pFrame.getWidth() - m_Rect.getWidth())
                    m_TopLeftPointOffset.x = m_pFrame.getWidth() - m_Rect.getWidth();
            }
            if ( m_pFrame.getWidth() == m_Rect.getWidth() )
                m_TopLeftPointOffset.x = 0;
        } else {
            m_TopLeftPointOffset.x = 0;
            m_TopLeftPointOffset.y = 0;
        }
        DebugUtils.Assert( startOffset <= DocumentLength() );
        DebugUtils.Assert( endOffset <= DocumentLength() );
        _anchorPos = endOffset;
        _cursorPos = startOffset;
        CalcCursorInfo( startOffset, m_CursorInfo );
        if (endOffset != startOffset) {
            ScrollToMakeCursorVisible( m_CursorInfo );
        }
        Redraw( m_Rect );
        DrawCursor();
        if (bRestore)
            m_DocViewInternal.RestoreState();
    }
    
    /** Scroll the view one page up. */
    public boolean MoveUp( boolean bMoveSelection, boolean bCursorFollows )
    {
        // Mirror of MoveDown: with bMoveSelection a visible previous link is tried first.
        // Otherwise the line crossing the top visible pixel is found; without bCursorFollows the
        // scroll is that line's own height, with it the view height minus the height of the line
        // after it. A positive amount to ScrollVert scrolls up.
        if (m_pFrame == null)
            return false;
        
        boolean bRestore = m_DocViewInternal.BackupState();
        int nPixelsToMove = 0;

        BoolRef linkToSelect = new BoolRef(false);
        boolean res;
        if ( !bMoveSelection || !SelectPrevLink( linkToSelect ) ) {
            MSVFrame pFrame = m_pFrame.GetFrameByY( VisibleRectOffsetY() );
            if (pFrame != null) {
                if (pFrame.LineCount() == 0)
                    nPixelsToMove = DefaultLineHeight();
                else {
                    int y = pFrame.clientRectTop();
                    int i;
                    for (i = 0; i < pFrame.LineCount(); i++) {
                        y += pFrame.LineHeight( i );
                        if (y >= VisibleRectOffsetY())
                            break;
                    }
                    if (i == pFrame.LineCount())
                        --i;
                    if (!bCursorFollows)
                        nPixelsToMove = pFrame.LineHeight( i );
                    else {
                        if (i < pFrame.LineCount() - 1) 
                            nPixelsToMove = pFrame.LineHeight( i + 1 );
                        else {
                            MSVFrame pNextFrame = pFrame.NextInFlow();
                            for (;;) {
                                while (pNextFrame != null && pNextFrame.getHeight() == 0)
                                    pNextFrame = pNextFrame.NextInFlow();
                                if (pNextFrame == null || pNextFrame.FirstChild() == null)
                                    break;
                                pNextFrame = pNextFrame.FirstChild();
                            }
                            if (pNextFrame != null) {
                                if (pNextFrame.LineCount() == 0)
                                    nPixelsToMove = DefaultLineHeight();
                                else
                                    nPixelsToMove = pNextFrame.LineHeight( 0 );
                            }
                        }
                    }
                }
                
                if (nPixelsToMove == 0)
                    nPixelsToMove = 0;
                else if (bCursorFollows)
                    nPixelsToMove = m_Rect.getHeight() - nPixelsToMove;
            }
            
            boolean bScrolled = false;
            if (nPixelsToMove != 0)
                if (ScrollVert( nPixelsToMove ) != 0)
                    bScrolled = true;
            
            if ( !bMoveSelection || !SelectPrevLink( linkToSelect ) ) {
                // If nothing scrolled but the view is not at the top, scrolling by the whole
                // offset brings it to 0.
                if (!bScrolled && VisibleRectOffsetY() != 0)
                    if (ScrollVert( VisibleRectOffsetY() ) != 0)
                        bScrolled = true;
                
                // As in MoveDown, a selection is collapsed when SelectPrevLink ran out of nodes
                // and nothing scrolled.
                if ( _cursorPos != _anchorPos && !bScrolled && linkToSelect.value ) {
                    SetSelection( _cursorPos, _cursorPos, false );
                    res = true;
                } else
                    res = bScrolled;
            } else
                res = true;
        } else
            res = true;
        
        if (bRestore)
            m_DocViewInternal.RestoreState();
        return res;
    }

    /** Converts pixels to Em. */
    public int PixToEm( int nPixels, int nScreenResolutionY ) 
    {
        return MSVDocViewInternal.PixToEm( nPixels, nScreenResolutionY );
    }

    /**
     * Without frames the answer is 0. Screen coordinates become document coordinates by adding the
     * scroll offset and subtracting the view's top-left corner: a view at x 10 with no scroll
     * turns screen x 60 into 50. The frame hit test returns a frame plus a node and an offset in
     * it; the result is the frame's start, plus the lengths of the nodes from the frame's first
     * content node up to the hit node, plus that offset.
     */
    public int PointToDocOffset( int screenX, int screenY, boolean alwaysReturnOffset )
    {
        //  returns -1 if point is outside visible content. returns the offset of the 
        //	closest visible character otherwise.
        if (m_pFrame == null)
            return 0;
        
        boolean bRestore = m_DocViewInternal.BackupState();
        screenX += VisibleRectOffsetX();
        screenY += VisibleRectOffsetY();
        int res;

        int x = screenX - m_Rect.tlx;
        int y = screenY - m_Rect.tly;
        
        DebugUtils.Assert( m_pFrame != null );
        MSVFrame.ContentOffsetFromPointResult resContentOffset = new MSVFrame.ContentOffsetFromPointResult();
        MSVFrame pFrameRes = m_pFrame.ContentOffsetFromPoint( m_DocViewInternal, x, y, resContentOffset, alwaysReturnOffset );
        if (pFrameRes == null) {
            res = -1;
            if (bRestore)
                m_DocViewInternal.RestoreState();
            return res;
        }
        
        int nDocOffset = pFrameRes.CalcDocumentOffset();

        MSVDocumentNode pNode = pFrameRes.Content();
        // The walk ends only on reaching the hit node; NextDocNode is given no end node.
        while (pNode != resContentOffset.content) {
            nDocOffset += pNode.ContentLength();
            pNode = MSVFrame.NextDocNode( pNode, null );
        }
        
        res = nDocOffset + resContentOffset.offset;
        
        if (bRestore)
            m_DocViewInternal.RestoreState();
        return res;
    }

    /**
     * Repaints the lines holding the characters between two offsets, given in either order, one
     * rectangle per frame in flow. In each frame, lines lying wholly before the start are skipped
     * and the heights of the touched lines are summed until the count is used up. Example: offsets
     * 12 and 5 give start 5 and a count of 7. Equal offsets redraw nothing.
     */
    void Redraw( int docOffsetFrom, int docOffsetTo )
    {
        if (docOffsetFrom == docOffsetTo)
            return;

        int n1 = Math.min( docOffsetFrom, docOffsetTo );
        int n2 = Math.max( docOffsetFrom, docOffsetTo ) - n1;  // n2 is count of chars to redraw.
        IntRef charOffset = new IntRef();
        MSVFrame pFrame = GetFrameByOffset( n1, charOffset );
        while (n2 > 0) {
            DebugUtils.Assert( pFrame != null );
            // Screen x of the frame's client area; the decrement and the width increase below
            // widen the rectangle by one pixel on each side.
            int left = m_Rect.tlx - VisibleRectOffsetX() + pFrame.clientRectLeft();
            int top = m_Rect.tly - VisibleRectOffsetY();
            int y = top + pFrame.clientRectTop();
            int width = pFrame.clientRectWidth();
            int height = 0;
            int i;
            left--;
            width += 2;
            for (i = 0; i < pFrame.LineCount(); i++) {
                // Uses < so a line whose length equals the remaining offset, ending exactly at the
                // start, is still repainted.
                if (pFrame.LineLength( i ) < charOffset.value) {
                    charOffset.value -= pFrame.LineLength( i );
                    y += pFrame.LineHeight( i );
                    continue;
                }
                height += pFrame.LineHeight( i );
                if (n2 < pFrame.LineLength( i ) - charOffset.value) {
                    n2 = 0;
                    break;
                }
                n2 -= pFrame.LineLength( i ) - charOffset.value;
                // Following lines are counted from their first character.
                charOffset.value = 0;
            }
            Redraw( new MSVRect( left, y, width, height ) );
            pFrame = pFrame.NextInFlow();
        }
    }
    
    /** Clears internal buffer for the specified rectangle and draws text on that rectangle. */
    public void Redraw( MSVRect r )
    {
        // r is in screen coordinates. The part of r inside the view is clipped to and cleared,
        // then r is translated into document coordinates and drawn by the root frame. Example: a
        // view at x 10 scrolled 30 to the right turns r.tlx 10 into document x 30.
        boolean bRestore = m_DocViewInternal.BackupState();
        MSVRect rectToDraw = r.Intersection( m_Rect.tlx, m_Rect.tly, m_Rect.brx, m_Rect.bry );

        m_pGraphicContext.SetClippingRect( rectToDraw.tlx, rectToDraw.tly, rectToDraw.brx, rectToDraw.bry );
        m_pGraphicContext.ClearRect( rectToDraw.tlx, rectToDraw.tly, rectToDraw.brx, rectToDraw.bry );

        int left = r.tlx - m_Rect.tlx + VisibleRectOffsetX();
        int top = r.tly - m_Rect.tly + VisibleRectOffsetY();
        if (m_pFrame != null )
            m_pFrame.Draw( new MSVRect( left, top, r.getWidth(), r.getHeight() ), m_DocViewInternal );
        if (bRestore)
            m_DocViewInternal.RestoreState();
    }

    /**
     * When the old and new selections overlap or touch, only the stretch between the two starts
     * and the stretch between the two ends change, so only those are repainted. Example: old 5..10
     * and new 5..14 repaint nothing at the start and 10..14 at the end. Disjoint selections are
     * both repainted in full.
     */
    void RedrawSelection( int oldSelCursor, int oldSelAnchor, int newSelCursor, int newSelAnchor )
    {
        if (Math.max( oldSelCursor, oldSelAnchor ) >= Math.min( newSelCursor, newSelAnchor ) &&
                Math.min( oldSelCursor, oldSelAnchor ) <= Math.max( newSelCursor, newSelAnchor )) {
            Redraw( Math.min( oldSelCursor, oldSelAnchor ), Math.min( newSelCursor, newSelAnchor ) );
            Redraw( Math.max( oldSelCursor, oldSelAnchor ), Math.max( newSelCursor, newSelAnchor ) );
        } else {
            Redraw( oldSelCursor, oldSelAnchor );
            Redraw( newSelCursor, newSelAnchor );
        }
    }
    
    /** Scroll the view horizontally. */
    public int ScrollHor( int dx )
    {
        // Positive dx moves the view toward the document start, because the offset is reduced by
        // dx. dx is clamped so the offset stays between 0 and document width minus view width, and
        // the amount applied is returned; it is 0 when the document is narrower than the view.
        // Example: view 200, document 500, offset 250 and dx -100 would reach 350, so dx becomes
        // 200 + 250 - 500 = -50 and the offset 300.
        if (DocWidthInPixels() < m_Rect.getWidth())
            dx = 0;
        else {
            if (dx < 0) {
                if (m_TopLeftPointOffset.x - dx > DocWidthInPixels() - m_Rect.getWidth())
                    dx = m_Rect.getWidth() + m_TopLeftPointOffset.x - DocWidthInPixels();
            } else {
                if (m_TopLeftPointOffset.x - dx < 0)
                    dx = m_TopLeftPointOffset.x;
            }
            m_TopLeftPointOffset.x -= dx;

            // Redraws only when the offset moved.
            if (dx != 0) {
                boolean restore = m_DocViewInternal.BackupState();
                Redraw( m_Rect );
                DrawCursor();
                if (restore)
                    m_DocViewInternal.RestoreState();
            }
        }
        return dx;
    }
    
    /** Scroll the view to the specified point. */
    public void ScrollHorTo( int x )
    {
        // Passing the current offset minus x makes ScrollHor set the offset to x, within its
        // clamping.
        ScrollHor( VisibleRectOffsetX() - x );
    }

    /** If the cursor is not in the view, scrolls the view so that the cursor is located in the view and scrolled just as needed. */
    public boolean ScrollToMakeCursorVisible( TCursorInfo ci )
    {
        // First resets an axis's scroll to 0 when the document fits the view on that axis. Then
        // finds the top and height of the caret's line by summing line lengths in the caret's
        // frame until they pass the caret's frame offset, scrolls horizontally to the caret x, and
        // vertically so the whole line is inside, clamped to the document. Returns false only when
        // the line was already vertically inside and nothing else changed. ci.pFrame must not be
        // null. Example: view height 200, scroll 0 and a line at 190 with height 20 ending at 210
        // grow the scroll by 10.
        boolean res = true;
        boolean changed = false;
        if (m_TopLeftPointOffset.y != 0 && DocHeightInPixels() <= m_Rect.getHeight()) {
            m_TopLeftPointOffset.y = 0;
            changed = true;
        }
        if (m_TopLeftPointOffset.x != 0 && DocWidthInPixels() <= m_Rect.getWidth()) {
            m_TopLeftPointOffset.x = 0;
            changed = true;
        }
        MSVRect rect = new MSVRect(	VisibleRectOffsetX(), VisibleRectOffsetY(), m_Rect.getWidth(), m_Rect.getHeight() );
        int y = ci.pFrame.clientRectTop();
        int height = ci.height;
        int offset = 0;  // "offset" is used to calculate the number of the line that contains the cursor.
        for (int i = 0; i < ci.pFrame.LineCount(); i++) {
            height = ci.pFrame.LineHeight( i );
            offset += ci.pFrame.LineLength( i );
            // A caret past every line leaves y below the last line, with that line's height.
            if (offset > ci.nFrameOffset)
                break;
            y += height;
        }
        // Horizontal scrolling uses the caret x alone, shifting just enough to bring it to the
        // nearer edge.
        if (ci.pointTlX > rect.brx) {
            m_TopLeftPointOffset.x += ci.pointTlX - rect.brx;
            changed = true;
        } else if (ci.pointTlX < rect.tlx) {
            m_TopLeftPointOffset.x += ci.pointTlX - rect.tlx;
            changed = true;
        }
        if (y + height > rect.bry) {
            m_TopLeftPointOffset.y += y + height - rect.bry;
            if (m_TopLeftPointOffset.y > DocHeightInPixels() - m_Rect.getHeight()) {
                m_TopLeftPointOffset.y = DocHeightInPixels() - m_Rect.getHeight();
                if (m_TopLeftPointOffset.y < 0)
                    m_TopLeftPointOffset.y = 0;
            }
        } else if (y < rect.tly) {
            m_TopLeftPointOffset.y += y - rect.tly;
            if (m_TopLeftPointOffset.y > DocHeightInPixels() - m_Rect.getHeight()) {
                m_TopLeftPointOffset.y = DocHeightInPixels() - m_Rect.getHeight();
                if (m_TopLeftPointOffset.y < 0)
                    m_TopLeftPointOffset.y = 0;
            }
        } else
            res = changed;
        return res;
    }

    /** Scroll the view vertically. */
    public int ScrollVert( int dy )
    {
        // Same convention as ScrollHor: positive dy scrolls toward the document top, and the
        // amount applied is returned. Nothing moves when the document is shorter than the view.
        if (DocHeightInPixels() < m_Rect.getHeight()) {
            dy = 0;
            return dy;
        }
        
        // For dy below 0 the offset may grow at most to document height minus view height;
        // otherwise it may fall at most to 0.
        if (dy < 0) {
            if (m_TopLeftPointOffset.y - dy > DocHeightInPixels() - m_Rect.getHeight())
            dy = m_Rect.getHeight() + m_TopLeftPointOffset.y - DocHeightInPixels();
        } else {
            if (m_TopLeftPointOffset.y - dy < 0)
            dy = m_TopLeftPointOffset.y;
        }
        m_TopLeftPointOffset.y -= dy;
        // Clamps the result again to the document bottom, then to 0.
        if (m_TopLeftPointOffset.y > DocHeightInPixels() - m_Rect.getHeight()) {
            m_TopLeftPointOffset.y = DocHeightInPixels() - m_Rect.getHeight();
            if (m_TopLeftPointOffset.y < 0)
                m_TopLeftPointOffset.y = 0;
        }
    
        if (dy != 0) {
            boolean bRestore = m_DocViewInternal.BackupState();
            Redraw( m_Rect );
            DrawCursor();
            if (bRestore)
                m_DocViewInternal.RestoreState();
        }
        return dy;
    }

    /** Scroll the view to the specified point. */
    public void ScrollVertTo( int y )
    {
        // Passing the current offset minus y makes ScrollVert set the offset to y, within its
        // clamping.
        ScrollVert( VisibleRectOffsetY() - y );
    }

    /** Selects the next link after the selection. It that is not visible, the view is scrolled to the next link. To clear selection one should call SetSelection(). */
    public boolean SelectNextLink( BoolRef nameLinkFound )
    {
        // Looks for a link from the first visible character, or from past the current selection
        // when that selection is in view and not below it, up to the last visible character. Each
        // link's span is measured by the carets of its first and last characters; the first span
        // overlapping the visible area is scrolled to at its end and selected, caret at its end
        // and anchor at its start, and true is returned. nameLinkFound is set only when the node
        // walk ran out of nodes.
        boolean bRestore = m_DocViewInternal.BackupState();
        int nLastVisibleOffset = LastVisibleCharOffset();
        if (nLastVisibleOffset == -1) {
            if (bRestore)
                m_DocViewInternal.RestoreState();
            return false;
        }
        nameLinkFound.value = false;
        TCursorInfo ci = new TCursorInfo();
        CalcCursorInfo( nLastVisibleOffset, ci );
        // The search area ends at the bottom of the last visible character's line rather than at
        // the view's bottom edge.
        MSVRect r = new MSVRect();
        r.tlx = VisibleRectOffsetX();
        r.tly = VisibleRectOffsetY();
        r.brx = r.tlx + m_Rect.getWidth();
        r.bry = ci.pointTlY + ci.height;
        
        int nVisibleCharsOffset = FirstVisibleCharOffset();
        int nSelectionLength = selectionLength();
        int start;
        if (nSelectionLength != 0) {
            start = selectionStart();
            int selEnd = start + nSelectionLength;
            // A selection overlapping the visible range moves the search start to its end when it
            // is on screen, above or off to the side, and to its start when it is below.
            if (selEnd > nVisibleCharsOffset && start <= LastVisibleCharOffset()) {
                int res = IsPartliVisible( start, selEnd - start );
                if (res == EOnScreen || res == ELRScreen || res == EAboveScreen)
                    nVisibleCharsOffset = selEnd;
                else
                    nVisibleCharsOffset = start;
            }
        }
        TCursorInfo ci1 = new TCursorInfo();
        TCursorInfo ci2 = new TCursorInfo();
        IntRef nOffsetInPDN = new IntRef();
        MSVDocumentNode pDocNode = GetDocNodeByOffset( nVisibleCharsOffset, nOffsetInPDN );
        while (nVisibleCharsOffset < nLastVisibleOffset) {
            // Only nodes marked as links are examined; GetLinkByDocOffset then gives the enclosing
            // anchor's whole span.
            if (pDocNode.IsLink()) {
                TLink link = GetLinkByDocOffset( nVisibleCharsOffset );
                DebugUtils.Assert( link != null );
                CalcCursorInfo( link.nContentOffset, ci1 );
                CalcCursorInfo( link.nContentOffset + link.nContentLength - 1, ci2 );

                // The span counts as visible when it overlaps the area vertically, from the first
                // caret's top to the last caret's bottom, and horizontally between the smaller and
                // larger of the two caret x values.
                if (ci1.pointTlY < r.bry && ci2.pointTlY + ci2.height > r.tly)
                    if ((ci1.pointTlX > ci2.pointTlX ? ci2.pointTlX : ci1.pointTlX) < r.BottomRight().x && (ci1.pointTlX > ci2.pointTlX ? ci1.pointTlX : ci2.pointTlX) > r.TopLeft().x) {
                        // Scrolls to the link's last character; the full redraw below is needed
                        // only if that scrolled, since SetSelection without scrolling repaints
                        // just the selection change.
                        boolean bRedraw = ScrollToMakeCursorVisible( ci2 );

                        SetSelection( link.nContentOffset + link.nContentLength, link.nContentOffset, false );
                        if (bRedraw) {
                            Redraw( m_Rect );
                            DrawCursor();
                        }
                        if (bRestore)
                            m_DocViewInternal.RestoreState();
                        return true;
                    }
                // Links are met in document order, so one starting below the area ends the search.
                if (ci1.pointTlY >= r.bry)
                    break;
            }
            // Advances to the next node's start; only the first node is entered at an inner
            // offset.
            nVisibleCharsOffset += pDocNode.ContentLength() - nOffsetInPDN.value;
            nOffsetInPDN.value = 0;
            pDocNode = pDocNode.NextInFlow();
        }
        if (pDocNode == null)
            nameLinkFound.value = true;
        if (bRestore)
            m_DocViewInternal.RestoreState();
        return false;
    }

    /** Selects the previous link before the selection. It that is not visible, the view is scrolled to the previous link.
    To clear selection one should call SetSelection().
    */
    public boolean SelectPrevLink( BoolRef nameLinkFound )
    {
        // Mirror of SelectNextLink, walking backwards in flow from the last visible character
        // while node starts are not before the first visible character. When the selection is in
        // view, the walk starts at its last character if it lies above the view, otherwise just
        // before its start. A visible link is scrolled to at its first character and selected with
        // the caret at its end and the anchor at its start.
        boolean bRestore = m_DocViewInternal.BackupState();
        nameLinkFound.value = false;
        
        int firstVisibleOffset = FirstVisibleCharOffset();
        if (firstVisibleOffset == -1) {
            if (bRestore)
                m_DocViewInternal.RestoreState();
            return false;
        }
        TCursorInfo fvco = new TCursorInfo();
        CalcCursorInfo( firstVisibleOffset, fvco );
        MSVRect r = new MSVRect(VisibleRectOffsetX(), VisibleRectOffsetY(), m_Rect.getWidth(), m_Rect.getHeight());
        
        TCursorInfo ci1 = new TCursorInfo();
        TCursorInfo ci2 = new TCursorInfo();
        
        int lastVisibleOffset = LastVisibleCharOffset();
        if (lastVisibleOffset == -1) {
            if (bRestore)
                m_DocViewInternal.RestoreState();
            return false;
        }
        if (selectionLength() > 0) {
            int selectionEnd, selectionStart;
            selectionStart = selectionStart();
            selectionEnd = selectionStart + selectionLength();
            if (selectionEnd > FirstVisibleCharOffset() && selectionStart <= lastVisibleOffset) {
                int res = IsPartliVisible( selectionStart, selectionEnd - selectionStart );
                if (res != EOnScreen && res != ELRScreen && res != EBelowScreen)
                    lastVisibleOffset = selectionEnd - 1;
                else if (selectionStart > 0)
                    lastVisibleOffset = selectionStart - 1;
            }
        }
        
        IntRef offsetInNode = new IntRef();
        MSVDocumentNode pDocNode = GetDocNodeByOffset( lastVisibleOffset, offsetInNode );

        TLink link;
        // docOffset tracks the start of the current node, so comparing it with the first visible
        // offset ends the walk once nodes start before the view.
        int docOffset = lastVisibleOffset - (int)offsetInNode.value;
        for (;;) {
            if (docOffset < firstVisibleOffset)
                break;
            if (pDocNode.IsLink()) {
                link = GetLinkByDocOffset( docOffset );
                
                CalcCursorInfo( link.nContentOffset, ci1 );
                CalcCursorInfo( link.nContentOffset + link.nContentLength - 1, ci2 );

                if (ci1.pointTlY < r.bry && ci2.pointTlY + ci2.height > r.tly)
                    if ((ci1.pointTlX > ci2.pointTlX ? ci2.pointTlX : ci1.pointTlX) < r.brx && (ci1.pointTlX > ci2.pointTlX ? ci1.pointTlX : ci2.pointTlX) > r.tlx) {
                        boolean bChanged = ScrollToMakeCursorVisible( ci1 );

                        SetSelection( link.nContentOffset + link.nContentLength, link.nContentOffset, false );
                        if (bChanged) {
                            Redraw( m_Rect );
                            DrawCursor();
                        }
                        if (bRestore)
                            m_DocViewInternal.RestoreState();
                        return true;
                    }
                // Walking backwards, a link ending above the view means every earlier link does
                // too, so the search stops.
                if (ci2.pointTlY + ci2.height <= r.tly)
                    break;
            }
            pDocNode = pDocNode.PrevInFlow();
            if (pDocNode == null)
                break;
            // Subtracting the previous node's length keeps docOffset at that node's start.
            docOffset -= pDocNode.ContentLength();
        }
        if (pDocNode == null)
            nameLinkFound.value = true;
        if (bRestore)
            m_DocViewInternal.RestoreState();
        return false;
    }
    
    /** Sets the current cursor position in the document. Returns false if the position lies beyond the end of the document. */
    public boolean SetCursorPos( int nCursorPosValue, boolean toBeSelecting )
    {
        // Returns false without a document or for a position past the end, changing nothing.
        // Otherwise moves the caret, and the anchor too unless toBeSelecting, then scrolls and
        // redraws the way the caret moves do.
        boolean res = false;
        if (m_pDocument != null) {
            boolean bRestore = m_DocViewInternal.BackupState();
            if (nCursorPosValue <= DocumentLength()) {
                int _prevCursorPos = _cursorPos;
                int _prevAnchorPos = _anchorPos;
                if ( !toBeSelecting )
                    _anchorPos = nCursorPosValue;
                _cursorPos = nCursorPosValue;
                CalcCursorInfo( nCursorPosValue, m_CursorInfo );
                if (ScrollToMakeCursorVisible( m_CursorInfo ))
                    Redraw( m_Rect );
                else
                    RedrawSelection( _prevCursorPos, _prevAnchorPos, _cursorPos, _anchorPos );
                DrawCursor();
                if (bRestore)
                    m_DocViewInternal.RestoreState();
                res = true;
            }
        }
        return res;
    }
    
    /** Sets the default document view style. */
    public void SetDefaultStyle( MSVStyle defStyle )
    {
        m_defaultStyle = defStyle;
    }

    /**
     * Takes ownership, so ClearContent or Free will release the document.
     */
    public boolean SetDocument( MSVDocumentNode pDocument )
    {
        return SetDocument( pDocument, true );
    }
    
    /** Sets the document to be rendered into view. */
    public boolean SetDocument( MSVDocumentNode pDocument, boolean bOwnsDocument )
    {
        // Releases the previous content first, so an owned previous document is freed even if the
        // new one fails. A failure to build frames or to reflow leaves the view empty and returns
        // false. With no page width the root frame is sized 1000 by 1000 and not reflowed; a later
        // SetPageWidth or SetSize can lay it out through Invalidate. Caret and anchor start at 0
        // with their geometry computed.
        ClearContent();
        m_pDocument = pDocument;
        m_bOwnsDocument = bOwnsDocument;
        m_pFrame = new MSVFrameFactory().BuildFrame( pDocument );
        
        if (m_pFrame == null) {
            ClearContent();
            return false;
        }
        
        boolean bRestore = m_DocViewInternal.BackupState();
        if (m_nPageWidth != 0) {
            m_pFrame.SetSize( m_nPageWidth, 1000 );
            if (!m_pFrame.Reflow( m_DocViewInternal )) {
                if (bRestore)
                    m_DocViewInternal.RestoreState();
                ClearContent();
                return false;
            }
        } else
            m_pFrame.SetSize( 1000, 1000 );

        _cursorPos = _anchorPos = 0;

        CalcCursorInfo( 0, m_CursorInfo );        
        if (bRestore)
            m_DocViewInternal.RestoreState();
        return true;
    }

    /**
     * An unchanged width does nothing; a width of 0 or less is stored without reflowing.
     */
    public void SetPageWidth( int width )
    {
        if (width == m_nPageWidth)
            return;
        m_nPageWidth = width;
        if (width > 0)
            Invalidate();
    }
    
    public void SetPosition( int x, int y )
    {
        // Moves the view on screen without redrawing; later drawing and coordinate conversions use
        // the new corner.
        m_Rect.SetPosition( x, y );
    }
    
    /** Sets the selection boundaries as if it was set by the user when selecting text by mouse. */
    public void SetSelection( int _cursorPos, int _anchorPos, boolean scrollToCursor )
    {
        // The parameters shadow the fields of the same names, so the fields are reached through
        // this. A null caret frame skips ScrollToMakeCursorVisible, which reads that frame. The
        // view is fully redrawn only when scrolling changed it; otherwise only the selection
        // change is repainted.
        boolean bRestore = m_DocViewInternal.BackupState();
        DebugUtils.Assert( _cursorPos <= DocumentLength() );
        DebugUtils.Assert( _anchorPos <= DocumentLength() );
        int _prevCursorPos = this._cursorPos;
        int _prevAnchorPos = this._anchorPos;
        this._anchorPos = _anchorPos;
        this._cursorPos = _cursorPos;
        CalcCursorInfo( _cursorPos, m_CursorInfo );
        if ( scrollToCursor ) {
            if (m_CursorInfo.pFrame == null || !ScrollToMakeCursorVisible( m_CursorInfo ))
                RedrawSelection( _prevCursorPos, _prevAnchorPos, _cursorPos, _anchorPos );
            else
                Redraw( m_Rect );
        } else
            RedrawSelection( _prevCursorPos, _prevAnchorPos, _cursorPos, _anchorPos );
        DrawCursor();
        
        if (bRestore)
            m_DocViewInternal.RestoreState();
    }

    /** Sets the size of the view. */
    public void SetSize( int width, int height, boolean set_page_width )
    {
        // With set_page_width, the width also becomes the page width, and frames are reflowed
        // through Invalidate only when it is non-zero and differs from the current view width,
        // compared before the rectangle is resized. Otherwise, with frames present, only the
        // scroll is adjusted to keep the caret in view, without redrawing.
        boolean res = false;
        if (set_page_width) {
            if (width != m_Rect.getWidth() && width != 0)
                res = true;
            m_nPageWidth = width;
        }
        m_Rect.SetSize( width, height );
        if ( res )
            Invalidate();
        else if (m_pFrame != null) {
            boolean bRestore = m_DocViewInternal.BackupState();
            ScrollToMakeCursorVisible( m_CursorInfo );
            if (bRestore)
                m_DocViewInternal.RestoreState();
        }
    }

    /**	Returns the horizontal distance of the visible part of the document from the beginning of the document.	*/
    public int VisibleRectOffsetX()
    {
        return m_TopLeftPointOffset.x;
    }
    
   	/**	Returns the vertical distance of the visible part of the document from the beginning of the document.	*/
    public int VisibleRectOffsetY()
    {
        return m_TopLeftPointOffset.y;
    }
    
    /** Current cursor position. */
	public int cursorPos()
	{ return _cursorPos; }
    
	/**	Returns the height of the viewable area it has been initialized with. */
    public int getHeight()
    {
        return m_Rect.getHeight();
    }

    /** Obtains doc offset of the specified anchor node. */
    public int getOffsetByAnchorName( String anchorName )
    {
        // Walks nodes in flow from the root, summing the lengths of those before the first anchor
        // whose name equals anchorName; that sum is the anchor's document offset. anchorName must
        // not be null, since equals is called on it.
        MSVDocumentNode pNode = m_pDocument;
        int res = 0;
        while (pNode != null) {
            if (pNode.Type() == MSVDocumentNode.EAnchor) {
                String sName = pNode.Attribute( MSVDocumentNode.EAttrName );
                if (sName != null && anchorName.equals( sName ))
                    break;
            }
            res += pNode.ContentLength();
            pNode = pNode.NextInFlow();
        }
        // Returns -1 when no anchor node has a name equal to anchorName.
        return pNode == null ? -1 : res;
    }

    /** Returns left corner of the view. */
    public int getTopLeftX()
    {
        return m_Rect.tlx;
    }

    /** Returns upper left corner of the view. */
    public int getTopLeftY()
    {
        return m_Rect.tly;
    }
    
    /** Returns the width of the viewable area it has been initialized with. */
    public int getWidth()
    {
        return m_Rect.getWidth();
    }

    public void setImageLoader( IMSVImageLoader imageLoader )
	{
        // Passes the loader on to the internal helper, which received its first loader in the
        // constructor.
        m_DocViewInternal.setImageLoader( imageLoader );
	}
}
