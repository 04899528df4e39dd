/*
 * Keeps downloaded dictionary records on disk, one file per record named REC_ plus the index, in a
 * folder derived from the dictionary path. A HEADER file in the same folder holds a version, the
 * record count, an optional timestamp and the downloading mode. The constructor builds the folder
 * path and loads the header, keeping the defaults when the header can't be read, and each setter
 * for count, timestamp or mode rewrites the whole header. Record lookups share a one-entry memo of
 * the last written or measured record's index and size, so repeated length queries skip the file
 * system.
 */
package com.fenlerel.msdict.dictionary.v2.dbimpl;

import android.util.Log;

import com.fenlerel.debug.DebugUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

public class FileSystemCache implements DictionaryDbCache
{
	static final String TAG = "[FileSystemCache] ";
	File _cacheFolder;
	
	/**
	 * -1 means the memo is empty; setRecord and getRecordLength fill it, and reset and
	 * getRecordLength clear it.
	 */
	int _currentRecordIndex = -1;
	int _currentRecordSize;
	
	/**
	 * Stays -1 until a header is loaded or a count is set.
	 */
	int _recordCount = -1;
	int _downloadingMode;
	String _timestamp = null;

	public FileSystemCache (String fullPDBPath, String rootPath) throws IOException
	{
		_cacheFolder = new File (rootPath + cacheFolder (fullPDBPath));
		
		loadHeader ();
	}
	
	public static String cacheFolder (String fullPDBPath)
	{
		int i = fullPDBPath.indexOf (":");
		
		if (i >= 0)
		{
			for (i ++; fullPDBPath.charAt (i) == '/'; i ++);
			
			fullPDBPath = fullPDBPath.substring (i);
		}
		
		return "/" + fullPDBPath.replace ('/', '.').replace ('?', '.') + "/";
	}

	/**
	 * Deletes children depth-first so a directory is empty before its own delete is tried;
	 * deletion failures are only logged.
	 */
	protected static void clear (File file)
	{
		if (file.isDirectory ())
		{
			File [] children = file.listFiles ();
			
			if (children != null)
			{
				for (int i = 0; i < children.length; i ++)
					clear (children [i]);
			}
		}
		
		if (!file.delete ())
			Log.d ("MSDict", String.format ("Can't delete '%s'", file.getPath ()));
	}
	
	public static void clear (String folder)
	{
		File ff = new File (folder);
		
		if (ff.exists ())
			clear (ff);
	}
	
	/**
	 * Clears a cache without an instance, building the same folder path the constructor uses.
	 */
	public static void clear (String fullPDBPath, String rootPath)
	{
		clear (rootPath + cacheFolder (fullPDBPath) + "/");
	}
	
	public void close ()
	{
	}

	/**
	 * Writes the fields in the order loadHeader reads them: int version 1, int record count, a
	 * boolean flag followed by the UTF timestamp only when one is set, then int mode.
	 */
	void flushHeader () throws IOException
	{
		DebugUtils.debug (TAG, "flushHeader()");
		
		_cacheFolder.mkdirs ();
		
		File file = new File (_cacheFolder, "HEADER");
		
		if (!file.exists ())
			file.createNewFile ();
		
		FileOutputStream fos = new FileOutputStream (file);
		
		try
		{
			DataOutputStream dos = new DataOutputStream (fos);
			
			try
			{
				// Write version
				dos.writeInt (1);
				// Write record count
				dos.writeInt (_recordCount);
				// Write timestamp
				if (_timestamp == null)
					dos.writeBoolean (false);
				else
				{
					dos.writeBoolean (true);
					dos.writeUTF (_timestamp);
				}
				// write cache mode
				dos.writeInt (_downloadingMode);
			}
			finally
			{
				dos.close ();
			}
		}
		finally
		{
			fos.close ();
		}
	}

	/**
	 * Counts files whose names start with REC_, giving 0 when the folder does not exist yet.
	 */
	public synchronized int getChachedRecordsCount ()
	{
		if (!_cacheFolder.exists ())
			return 0;
		
		FilenameFilter filter = new FilenameFilter ()
		{
			@Override
			public boolean accept (File dir, String filename)
			{
				return filename.startsWith ("REC_");
			}
		};
		
		String fileList [] = _cacheFolder.list (filter);
		
		return fileList.length;
	}

