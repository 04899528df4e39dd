/*
 * Reads articles, phrase lists and images from a record-based dictionary database whose record 0
 * holds the header. Open must run first, because nearly every method dereferences the header it
 * builds. All lookups share one DictV2List, which each method re-attaches to the list it needs
 * (main, hidden, variant or image) with a matching comparator, so no call may rely on the list
 * being left attached where an earlier call put it. Records pass through CacheIfMissing, which
 * throws DictionaryInProgressException while caching is still under way, so callers can retry
 * later. Articles are read whole, decompressed from their offset and parsed by BERParser into an
 * MSV document, and the stylesheet and comparators are loaded lazily and kept until Close.
 */
package com.fenlerel.msdict.dictionary.v2;

import com.fenlerel.IntRef;
import com.fenlerel.NumbReader;
import com.fenlerel.asnView.BERParser;
import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVStyle;
import com.fenlerel.asnView.MSVStyleSheet;
import com.fenlerel.asnView.MSVStylesheetLoader;
import com.fenlerel.debug.DebugUtils;
import com.fenlerel.msdict.MSVDocumentFactory.IMSVCharsetConverter;
import com.fenlerel.msdict.MSVDocumentFactory.IMSVFactory;
import com.fenlerel.msdict.MSVDocumentFactory.MsvDocumentFactory;
import com.fenlerel.msdict.dictionary.DictionaryCorruptedException;
import com.fenlerel.msdict.dictionary.DictionaryException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

public class DictionaryV2
{
	/**
	 * Parsed from record 0 by Open and cleared by Close; it supplies the record numbers of every
	 * list, comparator table and stylesheet.
	 */
	private DictV2Header m_pHeader;
	private IDictionaryDb m_pDB;
	/**
	 * Built from the header's StrcmpRecord by the FindPhrase overloads; other methods that attach
	 * the main list pass it as it stands, so it is null until a FindPhrase call has run.
	 */
	private StrComparatorV2 m_pStrComparator;
	/**
	 * Built from the header's VariantStrcmpRecord on the first FindPhraseVariants call that finds
	 * a variant list.
	 */
	private StrComparatorV2 m_pVarStrComparator;
	private MSVStyleSheet m_pStylesheet;
	/**
	 * Created on first use and attached to the database once; after that only its list and
	 * comparator are swapped per call.
	 */
	private DictV2List m_pList;
	
	/**
	 * Asked for a new decompressor on every LoadArticle call.
	 */
	private DecompressorProvider _decompressorProvider;

	public DictionaryV2(DecompressorProvider decompressorProvider)
	{
		m_pHeader= null;
		m_pDB= null;
		m_pStrComparator= null;
		m_pVarStrComparator= null;
		m_pStylesheet= null;
		m_pList= null;
		
		_decompressorProvider = decompressorProvider;
	}
	
	/**
	 * Writes 3 into version when one is given, and returns 0 in every case.
	 */
	static public int MaxSupportedVersion(IntRef version)
	{
		if (version != null)
			version.value = 3; 
		return 0;
	}
	
	/**
	 * Appends one list item of the form li class x-variants holding an anchor with the same class,
	 * href "?idx=N" and the phrase text; for phraseIndex 42 the href is "?idx=42".
	 */
	protected void AddVariant(int phraseIndex, IMSVCharsetConverter pCharsetConverter, MsvDocumentFactory pFactory) throws DictionaryException, IOException
	{
		// Start the <li> element
		pFactory.StartElement(MSVDocumentNode.EListItem);		

		// The class of the item is x-variants
		byte ansiClassName[] = CLASS_VARIANTS.getBytes();
		pFactory.SetAttribute(MSVDocumentNode.EAttrClass, ansiClassName, 0, ansiClassName.length);

		// <a class="x-variants" href="?idx=">
		pFactory.StartElement(MSVDocumentNode.EAnchor);
		pFactory.SetAttribute(MSVDocumentNode.EAttrClass, ansiClassName, 0, ansiClassName.length);
		// The anchor type
		String ansiIndexExpr= "?idx=" + String.valueOf(phraseIndex);
		// The href uses the dictionary charset, while the class name above uses the platform
		// default encoding.
		byte ansiArray[]= ansiIndexExpr.getBytes(Charset());
		pFactory.SetAttribute(MSVDocumentNode.EAttrHref, ansiArray, 0, ansiArray.length);

		// Convert the phrase
		m_pList.AttachList(m_pStrComparator, m_pHeader.ListRecords());
		// Re-attaching the main list is needed because LoadVariants calls PhraseIndex between
		// items, and PhraseIndex leaves the list on the variant records.
		pFactory.AddData(m_pList.GetPhraseText(phraseIndex, Charset()));

		// Close the <a> and <li> elements
		pFactory.EndElement(MSVDocumentNode.EAnchor);
		pFactory.EndElement(MSVDocumentNode.EListItem);
	}

