/*
 * Keeps a sorted window of 256 cached words, each with a state, read from a word list storage
 * ordered by a StrComparatorV2. fillCacheWith reloads the window around where storage.findWord
 * places a word and returns that word's state, while isCached answers from the window alone and
 * tells the caller whether the storage must be searched. The window is treated as contiguous and
 * sorted, so a word between its first and last entries that the binary search misses is taken as
 * absent.
 */
package com.fenlerel.tdict.server;

import com.fenlerel.debug.DebugUtils;
import com.fenlerel.msdict.dictionary.v2.StrComparatorV2;
import com.fenlerel.tdict.base.TDictCachedWord;
import com.fenlerel.tdict.base.TDictWordListStorageBase;

import java.io.IOException;

class WordListCache {
	class IsCachedResponse {
		/**
		 * A true _bSearchInFile means the word lies outside the window or the window was never
		 * filled, so only fillCacheWith can answer.
		 */
		IsCachedResponse(int state, boolean bSearchInFile) {
			_state = state;
			_bSearchInFile = bSearchInFile;
		}
		int _state;
		boolean _bSearchInFile;
	}
	
	protected TDictCachedWord[] _wordsList; // the array to cache words into
	protected StrComparatorV2 _strCmp;
	private static final int SIZEOF_CACHE = 256;
	
	public WordListCache(StrComparatorV2 strCmp) {
		_strCmp = strCmp;
		// Entries are preallocated so storage.getWords fills them in place; a null _word at index
		// 0 marks a window never filled.
		_wordsList = new TDictCachedWord[SIZEOF_CACHE];
		for (int i = 0; i < SIZEOF_CACHE; ++i)
			_wordsList[i] = new TDictCachedWord();
	}

	public int fillCacheWith(TDictWordListStorageBase storage, String word) {
		FindWordResult fwResult = storage.findWord(word, _strCmp); 
		// A nearest position of -1 means storage found no place for the word, so state 1 is
		// returned and the window is left as it was.
		if (fwResult._nNearestPos == -1) { // cache is empty
			return 1;
		}
	
		int state = 1;
		long nStartPos = -1;
		if (_wordsList[0]._word != null) {
			// A word before the window starts the new one 230 before its position, so the window
			// mostly holds preceding words: nearest 1000 gives start 770, the word at index 230.
			if (_strCmp.Strcmp(word.getBytes(), _wordsList[0]._word.getBytes(), false, false) < 0) {
				// cache must be refilled starting at new position
				nStartPos = (fwResult._nNearestPos < 230 ? 0 : 
					(fwResult._nNearestPos - 230));
			}
			// A word past the window starts 25 before it, so the window mostly holds following
			// words: nearest 1000 gives start 975.
			if (_strCmp.Strcmp(word.getBytes(), _wordsList[SIZEOF_CACHE-1]._word.getBytes(), false, false) > 0) {
				// cache must be refilled starting at new position
				nStartPos = (fwResult._nNearestPos < 25 ? 0 : 
					(fwResult._nNearestPos - 25));
			}
			// The assert expects the word outside the filled window; inside it, neither branch
			// sets nStartPos.
			DebugUtils.Assert(nStartPos != -1);
		} else { // cache has never been used
			// A first fill centres the window: nearest 300 gives start 172, nearest 50 gives 0.
			if (fwResult._nNearestPos < SIZEOF_CACHE/2) {
				nStartPos = 0;
			} else {
				nStartPos = fwResult._nNearestPos - SIZEOF_CACHE/2;
			}
		}

		// The window ends at the last word, and starts at 0 for a list shorter than the window.
		if (nStartPos + SIZEOF_CACHE >= storage.getWordsCount()) {
			// With 1000 words a start of 900 becomes 744; with 100 words it becomes 0.
			nStartPos = Math.max(0, storage.getWordsCount() - SIZEOF_CACHE);
		}
		
		try {
			storage.getWords(nStartPos, SIZEOF_CACHE, _wordsList);
			// The found word's state is read from its slot in the refilled window; a word that
			// only has a nearest position keeps state 1.
			if (fwResult._nFoundPos != -1) {
				DebugUtils.Assert(fwResult._nFoundPos - nStartPos >= 0 && fwResult._nFoundPos - nStartPos < _wordsList.length);
				state = _wordsList[(int) (fwResult._nFoundPos - nStartPos)]._state;
			}
		} catch (IOException ex) {
			// A read failure returns 1, since state changes only after getWords succeeds.
			return state;
		}
		
		return state;
	}
	
	public IsCachedResponse isCached(String word) {
		IsCachedResponse response;
		
		if (_wordsList[0]._word == null) {
			response = new IsCachedResponse(1, true);
			return response;
		}
		
		// Comparing with both ends first settles words outside the window without a search.
		int nRes = _strCmp.Strcmp(word.getBytes(), _wordsList[0]._word.getBytes(), false, false);
		if (nRes < 0) {
			response = new IsCachedResponse(1, true);
		} else if (nRes == 0) {
			response = new IsCachedResponse(_wordsList[0]._state, false);
		} else {
			nRes = _strCmp.Strcmp(word.getBytes(), _wordsList[SIZEOF_CACHE-1]._word.getBytes(), false, false);
			if (nRes > 0) {
				response = new IsCachedResponse(1, true);
			} else if (nRes == 0) {
				response = new IsCachedResponse(_wordsList[SIZEOF_CACHE-1]._state, false);
			} else {
				// Both ends were already compared, so the search covers indexes 1 to 254 only.
				int nLeft = 1;
				int nRight = SIZEOF_CACHE - 2;
				int nMid = -1;
				
				do {
					nMid = (nLeft + nRight) / 2;
					nRes = _strCmp.Strcmp(word.getBytes(), _wordsList[nMid]._word.getBytes(), false, false);
					if (nRes < 0) {
						// search in left part
						nRight = nMid - 1;
					} else if (nRes > 0) {
						// search in right part
						nLeft = nMid + 1;
					} else {
						// this word is in cache
						return new IsCachedResponse(_wordsList[nMid]._state, false);
					}
				} while (nLeft <= nRight);

				// The word falls inside the window's range but is not in it, so it is absent and
				// no file search is asked for.
				return new IsCachedResponse(1, false);
			}
		}
		return response;
	}
}
