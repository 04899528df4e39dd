/*
 * Keeps a layout tree of frames that mirrors the document nodes. Each frame holds one document
 * node, parent and first/last child links, a doubly linked sibling list, and a rectangle given by
 * its top-left and bottom-right corners. Reflow stacks the children vertically inside the client
 * area, numbers list items and sums their heights and content lengths, then grows its own size by
 * margins, border and padding. Offset, point and neighbour queries read the lengths and rectangles
 * that Reflow stored, so they are only meaningful after a reflow. Draw paints each frame's border
 * and background and then recurses into its children, clipped to the intersected rectangle.
 */
package com.fenlerel.asnView;

import com.fenlerel.IntRef;
import com.fenlerel.debug.DebugUtils;

public class MSVFrame {
	/*
	 * Fields
	 */

	/**
	 * links to the frame's siblings, children, ancestors and content
	 */
	MSVDocumentNode m_pDocumentNode;
	/**
	 * AddChild appends in O(1) through the last-child link; siblings chain through m_pPrevSibling
	 * and m_pNextSibling.
	 */
	MSVFrame m_pFirstChild;
	MSVFrame m_pLastChild;
	MSVFrame m_pNextSibling;
	MSVFrame m_pParent;
	MSVFrame m_pPrevSibling;

	/**
	 * corner coordinates
	 */
	public int m_bry;
	public int m_brx;
	public int m_tly;
	public int m_tlx;
	/**
	 * Font height in pixels, set by CalcEmCoeff; EmToPix scales by it, so it stays 0 from the
	 * constructor until CalcEmCoeff runs.
	 */
	int m_nEmCoeff;

	/**
	 * total content length of the frame
	 */
	int m_nContentLength;

	/*
	 * Methods
	 */

	protected MSVFrame(MSVDocumentNode pDocumentNode) {
		m_pDocumentNode = pDocumentNode;
		m_bry = m_brx = m_tly = m_tlx = m_nEmCoeff = 0;
	}

	static public MSVFrame CreateFrame(MSVDocumentNode documentNode) {
		return new MSVFrame(documentNode);
	}

	/**
	 * Collects the node's merged style under dwMask first, then merges the view's default style
	 * with the same mask into pStyle.
	 */
	static public void GetStyle(MSVDocumentNode pDocNode,
			MSVStyle pStyle, int dwMask, MSVDocViewInternal docView) {
		pDocNode.GetMergedStyle(pStyle, dwMask);
		pStyle.MergeWith(docView.DefaultStyle(), dwMask);
	}

	/**
	 * back-front traversal of all DocumentNodes.
	 *
	 * @param pCurNode the current DocumentNode
	 * @param pEnd the end of the range that the backfront traversal covers
	 * @return the next Document Node
	 */
	public static MSVDocumentNode NextDocNode(MSVDocumentNode pCurNode,
			MSVDocumentNode pEnd) {
		// Pre-order step: a node with children moves to its first child.
		MSVDocumentNode pNext = pCurNode.FirstChild() == null
			? pCurNode
			: pCurNode.FirstChild();

		// No child: climbs from the node toward pEnd and takes the first next sibling found along
		// the way.
		if (pNext == pCurNode) {
			for (pNext = pCurNode; pNext != pEnd; pNext = pNext.Parent()) {
				if (pNext.NextSibling() != null) {
					pNext = pNext.NextSibling();
					break;
				}
			}
		}

		// pEnd is exclusive, so landing on it yields null; with a null pEnd, climbing past the
		// root also ends at null.
		return pNext != pEnd ? pNext : null;
	}

	/**
	 * The child must not already be attached; it is linked after the current last child, or
	 * becomes both first and last child when the list is empty.
	 */
	public void AddChild(MSVFrame pChild) {
		DebugUtils.Assert(pChild.m_pParent == null);
		pChild.m_pParent = this;
		if (m_pFirstChild == null) {
			m_pFirstChild = m_pLastChild = pChild;
		} else {
			pChild.m_pPrevSibling = m_pLastChild;
			m_pLastChild.m_pNextSibling = pChild;
			m_pLastChild = pChild;
		}
	}