	public short BundleId()
	{
		return m_pHeader.BundleId();
	}

	/**
	 * Makes sure a record is cached, starting a cache request only when none is already running;
	 * if the record is still missing afterwards, the caller gets DictionaryInProgressException
	 * rather than a read of absent data.
	 */
	protected void CacheIfMissing(int nRecord) throws DictionaryInProgressException, DictionaryChangedException, DictionaryCorruptedException, IOException
	{
		if( ! m_pDB.IsCached(nRecord) ) {
			if (!m_pDB.IsCaching()) {
				m_pDB.Cache(nRecord);
			}
			// The second check catches both an ongoing cache of another record and a Cache call
			// that has not yet made this record available.
			if(!m_pDB.IsCached(nRecord)) {
				throw new DictionaryInProgressException();
			}
		}
	}// - CacheIfMissing
	
	/**
	 * Falls back to Cp1252 when the header names no charset; every text conversion in this class
	 * goes through here.
	 */
	public String Charset()
	{
		String ret= m_pHeader.Charset();
		if (ret == null)	
			return "Cp1252";
		return ret;
	}

	/**
	 * Only drops references and does not touch the database; afterwards methods that use the
	 * header fail until Open is called again.
	 */
	public void Close()
	{
		m_pList= null;
		m_pStrComparator= null;
		m_pVarStrComparator= null;
		m_pHeader= null;
		m_pStylesheet= null;
		m_pDB= null;
	}

	/**
	 * Searches the hidden list with a new default-built comparator rather than the main list's
	 * table, and always asks for an exact match.
	 */
	public boolean FindHiddenArticle(byte[] pPhrase, IntRef pPhraseIndex) throws DictionaryException, IOException
	{
		DebugUtils.Assert(m_pHeader != null);
		StrComparatorV2 pComparator= new StrComparatorV2();
		if (m_pList == null) {
			m_pList= new DictV2List();
			m_pList.AttachDB(m_pDB);
		}
		m_pList.AttachList(pComparator, m_pHeader.HiddenListRecords());
		return m_pList.FindPhrase(pPhrase, true, pPhraseIndex);
	}

	/**
	 * Loads the main comparator the first time by caching and reading the whole StrcmpRecord; the
	 * matching range comes back through pPhraseFirst and pPhraseCount.
	 */
	public void FindPhrase(byte[] pPhrase, boolean exactMatch, IntRef pPhraseFirst, IntRef pPhraseCount) throws DictionaryException, IOException
	{
		DebugUtils.Assert(m_pHeader != null);
		if (m_pStrComparator == null) {
			int strcmpRecno= m_pHeader.StrcmpRecord();
			CacheIfMissing(strcmpRecno);
			int len= m_pDB.RecordLength(strcmpRecno);
			byte[] pRecord= new byte[len];
			m_pDB.Read(strcmpRecno, 0, pRecord);
			m_pStrComparator= new StrComparatorV2(pRecord);
		}
		if (m_pList == null) {
			m_pList= new DictV2List();
			m_pList.AttachDB(m_pDB);
		}
		m_pList.AttachList(m_pStrComparator, m_pHeader.ListRecords());
		m_pList.FindPhrase(pPhrase, exactMatch, pPhraseFirst, pPhraseCount);
	}

