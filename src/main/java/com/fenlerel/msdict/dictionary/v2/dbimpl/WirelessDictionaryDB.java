/*
 * Reads come only from the local cache; the HTTP loader is used only to fill it. Cache() fetches
 * one record on a new thread, checks the server timestamp against the cached one, stores the bytes
 * and reports through the callback. Read, RecordLength and IsCached never use the network, so a
 * record must be cached before it is read. RecordCount asks the server only until the cache knows
 * the count.
 */
package com.fenlerel.msdict.dictionary.v2.dbimpl;

import com.fenlerel.msdict.dictionary.v2.DictionaryChangedException;
import com.fenlerel.msdict.dictionary.v2.IDictionaryDb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A dictionary fetched from the record server a record at a time. Cache() loads the record on a
 * worker thread into the cache and then calls cachingCompleted. The record count, the server's
 * timestamp and the downloading mode (0 never asked, 1 asked or paused, 2 whole download) are
 * kept in the cache. A timestamp that differs from the cached one empties the cache and is
 * reported as DictionaryChangedException.
 */
public class WirelessDictionaryDB implements IDictionaryDb
{
	/**
	 * An IOException, so it travels the same paths as other read failures.
	 */
	public static class ServerConnectionException extends IOException
	{
		private static final long serialVersionUID = 1L;

		public ServerConnectionException(String message)
		{
			super(message);
		}
	}

	HttpRecordLoader _loader;
	DictionaryDbCache _cache;
	DictionaryDbCallback _callback;
	/**
	 * Volatile because the worker thread clears it while other threads poll IsCaching.
	 */
	volatile boolean _caching = false;

	public WirelessDictionaryDB(String baseUrl, DictionaryDbCache cache, DictionaryDbCallback callback)
	{
		_loader = new HttpRecordLoader(baseUrl);
		_cache = cache;
		_callback = callback;
	}

	public void Cache(final int recordNum)
	{
		// Set before the thread starts, so IsCaching is already true when Cache returns.
		_caching = true;
		// Each call starts its own thread; nothing here waits for or limits earlier calls.
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				Throwable error = null;
				try
				{
					ByteArrayOutputStream record = new ByteArrayOutputStream();
					_loader.LoadRecord(recordNum, record);
					String timestamp = _cache.getTimestamp();
					// The first record ever loaded sets the cached timestamp. After that, a
					// different server timestamp empties the cache and the record just fetched is
					// discarded.
					if (timestamp != null && !timestamp.equals(_loader.getTimestamp()))
					{
						_cache.reset();
						throw new DictionaryChangedException();
					}
					if (timestamp == null)
						_cache.setTimestamp(_loader.getTimestamp());
					_cache.setRecord(recordNum, record.toByteArray());
				}
				catch (Throwable t)
				{
					// Every Throwable, including Errors, goes to the callback instead of ending
					// the thread.
					error = t;
				}
				// Cleared before the callback, so the callback sees IsCaching as false and may
				// start the next load.
				_caching = false;
				_callback.cachingCompleted(WirelessDictionaryDB.this, error);
			}
		});
		thread.start();
	}

	public boolean IsCached(int recordNum)
	{
		return _cache.hasRecord(recordNum);
	}

	public boolean IsCaching()
	{
		return _caching;
	}

	public boolean IsWholeDbCached()
	{
		// A count that is zero, or not yet known (negative, as RecordCount treats it), makes this
		// false.
		int count = _cache.getRecordsCount();
		return count > 0 && _cache.getChachedRecordsCount() >= count;
	}

	public int Read(int recordNum, int offset, byte[] buf) throws IOException
	{
		return _cache.readRecord(recordNum, offset, buf);
	}

	public int RecordCount() throws IOException
	{
		// A negative cached count means the count is unknown. The server is asked and the answer
		// stored, so later calls stay local.
		if (_cache.getRecordsCount() < 0)
			_cache.setRecordsCount(_loader.LoadRecordCount());
		return _cache.getRecordsCount();
	}

	public int RecordLength(int recordNumber) throws IOException
	{
		return _cache.getRecordLength(recordNumber);
	}

	public void close()
	{
		_cache.close();
	}

	public int getDownloadingMode()
	{
		return _cache.getDownloadingMode();
	}

	/**
	 * A failure to store the mode is printed and otherwise ignored, so the caller cannot tell that
	 * it happened.
	 */
	public void setDownloadingMode(int mode)
	{
		try
		{
			_cache.setDownloadingMode(mode);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public int getChachedRecordsCount()
	{
		return _cache.getChachedRecordsCount();
	}
}
