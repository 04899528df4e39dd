/*
 * Puts a single write-back buffer of BUFFER_SIZE bytes in front of another File. The buffer holds
 * the bytes starting at file offset filePos - posInBuffer, with bytesInBuffer of them valid. Reads
 * refill it through loadBuffer, and writes fill it until flushBuffer writes it back at that same
 * offset. filePos is the logical position that Tell reports, so flushBuffer, loadBuffer and large
 * writes each seek the underlying file before touching it.
 */
package com.fenlerel.io;

public class BufferedFile implements File
{
	File	file;
	int		filePos;
	int		posInBuffer;
	int		bytesInBuffer;
	byte	fileBuffer[];
	boolean	bufferChanged;
	boolean bReading = false;
	
	static final int BUFFER_SIZE = 8192;
		
	public BufferedFile(File file_)
	{
		file = file_;
		filePos = posInBuffer = bytesInBuffer = 0;
		fileBuffer = new byte[BUFFER_SIZE];
		bufferChanged = false;
	}
	
	/**
	 * May be called from another thread: clearing bReading makes an in-progress Read throw
	 * FileCancelOperationException before its next chunk.
	 */
	public void CancelOperation()
	{
		if (file != null)
			file.CancelOperation();
		
		synchronized (this)
		{
			bReading = false;
		}
	}
	
	public void Close() throws Exception { flushBuffer(); file.Close(); file = null; }
	public void Flush() throws Exception { flushBuffer(); file.Flush(); }
	public boolean IsOpen() { return file != null && file.IsOpen(); }
	public boolean IsReadOnly() { return file.IsReadOnly(); }
	public void Open(String path, int flags) throws Exception { file.Open(path, flags); }

	public int Read(byte[] buffer, int count) throws Exception
	{
		return Read(buffer, 0, count);
	}

	public int Read(byte[] buffer, int offset, int count) throws Exception
	{
		synchronized (this)
		{
			bReading = true;
		}
		
		int			pos = 0, bytesRead = 1;
				
		// Stops when count bytes are copied or when a refill yields no bytes, so the result can be
		// less than count at end of file.
		while (pos < count && bytesRead > 0)
		{
			synchronized (this)
			{
				if (!bReading)
				{
					throw new FileCancelOperationException();
				}
			}
			
			if (posInBuffer == bytesInBuffer)
				loadBuffer();
			
			bytesRead = Math.min(count - pos, bytesInBuffer - posInBuffer);
			System.arraycopy(fileBuffer, posInBuffer, buffer, pos + offset, bytesRead);
			pos += bytesRead;
			posInBuffer += bytesRead;
			filePos += bytesRead;			
		}
		
		synchronized (this)
		{
			bReading = false;
		}

		return pos;
	}
	
	public void Reset()
	{
		bytesInBuffer = posInBuffer = filePos = 0;
		file.Reset();
	}
	
	public int Seek(int pos, int whence) throws Exception
	{
		int newPos = 0;
		
		// 1: from the beginning, 0: from the current position, 2: from the end
		if (whence == 1)
		{
			newPos = Math.max(0, pos);
		}
		else if (whence == 0)
		{
			int tmpPos = filePos + pos;
			if (tmpPos >= 0)
				newPos = tmpPos;
		}
		else if (whence == 2)
		{
			int tmpPos = Size() - pos;
			if (tmpPos >= 0)
				newPos = tmpPos;
		}
		
		// Outside the buffered window the buffer is written back and emptied, so the next Read
		// reloads at the new filePos. Inside it only posInBuffer moves: with the window starting
		// at 100 and holding 50 bytes, a seek to 130 gives posInBuffer 30.
		if (newPos < (filePos - posInBuffer) || newPos >= (filePos - posInBuffer + bytesInBuffer)) 
		{
			flushBuffer();
			filePos = newPos;
		}
		else
		{
			int prevPos = filePos - posInBuffer;
			filePos = newPos;
			posInBuffer = filePos - prevPos;
		}

		return filePos;

	}
	
	public int Size()
	{
		// Buffered writes may reach past the underlying file's end before they are flushed, so the
		// end of the buffered window counts too.
		return Math.max(file.Size(), filePos - posInBuffer + bytesInBuffer);
	}
	
	public int Tell()
	{
		return filePos;
	}
	
	public int Write(byte[] buffer, int count) throws Exception
	{
		return Write(buffer, 0, count);
	}
	
	public int Write(byte[] buffer, int offset, int count) throws Exception
	{
		int bytesWritten = 0;

		// if it won't fit into the buffer
		if (count >= BUFFER_SIZE)
		{
			flushBuffer();
			file.Seek(filePos, 1);
			bytesWritten = file.Write(buffer, offset, count);
			filePos += bytesWritten;
		}
		else
		{
			while (bytesWritten < count)
			{
				if (posInBuffer == fileBuffer.length)
					flushBuffer();
				
				int bytesToCopy = Math.min(count - bytesWritten, fileBuffer.length - posInBuffer);
				System.arraycopy(buffer, bytesWritten + offset, fileBuffer, posInBuffer, bytesToCopy);
				posInBuffer += bytesToCopy;
				filePos += bytesToCopy;
				bytesWritten += bytesToCopy;
				// Keeps bytes loaded beyond the write point, because the flush rewrites the whole
				// window.
				bytesInBuffer = Math.max(bytesInBuffer, posInBuffer);
				bufferChanged = true;
			}
		}

		return bytesWritten;
	}

	void flushBuffer() throws Exception
	{
		// A short write raises FileFullException. On a normal return the buffer is empty but
		// filePos is unchanged, so the next access reloads from filePos.
		if (bufferChanged)
		{
			file.Seek(filePos - posInBuffer, 1);
			if (file.Write(fileBuffer, bytesInBuffer) != bytesInBuffer)
				throw new FileFullException();
			bufferChanged = false;
		}
		
		bytesInBuffer = posInBuffer = 0;
	}
	
	void loadBuffer() throws Exception
	{
		// Flushing first keeps pending writes. The refilled buffer starts at filePos, so
		// posInBuffer 0 matches it.
		flushBuffer();
		file.Seek(filePos, 1);
		bytesInBuffer = file.Read(fileBuffer, fileBuffer.length);
	}
}