	/**
	 * Same lazy comparator and list setup as the range overload, but yields a single index and
	 * reports whether the phrase was found.
	 */
	public boolean FindPhrase(byte[] pPhrase, boolean exactMatch, IntRef pPhraseIndex) throws DictionaryException, IOException
	{
		DebugUtils.Assert(m_pHeader != null);
		if (m_pStrComparator == null) {
			int strcmpRecno= m_pHeader.StrcmpRecord();
			CacheIfMissing(strcmpRecno);
			int len= m_pDB.RecordLength(strcmpRecno);
			byte[] pRecord= new byte[len];
			m_pDB.Read(strcmpRecno, 0, pRecord);
			m_pStrComparator= new StrComparatorV2(pRecord);
		}
		if (m_pList == null) {
			m_pList= new DictV2List();
			m_pList.AttachDB(m_pDB);
		}
		m_pList.AttachList(m_pStrComparator, m_pHeader.ListRecords());
		return m_pList.FindPhrase(pPhrase, exactMatch, pPhraseIndex);
	}

	/**
	 * A dictionary without a variant list reports index 0 and count 0 instead of failing, so
	 * LoadVariants can treat it as no variants.
	 */
	public void FindPhraseVariants(byte[] pPhrase, IntRef pIndex, IntRef pCount) throws DictionaryException, IOException
	{	
		DebugUtils.Assert(m_pHeader != null);
		if (m_pHeader.VariantListRecords() == null) {
			pCount.value= 0;
			pIndex.value= 0;
			return;
		}

		if (m_pVarStrComparator == null) {
			int strcmpRecno= m_pHeader.VariantStrcmpRecord();
			CacheIfMissing(strcmpRecno);
			int len= m_pDB.RecordLength(strcmpRecno);
			byte[] pRecord= new byte[len];
			m_pDB.Read(strcmpRecno, 0, pRecord);
			m_pVarStrComparator= new StrComparatorV2(pRecord);
		}
		if (m_pList == null) {
			m_pList= new DictV2List();
			m_pList.AttachDB(m_pDB);
		}
		m_pList.AttachList(m_pVarStrComparator, m_pHeader.VariantListRecords());
		// Variant lookups always use exact matching.
		m_pList.FindPhrase(pPhrase, true, pIndex, pCount);
	}

	/**
	 * No comparator is attached because reading an entry by index needs no comparison.
	 */
	public void GetHiddenArticleData(int nPhrase, IntRef pnRecord, IntRef pnOffset) throws DictionaryException, IOException
	{
		DebugUtils.Assert(m_pHeader != null);
		if (m_pList == null) {
			m_pList= new DictV2List();
			m_pList.AttachDB(m_pDB);
		}
		m_pList.AttachList(null, m_pHeader.HiddenListRecords());
		m_pList.GetPhraseInfo(nPhrase,pnRecord, pnOffset, null, null);
	}

	public String GetHiddenArticleTitle(int nPhrase) throws DictionaryException, IOException
	{
		DebugUtils.Assert(m_pHeader != null);
		if (m_pList == null) {
			m_pList= new DictV2List();
			m_pList.AttachDB(m_pDB);
		}
		m_pList.AttachList(null, m_pHeader.HiddenListRecords());
		return (m_pList.GetPhraseText(nPhrase, Charset()));
	}

	/**
	 * Maps a main-list phrase index to the record and offset of its article, the pair LoadArticle
	 * takes.
	 */
	public void GetPhraseData(int nPhrase, IntRef pnRecord, IntRef pnOffset) throws DictionaryInProgressException, DictionaryChangedException, DictionaryCorruptedException, IOException
	{
		DebugUtils.Assert(m_pHeader != null);
		if (m_pList == null) {
			m_pList= new DictV2List();
			m_pList.AttachDB(m_pDB);
		}
		m_pList.AttachList(m_pStrComparator, m_pHeader.ListRecords());
		m_pList.GetPhraseInfo(nPhrase,pnRecord, pnOffset, null, null);
	}

