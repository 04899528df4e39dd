/*
 * Each implementation keeps one current position. Read, Write and Seek move it, Tell reports it,
 * and Size gives the file's length.
 */
package com.fenlerel.io;

/**
 * A file with a position. Seek's whence: 1 from the start, 0 from the current position, 2 back
 * from the end. Read and Write return the bytes they moved.
 */
public interface File
{
	void Open(String path, int flags) throws Exception;

	void Close() throws Exception;

	void Flush() throws Exception;

	boolean IsOpen();

	boolean IsReadOnly();

	int Read(byte[] buffer, int count) throws Exception;

	int Read(byte[] buffer, int offset, int count) throws Exception;

	int Write(byte[] buffer, int count) throws Exception;

	int Write(byte[] buffer, int offset, int count) throws Exception;

	/**
	 * With the whence codes above, Seek(0, 1) moves to the start, Seek(0, 2) moves to the end, and
	 * Seek(0, 0) leaves the position where it is.
	 */
	int Seek(int pos, int whence) throws Exception;

	int Size();

	int Tell();

	void Reset();

	/** Makes a read in progress on another thread stop. */
	void CancelOperation();
}
