/*
 * Turns a document node tree into a tree of layout frames by walking the nodes depth-first without
 * recursion, calling StartElement when a node is entered and EndElement when it is left.
 * m_pCurrent tracks the frame that new frames attach to; it moves down when a frame is pushed and
 * back up when the matching node ends. Runs of inline nodes share one text frame, kept open in
 * m_pCurrentTextFrame until a paragraph or block node starts or ends and AddTextFrame closes it.
 * BuildFrame is the entry point and returns the root frame, or null if any frame could not be
 * created.
 */
package com.fenlerel.asnView;

import com.fenlerel.debug.DebugUtils;

public class MSVFrameFactory
{
	/**
	 * Root of the frame tree, made from the document root itself; BuildFrame frees it when the
	 * build fails.
	 */
	MSVFrame 				m_pRoot;

	/**
	 * Most recent node placed in the open text frame; it becomes that frame's last node when the
	 * frame is closed.
	 */
	private MSVDocumentNode m_pLastTextNode;
	/**
	 * Open text frame, or null. While set, m_pCurrent equals it, except while an image frame is
	 * pushed inside it.
	 */
	private MSVTextFrame 	m_pCurrentTextFrame;
	/**
	 * Frame that StartElement attaches new frames to; each pushing StartElement is undone by the
	 * matching EndElement.
	 */
	MSVFrame 				m_pCurrent;

	/**
	 * Closes the current text frame, if any, and returns to its parent
	 */
	protected void AddTextFrame( )
	{
		// Called before any block frame starts or ends, so a run of inline content never crosses a
		// block boundary. When no text frame is open it does nothing.
		if(m_pCurrentTextFrame != null) {
			DebugUtils.Assert(m_pCurrent == m_pCurrentTextFrame);

			// The range must be recorded before the reference is dropped, or the frame would not
			// know where its content ends.
			m_pCurrentTextFrame.SetLastNode(m_pLastTextNode);
			m_pCurrent = m_pCurrentTextFrame.Parent();
			m_pCurrentTextFrame = null;
		}
	}

	/**
	 * Builds frame tree for this node
	 * 
	 * @param pRoot - root node of the tree
	 * @return true on success
	 * 
	 * @see MSVFrame
	 */
	boolean Build( MSVDocumentNode pRoot)
	{
		DebugUtils.Assert(pRoot != null);

		// StartElement does not push a frame for EBody, so the body's children attach directly to
		// this root.
		m_pRoot = MSVFrame.CreateFrame(pRoot);

		m_pCurrent = m_pRoot;
		m_pCurrentTextFrame = null;
		m_pLastTextNode = null;

		if( pRoot!=null ) {
			MSVDocumentNode current = pRoot;
			
			// Pre-order walk: go to the first child if there is one, otherwise end nodes and climb
			// until one has a next sibling. For body > paragraph > text: the paragraph opens a
			// text frame, the text joins it, ending the text does nothing, ending the paragraph
			// closes the frame, and ending the body returns true.
			while( StartElement(current) )
			{
				if( current.FirstChild()!=null )
					current = current.FirstChild();
				else
				{
					// close elements until one with a next sibling is found
					while( true )
					{
						EndElement(current);
						// The only way to succeed is to end the root node itself.
						if( current==pRoot )
							return true;
						if( current.NextSibling()!=null )
						{
							current = current.NextSibling();
							break;
						}
						current = current.Parent();
					}
				}
			}
		}	
		// Reached when StartElement fails because a frame could not be created.
		return false;
	}

	public MSVFrame BuildFrame( MSVDocumentNode pRoot)
	{
		// A failed build frees the partly built tree, so callers get either a complete tree or
		// null.
		if ( !Build(pRoot)) {
			if( m_pRoot !=null) {
				m_pRoot.FreeMSVFrame();
			}
			return null;
		}
		return m_pRoot;
	}

