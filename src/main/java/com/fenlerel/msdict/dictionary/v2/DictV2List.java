package com.fenlerel.msdict.dictionary.v2;

import com.fenlerel.IntRef;
import com.fenlerel.debug.DebugUtils;
import com.fenlerel.msdict.dictionary.DictionaryCorruptedException;

import java.io.IOException;

/**
 * Phrase list spread over several dictionary records. m_pRecords is the table of contents, giving
 * each record's number, phrase count and last phrase. Only one list record is kept decoded in
 * m_pListRecordData, and m_nListRecordIndex names which one it is.
 */
class DictV2List
{
	private IDictionaryDb m_pDB;
	private StrComparatorV2 m_pStrComparator;
	private DictV2Header.TListRecord[] m_pRecords;

	private int m_nListRecordIndex;	
	private byte[] m_pListRecordData;
	private int m_nListRecordSize;
		
	/**
	 * Maps a list-wide phrase index to a record number and writes the index within that record.
	 * Example: counts {10, 5} and nIndex 12 give the second entry's record and a first-num of 2.
	 * An index past the end asserts and returns -1.
	 */
	protected static int ListRecordByPos(
		DictV2Header.TListRecord[] pRecords, 
		int nIndex, 
		IntRef npFirstNumInRecord)
	{
		int i;
		for (i=0; i < pRecords.length; i++)
		{
			if (nIndex >= pRecords[i].nPhraseCount)
			{
				nIndex -= pRecords[i].nPhraseCount;
			}
			else
			{
				if (npFirstNumInRecord != null)
					npFirstNumInRecord.value = nIndex;
				return pRecords[i].nRecord;
			}
		}
		DebugUtils.Assert(false);
		return -1;		
	}

	/**
	 * Total phrases in the list, which is the upper bound for list-wide indexes.
	 */
	protected static int ListSize(DictV2Header.TListRecord[] pRecords)
	{
		int i, nSize = 0;
		for (i=0; i<pRecords.length; i++)		
			nSize += pRecords[i].nPhraseCount;
		return nSize;
	}

	protected static void PhraseTexts(
		byte[] pList,
		int nPhraseStart, 
		int nPhraseLen,
		IntRef npSearchKeyStart,
		IntRef npSearchKeyLen,
		IntRef npTextStart, 
		IntRef npTextLen)
	{
		int nSearchKeyStart = 0;
		int nSearchKeyLen = 0;
		int nTextStart = 0;
		int nTextLen = 0;
		
		//Split the string into Text and Search key
		if (nPhraseLen <= 1 || pList[nPhraseStart]!=0x00)
		{
			nSearchKeyStart = nPhraseStart;
			nSearchKeyLen = nPhraseLen;
			nTextStart = nPhraseStart;
			nTextLen = nPhraseLen;
		}
		else
		{
			nSearchKeyLen = pList[nPhraseStart+1] & 0xFF;			
			nSearchKeyStart = nPhraseStart+2;
			DebugUtils.Assert(nPhraseLen >= 2+nSearchKeyLen);
			nTextStart = nPhraseStart+2+nSearchKeyLen;
			nTextLen = nPhraseLen-2-nSearchKeyLen;
		}
		
		if (npSearchKeyStart != null) npSearchKeyStart.value = nSearchKeyStart;
		if (npSearchKeyLen != null) npSearchKeyLen.value = nSearchKeyLen;
		if (npTextStart != null) npTextStart.value = nTextStart;
		if (npTextLen != null) npTextLen.value = nTextLen;
		
	}
		
	void AttachDB(IDictionaryDb pDB)
	{
		m_pDB = pDB;
		m_pRecords = null;
		// Marks the cached list record as not matching any record read so far, so the next
		// GetPhraseInfo reads from the new database.
		m_nListRecordIndex = 0xFFFF;
	}

	void AttachList(StrComparatorV2 pStrComparator, DictV2Header.TListRecord[] pRecords)
	{
		m_pStrComparator = pStrComparator;
		m_pRecords = pRecords;
	}

