/*
 * Decodes a BER byte stream incrementally and reports it as element, attribute and text callbacks
 * to an IBERDataHandler, so input may arrive in chunks of any size. Parse alternates between
 * ProcessHeader, which gathers tag and length bytes in m_bufHeader until a header is complete, and
 * ProcessData, which passes content bytes to AddData or collects them in m_bufAttr for attribute
 * tags. Every tag with content is pushed on m_pStack with the absolute m_nDocPos where it ends,
 * and CloseProcessedTags pops each entry whose end has been reached. Once the stack empties the
 * state becomes PARSE_END. A handler should be set with SetDataHandler, which also resets all
 * state, before parsing.
 */
package com.fenlerel.asnView;

import com.fenlerel.debug.DebugUtils;

import java.util.Vector;

// Parse a BER encoded data stream converting it to attributed text
public class BERParser
{
	/**
	 * Mapping of an application tag number to a handler-defined id and a kind; only ETag and EAttr
	 * trigger element or attribute callbacks, and content of any other kind is passed to AddData.
	 */
	public static class TTagInfo
	{
		public TTagInfo()
		{
		}
		
		public TTagInfo( int tagID, int tagType )
		{
			id = tagID;
			type = tagType;
		}
		
		int id;
		int type;
		
		public static final int ETag = 0;
		public static final int EAttr = 1;
		public static final int EData = 2;
		public static final int EUnknown = 3;
		
	} 
	
	/**
	 * m_nState is not set here and starts at 0, which is PROCESSING_HEADER.
	 */
	public BERParser()
	{
		m_bufHeader = new byte[8];
		m_bufAttr = new byte[128];
		m_pStack = new Vector();
	}
	
	public boolean Parse( byte[] buf )
	{
		return Parse( buf, buf.length );
	}
	
	/**
	 * Consumes the first n bytes and returns true while more input is expected; it returns false,
	 * after a Reset, once the outermost tag has closed or a header was rejected, so the next call
	 * starts a new document.
	 */
	public boolean Parse( byte[] buf, int n )
	{
		int i=0;
		while( i<n )
		{
			switch( m_nState )
			{
			case PROCESSING_HEADER:
				i += ProcessHeader( buf, n, i );
				break;
			case PROCESSING_DATA:
				i += ProcessData( buf, n, i );
				break;
			case PARSE_END:
				Reset();
				return false;
			default:
				DebugUtils.Assert( false );
				break;
			}
		}
		// Catches the case where the outermost tag closes on the last byte of this chunk, so the
		// loop never reached the PARSE_END case.
		if( PARSE_END == m_nState )
		{
			Reset();
			return false;
		}
		return true;
	}

	public void Reset()
	{
		if( null != m_pStack )
			m_pStack.removeAllElements();
		m_nState = PROCESSING_HEADER;
		m_nLenAttr = 0;
		m_nHeaderLen = 0;
		m_nDocPos = 0;
	}

	/**
	 * Nested tags can end on the same byte, so this keeps popping while the innermost entry ends
	 * at m_nDocPos; entries with no tag info are popped silently.
	 */
	void CloseProcessedTags()
	{
		while( m_pStack.size()>0 )
		{	
			TStackEntry entry = (TStackEntry)m_pStack.lastElement();
			if( entry.nEndDocPos == m_nDocPos )
			{
				if( null != entry.pTag )
				{
					switch( entry.pTag.type )
					{
					case TTagInfo.ETag:
						m_pFactory.EndElement( entry.pTag.id );
						break;
					case TTagInfo.EAttr:
						// 0-terminate the raw attribute value; the buffer always has room
						// for one more byte
						m_bufAttr[ m_nLenAttr ] = 0;
						m_pFactory.SetAttribute( entry.pTag.id, m_bufAttr, 0, m_nLenAttr );
						m_nLenAttr = 0;
						break;
					}
				}
				m_pStack.removeElementAt( m_pStack.size()-1 ); // pop from stack 
			}
			else
				break;
		}
		// An empty stack means the outermost tag is complete, including a zero-length tag that was
		// never pushed.
		if( 0 == m_pStack.size() )
			m_nState = PARSE_END; // reached end of the data input
	}

