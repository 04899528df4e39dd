/*
 * Streams the content bytes of BER-encoded data that spans consecutive database records, starting
 * at a given record and offset. Read takes raw chunks from the records and feeds them to a
 * BERParser. The parser calls AddData back with content, which is copied into the caller's buffer.
 * The element and attribute callbacks assert that they never occur.
 */
package com.fenlerel.msdict.dictionary.v2;

import com.fenlerel.asnView.BERParser;
import com.fenlerel.asnView.IBERDataHandler;
import com.fenlerel.debug.DebugUtils;
import com.fenlerel.msdict.dictionary.DictionaryCorruptedException;

import java.io.IOException;

public class RawDataReaderImpl implements DictionaryV2.IRawDataReader, IBERDataHandler
{
	private IDictionaryDb	_db;
	private int	_record;
	private int	_offset;
	private BERParser	_parser;
	private byte[]	_buf;
	private int	_dataLen;
	private int	_bytesToRead;
	private boolean	_complete;

	public RawDataReaderImpl(IDictionaryDb db, int record, int offset)
	{
		_parser = new BERParser();
		_db = db;
		_record = record;
		_offset = offset;
		_complete = false;
		_parser.SetDataHandler(this);
	}

	@Override
	public void AddData( byte[] buf, int offset, int len )
	{
		DebugUtils.Assert(_buf != null);

		DebugUtils.Assert(_dataLen + len <= _bytesToRead);
		System.arraycopy(buf, offset, _buf, _dataLen, len);
		_dataLen += len;
	}

	@Override
	public BERParser.TTagInfo AppTagInfo( int tag )
	{
		return null;
	}

	@Override
	public void EndElement( int tag )
	{
		DebugUtils.Assert(false);
	}

	@Override
	public int Read( byte[] buf, int bytesToRead )
			throws IOException, DictionaryInProgressException, DictionaryChangedException, DictionaryCorruptedException
	{
		// Once the parser has reported the end, every later call returns 0.
		if (_complete)
		{
			return 0;
		}

		_buf = buf;
		_bytesToRead = bytesToRead;
		_dataLen = 0;

		byte[]	p = new byte[1024];

		for (;;)
		{
			// A record must be cached before it is read. If it is still uncached and nothing has
			// been gathered yet, DictionaryInProgressException tells the caller to retry later;
			// data already gathered is returned as a short read.
			if (!_db.IsCached(_record))
			{
				if (!_db.IsCaching())
				{
					_db.Cache(_record);
				}

				if (!_db.IsCached(_record) && _dataLen == 0)
				{
					throw new DictionaryInProgressException();
				}
				else if (_dataLen > 0)
				{
					// We already have some data.
					break;
				}
			}

			DebugUtils.Assert(_db.RecordLength(_record) >= _offset);
			if (_db.RecordLength(_record) == _offset)
			{
				_record++;
				_offset = 0;
				continue;
			}

			int readBytes = _db.Read(_record, _offset, p);
			if (readBytes < 0)
				throw new DictionaryCorruptedException();

			// Fill the buffer but don't read more than asked in the _buf
			if (_bytesToRead - _dataLen < readBytes)
			{
				readBytes = _bytesToRead - _dataLen;
			}

			// The parser gets no more raw bytes than _buf has room for, which is the bound AddData
			// asserts. _offset then advances by everything handed over.
			if (!_parser.Parse(p, readBytes))
			{
				_complete = true;
				break;
			}

			_offset += readBytes;

			if (_dataLen == _bytesToRead)
			{
				break;
			}
		}

		return _dataLen;
	}

	@Override
	public void Release()
			throws IOException
	{
		_db = null;
		_parser.SetDataHandler(null);
		_parser = null;
	}

	@Override
	public void SetAttribute( int tag, byte[] p, int offset, int len )
	{
		DebugUtils.Assert(false);
	}

	@Override
	public void StartElement( int tag )
	{
		DebugUtils.Assert(false);
	}
}