	/**
	 * Sums the lengths of everything before this frame inside its parent, then adds the parent's
	 * own offset recursively; the root contributes 0.
	 */
	public int CalcDocumentOffset() {
		int nOffset = 0;

		MSVFrame pFrame = Parent();
		if (pFrame != null) {
			int nTotalContentLength = 0;
			// The do-while needs at least one child, which holds because this frame is one of the
			// parent's children.
			MSVFrame pChild = pFrame.FirstChild();
			do {
				nTotalContentLength += pChild.ContentLength();
				pChild = pChild.NextSibling();
			} while (pChild != null);

			// Reflow sets a frame's length to its node's length plus its children's lengths, so
			// equality means the parent's node adds nothing and sibling lengths suffice: children
			// 3, 5, 2 give the third child offset 8. Otherwise the nodes in flow from the parent's
			// node up to this frame's node are summed, which includes the parent's own text.
			if (pFrame.ContentLength() == nTotalContentLength) {
				for(pChild = pFrame.FirstChild(); pChild != this;
					pChild = pChild.NextSibling()) {
					nOffset += pChild.ContentLength();
				}
			} else {
				MSVDocumentNode pDocumentNode = pFrame.Content();
				while (pDocumentNode != Content()) {
					nOffset += pDocumentNode.ContentLength();
					pDocumentNode = pDocumentNode.NextInFlow();
				}
			}

			nOffset += pFrame.CalcDocumentOffset();
		}

		return nOffset;
	}

	/**
	 * UseFont also switches the view's current font, so calling this on a frame leaves the view
	 * set to that frame's font.
	 */
	void CalcEmCoeff(MSVDocViewInternal docView) {
		MSVStyle Style = new MSVStyle();
		GetStyle(Style, MSVStyle.EFlgFont, docView);
		docView.UseFont(Style.fontTypeface, Style.fontSize, Style.fontStyle, Style.fontVariant);
		m_nEmCoeff = docView.FontHeight();
	}

	/**
	 * Margins and padding are in em units converted by EmToPix, while borders are added as raw
	 * pixels. With only a 1 left and 2 right border the result is 3.
	 */
	protected long CalcExtraWidth(MSVDocViewInternal docView) {
		long width = 0;

		CalcEmCoeff(docView);

		MSVStyle Style = m_pDocumentNode.GetStyle();
		if (Style != null) {
			if ((Style.mask & MSVStyle.EFlgMargins) != 0) {
				width += EmToPix(Style.leftMargin) + EmToPix(Style.rightMargin);
			}
			if ((Style.mask & MSVStyle.EFlgBorder) != 0) {
				DebugUtils.Assert(Style.leftBorder <= 3);
				width += Style.leftBorder;
				DebugUtils.Assert(Style.rightBorder <= 3);
				width += Style.rightBorder;
			}
			if ((Style.mask & MSVStyle.EFlgPadding) != 0) {
				width += EmToPix(Style.leftPadding) + EmToPix(Style.rightPadding);
			}
		}

		// Negative margins can drive the sum below zero, so the result is clamped to 0.
		return (width >= 0) ? width : 0;
	}

	/**
	 * Takes the maximum of the children's widths, not their sum, and then adds this frame's
	 * horizontal decoration; a leaf gets just its decoration.
	 */
	public void CalcWidths(MSVDocViewInternal docView, IntRef pnMaxWidth,
		IntRef pnMinWidth) {
		IntRef nMaxWidth = new IntRef();
		IntRef nMinWidth = new IntRef();
		MSVFrame pChild;

		CalcEmCoeff(docView);

		// The outputs start at 0 before the loop, and the scratch IntRefs can be reused because
		// each child's call zeroes them before filling them.
		pnMaxWidth.value = pnMinWidth.value = 0;
		for (pChild = m_pFirstChild; pChild != null; pChild = pChild.NextSibling()) {
			pChild.CalcWidths(docView, nMaxWidth, nMinWidth);
			if (pnMaxWidth.value < nMaxWidth.value) {
				pnMaxWidth.value = nMaxWidth.value;
			}
			if (pnMinWidth.value < nMinWidth.value) {
				pnMinWidth.value = nMinWidth.value;
			}
		}

		// The children's calls switched the view's font; CalcExtraWidth calls CalcEmCoeff again,
		// so this frame's decoration uses its own font.
		long width = CalcExtraWidth(docView);
		pnMaxWidth.value += width;
		pnMinWidth.value += width;
	}