	protected void CacheIfMissing(int nRecord) 
		throws 	DictionaryInProgressException,
				DictionaryChangedException,
				DictionaryCorruptedException,
				IOException
	{
		// Starts caching only when the database is not already caching. If the record is still
		// absent, DictionaryInProgressException tells the caller to retry later.
		if (!m_pDB.IsCached(nRecord))
		{
			if (!m_pDB.IsCaching())
				m_pDB.Cache(nRecord);
			if (!m_pDB.IsCached(nRecord))
				throw new DictionaryInProgressException();				
		}		
	}
	

	/**
	 * Sets npCount to the run of consecutive phrases equal to pPhrase, starting at the first
	 * match. The loop uses list-wide indexes so the run may cross record boundaries.
	 */
	protected void FindPhrase(
		byte[] pPhrase, 
		boolean bExactMatch,
		IntRef npPosition,
		IntRef npCount) 			
		throws DictionaryInProgressException, DictionaryChangedException, DictionaryCorruptedException, IOException
	{
		if (FindPhrase(pPhrase, bExactMatch, npPosition))
		{
			IntRef nTmpStart = new IntRef();
			IntRef nStrLen = new IntRef();
			int nListSize = ListSize(m_pRecords);
			int i;
			for (i=(int)npPosition.value; i < nListSize; i++)
			{
				int nRecord = ListRecordByPos(m_pRecords, i, nTmpStart);
				DebugUtils.Assert(nRecord >= 0);
				// GetPhraseInfo may load another record into the shared buffer, so PhraseTexts and
				// Strcmp must run right after it.
				GetPhraseInfo(nRecord, (int)nTmpStart.value, null, null, nTmpStart, nStrLen);
				PhraseTexts(m_pListRecordData, (int)nTmpStart.value, (int)nStrLen.value, nTmpStart, nStrLen, null, null);
				int nStrVal = m_pStrComparator.Strcmp(pPhrase, 0, pPhrase.length, m_pListRecordData, (int)nTmpStart.value, (int)nStrLen.value, bExactMatch);
				if (nStrVal != 0)
					break;
			}
			npCount.value = i-npPosition.value;
		}
		else
		{
			npCount.value = 0;
		}				
	}