	void EndElement(MSVDocumentNode current)
	{
		switch(current.Type())
		{
		case MSVDocumentNode.EBody:
			AddTextFrame();
			DebugUtils.Assert(m_pCurrent==m_pRoot);
			break;
		// Inline nodes push no frame of their own, so there is nothing to pop. The text frame
		// stays open across siblings until a block or paragraph boundary.
		case MSVDocumentNode.EText:
		case MSVDocumentNode.EInlineFormat:
		case MSVDocumentNode.EAnchor:
		case MSVDocumentNode.ELineBreak:
		case MSVDocumentNode.EHiddenBreak:
			break;
		// A paragraph's frame is its text frame, so closing it also returns m_pCurrent to the
		// paragraph's parent.
		case MSVDocumentNode.EParagraph:
			AddTextFrame();
			break;
		case MSVDocumentNode.ETable:
		case MSVDocumentNode.ETableRow:
		case MSVDocumentNode.ETableCell:
		case MSVDocumentNode.EList:
		case MSVDocumentNode.EListItem:
		case MSVDocumentNode.EDiv:
		case MSVDocumentNode.EH1:
		case MSVDocumentNode.EH2:
		case MSVDocumentNode.EH3:
		case MSVDocumentNode.EH4:
		case MSVDocumentNode.EH5:
		case MSVDocumentNode.EH6:
			// Any text frame opened inside the block is closed first, so m_pCurrent is the block's
			// own frame before it is popped.
			AddTextFrame();
			m_pCurrent = m_pCurrent.Parent();
			break;
		case MSVDocumentNode.EImage:
			DebugUtils.Assert(m_pCurrentTextFrame!=null);
			// The image frame was pushed onto a text frame, so this returns to that text frame,
			// which stays open for following inline nodes.
			m_pCurrent = m_pCurrent.Parent();
			break;
		default:
			DebugUtils.Assert(false);
			break;
		}
	}

	boolean StartElement(MSVDocumentNode current)
	{
		MSVFrame pNew;
		DebugUtils.Assert(m_pCurrent!=null); 
		
		switch(current.Type())
		{
		case MSVDocumentNode.EBody:
			// The body maps to the root frame that Build already made, so nothing is pushed.
			DebugUtils.Assert(m_pRoot != null && m_pRoot == m_pCurrent);
			return true;
		default:
			DebugUtils.Assert(false);
			// unknown types are handled like text
		case MSVDocumentNode.EText:
		case MSVDocumentNode.EInlineFormat:
		case MSVDocumentNode.EAnchor:
		case MSVDocumentNode.ELineBreak:
		case MSVDocumentNode.EHiddenBreak:
			// Inline nodes only extend the open text frame. A new one is made only when none is
			// open, by falling into the paragraph case.
			m_pLastTextNode = current;
			if(m_pCurrentTextFrame != null)
				return true;
			// no open text frame, so a new one is started
		case MSVDocumentNode.EParagraph:
			// A paragraph always closes any open text frame and starts its own, even when one was
			// already open.
			AddTextFrame();
			pNew = MSVTextFrame.Create(current);
			m_pCurrentTextFrame = (MSVTextFrame)pNew;
			m_pLastTextNode = current;
			break;
		case MSVDocumentNode.ETable:
			AddTextFrame();
			pNew = MSVTableFrame.Create(current);
			break;
		case MSVDocumentNode.ETableRow:
			// A row must never start while inline content is open.
			DebugUtils.Assert(m_pCurrentTextFrame == null);
			AddTextFrame();
			pNew = MSVTableRowFrame.Create(current);
			break;
		case MSVDocumentNode.ETableCell:
		case MSVDocumentNode.EList:
		case MSVDocumentNode.EDiv:
		case MSVDocumentNode.EH1:
		case MSVDocumentNode.EH2:
		case MSVDocumentNode.EH3:
		case MSVDocumentNode.EH4:
		case MSVDocumentNode.EH5:
		case MSVDocumentNode.EH6:
			AddTextFrame();
			pNew = MSVFrame.CreateFrame(current);
			break;
		case MSVDocumentNode.EListItem:
			AddTextFrame();
			pNew = MSVListItemFrame.Create(current);
			break;
		case MSVDocumentNode.EImage:
			// images are placed inside a text frame
			if(m_pCurrentTextFrame==null) {
				// An image outside a text frame gets a text frame made from the image node, so
				// images always sit inside a text frame.
				m_pCurrentTextFrame = MSVTextFrame.Create(current);
				if(m_pCurrentTextFrame == null)
					return false;
				m_pCurrent.AddChild(m_pCurrentTextFrame);
				m_pCurrent = m_pCurrentTextFrame;
			}
			pNew = MSVImageFrame.CreateImageFrame(current);
			m_pLastTextNode = current;
			break;
		}
		// A null from any factory ends the build with failure, and Build returns false.
		if(pNew == null)
			return false;
		m_pCurrent.AddChild(pNew);
		m_pCurrent = pNew;
		
		return true;
	}

}
