/*
 * Pairs a stored word list with the comparator that orders it. hasWord first asks the
 * WordListCache window. Only when that window says to search the file does fillCacheWith read
 * around the word from storage and give the state.
 */
package com.fenlerel.tdict.server;

import com.fenlerel.msdict.dictionary.DictionaryCorruptedException;
import com.fenlerel.msdict.dictionary.v2.StrComparatorV2;
import com.fenlerel.tdict.base.TDictWordListStorageBase;

/**
 * Answers hasWord from a stored audio word list through the window of WordListCache. Without a
 * comparator table the words compare by code.
 */
class TDictWordListCache extends WordListCache {
	TDictWordListStorageBase _storage;

	TDictWordListCache(TDictWordListStorageBase storage, byte[] strCmp) throws DictionaryCorruptedException {
		// A null table falls back to the no-argument StrComparatorV2.
		super(strCmp == null ? new StrComparatorV2() : new StrComparatorV2(strCmp));
		_storage = storage;
	}

	int hasWord(String word) {
		IsCachedResponse response = isCached(word);
		return response._bSearchInFile ? fillCacheWith(_storage, word) : response._state;
	}
}