	public String GetPhraseSearchKey(int nPhrase) throws DictionaryInProgressException, DictionaryChangedException, DictionaryCorruptedException, IOException
	{
		DebugUtils.Assert(m_pHeader != null);
		if (m_pList == null) {
			m_pList= new DictV2List();
			m_pList.AttachDB(m_pDB);
		}
		m_pList.AttachList(m_pStrComparator, m_pHeader.ListRecords());
		return m_pList.GetPhraseSearchKey(nPhrase, Charset());
	}

	/**
	 * When the header defines a category separator, the text before its first occurrence and the
	 * separator itself are dropped; with separator "|", "Bio|Darwin" becomes "Darwin", and text
	 * without it is returned unchanged.
	 */
	public String GetPhraseText(int nPhrase) throws DictionaryInProgressException, DictionaryChangedException, DictionaryCorruptedException, IOException
	{
		DebugUtils.Assert(m_pHeader != null);
		if (m_pList == null) {
			m_pList= new DictV2List();
			m_pList.AttachDB(m_pDB);
		}
		m_pList.AttachList(m_pStrComparator, m_pHeader.ListRecords());
		String saPhrase= m_pList.GetPhraseText(nPhrase, Charset());
		if ( m_pHeader.CategorySeparator() != null) {
			String saSep= new String(m_pHeader.CategorySeparator(), Charset());
			int nPos= saPhrase.indexOf(saSep);
			if( nPos >= 0 ) {
				saPhrase= saPhrase.substring(nPos+saSep.length());
			}
		}
		return saPhrase;
	}

	public boolean IsSpecialized()
	{
		return m_pHeader.IsSpecialized();
	}

	public String Language()
	{	
		return m_pHeader.Language();
	}

	public boolean ListCategories(IntRef pRecord, IntRef pOffset)
	{	
		return m_pHeader.ListCategories(pRecord, pOffset);
	}

	/**
	 * Walks the main list records, subtracting each record's phrase count; with counts 100 and 50,
	 * nPos 120 becomes 20 after the first record, lies inside the second, so offset 20 and the
	 * second record number are returned, and a position past the end returns -1.
	 */
	protected int ListRecordByPos(int nPos, IntRef pPhraseOffset)
	{
		int p= nPos;
		int i, nCount= m_pHeader.ListRecords().length;
		for (i= 0; i < nCount; i++) {
			if (p >= m_pHeader.ListRecords()[i].nPhraseCount )
				p-= m_pHeader.ListRecords()[i].nPhraseCount;
			else {
				if (pPhraseOffset != null)
					pPhraseOffset.value= p;
				return m_pHeader.ListRecords()[i].nRecord;
			}
		}
		return -1;
	}

	/**
	 * The stylesheet is loaded once per open dictionary; the record is then read whole,
	 * decompressed from nOffset and parsed into a document built by the caller's factory.
	 */
	public MSVDocumentNode LoadArticle(int nRecord, int nOffset, IMSVCharsetConverter pCharsetConverter, IMSVFactory pMSVFactory) throws DictionaryCorruptedException, DictionaryInProgressException, DictionaryChangedException, IOException
	{
		// Prepare the MSV DOM factory
		if (m_pStylesheet == null) {
			CacheIfMissing(m_pHeader.StylesheetRecord());
			LoadStylesheet();
		}
		// Read the record
		CacheIfMissing(nRecord);
		int nLen= m_pDB.RecordLength(nRecord);
		byte[] pRec= new byte[nLen];
		m_pDB.Read(nRecord, 0, pRec);
		
		AbstractDecompressor dec = _decompressorProvider.getDecompressor();
		// Decompress the record
		byte[] pWSP= decompressArticle(dec, pRec, nOffset);

		// Create the factory
		MsvDocumentFactory pFactory= pMSVFactory.CrateDocumentFactory(m_pStylesheet, pCharsetConverter);

		// Parse the result
		BERParser pParser= new BERParser();
		pParser.SetDataHandler(pFactory);
		// Here a true result from Parse is treated as a corrupt article.
		if (pParser.Parse(pWSP)) {
			throw new DictionaryCorruptedException();
		}
		
		// Return the result document
		return pFactory.Document();
	}

