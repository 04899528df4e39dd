/*
 * Presents an IRawDataReader as an InputStream. A read that returns 0 bytes becomes end of stream
 * (-1), and DictionaryException is rethrown wrapped in DictionaryExceptionWrapper. Mark, reset,
 * skip and available fall back to InputStream's defaults.
 */
package com.fenlerel.msdict.dictionary.v2;

import com.fenlerel.msdict.dictionary.DictionaryException;

import java.io.IOException;
import java.io.InputStream;

public class RawDataInputStream extends InputStream
{
	DictionaryV2.IRawDataReader	_rawData;

	public RawDataInputStream(DictionaryV2.IRawDataReader rawData)
	{
		_rawData = rawData;
	}

	@Override
	public int available()
			throws IOException
	{
		return super.available();
	}

	@Override
	public void close()
			throws IOException
	{
		// After close the reader is dropped, so any later read fails with NullPointerException; a
		// second close does nothing.
		if (_rawData != null)
			_rawData.Release();
		_rawData = null;

		super.close();
	}

	@Override
	public void mark(int readLimit)
	{
		super.mark(readLimit);
	}

	@Override
	public boolean markSupported()
	{
		return false;
	}

	@Override
	public int read()
			throws IOException
	{
		byte[] ret = new byte[1];
		try
		{
			if (_rawData.Read(ret, 1) == 1)
			{
				// Masking gives 0-255, so a 0xFF byte is not taken for end of stream.
				return ret[0] & 0xFF;
			}
		}
		catch (DictionaryException e)
		{
			throw new DictionaryExceptionWrapper(e);
		}

		return -1;
	}

	@Override
	public int read( byte[] buffer )
			throws IOException
	{
		try
		{
			int	ret = _rawData.Read(buffer, buffer.length);
			if (ret == 0)
				ret = -1;
			return ret;
		}
		catch (DictionaryException e)
		{
			throw new DictionaryExceptionWrapper(e);
		}
	}

	@Override
	public int read( byte[] buffer, int offset, int length )
			throws IOException
	{

		int	ret;

		if (offset == 0)
		{
			try
			{
				ret = _rawData.Read(buffer, length);
			}
			catch (DictionaryException e)
			{
				throw new DictionaryExceptionWrapper(e);
			}
			if (ret == 0)
				ret = -1;
			return ret;
		}

		// With a nonzero offset, InputStream's default fills the range one byte at a time through
		// read().
		return super.read(buffer, offset, length);
	}

	@Override
	public synchronized void reset()
			throws IOException
	{
		super.reset();
	}

	@Override
	public long skip( long count )
			throws IOException
	{
		return super.skip(count);
	}
}