	/**
	 * Returns true and the index of the first equal phrase. The first TOC entry whose last phrase
	 * is not below the key is the only record that can hold it. On a miss npPosition points to the
	 * closest phrase found by the search.
	 */
	protected boolean FindPhrase(byte[] pPhrase, boolean bExactMatch, /*out*/ IntRef npPosition) 
		throws DictionaryInProgressException, DictionaryChangedException, DictionaryCorruptedException, IOException
	{
		int nCurrentListRecord = -1;
		int nListRecordCount = 0;
		int i;
	
		npPosition.value = 0;

		//Find the corresponding record in the TOC
		for (i=0; i<m_pRecords.length; i++)
		{
			if (m_pStrComparator.Strcmp(pPhrase, m_pRecords[i].szLastPhrase, bExactMatch) > 0)
			{
				npPosition.value += m_pRecords[i].nPhraseCount;
				//Try next record from the TOC on the search of nCurrentListRecord				
			}
			else
			{
				//nCurrentListRecord found in pTOCRecords[i].nRecord
				nCurrentListRecord = m_pRecords[i].nRecord;
				nListRecordCount = m_pRecords[i].nPhraseCount;
				//Cache nCurrentListRecord later/right now if needed
				CacheIfMissing(nCurrentListRecord);
				break;
			}
		}

		if (nCurrentListRecord == -1)
		{
			// Every LastPhrase in pTOCRecords is smaller than the search key.
			// No luck
			return false;
		}

		//Look for the phrase in the list.
		//The List contains one or more records.
		DebugUtils.Assert(nListRecordCount > 0);
		// Binary search within one record. On "key <= middle" nEnd stays on nMiddle so a candidate
		// is never dropped, and the loop ends when nStart meets nEnd.
		int nStart = 0, nEnd = nListRecordCount-1;
		IntRef nTmpStart = new IntRef();
		IntRef nStrLen = new IntRef();
		int nStrVal;
		int nMiddle;

		//Binarily search through the records.
		while (true)
		{
			nMiddle = (nStart+nEnd)/2;
			GetPhraseInfo(nCurrentListRecord, nMiddle, null, null, nTmpStart, nStrLen);
			IntRef nPhraseStart = new IntRef();
			// nStrLen is read as the phrase length before PhraseTexts overwrites it with the
			// search-key length.
			PhraseTexts(m_pListRecordData, (int)nTmpStart.value, (int)nStrLen.value, nPhraseStart, nStrLen, null, null);
			nStrVal = m_pStrComparator.Strcmp(pPhrase,0,pPhrase.length,m_pListRecordData,(int)nPhraseStart.value,(int)nStrLen.value, bExactMatch);
			if (nStrVal == 0)
			{
				//We found the phrase.
				break;
			}
			if (nStart == nEnd)
			{
				//We did not find the phrase. nMiddle points to closest one
				DebugUtils.Assert(nMiddle == nStart);
				break;
			}
			if (nStrVal > 0)
			{
				nStart = nMiddle+1;

				//Make sure end >= start
				DebugUtils.Assert(nEnd >= nStart);
			}
			else
				nEnd = nMiddle;
		}

		// Update position
		npPosition.value += nMiddle;

		// An exact-match miss reruns a non-exact search only to place npPosition; its result is
		// ignored.
		if (nStrVal != 0)
		{
			//If we did mot find the phrase, break here
			
			//If we were matching exactly, try again so we will set npPosition to a valid value
			//(if npPosition is not valid (phrase list not found, we will end up here again))
			if (bExactMatch)
				FindPhrase(pPhrase, false, npPosition);

			return false;
		}
		
		//In order to return the record with the first phrase, 
		//we have to search through the previous phrases in current record
		while (nMiddle != 0)
		{
			nMiddle--;
			GetPhraseInfo(nCurrentListRecord, nMiddle, null, null, nTmpStart, nStrLen);
			IntRef nPhraseStart = new IntRef();
			PhraseTexts(m_pListRecordData, (int)nTmpStart.value, (int)nStrLen.value, nPhraseStart, nStrLen, null, null);
			nStrVal = m_pStrComparator.Strcmp(pPhrase,0,pPhrase.length,m_pListRecordData,(int)nPhraseStart.value,(int)nStrLen.value, bExactMatch);
			if (nStrVal != 0)
				return true;
			npPosition.value--;
		}
		
		return true;
	}

	/**
	 * Record layout: a 2-byte big-endian phrase count, then a 6-byte entry per phrase (data record,
	 * data offset, phrase offset, each 2 bytes big-endian), then the phrase bytes. Phrase offsets
	 * are relative to the end of the entry table. Example: count 3 gives a 2+18 = 20-byte header,
	 * so offset 5 means start 25. The last phrase runs to the end of the record.
	 */
	protected void GetPhraseInfo(
		int nRecord,
		int nIndexInRecord,
		IntRef npDataRecord,
		IntRef npDataOffset,
		IntRef npStart,
		IntRef npLen) 
		throws DictionaryInProgressException, DictionaryChangedException, DictionaryCorruptedException, IOException
		