	public MSVDocumentNode LoadCopyright(IMSVCharsetConverter pCharsetConverter) throws DictionaryCorruptedException
	{
		return LoadCopyright(pCharsetConverter, null);
	}

	public MSVDocumentNode LoadCopyright(IMSVCharsetConverter pCharsetConverter, MSVStyleSheet StyleSheet) throws DictionaryCorruptedException
	{
		if (m_pHeader.Copyright().length == 0)
			return null;
		
		if (StyleSheet == null)
		{
			StyleSheet= new MSVStyleSheet();
			MSVStyle pEntry= new MSVStyle();
			pEntry.textColor=0x000000FF;
			pEntry.textDecoration=MSVStyle.EUnderline;
			pEntry.mask=MSVStyle.EFlgTextColor | MSVStyle.EFlgTextDecoration;
			StyleSheet.InsertStyle("a", pEntry);
		}

		MsvDocumentFactory pFactory= new MsvDocumentFactory(StyleSheet, pCharsetConverter);
		BERParser pParser= new BERParser();
		pParser.SetDataHandler(pFactory);
		if (pParser.Parse(m_pHeader.Copyright()))
			throw new DictionaryCorruptedException();
		return pFactory.Document();
	}

	/**
	 * Looks an image up by its index in the image list and returns a reader that starts at that
	 * record and offset and reads through the database.
	 */
	public IRawDataReader LoadImage(int nImage) throws IOException, DictionaryCorruptedException, DictionaryInProgressException, DictionaryChangedException
	{
		DebugUtils.Assert(m_pHeader != null);

		// Prepare the list of images
		if (m_pList == null) {
			m_pList= new DictV2List();
			m_pList.AttachDB(m_pDB);
		}
		// An image is found by its index in the image list.
		m_pList.AttachList(m_pStrComparator, m_pHeader.ImageListRecord());
		
		// Retrieve the record number and the offset
		IntRef pRecno= new IntRef();
		IntRef pOffset= new IntRef();
		m_pList.GetPhraseInfo(nImage, pRecno, pOffset, null, null);
		
		// Create the actual reader and return it as the result
		return new RawDataReaderImpl(m_pDB, (int)pRecno.value, (int)pOffset.value);
	}


	/**
	 * Reads the stylesheet record in 1000-byte chunks, feeding each to the parser and moving the
	 * offset on by the bytes read while Parse returns true. A stylesheet record of 0 leaves an
	 * empty stylesheet without the x-variants styles.
	 */
	protected void LoadStylesheet() throws DictionaryCorruptedException, IOException
	{
		// Load the stylesheet if present
		m_pStylesheet= new MSVStyleSheet();
		if (m_pHeader.StylesheetRecord() != 0) {
			// The record must already be cached; both callers run CacheIfMissing on it first.
			if (m_pDB.IsCached(m_pHeader.StylesheetRecord()) == false)
				DebugUtils.Assert(false);
			int nStride= 1000;
			byte[] src= new byte[nStride];
			BERParser pParser= new BERParser();
			pParser.SetDataHandler(new MSVStylesheetLoader(m_pStylesheet));
			int len, offset= 0;
			while(true) {
				len= m_pDB.Read(m_pHeader.StylesheetRecord(), offset, src);
				if( pParser.Parse(src) )
					offset+= len;
				else
					break;
			}
			// Add special styles for the x-variants items
			MSVStyle StyleData= new MSVStyle();
			StyleData.fontSize=MSVStyle.ESizeNormal;
			StyleData.fontStyle=MSVStyle.EBold;
			StyleData.textDecoration=MSVStyle.EUnderline;
			StyleData.textColor=0x00365F91;
			StyleData.mask=MSVStyle.EFlgFontSize | MSVStyle.EFlgFontWeight | MSVStyle.EFlgTextColor | MSVStyle.EFlgTextDecoration;
			m_pStylesheet.InsertStyle(STYLE_A_VARIANT, StyleData);
			StyleData= new MSVStyle();
			StyleData.topPadding=2;
			StyleData.bottomPadding=2;
			StyleData.mask=MSVStyle.EFlgPadding;
			m_pStylesheet.InsertStyle(STYLE_LI_VARIANT, StyleData);
			StyleData= new MSVStyle();
			StyleData.topPadding= 2;
			StyleData.bottomPadding= 2;
			StyleData.leftPadding= 2;
			StyleData.rightPadding= 2;
			StyleData.mask= MSVStyle.EFlgPadding;
			m_pStylesheet.InsertStyle(STYLE_BODY_VARIANT, StyleData);
		}
		return;
	}

