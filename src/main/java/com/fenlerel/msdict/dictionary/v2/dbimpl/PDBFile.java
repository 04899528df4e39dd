/*
 * Parses the header and linked record lists of a PDB database file and reads record bytes from it.
 * The constructor reads the fixed header fields as big-endian unsigned values, then follows the
 * chain of record lists, storing each record's id and absolute offset in file order. Each read
 * opens a new buffered stream on the file, skips to the record's offset plus the requested offset
 * and stops at the record's end as computed by recordLen.
 */
package com.fenlerel.msdict.dictionary.v2.dbimpl;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PDBFile
{
	byte _name[] = new byte[32];
	int _attr;
	int _version;
	long _creationDate;
	long _modificationDate;
	long _backupDate;
	long _modificationNumb;
	long _offsAppInfo;
	long _offsSortInfo;
	long _type;
	long _creator;
	long _IDSeed;
	List<RecordData> _listRecordData = new ArrayList<RecordData>(100);
	File _file;

	public PDBFile (File file) throws IOException
	{
		_file = file;
		
		InputStream stream = getStream ();
		try
		{
			open (stream);
		}
		finally
		{
			stream.close ();
		}
	}

	/**
	 * Reads four bytes most significant first into a long, so values above Integer.MAX_VALUE stay
	 * positive; bytes 00 00 01 02 give 258, and a short stream throws EOFException.
	 */
	static long readULong(InputStream stream) throws IOException
	{
		int i = 4;
		long res = 0;
		while (--i >= 0)
		{
			res <<= 8;
			int s = (stream.read ());
			if (s<0)
				throw new EOFException ();
			res |= s;
		}
		
		return res;
	}

	/**
	 * Reads two bytes most significant first, giving 0 to 65535; bytes 01 02 give 258.
	 */
	static int readUShort(InputStream stream) throws IOException
	{
		int address1 = (stream.read ());
		if (address1<0)
			throw new EOFException ();
		
		int address2 = (stream.read ());
		if (address2<0)
			throw new EOFException ();
		
		return (address1 << 8 | address2);
	}

	InputStream getStream() throws FileNotFoundException
	{
		return new BufferedInputStream(new FileInputStream(_file));
	}

	/**
	 * Opens a PDB File.
	 * 
	 * @param stream
	 *            The Stream that must be pointing to the begining of file.
	 */
	protected void open(InputStream stream) throws IOException
	{
		// A next-list offset counts from the file start, which reset() returns to.
		stream.mark (Integer.MAX_VALUE);
		stream.read(_name);
		_attr = readUShort(stream);
		_version = readUShort(stream);
		_creationDate = readULong (stream);
		_modificationDate = readULong(stream);
		_backupDate = readULong(stream);
		_modificationNumb = readULong(stream);
		_offsAppInfo = readULong(stream);
		_offsSortInfo = readULong(stream);
		_type = readULong(stream);
		_creator = readULong(stream);
		_IDSeed = readULong(stream);
		// Each list starts with a next-list offset and an entry count; each entry holds a 4-byte
		// record offset, a 2-byte id and 2 skipped bytes, and a next of 0 ends the chain.
		for (;;)
		{
			// read next
			long next = readULong(stream);
			int nRecordList = readUShort(stream);
			for (int nRecord = 0; nRecord < nRecordList; nRecord++)
			{
				long offset = readULong (stream);
				int id = readUShort (stream);
				stream.skip(2);
				_listRecordData.add (new RecordData (id, offset));
			}
			if ( next == 0 )
				break;
			stream.reset ();
			stream.skip (next);
		}
	}

	/**
	 * Clamps the byte count to what is left of the record after offset, then loops because one
	 * read may return fewer bytes; a 100-byte buf, a 250-byte record and offset 200 read 50 bytes.
	 */
	int read (int recordNumber, int offset, byte[] buf) throws IOException
	{
		long addr = _listRecordData.get (recordNumber).offset() + offset;
		
		InputStream stream = getStream ();
		stream.skip (addr);
		
		int recordLen = buf.length, recordLenInFile = recordLen (recordNumber);
		if (offset + recordLen > recordLenInFile)
			recordLen = recordLenInFile - offset;
		
		int readCounter = 0;
		while (recordLen > readCounter)
		{
			int bytesReadTmp = stream.read (buf, readCounter, recordLen - readCounter);
			if (bytesReadTmp<0)
				break;
			readCounter += bytesReadTmp;
		}
		stream.close ();

		return readCounter;
	}
	
	/**
	 * A record's id and absolute file offset as parsed from the record list.
	 */
	class RecordData
	{
		private long _offset;
		private int _id;

		RecordData(int id, long offset)
		{
			_offset = offset;
			_id = id;
		}

		int id ()
		{
			return _id;
		}
		
		long offset ()
		{
			return _offset;
		}
	}
	
	/**
	 * A record's length is the gap to the next record's offset. The last record runs to end of
	 * file. Records must therefore be listed in file order.
	 */
	int recordLen (int recordNumber) throws IOException
	{
		// Indices at or past the record count are rejected here; negative ones fail in List.get.
		if (recordNumber >= _listRecordData.size ())
			throw new IllegalArgumentException ();
		
		long addrEnd = _file.length ();
		
		RecordData recordData = _listRecordData.get (recordNumber);
		
		long addrStart = recordData.offset ();
		
		if (recordNumber+1 < _listRecordData.size ())
		{
			RecordData recordDataEnd = _listRecordData.get (recordNumber + 1);
			addrEnd = recordDataEnd.offset ();
		}
		
		// Offsets 100 and 340 for records 0 and 1 give record 0 a length of 240.
		return (int)(addrEnd-addrStart);
	}
	
	int records ()
	{
		return _listRecordData.size ();
	}
};