	public MSVDocumentNode Content() {
		return m_pDocumentNode;
	}

	public int ContentLength() {
		return m_nContentLength;
	}

	/**
	 * Hit test. With bCheckBounds, a point outside the client rectangle (edges inclusive) gives
	 * null. A leaf reports its own node at offset 0 and returns itself.
	 */
	public MSVFrame ContentOffsetFromPoint(MSVDocViewInternal docView, int x, int y,
		MSVFrame.ContentOffsetFromPointResult result,
		boolean bCheckBounds) {
		MSVFrame pCursor = this;
		MSVFrame pChild;

		if (bCheckBounds) {
			if (x < clientRectLeft() || x > clientRectLeft() + clientRectWidth()) {
				return null;
			}

			if (y < clientRectTop() || y > clientRectTop() + clientRectHeight()) {
				return null;
			}
		}

		pChild = FirstChild();
		if (pChild == null) {
			result.content = Content();
			result.offset = 0;
		} else {
			// if the first child takes the whole height, the children are laid out horizontally
			if (pChild.getHeight() == clientRectHeight()) {
				while (pChild != LastChild() && pChild.m_brx <= x) {
					pChild = pChild.NextSibling();
				}
			} else {
				while (pChild != LastChild() && pChild.m_bry <= y) {
					pChild = pChild.NextSibling();
				}
			}
			pCursor = pChild.ContentOffsetFromPoint(docView, x, y, result,
				bCheckBounds);
		}

		return pCursor;
	}

	/**
	 * An empty intersection skips the whole subtree. Children are clipped to rc, the intersection,
	 * rather than to the caller's clip.
	 */
	public void Draw(MSVRect prcClip, MSVDocViewInternal docView) {
		MSVRect rc;

		rc = prcClip.Intersection(m_tlx, m_tly, m_brx, m_bry);
		if (rc.getWidth() != 0 && rc.getHeight() != 0) {
			Redraw(rc, docView);
			for (MSVFrame pChild = m_pFirstChild; pChild != null; pChild = pChild.m_pNextSibling) {
				pChild.Draw(rc, docView);
			}
		}
	}

	public int EmToPix(int nEm) {
		return MSVDocViewInternal.EmToPix(nEm, m_nEmCoeff);
	}

	/**
	 * Climbs from this frame to the first frame (itself or an ancestor) with a next sibling and
	 * returns that sibling's node. That node is the first one after this subtree, and null means
	 * nothing follows.
	 */
	public MSVDocumentNode EndDocNode() {
		MSVFrame pEndFrame = this;

		while (pEndFrame.NextSibling() == null) {
			pEndFrame = pEndFrame.Parent();
			if (pEndFrame == null) {
				return null;
			}
		}

		pEndFrame = pEndFrame.NextSibling();
		return pEndFrame.m_pDocumentNode;
	}

	public MSVFrame FirstChild() {
		return m_pFirstChild;
	}

	/**
	 * Saves the next sibling before recursing because the recursive call clears that child's
	 * links; children are released before this frame.
	 */
	public void FreeMSVFrame() {
		for (MSVFrame pCursor = m_pFirstChild; pCursor != null; ) {
			MSVFrame pNextSibling = pCursor.m_pNextSibling;
			pCursor.FreeMSVFrame();
			pCursor = pNextSibling;
		}

		m_pParent = m_pFirstChild = m_pLastChild = m_pPrevSibling = m_pNextSibling = null;
		m_pDocumentNode = null;
	}

