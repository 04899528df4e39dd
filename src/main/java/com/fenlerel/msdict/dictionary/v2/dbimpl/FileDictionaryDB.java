/*
 * Serves dictionary records from a local PDB file through IDictionaryDb. The constructor parses
 * the file once into a PDBFile, and record reads, the record count and record lengths are passed
 * straight to it. The caching queries report that every record, and so the whole database, is
 * already present and that no caching is in progress.
 */
package com.fenlerel.msdict.dictionary.v2.dbimpl;

import com.fenlerel.msdict.dictionary.DictionaryCorruptedException;
import com.fenlerel.msdict.dictionary.v2.DictionaryChangedException;
import com.fenlerel.msdict.dictionary.v2.IDictionaryDb;

import java.io.File;
import java.io.IOException;

public class FileDictionaryDB implements IDictionaryDb
{
	PDBFile _file;
	
	public FileDictionaryDB (File filePDB) throws IOException
	{
		_file = new PDBFile (filePDB);
	}

	public void Cache (int recordNum) throws DictionaryCorruptedException, DictionaryChangedException, IOException
	{
		throw new RuntimeException ("OPS");
	}
	
	public boolean IsCached (int recordNum)
	{
		return true;
	}
	
	public boolean IsCaching ()
	{
		return false;
	}
	
	public boolean IsWholeDbCached ()
	{
		return true;
	}
	
	public int Read (int recordNum, int offset, byte [] buf) throws DictionaryCorruptedException, IOException
	{
		return _file.read (recordNum, offset, buf);
	}
	
	public int RecordCount () throws DictionaryCorruptedException, IOException
	{
		return _file.records ();
	}
	
	public int RecordLength (int recordNumber) throws DictionaryCorruptedException, IOException
	{
		return _file.recordLen (recordNumber);
	}

	/**
	 * Nothing is held open here, because PDBFile opens and closes its own stream on each read.
	 */
	public void close() throws IOException{
		
	}
}