	/**
	 * Only class bits 01 (application) are looked up in the handler; for any other class this
	 * returns null, so the tag is still tracked on the stack but raises no element or attribute
	 * callback.
	 */
	TTagInfo TagInfo( int nClass, int nTag )
	{
		if( 0x40 != (nClass & 0xc0) ) // class is determined as APPLICATION ?
			return null;
		return m_pFactory.AppTagInfo( nTag );
	}
	
	public void SetDataHandler( IBERDataHandler pFactory )
	{
		Reset();
		m_pFactory = pFactory;
	}
	
	/**
	 * Returns how many bytes of buf, starting at i, it consumed. For 0x61 0x05 the tag is 1 (low
	 * five bits), the class and constructed bits are 0x60, and the length is 5; m_nDocPos grows by
	 * 2 and the state stays PROCESSING_HEADER because the constructed bit 0x20 is set, so the
	 * children are read as headers.
	 */
	int ProcessHeader( byte[] buf, int n, int i )
	{	
		int nStart = i;
		for( ; i<n; i++ )
		{
			if( m_nHeaderLen >= m_bufHeader.length ) // header does not fit: malformed input
			{
				m_nState = PARSE_END;
				return i-nStart;
			}
			m_bufHeader[ m_nHeaderLen++ ] = buf [i];
			// A header is at least two bytes; when it is still incomplete, both loops below run
			// out of bytes and the next input byte is gathered.
			if( m_nHeaderLen<2 )
				continue;
			int nTag = 0;
			int nLen = 0;
			int h = 0;
			// Low five bits all set: the tag number follows in 7-bit groups, with the high bit of
			// each byte marking that another follows.
			if( 0x1f == (m_bufHeader[0] & 0x1f) ) // multibyte tag encoding ?
			{	
				for( h=1; h<m_nHeaderLen; h++ )
				{	
					nTag <<= 7;
					nTag |= (m_bufHeader[h] & 0x7f);
					if( 0 == (m_bufHeader[h] & 0x80) )
					{	
						h++;
						break;
					}
				}
			}
			else // single byte tag
			{
				nTag = m_bufHeader[0] & 0x1f;
				h = 1;
			}
			// The length is also read as 7-bit groups with a continuation bit, so 0x81 0x00 gives
			// 128 and 0x05 gives 5.
			for( ; h<m_nHeaderLen; h++ )
			{		
				if( nLen > (Integer.MAX_VALUE >> 7) ) // length does not fit an int: malformed input
				{
					m_nState = PARSE_END;
					return i+1-nStart;
				}
				nLen <<= 7;
				nLen |= (m_bufHeader[h] & 0x7f);
				if( 0 == (m_bufHeader[h] & 0x80) )
				{
					// Positions are counted over header bytes too, so an entry's end = position
					// after its header + length.
					m_nDocPos += m_nHeaderLen;
					OpenTag( m_bufHeader[0] & 0xe0, nTag, nLen );
					m_nHeaderLen = 0;	// reset
					// Only primitive tags with a non-zero length switch to data; constructed
					// content is parsed as further headers.
					if( 0 != nLen && 0 == (m_bufHeader[0] & 0x20) ) // start processing tag content
					{	
						m_nState = PROCESSING_DATA;
					}
					// Counts byte i itself, which completed the header.
					return i+1-nStart ;
				}
			}
		}
		return i-nStart ;
	}

	/**
	 * Returns the number of bytes consumed, never more than the innermost tag has left. For
	 * example, if the tag ends at 10, m_nDocPos is 7 and 5 bytes are available, only 3 are taken
	 * and the remaining 2 are read as the next header.
	 */
	int ProcessData( byte[] buf, int n, int i )
	{
		DebugUtils.Assert( m_pStack.size()>0 );
		n -= i;
		TStackEntry entry = (TStackEntry) m_pStack.lastElement();
		if( m_nDocPos+n >= entry.nEndDocPos )
		{	
			n = entry.nEndDocPos - m_nDocPos;
			m_nState = PROCESSING_HEADER;
		}
		m_nDocPos += n;
		if( null != m_pFactory )
		{
			if( null != entry.pTag && TTagInfo.EAttr == entry.pTag.type ) // process attribute
			{ 
				// The new size m_nLenAttr + n + 1 keeps one spare byte for the terminator written
				// when the attribute closes.
				if ( m_bufAttr.length <= m_nLenAttr + n) {
					byte[] tmp = new byte[m_nLenAttr + n + 1];
					System.arraycopy(m_bufAttr, 0, tmp, 0, m_nLenAttr);
					m_bufAttr = tmp;
				}
				System.arraycopy( buf, i, m_bufAttr, m_nLenAttr, n );
				m_nLenAttr += n;
			}
			else
				m_pFactory.AddData( buf, i, n );
		}
		// The tag's content is complete, so it and any parents that end here are closed.
		if( PROCESSING_DATA != m_nState )
			CloseProcessedTags();
		return n ;
	}