	/**
	 * Finds the DocumentNode at the offset in this frame
	 *
	 * @param nOffset the offset to look for
	 * @param pnContentOffset if a DocNode is found, pnContentOffset receives
	 * the local offset of nOffset in that DocumentNode
	 * @return the DocumentNode found
	 */
	public MSVDocumentNode GetDocNodeByOffset(int nOffset, IntRef pnContentOffset) {
		// Locates the innermost frame holding nOffset, then walks nodes in flow from that frame's
		// node, subtracting lengths. A local offset of 7 over nodes of lengths 4 and 5 lands in
		// the second node at 3. If no frame matches or the walk reaches EndDocNode, it returns
		// null and pnContentOffset is left unchanged.
		MSVDocumentNode pDocNode = null;
		MSVDocumentNode pEnd = this.EndDocNode();
		IntRef nOffsetToFrame = new IntRef(nOffset);
		MSVFrame pCursor = this.GetFrameByOffset(nOffset, nOffsetToFrame);

		if (pCursor != null) {
			int i = (int) nOffsetToFrame.value;
			for (pDocNode = pCursor.Content();
				pDocNode != null;
				pDocNode = NextDocNode(pDocNode, pEnd)) {
				if (i < pDocNode.ContentLength()) {
					pnContentOffset.value = i;
					break;
				} else {
					i -= pDocNode.ContentLength();
				}
			}
		}

		return pDocNode;
	}

	/**
	 * Finds the frame at the offset in the current (this) frame
	 *
	 * @param nOffset - the offset to look for
	 * @param pnContentOffset - receives the local offset in
	 * the frame found
	 * @return the frame found
	 */
	public MSVFrame GetFrameByOffset(int nOffset, IntRef pnContentOffset) {
		// An offset at or past this frame's length returns null. Otherwise it descends into the
		// child whose cumulative range holds the offset: lengths 3 and 5 with offset 6 reach the
		// second child at 3.
		MSVFrame pFrame = this;

		if (ContentLength() > nOffset) {
			// Set before scanning, so the deepest call's value wins; if the offset lies past every
			// child, this frame is returned with the offset as passed in.
			pnContentOffset.value = nOffset;
			for (MSVFrame pCursor = FirstChild(); pCursor != null; pCursor = pCursor.NextSibling()) {
				if (nOffset < pCursor.ContentLength()) {
					pFrame = pCursor.GetFrameByOffset(nOffset, pnContentOffset);
					break;
				} else {
					nOffset -= pCursor.ContentLength();
				}
			}
		} else {
			pFrame = null;
		}

		return pFrame;
	}

	/**
	 * Returns the deepest frame whose vertical span (edges inclusive) holds y. At each level it
	 * descends into the first matching frame, so at a shared edge the earlier sibling wins. This
	 * frame's own following siblings are also tried when it misses.
	 */
	public MSVFrame GetFrameByY(int y) {
		MSVFrame pCursor = this;
		MSVFrame pFrame = null;
		while (pCursor != null) {
			if (pCursor.m_tly <= y && y <= pCursor.m_bry) {
				pFrame = pCursor;
				pCursor = pCursor.FirstChild();
			} else {
				pCursor = pCursor.NextSibling();
			}
		}
		return pFrame;
	}

	/**
	 * Offsets inside the nodes in flow between this frame's node and the first child's node map to
	 * this frame's top-left. The rest descend into the child that holds them, and an offset past
	 * all children maps to the bottom-right of the client area.
	 */
	public MSVPoint GetPointFromOffset(MSVDocViewInternal docView, int nOffset) {
		MSVFrame pChild = FirstChild();

		if (pChild != null) {
			for (MSVDocumentNode pDocumentNode1 = Content(); pDocumentNode1 != pChild.Content(); pDocumentNode1 = pDocumentNode1.NextInFlow()) {
				if (nOffset < pDocumentNode1.ContentLength()) {
					return new MSVPoint(m_tlx, m_tly);
				}
				nOffset -= pDocumentNode1.ContentLength();
			}
			// The loop only ends through a return or the break after the last child.
			for (MSVFrame pChild1 = pChild; true; pChild1 = pChild1.NextSibling()) {
				if (pChild1.ContentLength() > nOffset) {
					return pChild1.GetPointFromOffset(docView, nOffset);
				}
				nOffset -= pChild1.ContentLength();
				if (pChild1.NextSibling() == null) {
					break;
				}
			}
			return new MSVPoint(clientRectLeft() + clientRectWidth(),
				clientRectTop() + clientRectHeight());
		}

		return new MSVPoint(m_tlx, m_tly);
	}

