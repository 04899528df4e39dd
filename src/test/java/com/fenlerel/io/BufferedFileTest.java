/*
 * Runs BufferedFile over DiskFile, a RandomAccessFile adapter. It checks that writes stay in
 * memory until Flush or Close, that Seek, Tell and Size count bytes not yet written, and that
 * reads after a seek return what was written. It also checks that the file can still be used after
 * CancelOperation.
 */
package com.fenlerel.io;

import static org.junit.Assert.*;

import org.junit.Test;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

public class BufferedFileTest {

	/** The caller's file: a RandomAccessFile behind the io.File calls. */
	static class DiskFile implements File {
		/**
		 * Null while closed; IsOpen tests it.
		 */
		RandomAccessFile file;

		public void Open(String path, int flags) throws Exception {
			// Opens read-write whatever the flags, creating the file if it is missing.
			file = new RandomAccessFile(path, "rw");
		}

		public void Close() throws Exception {
			file.close();
			file = null;
		}

		public void Flush() throws Exception {
			file.getFD().sync();
		}

		public boolean IsOpen() {
			return file != null;
		}

		public boolean IsReadOnly() {
			return false;
		}

		public int Read(byte[] buffer, int count) throws Exception {
			return Read(buffer, 0, count);
		}

		public int Read(byte[] buffer, int offset, int count) throws Exception {
			// RandomAccessFile gives -1 at end of file; the adapter reports 0 bytes instead.
			return Math.max(0, file.read(buffer, offset, count));
		}

		public int Write(byte[] buffer, int count) throws Exception {
			return Write(buffer, 0, count);
		}

		public int Write(byte[] buffer, int offset, int count) throws Exception {
			file.write(buffer, offset, count);
			// RandomAccessFile.write writes all count bytes or throws, so count is returned.
			return count;
		}

		public int Seek(int pos, int whence) throws Exception {
			// whence 1 counts from the start, 0 from the current position, and anything else back
			// from the end: Seek(1, 2) on 10012 bytes lands at 10011.
			file.seek(whence == 1 ? pos : whence == 0 ? file.getFilePointer() + pos : file.length() - pos);
			return Tell();
		}

		public int Size() {
			try {
				return (int) file.length();
			} catch (java.io.IOException e) {
				return 0;
			}
		}

		public int Tell() {
			try {
				return (int) file.getFilePointer();
			} catch (java.io.IOException e) {
				return 0;
			}
		}

		public void Reset() {
		}

		public void CancelOperation() {
		}
	}

	@Test
	public void bufferedWritesReadsAndSeeks() throws Exception {
		java.io.File path = Files.createTempFile("buffered", ".bin").toFile();
		BufferedFile file = new BufferedFile(new DiskFile());
		file.Open(path.getPath(), 0);
		file.Write("hello world".getBytes(), 11);
		// Nothing reaches the disk before Flush: 11 bytes are buffered and the file is still 0
		// bytes long.
		assertEquals(0, path.length());
		assertEquals("the end counts the bytes still buffered", 11, file.Seek(0, 2));
		file.Flush();
		assertEquals("hello world", new String(Files.readAllBytes(path.toPath())));

		byte[] big = new byte[10000];
		Arrays.fill(big, (byte) 'x');
		file.Write(big, big.length);
		// 11 flushed bytes plus 10000 new ones put the position at 10011.
		assertEquals(10011, file.Tell());
		file.Write("!".getBytes(), 1);
		// Size counts the byte just written, 10012, whether or not it has been flushed.
		assertEquals(10012, file.Size());

		byte[] read = new byte[5];
		// Offset 6 from the start is where "world" begins.
		assertEquals(6, file.Seek(6, 1));
		assertEquals(5, file.Read(read, 5));
		assertEquals("world", new String(read));
		// One back from the end, 10012 - 1 = 10011, is the '!'; a 5-byte read there gets only 1
		// byte.
		assertEquals(10011, file.Seek(1, 2));
		assertEquals(1, file.Read(read, 5));
		assertEquals('!', read[0]);
		// After reading the '!' the position is 10012, and 10012 - 10006 = 6.
		assertEquals(6, file.Seek(-10006, 0));
		// Overwrites the 'w' in place; Flush writes "World" while the x bytes after it stay.
		file.Write("W".getBytes(), 1);
		file.Flush();
		assertEquals("hello World", new String(Files.readAllBytes(path.toPath()), 0, 11));

		// After CancelOperation the file stays open, and seeking and writing still work.
		file.CancelOperation();
		assertEquals(0, file.Seek(0, 1));
		file.Write("H".getBytes(), 1);
		// There is no Flush before Close, so the 'H' at offset 0 is still only in the buffer here.
		file.Close();
		assertFalse(file.IsOpen());
		assertEquals("what was buffered is written at close", "Hello World",
				new String(Files.readAllBytes(path.toPath()), 0, 11));
	}
}
