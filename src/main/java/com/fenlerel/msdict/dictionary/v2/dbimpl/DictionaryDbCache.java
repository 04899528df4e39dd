/*
 * Declares a store for dictionary records keyed by index, together with a record count, a
 * timestamp string and a downloading mode; setters and record access may throw IOException, while
 * reset and close do not.
 */
package com.fenlerel.msdict.dictionary.v2.dbimpl;

import java.io.IOException;

public interface DictionaryDbCache
{
	public int getChachedRecordsCount ();
	public int getRecordsCount ();
	public void setRecordsCount (int recordsCount) throws IOException;
	public int getDownloadingMode ();
	public void setDownloadingMode (int mode) throws IOException;
	public String getTimestamp ();
	public void setTimestamp (String timestamp) throws IOException;
	public boolean hasRecord (int index);
	public void setRecord (int index, byte [] data) throws IOException;
	public int getRecordLength (int index) throws IOException;
	/**
	 * Copies bytes of the record at index, starting at recordOffset, into buffer and returns a
	 * count.
	 */
	public int readRecord (int index, int recordOffset, byte [] buffer) throws IOException;
	public void reset ();
	public void close ();
}