	/**
	 * Returns null when the header has no title; otherwise the title bytes are parsed with an
	 * empty stylesheet.
	 */
	public MSVDocumentNode LoadTitle(IMSVCharsetConverter pCharsetConverter) throws DictionaryCorruptedException
	{
		MsvDocumentFactory pFactory;

		// Return the empty title if no title record is present
		if (m_pHeader.Title().length == 0)
			return null;

		// Prepare the stylesheet
		MSVStyleSheet sheet= new MSVStyleSheet();

		// Prepare the factory and parser		
		pFactory= new MsvDocumentFactory(sheet, pCharsetConverter);
		BERParser pParser= new BERParser();
		pParser.SetDataHandler(pFactory);
		
		// Load the title
		if (pParser.Parse(m_pHeader.Title()))
			throw new DictionaryCorruptedException();
		
		// Return the result document
		return pFactory.Document();
	}

	/**
	 * Looks the phrase up as a prefix in the main list and exactly in the variant list, returning
	 * null when neither matches. When bFoundPhrase is set and there is exactly one hit in one list
	 * and none in the other, that article is loaded directly; otherwise a body of x-variants items
	 * is built, main matches first, then variants mapped to main indexes.
	 */
	public MSVDocumentNode LoadVariants(byte[] pPhrase, boolean bFoundPhrase, IMSVCharsetConverter pCharsetConverter, IMSVFactory pMSVFactory) throws DictionaryException, IOException
	{
		DebugUtils.Assert(m_pHeader != null);

		// Prepare the MSV DOM factory
		CacheIfMissing(m_pHeader.StylesheetRecord());
		if (m_pStylesheet == null) {
			LoadStylesheet();
		}
		
		// Deal with dictionary phrases
		IntRef pFirst= new IntRef();
		IntRef pCount= new IntRef();
		FindPhrase(pPhrase, false, pFirst, pCount);

		// Deal with friendly phrases
		IntRef pVarFirst= new IntRef();
		IntRef pVarCount= new IntRef();
		FindPhraseVariants(pPhrase, pVarFirst, pVarCount);

		// Analyse the result
		if ((pCount.value == 0) && (pVarCount.value == 0))
			// If nothing found, return null
			return  null;
		
		// Otherwise handle the special cases
		IntRef pRecord= new IntRef();
		IntRef pOffset = new IntRef();
		if( bFoundPhrase ) {
			if( 1 == pCount.value && 0 == pVarCount.value ) {
				GetPhraseData((int)pFirst.value, pRecord, pOffset);
				return LoadArticle((int)pRecord.value,(int)pOffset.value, pCharsetConverter, pMSVFactory);
			} 
			else if( 1 == pVarCount.value && 0 == pCount.value ) {
				// A variant entry is turned into the main-list phrase index it refers to before
				// its article data is looked up.
				pFirst.value= PhraseIndex((int)pVarFirst.value);
				GetPhraseData((int)pFirst.value, pRecord, pOffset);
				return LoadArticle((int)pRecord.value, (int)pOffset.value, pCharsetConverter, pMSVFactory);
			}
		}

		// Generic case
		MsvDocumentFactory pFactory= pMSVFactory.CrateDocumentFactory(m_pStylesheet, pCharsetConverter);
		pFactory.StartElement(MSVDocumentNode.EBody);		
		byte[] ansiArray= CLASS_VARIANTS.getBytes();
		pFactory.SetAttribute(MSVDocumentNode.EAttrClass, ansiArray, 0, CLASS_VARIANTS.length());
		
		// Add the actual phrases
		long ic= pFirst.value + pCount.value;
		while (pFirst.value < ic) {
			AddVariant((int)pFirst.value, pCharsetConverter, pFactory);
			++pFirst.value;
		}

		// Add the variants
		ic= pVarFirst.value + pVarCount.value;
		while (pVarFirst.value < ic) {
			// Each variant entry is mapped to a main-list index, so its link targets the main
			// phrase.
			pFirst.value= PhraseIndex( (int)pVarFirst.value );
			AddVariant((int)pFirst.value, pCharsetConverter, pFactory);
			++pVarFirst.value;
		}
		pFactory.EndElement(MSVDocumentNode.EBody);		
		
		return pFactory.Document();
	}
	
