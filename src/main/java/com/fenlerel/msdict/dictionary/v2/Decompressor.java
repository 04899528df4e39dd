/*
 * A pass-through unpacker. start keeps a reference to the caller's array, not a copy, and get
 * copies from it in out-sized blocks while advancing _pos. This algorithm does not use the table
 * arguments.
 */
package com.fenlerel.msdict.dictionary.v2;

import com.fenlerel.msdict.dictionary.DictionaryCorruptedException;

/**
 * Algorithm 0 stores the article as it is: the bytes from the article's offset are handed on, and
 * the BER parser stops at the end of the article's top item. The maker's compression schemes
 * (algorithms 1 to 7) are not known here, so they are reported as a corrupted dictionary.
 */
public class Decompressor extends AbstractDecompressor {
	byte[] _data;
	int _pos;

	public Decompressor() {
	}

	@Override
	public void start(byte[] table, int tableOff, int tableLen, byte algorithm, byte[] data, int dataOff)
			throws DictionaryCorruptedException {
		// A non-zero algorithm is rejected before any field changes, so a failed start keeps the
		// earlier article's position.
		if (algorithm != 0)
			throw new DictionaryCorruptedException();
		_data = data;
		_pos = dataOff;
	}

	@Override
	public int get(byte[] out) {
		// Copies up to the end of data, not the end of the article. For example, 10000 bytes after
		// the offset and a 4096-byte out give 4096, 4096 and 1808, then 0 on every later call.
		int count = Math.min(out.length, _data.length - _pos);
		System.arraycopy(_data, _pos, out, 0, count);
		_pos += count;
		return count;
	}
}
