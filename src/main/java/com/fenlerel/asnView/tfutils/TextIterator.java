/*
 * Forward-only cursor over document nodes, reached by MSVTextFrame.NextDocNode up to the end node,
 * with zero-length nodes skipped. It tracks the current node, the offset within it and the
 * characters moved since Init, which must run first.
 */
package com.fenlerel.asnView.tfutils;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVTextFrame;

public class TextIterator {
	public int DocumentOffset() {return m_nDocumentOffset;}
	public MSVDocumentNode Content() {return m_pContent;}
	public int ContentOffset() {return m_nContentOffset;}
	
	public boolean Init(MSVDocumentNode pStart, MSVDocumentNode pEnd) {
		m_pContentEnd = pEnd;
		
		m_pContent = pStart;
		m_nContentOffset = 0;
		m_nDocumentOffset = 0;
		while (m_pContent != null  &&  m_pContent.ContentLength() == 0)
			m_pContent = MSVTextFrame.NextDocNode(m_pContent, m_pContentEnd);
		return m_pContent != null;
	}
	
	/*
	 * Move forward by count chars. Returns the number of chars actualy moved.
	 */
	public int MoveForward(int count) {
		// Example: nodes of 3 and 5 chars at offset 1, MoveForward(4) lands at offset 2 of the
		// second node and returns 4. Reaching exactly a node's end moves to the next node's offset
		// 0.
		int oldCount = count;
		while (count > 0  &&  m_pContent != null) {
			if (m_pContent.ContentLength() - m_nContentOffset <= count) {
				count -= m_pContent.ContentLength() - m_nContentOffset;
				m_nContentOffset = 0;
				do {
					m_pContent = MSVTextFrame.NextDocNode(m_pContent, m_pContentEnd);
				} while (m_pContent != null  &&  m_pContent.ContentLength() == 0);
			}
			else {
				m_nContentOffset += count;
				count = 0;
			}
		}
	
		count = oldCount - count;
		m_nDocumentOffset += count;
		return count;
	}
	
	MSVDocumentNode	m_pContent;
	int 	m_nContentOffset;
	int 	m_nDocumentOffset;
	MSVDocumentNode m_pContentEnd;
}