	public String Name()
	{
		return m_pHeader.ShortName();
	}

	/**
	 * Record 0 holds the header; if it is not cached yet this throws DictionaryInProgressException
	 * and Open can be called again.
	 */
	public void Open(IDictionaryDb pDB) throws DictionaryInProgressException, DictionaryCorruptedException, DictionaryChangedException, IOException
	{
		m_pDB= pDB;
		CacheIfMissing(0);
		byte[] hdrRec= new byte[m_pDB.RecordLength(0)];
		m_pDB.Read(0, 0, hdrRec);
		m_pHeader= new DictV2Header(hdrRec);
	}

	/**
	 * Returns the text before the first separator, so "Bio|Darwin" with "|" yields "Bio"; a
	 * separator at position 0, a missing one, or no separator in the header gives null.
	 */
	public String PhraseCategory(int nPhrase) throws DictionaryException, IOException
	{	
		DebugUtils.Assert(m_pHeader != null);
		if( m_pHeader.CategorySeparator() == null )
			return null;

		if (m_pList == null) {
			m_pList= new DictV2List();
			m_pList.AttachDB(m_pDB);
		}
		m_pList.AttachList(m_pStrComparator, m_pHeader.ListRecords());
		String saPhrase= m_pList.GetPhraseText(nPhrase, Charset());
		String saSep=new String(m_pHeader.CategorySeparator(), Charset());
		int nSepPos= saPhrase.indexOf(saSep);
		if (nSepPos > 0)
			return saPhrase.substring(0, nSepPos);
		return null;
	}

	public int PhraseCount()
	{	
		DebugUtils.Assert(m_pHeader != null);
		return DictV2List.ListSize(m_pHeader.ListRecords());
	}

	/**
	 * Reads the record and offset stored for a variant entry and packs them as record shifted left
	 * by 16 plus offset; record 2 and offset 5 give 131077, used by LoadVariants as a main-list
	 * phrase index. The shared list is left on the variant records.
	 */
	public int PhraseIndex(int nPhraseVariant) throws DictionaryInProgressException, DictionaryChangedException, DictionaryCorruptedException, IOException
	{	
		DebugUtils.Assert(m_pHeader != null);
		DebugUtils.Assert(nPhraseVariant < DictV2List.ListSize(m_pHeader.VariantListRecords()));
		if (m_pList == null) {
			m_pList= new DictV2List();
			m_pList.AttachDB(m_pDB);
		}
		m_pList.AttachList(m_pVarStrComparator, m_pHeader.VariantListRecords());
		IntRef nRecord= new IntRef();
		IntRef nOffset= new IntRef();
		m_pList.GetPhraseInfo(nPhraseVariant, nRecord, nOffset, null, null);
		return ((int)nRecord.value << 16) + (int)nOffset.value;
	}
	
	public short ProductId()
	{
		return m_pHeader.ProductId();
	}

	public String Publisher()
	{
		return m_pHeader.Publisher();
	}

	public boolean RelatedDictionary(IntRef pProductId, IntRef pSiteId)
	{
		DebugUtils.Assert(m_pHeader != null);
		return m_pHeader.RelatedDictionary(pProductId, pSiteId);
	}

	public short SiteId()
	{
		return m_pHeader.SiteId();
	}
	

	public boolean SpecialTopicsTOC(IntRef pRecord, IntRef pOffset)
	{
		return m_pHeader.SpecialTopicsTOC(pRecord, pOffset);
	}