	public void GetStyle(MSVStyle pStyle, int dwMask, MSVDocViewInternal docView) {
		Content().GetMergedStyle(pStyle, dwMask);
		pStyle.MergeWith(docView.DefaultStyle(), dwMask);
	}

	/**
	 * All four edges count as inside.
	 */
	public boolean IsInRect(int nX, int nY) {
		return m_tlx <= nX && nX <= m_brx
			&& m_tly <= nY && nY <= m_bry;
	}

	public MSVFrame LastChild() {
		return m_pLastChild;
	}

	/**
	 * The base frame reports no lines, and the asserts below mark per-line queries as unexpected
	 * on it; the returned values are only fallbacks.
	 */
	public int LineCount() {
		return 0;
	}

	public int LineHeight(int nLineNumber) {
		DebugUtils.Assert(false);
		return clientRectHeight();
	}

	public int LineLength(int nLineNumber) {
		DebugUtils.Assert(false);
		return ContentLength();
	}

	/**
	 * A next sibling with the same top is a neighbour in the same row, so the search climbs to the
	 * parent. Otherwise it descends into the next sibling: into the first child of a vertical
	 * stack, or along a row to the last child starting left of this frame's right edge. It returns
	 * the leaf reached, or null when no ancestor has a next sibling.
	 */
	public MSVFrame LowerNeighbour() {
		MSVFrame pCurrFrame = this;

		while (pCurrFrame != null) {
			if (pCurrFrame.NextSibling() != null) {
				if (pCurrFrame.getHeight() != 0
					&& pCurrFrame.NextSibling().m_tly == pCurrFrame.m_tly) {
					DebugUtils.Assert(pCurrFrame.NextSibling().m_tlx > pCurrFrame.m_tlx);
					DebugUtils.Assert(pCurrFrame.Parent().m_tly == pCurrFrame.m_tly);
					pCurrFrame = pCurrFrame.Parent();
				} else {
					MSVFrame pNextFrame = pCurrFrame.NextSibling();
					while (pNextFrame.FirstChild() != null) {
						if (pNextFrame.LastChild().m_tly >
							pNextFrame.m_tly) {
							pNextFrame = pNextFrame.FirstChild();
						} else {
							pNextFrame = pNextFrame.FirstChild();
							// Find next frame by x-axis
							while (pNextFrame.NextSibling() != null &&
								pNextFrame.NextSibling().m_tlx <
								m_brx) {
								pNextFrame =
									pNextFrame.NextSibling();
							}
						}
					}
					return pNextFrame;
				}
			} else {
				pCurrFrame = pCurrFrame.Parent();
			}
		}

		return null;
	}

	public MSVFrame NextInFlow() {
		MSVFrame pFrame;

		if (FirstChild() == null) {
			// Pre-order successor; when no frame up to the root has a next sibling, the loop ends
			// with null.
			for (pFrame = this; pFrame != null; pFrame = pFrame.Parent()) {
				if (pFrame.NextSibling() != null) {
					pFrame = pFrame.NextSibling();
					break;
				}
			}
		} else {
			pFrame = FirstChild();
		}

		return pFrame;
	}

	public MSVFrame NextSibling() {
		return m_pNextSibling;
	}

	public MSVFrame Parent() {
		return m_pParent;
	}

