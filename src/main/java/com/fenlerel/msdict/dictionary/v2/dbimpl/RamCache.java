/*
 * Keeps only the most recently stored record in a fixed 65535-byte memory buffer, so hasRecord is
 * true only for that one index. Both record counts always report 1 and setRecordsCount ignores its
 * argument, while the timestamp and mode live only in memory.
 */
package com.fenlerel.msdict.dictionary.v2.dbimpl;

import java.io.EOFException;
import java.io.IOException;

public class RamCache implements DictionaryDbCache
{
	byte _buf [] = new byte [65535];
	int _dataLen = 0;
	int _record = -1;
	String _timestamp = null;
	int _downloadingMode;

	public int getChachedRecordsCount ()
	{
		return 1;
	}
	
	public int getRecordsCount ()
	{
		return 1;
	}
	
	public void setRecordsCount (int recordsCount) throws IOException
	{
	}
	
	public int getDownloadingMode ()
	{
		return _downloadingMode;
	}
	
	public void setDownloadingMode (int mode)
	{
		_downloadingMode = mode;
	}
	
	public String getTimestamp ()
	{
		return _timestamp;
	}

	public void setTimestamp (String timestamp) throws IOException
	{
		_timestamp = timestamp;
	}

	public synchronized boolean hasRecord (int index)
	{
		return index == _record;
	}

	/**
	 * A record longer than 65535 bytes makes arraycopy throw before the stored index or length
	 * changes.
	 */
	public synchronized void setRecord (int index, byte [] buf) throws IOException
	{
		System.arraycopy (buf, 0, _buf, 0, buf.length);
		_record = index;
		_dataLen = buf.length;
	}

	/**
	 * Returns the stored length whatever index is asked for.
	 */
	public synchronized int getRecordLength (int index) throws IOException
	{
		return _dataLen;
	}

	/**
	 * Throws EOFException for another index or for an offset at or past the end, otherwise copies
	 * the smaller of the remaining bytes and buf.length; length 100, offset 60 and a 64-byte buf
	 * copy 40.
	 */
	public synchronized int readRecord (int index, int offset, byte [] buf) throws IOException
	{
		if (_record != index)
			throw new EOFException ();

		if (offset >= _dataLen)
			throw new EOFException ();

		int len = _dataLen - offset;
				
		if (len > buf.length)
			len = buf.length;
		
		System.arraycopy(_buf, offset, buf, 0, len);
		
		return len;
	}

	/**
	 * The timestamp and mode survive a reset.
	 */
	public void reset ()
	{
		_dataLen = 0;
		_record = -1;
	}

	public void close ()
	{
	}
}