	/**
	 * nClass holds only the class and constructed bits (top three bits of the first header byte).
	 */
	void OpenTag( int nClass, int nTag, int nLen )
	{
		TTagInfo pTag = TagInfo( nClass, nTag );
		// An empty tag is never pushed; its callbacks fire at once, and because m_nDocPos already
		// lies past its header it may also end its parent.
		if( 0 == nLen ) // a tag is complete
		{
			if( null != m_pFactory && null != pTag )
			{
				if( TTagInfo.ETag == pTag.type )
				{
					m_pFactory.StartElement( pTag.id );
					m_pFactory.EndElement( pTag.id );
				}
				else if( TTagInfo.EAttr == pTag.type )
				{
					m_pFactory.SetAttribute( pTag.id, EMPTY_STRING, 0, 0 );
				}
			}
			CloseProcessedTags();
		}
		else // push new tag
		{
			TStackEntry entry = new TStackEntry();
			entry.pTag = pTag;
			// The end is absolute, so later chunks compare against it without tracking how many
			// bytes remain.
			entry.nEndDocPos = m_nDocPos + nLen;
			m_pStack.addElement(entry);
			if( null != pTag ) 
				if( TTagInfo.ETag == pTag.type )
					m_pFactory.StartElement( pTag.id );
		}
	}
	
	
	/**
	 * One open tag: the m_nDocPos value at which it ends, and its tag info, which is null for tags
	 * that have no mapping.
	 */
	static class TStackEntry
	{
		int nEndDocPos;
		TTagInfo pTag;
	};
	
	private static final byte[] EMPTY_STRING = new byte[0];
	
	byte[] m_bufHeader;  // buffer to hold raw tag header
	byte[] m_bufAttr; // buffer to hold raw attribute value, grown on demand
	Vector m_pStack;// stack to hold opened tags
	
	int m_nHeaderLen; // current length of raw header in m_bufHeader
	int m_nLenAttr;  // current length of raw attribute value in m_bufAttr
	int m_nDocPos; // current input stream position

	IBERDataHandler m_pFactory;
	
	/**
	 * One of PROCESSING_HEADER, PROCESSING_DATA or PARSE_END; Parse dispatches on it byte chunk by
	 * byte chunk.
	 */
	int                 m_nState;
	static final int PROCESSING_HEADER = 0;
	static final int PROCESSING_DATA = 1;
	static final int PARSE_END = 2;
	
	public static final int MSV_TAG_ID_STYLE    = 0;
	public static final int MSV_TAG_ID_BODY     = 1;
	public static final int MSV_TAG_ID_PARAGRAPH = 2;
	public static final int MSV_TAG_ID_SPAN     = 3;
	public static final int MSV_TAG_ID_ANCHOR   = 4;
	public static final int MSV_TAG_ID_TABLE    = 5;
	public static final int MSV_TAG_ID_TABLE_ROW= 6;
	public static final int MSV_TAG_ID_TABLE_CELL = 7;
	public static final int MSV_TAG_ID_LIST     = 8;
	public static final int MSV_TAG_ID_LIST_ITEM = 9;
	public static final int MSV_TAG_ID_LINE_BREAK= 10;
	public static final int MSV_TAG_ID_HREF     = 11;
	public static final int MSV_TAG_ID_NAME     = 12;
	public static final int MSV_TAG_ID_DIV      = 13;
	public static final int MSV_TAG_ID_IMAGE    = 14;
	public static final int MSV_TAG_ID_LANGUAGE = 15;
}