	/**
	 * Reverse pre-order: the deepest last descendant of the previous sibling, or else the parent
	 * (null at the root).
	 */
	public MSVFrame PrevInFlow() {
		MSVFrame pFrame;
		if (PrevSibling() != null) {
			for (pFrame = PrevSibling(); pFrame.LastChild() != null;
				pFrame = pFrame.LastChild()) {
				;
			}
		} else {
			pFrame = Parent();
		}

		return pFrame;
	}

	public MSVFrame PrevSibling() {
		return m_pPrevSibling;
	}

	void Redraw(MSVRect prcClip, MSVDocViewInternal docView) {
		MSVStyle Style;

		Style = m_pDocumentNode.GetStyle();
		if (Style != null) {
			int l, t, r, b;
			l = m_tlx;
			t = m_tly;
			r = m_brx;
			b = m_bry;
			// The margins are taken off here whether or not EFlgMargins is set in the mask.
			l += EmToPix(Style.leftMargin);
			t += EmToPix(Style.topMargin);
			r -= EmToPix(Style.rightMargin);
			b -= EmToPix(Style.bottomMargin);

			if ((Style.mask & MSVStyle.EFlgBorder) != 0) {
				docView.SetPenColor(Style.borderColor);
				docView.SetBrushColor(Style.borderColor);

				// the top and bottom borders are drawn across the full width
				int cl = l, cr = r;
				if (Style.leftBorder != 0) {
					// Left and right borders are drawn before t and b shrink, so they span the
					// full height inside the margins.
					docView.DrawRect(l, t, l + Style.leftBorder,
						b);
					cl += Style.leftBorder;
				}
				if (Style.rightBorder != 0) {
					docView.
						DrawRect(
							r - Style.rightBorder,
							t, r, b);
					cr -= Style.rightBorder;
				}
				if (Style.topBorder != 0) {
					docView.DrawRect(l, t, r, t +
						Style.topBorder);
					t += Style.topBorder;
				}
				if (Style.bottomBorder != 0) {
					docView.
						DrawRect(
							l, b - Style.bottomBorder,
							r, b);
					b -= Style.bottomBorder;
				}
				// The narrowed left and right edges are applied only now so the top and bottom
				// bands keep the full width.
				l = cl;
				r = cr;
			}

			if ((Style.mask & MSVStyle.EFlgBackColor) != 0) {
				MSVRect r1;
				docView.SetPenColor(Style.backColor);
				docView.SetBrushColor(Style.backColor);
				// Unlike the borders, the background is clipped to prcClip and fills only the area
				// inside the borders.
				r1 = prcClip.Intersection(l, t, r, b);
				docView.DrawRect(r1.tlx, r1.tly, r1.brx, r1.bry);
			}
		}
	}

	public boolean Reflow(MSVDocViewInternal docView) {
		CalcEmCoeff(docView);

		MSVFrame pChild = m_pFirstChild;
		int nMaxWidth, width, height, x, y;

		// Children get the client width, and nMaxWidth starts at that value, so the frame never
		// reports a client area narrower than before.
		width = nMaxWidth = clientRectWidth();
		x = clientRectLeft();
		y = clientRectTop();
		height = 0;
		// The length starts with this node's own length, and each child's length is added after
		// that child reflows.
		m_nContentLength = Content().ContentLength();
		int listCounter = 0;
		for (; pChild != null; pChild = pChild.m_pNextSibling) {
			// With client top 20 and child heights 30 and 40, the children land at y 20 and 50 for
			// a client height of 70. SetPosition keeps the child's old height, and its own Reflow
			// recomputes it.
			pChild.SetPosition(x, y + height);
			pChild.SetSize(width, pChild.getHeight());
			// number the list items
			if (pChild.Content().Type() == MSVDocumentNode.EListItem) {
				((MSVListItemFrame) pChild).SetItemIndex(
					listCounter++);
			}
			// Only list-item children (EListItem) are counted, so items are numbered from 0
			// regardless of other siblings.
			if (!pChild.Reflow(docView)) {
				// A failing child stops the pass, leaving later siblings unplaced and this frame's
				// size and length only partly updated.
				return false;
			}
			height += pChild.getHeight();
			nMaxWidth = (nMaxWidth < pChild.getWidth() ? pChild.
				getWidth() :
				nMaxWidth);
			m_nContentLength += pChild.ContentLength();
		}

		SetClientWidth(nMaxWidth); // also adds margin, border, padding,...
		SetClientHeight(height);
		return true;
	}

