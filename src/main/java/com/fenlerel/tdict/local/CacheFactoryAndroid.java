/*
 * Stores each server's data as plain files. folder(uri) makes a folder, named by the hex hashCode
 * of the URI, under the engine's cache folder; it holds "list" and "strcmp". WordListStorage reads
 * a whole list into memory and then answers binary searches and reads by position. GetFactory
 * keeps one instance, bound to the engine passed on the first call, until ReleaseFactory clears
 * it.
 */
package com.fenlerel.tdict.local;

import com.fenlerel.msdict.dictionary.v2.StrComparatorV2;
import com.fenlerel.msdict.viewer.engine.MSDictEngine;
import com.fenlerel.tdict.base.TDictCacheFactory;
import com.fenlerel.tdict.base.TDictCachedWord;
import com.fenlerel.tdict.base.TDictCmpDataStorageBase;
import com.fenlerel.tdict.base.TDictWordListStorageBase;
import com.fenlerel.tdict.server.FindWordResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each audio server's word list ("list": UTF-8 lines of word, tab, sound count) and
 * comparator table ("strcmp") in a folder under the engine's cache folder. One shared factory.
 */
public class CacheFactoryAndroid implements TDictCacheFactory {
	static CacheFactoryAndroid _factory;

	MSDictEngine _engine;

	CacheFactoryAndroid(MSDictEngine engine) {
		_engine = engine;
	}

	/**
	 * Later calls ignore their engine argument until ReleaseFactory resets _factory.
	 */
	public static synchronized CacheFactoryAndroid GetFactory(MSDictEngine engine) {
		if (_factory == null)
			_factory = new CacheFactoryAndroid(engine);
		return _factory;
	}

	public static synchronized void ReleaseFactory() {
		_factory = null;
	}

	/**
	 * The folder is created on every call, so no writer meets a missing folder. Two URIs with
	 * equal hashCode share one folder.
	 */
	File folder(String uri) {
		File folder = new File(_engine.getCacheFolder() + "/tdict", Integer.toHexString(uri.hashCode()));
		folder.mkdirs();
		return folder;
	}

	public TDictWordListStorageBase openExistingWordListStorage(String uri) throws IOException {
		File list = new File(folder(uri), "list");
		// A missing file means no list was stored, and gives null. An empty file, as
		// createEmptyCache writes, gives a storage whose isEmpty is true.
		return list.isFile() ? new WordListStorage(list) : null;
	}

	public TDictCmpDataStorageBase openExistingStrCmpDataStorage(String uri) {
		final File file = new File(folder(uri), "strcmp");
		// The handle is returned even when no table is stored; get then gives null.
		return new TDictCmpDataStorageBase() {
			public byte[] get() throws IOException {
				return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
			}

			public void set(byte[] data) throws IOException {
				// Files.write replaces the whole file with data.
				Files.write(file.toPath(), data);
			}

			public void reset() {
				file.delete();
			}
		};
	}

	public TDictWordListStorageBase createWordListStorage(String uri, InputStream list) throws IOException {
		File file = new File(folder(uri), "list");
		// Copies the server's stream whole over any older list, then parses the file back.
		try (OutputStream out = new FileOutputStream(file)) {
			list.transferTo(out);
		}
		return new WordListStorage(file);
	}

	public void createEmptyCache(String uri) throws IOException {
		// A zero-length list file marks a server with no words: opening it gives an empty storage
		// rather than null.
		new FileOutputStream(new File(folder(uri), "list")).close();
	}

	/**
	 * Holds the whole list in two parallel lists in file order, with a word and its state at the
	 * same index. findWord relies on the file already being sorted.
	 */
	static class WordListStorage implements TDictWordListStorageBase {
		final List<String> _words = new ArrayList<String>();
		final List<Integer> _states = new ArrayList<Integer>();

		WordListStorage(File file) throws IOException {
			try (BufferedReader in = new BufferedReader(
					new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					// A line with no tab is a word with one sound. A line whose word part is
					// empty, such as a blank line, is skipped.
					String[] parts = line.split("\t");
					if (parts[0].length() == 0)
						continue;
					_words.add(parts[0]);
					// A count above 1 gives state 3 and anything else gives 2: "cat\t4" gives 3,
					// while "cat\t1" and "cat" give 2. A count that is not a number throws
					// NumberFormatException out of the constructor.
					_states.add(parts.length > 1 && Integer.parseInt(parts[1].trim()) > 1 ? 3 : 2);
				}
			}
		}

		public boolean isEmpty() {
			return _words.isEmpty();
		}

		public FindWordResult findWord(String word, StrComparatorV2 comparator) {
			// An empty list has no position at all, so both fields are -1.
			if (_words.isEmpty())
				return new FindWordResult(-1, -1);
			int low = 0, high = _words.size() - 1;
			while (low <= high) {
				int middle = (low + high) / 2;
				// A negative result means the word sorts before the middle entry.
				int r = comparator.Strcmp(word.getBytes(), _words.get(middle).getBytes(), false, false);
				if (r == 0)
					return new FindWordResult(middle, middle);
				if (r < 0)
					high = middle - 1;
				else
					low = middle + 1;
			}
			// On a miss, low is where the word would be inserted, clamped to the last index. For
			// entries [b, d], word c ends with low 1, so the nearest position is 1. Word e ends
			// with low 2, clamped to 1.
			return new FindWordResult(-1, Math.min(low, _words.size() - 1));
		}

		public long getWordsCount() {
			return _words.size();
		}

		public void getWords(long start, int count, TDictCachedWord[] words) {
			for (int i = 0; i < count; i++) {
				// Positions past the end read the last entry again, so the whole array is filled:
				// with 3 words, start 2 and count 3 read entries 2, 2, 2. Each words[i] must
				// already hold an object. On an empty list the index is -1, and get throws.
				int at = (int) Math.min(start + i, _words.size() - 1);
				words[i]._word = _words.get(at);
				words[i]._state = _states.get(at);
			}
		}
	}
}