	{		
		//Make sure the page is in memory
		if (nRecord != m_nListRecordIndex)
		{
			CacheIfMissing(nRecord);
			// One 65535-byte buffer is reused for every record. Offsets returned earlier refer to
			// whichever record was loaded last.
			if (m_pListRecordData == null)
				m_pListRecordData = new byte[65535];		
			m_nListRecordSize = m_pDB.Read(nRecord, 0, m_pListRecordData);
			m_nListRecordIndex = nRecord;
		}

		//Make sure the record is long enough (have at least phrase count of the List Record)
		if (m_nListRecordSize < 2)
			throw new DictionaryCorruptedException();

		//Get the number of phrases in the List record
		int nPhraseCount = (m_pListRecordData[0] & 0xFF) << 8;
		nPhraseCount |= (m_pListRecordData[1] & 0xFF);

		//We must not ask info for a non existing phrase index		
		if (nPhraseCount <= nIndexInRecord)
			throw new DictionaryCorruptedException();
		

		int nCurrentPos = 2+6*nIndexInRecord;
		
		//Make sure the List Record is long enough (must have at least the first 6 bytes of the current phrase)
		DebugUtils.Assert(nCurrentPos < m_nListRecordSize);

		//Get the record of the phrase's data
		int nDataRecord = (m_pListRecordData[nCurrentPos++] & 0xFF) << 8;
		nDataRecord |= (m_pListRecordData[nCurrentPos++] & 0xFF);
		if (npDataRecord != null) npDataRecord.value = nDataRecord;

		//Get the offset of the phrase's data
		int nDataOffset = (m_pListRecordData[nCurrentPos++] & 0xFF) << 8;
		nDataOffset |= (m_pListRecordData[nCurrentPos++] & 0xFF);
		if (npDataOffset != null) npDataOffset.value = nDataOffset;

		//Get the offset of the phrase		
		int nStart = (m_pListRecordData[nCurrentPos++] & 0xFF) << 8;
		nStart |= (m_pListRecordData[nCurrentPos++] & 0xFF);
		nStart += 2+6*nPhraseCount;
		
		//Make sure the phrase can be found in the List Record
		DebugUtils.Assert(nStart <= m_nListRecordSize);
		if (npStart != null) npStart.value = nStart;

		if (nIndexInRecord+1 == nPhraseCount)
		{
			//If it's the last phrase
			if (npLen != null) npLen.value = m_nListRecordSize-nStart;			
		}
		else
		{
			//If it's not the last phrase
			//Get the start offset of the next phrase			
			nCurrentPos += 4;
			int nNextStart = (m_pListRecordData[nCurrentPos++] & 0xFF) << 8;
			nNextStart |= (m_pListRecordData[nCurrentPos++] & 0xFF);
			nNextStart += 2+6*nPhraseCount;
			
			//Calculate the length of current phrase based on offsets
			if (npLen != null) npLen.value = nNextStart-nStart;			
		}		
	}

	protected void GetPhraseInfo(
		int nIndex,
		IntRef npDataRecord,
		IntRef npDataOffset,
		IntRef npStart,
		IntRef npLen) 
		throws DictionaryInProgressException, DictionaryChangedException, DictionaryCorruptedException, IOException
	{
		IntRef nIndexInRecord = new IntRef();
		int nRecord =  ListRecordByPos(m_pRecords, nIndex, nIndexInRecord);
		DebugUtils.Assert(nRecord >=0);
		GetPhraseInfo(nRecord, (int)nIndexInRecord.value, npDataRecord, npDataOffset,npStart, npLen);
	}

	public String GetPhraseSearchKey(int nIndex, String szEnc) 
		throws DictionaryInProgressException, DictionaryChangedException, DictionaryCorruptedException, IOException
	{
		IntRef nStart = new IntRef();
		IntRef nLen = new IntRef();
		GetPhraseInfo(nIndex, null, null, nStart, nLen);
		PhraseTexts(m_pListRecordData, (int)nStart.value, (int)nLen.value, nStart, nLen, null, null);
		return new String(m_pListRecordData,(int)nStart.value,(int)nLen.value,szEnc);
	}

	public String GetPhraseText(int nIndex, String szEnc) 
		throws DictionaryInProgressException, DictionaryChangedException, DictionaryCorruptedException, IOException
	{
		IntRef nStart = new IntRef();
		IntRef nLen = new IntRef();
		GetPhraseInfo(nIndex, null, null, nStart, nLen);
		PhraseTexts(m_pListRecordData, (int)nStart.value, (int)nLen.value, null, null, nStart, nLen);
		return new String(m_pListRecordData,(int)nStart.value,(int)nLen.value,szEnc);
	}

	protected void PhraseTexts(int nIndex, IntRef npSearchKeyStart, IntRef npSearchKeyLen, IntRef npTextStart, IntRef npTextLen) 
		throws DictionaryInProgressException, DictionaryChangedException, DictionaryCorruptedException, IOException
	{
		IntRef nStart = new IntRef();
		IntRef nLen = new IntRef();
		GetPhraseInfo(nIndex, null, null, nStart, nLen);
		PhraseTexts(m_pListRecordData, (int)nStart.value, (int)nLen.value, npSearchKeyStart, npSearchKeyLen, npTextStart, npTextLen);
	}

}