	/**
	 * Converts a client height to an outer height by adding the decorations that clientRectHeight
	 * subtracts. A client height of 70 with 1-pixel top and bottom borders gives 72.
	 */
	public void SetClientHeight(int height) {
		MSVStyle Style = m_pDocumentNode.GetStyle();
		if (Style != null) {
			if ((Style.mask & MSVStyle.EFlgMargins) != 0) {
				height += EmToPix(Style.topMargin);
				height += EmToPix(Style.bottomMargin);
			}
			if ((Style.mask & MSVStyle.EFlgBorder) != 0) {
				DebugUtils.Assert(Style.topBorder <= 3);
				height += Style.topBorder;
				DebugUtils.Assert(Style.bottomBorder <= 3);
				height += Style.bottomBorder;
			}
			if ((Style.mask & MSVStyle.EFlgPadding) != 0) {
				height += EmToPix(Style.topPadding);
				height += EmToPix(Style.bottomPadding);
			}
		}
		SetSize(getWidth(), height);
	}

	public void SetClientWidth(int width) {
		MSVStyle Style = m_pDocumentNode.GetStyle();
		if (Style != null) {
			if ((Style.mask & MSVStyle.EFlgMargins) != 0) {
				width += EmToPix(Style.leftMargin);
				width += EmToPix(Style.rightMargin);
			}
			if ((Style.mask & MSVStyle.EFlgBorder) != 0) {
				DebugUtils.Assert(Style.leftBorder <= 3);
				width += Style.leftBorder;
				DebugUtils.Assert(Style.rightBorder <= 3);
				width += Style.rightBorder;
			}
			if ((Style.mask & MSVStyle.EFlgPadding) != 0) {
				width += EmToPix(Style.leftPadding);
				width += EmToPix(Style.rightPadding);
			}
		}
		SetSize(width, getHeight());
	}

	/**
	 * Reads the size before moving the top-left corner so the frame keeps its width and height.
	 */
	public void SetPosition(int x, int y) {
		int dwWidth = getWidth(), dwHeight = getHeight();

		m_tlx = x;
		m_tly = y;
		SetSize(dwWidth, dwHeight);
	}

	/**
	 * The bottom-right corner is always derived from the current top-left corner.
	 */
	public void SetSize(int width, int height) {
		m_brx = m_tlx + width;
		m_bry = m_tly + height;
	}

	/**
	 * Mirror of LowerNeighbour that moves toward the previous sibling. It takes the last child of
	 * a vertical stack, and in a row the last child starting left of this frame's right edge.
	 */
	public MSVFrame UpperNeighbour() {
		MSVFrame pCurrFrame = this;

		while (pCurrFrame != null) {
			if (pCurrFrame.PrevSibling() != null) {
				if (pCurrFrame.PrevSibling().getHeight() != 0
					&& pCurrFrame.PrevSibling().m_tly ==
					pCurrFrame.m_tly) {
					DebugUtils.Assert(pCurrFrame.PrevSibling().m_tlx <
						pCurrFrame.m_tlx);
					DebugUtils.Assert(pCurrFrame.Parent().m_tly ==
						pCurrFrame.m_tly);
					pCurrFrame = pCurrFrame.Parent();
				} else {
					MSVFrame pNextFrame = pCurrFrame.PrevSibling();
					while (pNextFrame.LastChild() != null) {
						if (pNextFrame.LastChild().m_tly >
							pNextFrame.m_tly) {
							pNextFrame =
								pNextFrame.LastChild();
						} else {
							pNextFrame = pNextFrame.FirstChild();
							// Find next frame by x-axis
							while (pNextFrame.NextSibling() != null &&
								pNextFrame.NextSibling().m_tlx <
								m_brx) {
								pNextFrame =
									pNextFrame.NextSibling();
							}
						}
					}
					return pNextFrame;
				}
			} else {
				pCurrFrame = pCurrFrame.Parent();
			}
		}

		return null;
	}