	public synchronized int getDownloadingMode ()
	{
		return _downloadingMode;
	}

	public synchronized int getRecordLength (int index) throws IOException
	{
		if (index == _currentRecordIndex)
			return _currentRecordSize;
		
		// The memo is dropped before probing so it never pairs the new size with the old index.
		_currentRecordIndex = -1;
		
		File file = new File (_cacheFolder, recordName (index));
		
		// A missing record file gives length 0, which is not remembered, so hasRecord still
		// answers false for it.
		_currentRecordSize = (int) file.length ();
		
		if (file.exists ())
			_currentRecordIndex = index;
		
		return _currentRecordSize;
	}

	public synchronized int getRecordsCount ()
	{
		return _recordCount;
	}

	public synchronized String getTimestamp ()
	{
		return _timestamp;
	}

	public synchronized boolean hasRecord (int index)
	{
		if (index == _currentRecordIndex)
			return true;
		
		File file = new File (_cacheFolder, recordName (index));
		
		return file.exists ();
	}

	/**
	 * Any IOException, including a missing HEADER, ends loading quietly; fields read before the
	 * failure keep their new values, and the version int is read and ignored.
	 */
	synchronized void loadHeader ()
	{
		DebugUtils.debug (TAG, "loadHeader()");
		
		try
		{
			FileInputStream fis = new FileInputStream (new File (_cacheFolder, "HEADER"));
			
			try
			{
				DataInputStream dis = new DataInputStream (fis);
				
				try
				{
					// Read properties version
					dis.readInt ();
					// Read record count
					_recordCount = dis.readInt ();
					// Read timestamp
					_timestamp = null;
					if (dis.readBoolean ())
						_timestamp = dis.readUTF ();
					// read cache mode
					_downloadingMode = dis.readInt ();
				}
				finally
				{
					dis.close ();
				}
			}
			finally
			{
				fis.close ();
			}
		}
		catch (IOException ioErr)
		{
			// no header
		}
	}
	
	/**
	 * Opens the record file on each call, skips recordOffset bytes and does a single read, so it
	 * may return fewer bytes than buffer holds, or -1 at end of file; a missing record file throws
	 * FileNotFoundException.
	 */
	public synchronized int readRecord (int index, int recordOffset, byte [] buffer) throws IOException
	{
		File file = new File (_cacheFolder, recordName (index));
		
		FileInputStream fis = new FileInputStream (file);
		
		try
		{
			fis.skip (recordOffset);
			
			return fis.read (buffer);
		}
		finally
		{
			fis.close ();
		}
	}

	String recordName (int index)
	{
		return "REC_" + Integer.toString (index);
	}

	/**
	 * Deletes the cache folder itself with all records and HEADER; _downloadingMode keeps its
	 * value in memory.
	 */
	public synchronized void reset ()
	{
		clear (_cacheFolder);
		
		_currentRecordIndex = -1;
		_recordCount = -1;
		_timestamp = null;
	}

	public synchronized void setDownloadingMode (int mode) throws IOException
	{
		// The header is rewritten only when the mode actually changes.
		if (_downloadingMode != mode)
		{
			_downloadingMode = mode;
			
			flushHeader ();
		}
	}

	/**
	 * Creates the folder if needed and overwrites any earlier file for the index; the memo is
	 * updated only after the whole array is written.
	 */
	public synchronized void setRecord (int index, byte [] data) throws IOException
	{
		_cacheFolder.mkdirs ();

		File file = new File (_cacheFolder, recordName (index));
		file.createNewFile ();
		
		FileOutputStream fos = new FileOutputStream (file);
		
		try
		{
			fos.write (data);
			_currentRecordIndex = index;
			_currentRecordSize = data.length;
		}
		catch (IOException e)
		{
			// A partly written record file would pass for a cached record.
			fos.close ();
			file.delete ();
			throw e;
		}
		finally
		{
			fos.close ();
		}
	}

	public synchronized void setRecordsCount (int recordsCount) throws IOException
	{
		_recordCount = recordsCount;
		flushHeader ();
	}

	public synchronized void setTimestamp (String timestamp) throws IOException
	{
		_timestamp = timestamp;
		flushHeader ();
	}
}