	public int Version(IntRef pMinor)
	{
		return m_pHeader.Version(pMinor);
	}
	
	static final String CLASS_VARIANTS=		"x-variants";
	static final String STYLE_A_VARIANT=		"a." + CLASS_VARIANTS;
	static final String STYLE_LI_VARIANT=		"li." + CLASS_VARIANTS;
	static final String STYLE_BODY_VARIANT=	"body." + CLASS_VARIANTS;	
	
	/**
	 * Lets the caller choose the decompressor that LoadArticle uses for each article.
	 */
	public interface DecompressorProvider
	{		
		public AbstractDecompressor getDecompressor();
	}
	
	/**
	 * The reader type LoadImage returns for an image's raw bytes.
	 */
	public interface IRawDataReader
	{
		int Read(byte[] pBuffer, int nBufferSize) throws IOException, DictionaryChangedException, DictionaryInProgressException, DictionaryCorruptedException;
		void Release() throws IOException;
	}
	
	/**
	 * Decompresses one article: the algorithm and a size are read from the record's first bytes,
	 * then the output is gathered in 256-byte blocks until a block comes back short. With reads of
	 * 256, 256 and 40, three blocks are kept and the total is 40 + 2 × 256 = 552.
	 */
	protected byte[] decompressArticle(AbstractDecompressor dec, byte[] src, int srcOff) 
		throws DictionaryCorruptedException
	{		
		byte cAlgorithm = 0;
		int nSize = 0;
		
		// The first bytes of the record hold the algorithm, size and data passed from offset 3, so
		// an article offset has to lie after them and inside the record.
		DebugUtils.Assert((srcOff >= 4) && (srcOff < src.length));
		
		try
		{
			ByteArrayInputStream is = new ByteArrayInputStream(src);
			// The top 3 bits of the first byte give 0 to 7, while end of stream (-1) shifted stays
			// -1, which is what the assert checks.
			cAlgorithm = (byte)(is.read() >> 5); // the algorithm is in the first 3 bits of the first byte
			DebugUtils.Assert(cAlgorithm != -1);
			nSize = (int)NumbReader.read2Unsigned(is, (byte)1);
		}
		catch (NumbReader.NumbReaderStreamEndException exc)
		{
			DebugUtils.Assert(false);
		}
		catch (IOException exc)
		{
			DebugUtils.Assert(false);
		}
	
		int nDecompressedRead = 0, nDecompressedSize= 256;
		Vector articleBlocks = new Vector();
		// The decompressor gets the record from offset 3 with nSize bytes, the algorithm, and the
		// same record again at the article offset.
		dec.start(src, 3, nSize, cAlgorithm, src, srcOff);
		
		// A block that is not filled completely is the last one
		do
		{
			byte[] next = new byte[nDecompressedSize];
			// A full 256-byte result means more output may follow, so another block is requested.
			nDecompressedRead = dec.get(next);		
			articleBlocks.addElement(next);
		}
		while(nDecompressedRead >= nDecompressedSize);
		
		
		// A negative result from the last get counts as an empty final block.
		if (nDecompressedRead < 0)
			nDecompressedRead = 0;
		
		int nTotalSize = nDecompressedRead + (articleBlocks.size() - 1) * nDecompressedSize;
		
		byte[] ret;
		
		// An article that decompresses to nothing is returned as null, not as an empty array.
		if (nTotalSize == 0)
			ret = null;			
		else
		{
			ret = new byte[nTotalSize];
			int sourceOff = 0;
			int i;
			
			for(i = 0; i < (articleBlocks.size() - 1); i++)
			{
				System.arraycopy((byte[])articleBlocks.elementAt(i), 0, ret, sourceOff, nDecompressedSize);
				sourceOff += nDecompressedSize;
			}
			
			// After the loop i indexes the last block, of which only its filled part is copied.
			System.arraycopy((byte[])articleBlocks.elementAt(i), 0, ret, sourceOff, nDecompressedRead);
		}
		
		return ret;			
	}	
}