	/**
	 * Outer height minus margins, border and padding, clamped at 0; an outer height of 72 with
	 * 1-pixel top and bottom borders gives 70.
	 */
	public int clientRectHeight() {
		int height = getHeight();
		MSVStyle Style = m_pDocumentNode.GetStyle();
		if (Style != null) {
			if ((Style.mask & MSVStyle.EFlgMargins) != 0) {
				height -= EmToPix(Style.topMargin);
				height -= EmToPix(Style.bottomMargin);
			}
			if ((Style.mask & MSVStyle.EFlgBorder) != 0) {
				DebugUtils.Assert(Style.topBorder <= 3);
				height -= Style.topBorder;
				DebugUtils.Assert(Style.bottomBorder <= 3);
				height -= Style.bottomBorder;
			}
			if ((Style.mask & MSVStyle.EFlgPadding) != 0) {
				height -= EmToPix(Style.topPadding);
				height -= EmToPix(Style.bottomPadding);
			}
		}
		return height >= 0 ? height : 0;
	}

	/**
	 * Unlike the width and height, the left and top edges are not clamped.
	 */
	public int clientRectLeft() {
		int x = m_tlx;
		MSVStyle Style = m_pDocumentNode.GetStyle();
		if (Style != null) {
			if ((Style.mask & MSVStyle.EFlgMargins) != 0) {
				x += EmToPix(Style.leftMargin);
			}
			if ((Style.mask & MSVStyle.EFlgBorder) != 0) {
				DebugUtils.Assert(Style.leftBorder <= 3);
				x += Style.leftBorder;
			}
			if ((Style.mask & MSVStyle.EFlgPadding) != 0) {
				x += EmToPix(Style.leftPadding);
			}
		}
		return x;
	}

	public int clientRectTop() {
		int y = m_tly;
		MSVStyle Style = m_pDocumentNode.GetStyle();
		if (Style != null) {
			if ((Style.mask & MSVStyle.EFlgMargins) != 0) {
				y += EmToPix(Style.topMargin);
			}
			if ((Style.mask & MSVStyle.EFlgBorder) != 0) {
				DebugUtils.Assert(Style.topBorder <= 3);
				y += Style.topBorder;
			}
			if ((Style.mask & MSVStyle.EFlgPadding) != 0) {
				y += EmToPix(Style.topPadding);
			}
		}
		return y;
	}

	public int clientRectWidth() {
		int width = getWidth();
		MSVStyle Style = m_pDocumentNode.GetStyle();
		if (Style != null) {
			if ((Style.mask & MSVStyle.EFlgMargins) != 0) {
				width -= EmToPix(Style.leftMargin);
				width -= EmToPix(Style.rightMargin);
			}
			if ((Style.mask & MSVStyle.EFlgBorder) != 0) {
				DebugUtils.Assert(Style.leftBorder <= 3);
				width -= Style.leftBorder;
				DebugUtils.Assert(Style.rightBorder <= 3);
				width -= Style.rightBorder;
			}
			if ((Style.mask & MSVStyle.EFlgPadding) != 0) {
				width -= EmToPix(Style.leftPadding);
				width -= EmToPix(Style.rightPadding);
			}
		}
		return width >= 0 ? width : 0;
	}

	public int getHeight() {
		return m_bry - m_tly;
	}

	public int getWidth() {
		return m_brx - m_tlx;
	}

	/**
	 * Output holder for ContentOffsetFromPoint, which fills in the node hit and the offset inside
	 * it.
	 */
	static public class ContentOffsetFromPointResult {
		MSVDocumentNode content;
		int offset;
	}

}
