/*
 * Turns a BER-encoded dictionary header into plain fields that callers read through accessors. The
 * constructor first sets defaults, then runs a HeaderFactory whose InitHeader feeds the bytes to a
 * BERParser with the factory as its callback handler. The parser asks AppTagInfo whether each id
 * is an element or an attribute, looking it up in tagInfoArr. Its StartElement, EndElement,
 * AddData and SetAttribute callbacks then drive a small state machine. That machine is keyed on
 * nesting depth and the current state, and writes straight into the outer header's fields. Errors
 * raised inside callbacks travel as DictionaryExceptionWrapper and are unwrapped in InitHeader, so
 * the header is fully filled once the constructor returns.
 */
package com.fenlerel.msdict.dictionary.v2;

import com.fenlerel.IntRef;
import com.fenlerel.asnView.BERParser;
import com.fenlerel.asnView.IBERDataHandler;
import com.fenlerel.debug.DebugUtils;
import com.fenlerel.msdict.dictionary.DictionaryCorruptedException;
import com.fenlerel.msdict.dictionary.DictionaryException;

/** The implementation of the dictionary 2x header.
 */
class DictV2Header {
  /// The ids of the elements and attributes of the BER header.
  private static final int DICT = 0;
  /**
   * Each id doubles as its index into tagInfoArr, because AppTagInfo indexes that table by tag id.
   * The ids run consecutively from 0 to 30, so a new id must be appended here and at the matching
   * table position.
   */
  private static final int SHORT_NAME = 1;
  private static final int TAG_TITLE = 2;
  private static final int TAG_COPYRIGHT = 3;
  private static final int COPYRIGHT_PRODUCT_ID = 4;
  private static final int COPYRIGHT_SITE_ID = 5;
  private static final int BUNDLE_ID = 6;
  private static final int TAG_LIST = 7;
  private static final int COUNT = 8;
  private static final int TAG_LIST_ITEM = 9;
  private static final int RECORD = 10;
  private static final int PHRASECOUNT = 11;
  private static final int LAST_PHRASE = 12;
  private static final int STRINGS_TABLE_RECORD = 13;
  private static final int STYLESHEET_RECORD = 14;
  private static final int CHARSET = 15;
  private static final int SPECIAL_TOPICS_TOC_RECORD = 16;
  private static final int SPECIAL_TOPICS_TOC_OFFSET = 17;
  private static final int PUBLISHER = 18;
  private static final int LANG = 19;
  private static final int DICT_SPECIALIZED = 20;
  private static final int TAG_IMAGE_LIST = 21;
  private static final int TAG_VARIANT_LIST = 22;
  private static final int VARIANT_STRINGS_TABLE_RECORD = 23;
  private static final int VERSION = 24;
  private static final int RELATED_PRODUCT_ID = 25;
  private static final int RELATED_SITE_ID = 26;
  private static final int TAG_HIDDEN_LIST = 27;
  private static final int CATEGORY_RECORD = 28;
  private static final int CATEGORY_OFFSET = 29;
  private static final int CATEGORY_SEPARATOR = 30;

  /**
   * All fields below are filled by the HeaderFactory callbacks during construction and are only
   * read afterwards.
   */
  private String m_szShortName;
  private String m_szLanguage;
  private String m_szCharset;
  private String m_szPublisher;
  /**
   * The ids are kept as signed bytes; ProductId, SiteId and BundleId mask them with 0xFF, so a
   * stored byte of -56 reads back as 200.
   */
  private byte   m_nProductId;
  private byte   m_nSiteId;
  private byte   m_nBundleId;
  private byte   m_nRelatedProductId;
  private byte   m_nRelatedSiteId;
  /**
   * Each list holds one entry per COUNT value. A list stays null when the header has no such list
   * element, or when the element carries no COUNT attribute.
   */
  private TListRecord[] m_pList;
  private TListRecord[] m_pVariantList;
  private TListRecord[] m_pImageList;
  private TListRecord[] m_pHiddenList;
  /**
   * Record numbers are decoded with UShortAttr, so they lie in 0 to 65535.
   */
  private int    m_nStrcmpRecord;
  private int    m_nVariantStrcmpRecord;
  private int    m_nStylesheetRecord;
  private byte   m_pTitle[];
  private byte   m_pCopyright[];
  private int    m_nSpecialTopicsTOCRecord;
  private int    m_nSpecialTopicsTOCOffset;
  /**
   * Kept as the raw attribute bytes; no charset conversion is applied.
   */
  private byte   m_szCategorySeparator[];
  private int    m_nCategoriesRecord;
  private int    m_nCategoriesOffset;
  private boolean m_bSpecialized;
  private int    m_nVersion;

  /**
   * Parses the whole header eagerly; a DictionaryCorruptedException from InitHeader leaves no
   * usable object.
   */
  public DictV2Header(byte [] pDictionary) throws DictionaryCorruptedException
  {
    m_szShortName = null;
    m_szLanguage = null;
    m_szCharset = null;
    m_szPublisher = null;
    m_nProductId = 0;
    m_nSiteId = 0;
    m_nBundleId = 0;
    m_nRelatedProductId = 0;
    m_nRelatedSiteId = 0;
    m_pList = null;
    m_pVariantList = null;
    m_pImageList = null;
    m_nStrcmpRecord = 0;
    // 0xFFFF is the "not present" marker that SpecialTopicsTOC and ListCategories test against,
    // unlike m_nStrcmpRecord and m_nStylesheetRecord, which default to 0.
    m_nVariantStrcmpRecord = 0xFFFF;
    m_nStylesheetRecord = 0;
    m_pTitle = null;
    m_pCopyright = null;
    m_nSpecialTopicsTOCRecord = 0xFFFF;
    m_nSpecialTopicsTOCOffset = 0xFFFF;
    m_szCategorySeparator = null;
    m_nCategoriesRecord = 0xFFFF;
    m_nCategoriesOffset = 0xFFFF;
    m_bSpecialized = false;
    m_nVersion = 0;

    // The factory is an inner class, so its callbacks write into this instance's fields directly.
    HeaderFactory factory = new HeaderFactory();
    factory.InitHeader(pDictionary);
  }


  /** Extract a variable amount of bytes from the array as an unsigned
   * short.
   *
   * @param array The byte array from which to extract the value.
   * @param offset The offset of the value in the array.
   * @param length The length of the current value in bytes.
   */
  static protected int UShortAttr(byte [] array, final int offset,
                         final int length)
  {
    // Values wider than two bytes are not supported; the assert fires on a length of 3 or more.
    DebugUtils.Assert(length <= 2);
    int result = 0;
    // Folds the bytes big-endian: 0x01 0x2C with length 2 gives (1 << 8) | 0x2C = 300, a single
    // byte gives 0 to 255, and length 0 gives 0. The & 0xFF is needed because Java bytes are
    // signed. Without it, 0xFF would widen to -1 and the OR would set every upper bit.
    for (int i = offset; i < offset + length; ++i)
      result = result << 8 | array[i] & 0xFF;

    return result;
  }


  /** The header factory. Generates the header data from the BER tree. */
  protected class HeaderFactory implements IBERDataHandler
  {
    /// The state of the current element during parsing.
    protected static final byte UNKNOWN = 0;
    /**
     * A list state moves to its _ITEM counterpart while one of its items is open and returns to
     * the list state when the item closes.
     */
    protected static final byte HEADER = 1;
    protected static final byte TITLE = 2;
    protected static final byte COPYRIGHT = 3;
    protected static final byte LIST = 4;
    protected static final byte LIST_ITEM = 5;
    protected static final byte IMAGE_LIST = 6;
    protected static final byte IMAGE_LIST_ITEM = 7;
    protected static final byte VARIANT_LIST = 8;
    protected static final byte VARIANT_LIST_ITEM = 9;
    protected static final byte HIDDEN_LIST = 10;
    protected static final byte HIDDEN_LIST_ITEM = 11;

    /** Initializes the HeaderFactory.
     *
     * @param pDictionary The dictionary data.
     */
    void InitHeader(byte pDictionary[]) throws DictionaryCorruptedException
    {
      // The state is reset so that parsing always begins outside any element, with an empty data
      // buffer.
      m_nParsingState = UNKNOWN;
      m_nNestingLevel = 0;
      m_pData = null;

      BERParser parser = new BERParser();
      parser.SetDataHandler(this);
      try {
        // The parser reporting true is treated as a corrupt header.
        if (parser.Parse(pDictionary))
            throw new DictionaryCorruptedException();
        // Reaching the end in HEADER means the root DICT element was opened and every child
        // closed, because EndElement at depth 1 restores HEADER. If no root element was seen, the
        // state stays UNKNOWN and the header is rejected.
        if (m_nParsingState != HEADER)
          throw new DictionaryCorruptedException();
      } catch (DictionaryExceptionWrapper e) {
        try {
          e.rethrow();
        } catch (DictionaryCorruptedException e0) {
          throw e0;
        } catch (DictionaryException e1) {
          DebugUtils.Assert(false);
        }
      }

      m_pData = null;
    }


    /////////////////// IBERDataHandler implementation ////////////////////////

    /// The implementation of the IBERDataHandler interface.
    public BERParser.TTagInfo AppTagInfo(int nTag)
    {
      // Ids at or past the table length yield null for the parser.
      if (nTag < tagInfoArr.length)
        return tagInfoArr[nTag];
      return null;
    }

    public void StartElement(int tagId)
    {
      // The depth is raised before the switch, so the root element is depth 1, its children depth
      // 2 and list items depth 3; deeper elements fall through every case and change nothing.
      ++m_nNestingLevel;
      switch (m_nNestingLevel) {
      case 1:
        // The root must be DICT; any other root makes the header corrupt.
        switch (tagId) {
        case DICT:
          m_nParsingState = HEADER;
          break;
        default:
          throw new DictionaryExceptionWrapper(
                          new DictionaryCorruptedException());
        }
        break;
      // Every list element restarts m_nCurrentListItem at 0, so item attributes fill their array
      // from slot 0. Unknown children leave the state at HEADER, and since SetAttribute only reads
      // header attributes at depth 1, their attributes are ignored.
      case 2:
        switch (tagId) {
        case TAG_TITLE:
          m_nParsingState = TITLE;
          break;
        case TAG_COPYRIGHT:
          m_nParsingState = COPYRIGHT;
          break;
        case TAG_LIST:
          m_nCurrentListItem = 0;
          m_nParsingState = LIST;
          break;
        case TAG_IMAGE_LIST:
          m_nCurrentListItem = 0;
          m_nParsingState = IMAGE_LIST;
          break;
        case TAG_VARIANT_LIST:
          m_nCurrentListItem = 0;
          m_nParsingState = VARIANT_LIST;
          break;
        case TAG_HIDDEN_LIST:
          m_nCurrentListItem = 0;
          m_nParsingState = HIDDEN_LIST;
          break;
        default:
          break;
        }
        break;
      case 3:
        switch (tagId) {
        case TAG_TITLE:
        case TAG_COPYRIGHT:
          throw new DictionaryExceptionWrapper(
                            new DictionaryCorruptedException());
        case TAG_LIST_ITEM:
          // A list item is only expected directly under one of the four list elements; under any
          // other parent the state is left as is and a debug assert fires.
          switch(m_nParsingState) {
          case LIST:
            m_nParsingState = LIST_ITEM;
            break;
          case IMAGE_LIST:
            m_nParsingState = IMAGE_LIST_ITEM;
            break;
          case VARIANT_LIST:
            m_nParsingState = VARIANT_LIST_ITEM;
            break;
          case HIDDEN_LIST:
            m_nParsingState = HIDDEN_LIST_ITEM;
            break;
          default:
            DebugUtils.Assert(false);
            break;
          }
          break;
        }
        break;
      }
    }


    public void EndElement(int tagId)
    {
      // The depth is lowered first, so the switch sees the parent's depth. A depth-2 element
      // closing lands in case 1, a list item closing lands in case 2, and the root closing (depth
      // 0) changes nothing.
      --m_nNestingLevel;
      int nCurrentState;
      switch (m_nNestingLevel) {
      case 1:
        nCurrentState = m_nParsingState;
        m_nParsingState = HEADER;
        switch (nCurrentState) {
        case TITLE:
          DebugUtils.Assert(m_pTitle == null);
          m_pTitle = m_pData;
          m_pData = null;
          break;
        case COPYRIGHT:
          DebugUtils.Assert(m_pCopyright == null);
          m_pCopyright = m_pData;
          m_pData = null;
          break;
        }
        break;
      case 2:
        // Advancing the index after each item sends the next item's attributes to the next slot:
        // three items fill slots 0, 1 and 2.
        switch (m_nParsingState) {
        case LIST_ITEM:
          m_nParsingState = LIST;
          ++m_nCurrentListItem;
          break;
        case IMAGE_LIST_ITEM:
          m_nParsingState = IMAGE_LIST;
          ++m_nCurrentListItem;
          break;
        case VARIANT_LIST_ITEM:
          m_nParsingState = VARIANT_LIST;
          ++m_nCurrentListItem;
          break;
        case HIDDEN_LIST_ITEM:
          m_nParsingState = HIDDEN_LIST;
          ++m_nCurrentListItem;
          break;
        } //switch
        break;
      }
    }


    public void AddData(byte pChunk[], int nOffset, int nLength)
    {
      switch (m_nParsingState) {
      case TITLE:
      case COPYRIGHT: {
        // The buffer grows by copying into a new array, preserving order. Chunks of 4 then 6 bytes
        // give a 10-byte buffer with the second chunk at offset 4.
        int nCurrentOffset = (m_pData == null ? 0 : m_pData.length);
        byte pNewBuf[] = new byte[nCurrentOffset+nLength];

        if (nCurrentOffset != 0)
          System.arraycopy(m_pData, 0, pNewBuf, 0, nCurrentOffset);
        System.arraycopy(pChunk, nOffset, pNewBuf, nCurrentOffset, nLength);
        m_pData = pNewBuf;
      }
      break;
      //no default: ignore the other tags
      };
    }


    public void SetAttribute(int  nAttrId, // attribute ID
                             byte pValue[],// attribute value byte array
                             int  nOffset, // attribute offset
                             int  nLength) // attribute length
    {
      // Root attributes are accepted only at depth 1 in the HEADER state, that is, on the DICT
      // element itself and not on its children.
      if (m_nNestingLevel == 1 && m_nParsingState == HEADER) {
        switch (nAttrId) {
        case SHORT_NAME:
          DebugUtils.Assert(m_szShortName == null);
          try {
            // The short name is decoded as UTF-8, while charset, publisher and language below are
            // decoded as ASCII. An unsupported encoding is turned into an unchecked exception,
            // which the callback is able to throw.
            m_szShortName = new String(pValue, nOffset, nLength, "utf-8");
          } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e.toString());
          }
          break;
        case COPYRIGHT_PRODUCT_ID:
          // The id attributes are single bytes; only the first byte is stored, and a debug assert
          // checks the length.
          DebugUtils.Assert(nLength == 1);
          m_nProductId = pValue[nOffset];
          break;
        case COPYRIGHT_SITE_ID:
          DebugUtils.Assert(nLength == 1);
          m_nSiteId = pValue[nOffset];
          break;
        case BUNDLE_ID:
          DebugUtils.Assert(nLength == 1);
          m_nBundleId = pValue[nOffset];
          break;
        case STRINGS_TABLE_RECORD:
          m_nStrcmpRecord = UShortAttr(pValue, nOffset, nLength);
          break;
        case CHARSET:
          DebugUtils.Assert(m_szCharset == null);
          try {
            m_szCharset = new String(pValue, nOffset, nLength, "ASCII");
          } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e.toString());
          }
          break;
        case SPECIAL_TOPICS_TOC_RECORD:
          m_nSpecialTopicsTOCRecord = UShortAttr(pValue, nOffset,
                                                nLength);
          break;
        case SPECIAL_TOPICS_TOC_OFFSET:
          m_nSpecialTopicsTOCOffset = UShortAttr(pValue, nOffset,
                                                nLength);
          break;
        case PUBLISHER:
          DebugUtils.Assert(m_szPublisher == null);
          try {
            m_szPublisher = new String(pValue, nOffset, nLength,
                                       "ASCII");
          } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e.toString());
          }
          break;
        case LANG:
          DebugUtils.Assert(m_szLanguage == null);
          try {
            m_szLanguage = new String(pValue, nOffset, nLength, "ASCII");
          } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e.toString());
          }
          break;
        case DICT_SPECIALIZED:
          // Any nonzero value marks the dictionary as specialized.
          m_bSpecialized = UShortAttr(pValue, nOffset, nLength) != 0;
          break;
        case VARIANT_STRINGS_TABLE_RECORD:
          // A parsed value replaces the 0xFFFF default set in the constructor.
          m_nVariantStrcmpRecord = UShortAttr(pValue, nOffset, nLength);
          break;
        case STYLESHEET_RECORD:
          m_nStylesheetRecord = UShortAttr(pValue, nOffset,
                                          nLength);
          break;
        case VERSION:
          m_nVersion = UShortAttr(pValue, nOffset, nLength);
          break;
        case RELATED_PRODUCT_ID:
          DebugUtils.Assert(nLength == 1);
          m_nRelatedProductId = pValue[nOffset];
          break;
        case RELATED_SITE_ID:
          DebugUtils.Assert(nLength == 1);
          m_nRelatedSiteId = pValue[nOffset];
          break;
        case CATEGORY_RECORD:
          m_nCategoriesRecord = UShortAttr(pValue, nOffset,
                                           nLength);
          break;
        case CATEGORY_OFFSET:
          m_nCategoriesOffset = UShortAttr(pValue, nOffset,
                                           nLength);
          break;
        case CATEGORY_SEPARATOR:
          DebugUtils.Assert(m_szCategorySeparator == null);
          // The separator bytes are copied into a new array, so later changes to pValue do not
          // affect the stored value.
          m_szCategorySeparator = new byte[nLength];
          System.arraycopy(pValue, nOffset, m_szCategorySeparator, 0,
                           nLength);
          break;
        default:
          // ignore the other attributes
          break;
        }
      }
      else if (m_nNestingLevel == 2 && m_nParsingState == LIST) {
        switch (nAttrId) {
        case COUNT: {
          DebugUtils.Assert(m_pList == null);
          // COUNT fixes the list size at up to 65535 entries.
          TListRecord pList[] = new TListRecord[UShortAttr(pValue, nOffset,
                                                          nLength)];
          // Every slot is pre-filled so that the item attributes can assign fields without
          // checking for null.
          for (int i = pList.length; i != 0; --i)
            pList[i-1] = new TListRecord();
          m_pList = pList;
        }
        break;
        default:
          break;
        }
      }
      else if (2 == m_nNestingLevel && IMAGE_LIST == m_nParsingState) {
        if (COUNT == nAttrId) {
          DebugUtils.Assert(m_pImageList == null);
          // Same sizing and pre-filling as the main list, applied to the image list.
          m_pImageList = new TListRecord[UShortAttr(pValue, nOffset, nLength)];
          for (int i = 0; i < m_pImageList.length; ++i)
            m_pImageList[i] = new TListRecord();
        }
      }
      else if (2 == m_nNestingLevel && HIDDEN_LIST == m_nParsingState) {
        if (COUNT == nAttrId) {
          DebugUtils.Assert(m_pHiddenList == null);
          m_pHiddenList = new TListRecord[UShortAttr(pValue, nOffset, nLength)];
          for (int i = 0; i < m_pHiddenList.length; ++i)
            m_pHiddenList[i] = new TListRecord();
        }
      }
      else if (2 == m_nNestingLevel && VARIANT_LIST == m_nParsingState) {
        if (COUNT == nAttrId) {
          DebugUtils.Assert(m_pVariantList == null);
          m_pVariantList = new TListRecord[UShortAttr(pValue, nOffset, nLength)];
          for (int i = 0; i < m_pVariantList.length; ++i)
            m_pVariantList[i] = new TListRecord();
        }
      }
      else if (m_nNestingLevel == 3 && m_nParsingState == LIST_ITEM) {
        switch (nAttrId) {
        case RECORD:
          m_pList[m_nCurrentListItem].nRecord = UShortAttr(pValue, nOffset, nLength);
          break;
        case PHRASECOUNT:
          m_pList[m_nCurrentListItem].nPhraseCount = UShortAttr(pValue, nOffset, nLength);
          break;
        case LAST_PHRASE:
          // A second LAST_PHRASE on the same main-list item triggers the debug assert before the
          // copy replaces the first.
          DebugUtils.Assert(m_pList[m_nCurrentListItem].szLastPhrase == null);
          m_pList[m_nCurrentListItem].szLastPhrase = new byte[nLength];
          System.arraycopy(pValue, nOffset,
                           m_pList[m_nCurrentListItem].szLastPhrase, 0,
                           nLength);
          break;
        }
      }
      else if (3 == m_nNestingLevel && IMAGE_LIST_ITEM == m_nParsingState) {
        switch (nAttrId) {
        case RECORD:
          m_pImageList[m_nCurrentListItem].nRecord = UShortAttr(pValue, nOffset, nLength);
          break;
        case PHRASECOUNT:
          m_pImageList[m_nCurrentListItem].nPhraseCount = UShortAttr(pValue, nOffset, nLength);
          break;
        case LAST_PHRASE:
          m_pImageList[m_nCurrentListItem].szLastPhrase = new byte[nLength];
          System.arraycopy(pValue, nOffset,
                           m_pImageList[m_nCurrentListItem].szLastPhrase, 0,
                           nLength);
          break;
        }
      }
      else if (3 == m_nNestingLevel && HIDDEN_LIST_ITEM == m_nParsingState) {
        switch (nAttrId) {
        case RECORD:
          m_pHiddenList[m_nCurrentListItem].nRecord = UShortAttr(pValue, nOffset, nLength);
          break;
        case PHRASECOUNT:
          m_pHiddenList[m_nCurrentListItem].nPhraseCount = UShortAttr(pValue, nOffset, nLength);
          break;
        case LAST_PHRASE:
          m_pHiddenList[m_nCurrentListItem].szLastPhrase = new byte[nLength];
          System.arraycopy(pValue, nOffset,
                           m_pHiddenList[m_nCurrentListItem].szLastPhrase, 0,
                           nLength);
          break;
        }
      }
      else if (3 == m_nNestingLevel && VARIANT_LIST_ITEM == m_nParsingState) {
        switch (nAttrId) {
        case RECORD:
          m_pVariantList[m_nCurrentListItem].nRecord = UShortAttr(
                                        pValue, nOffset, nLength);
          break;
        case PHRASECOUNT:
          m_pVariantList[m_nCurrentListItem].nPhraseCount = UShortAttr(
                                        pValue, nOffset, nLength);
          break;
        case LAST_PHRASE:
          m_pVariantList[m_nCurrentListItem].szLastPhrase = new byte[nLength];
          System.arraycopy(pValue, nOffset,
                           m_pVariantList[m_nCurrentListItem].szLastPhrase, 0,
                           nLength);
          break;
        }
      }
    }

  /////////////////////////////// end implementation of IBERDataHandler /////

    /// The state of the parsing process.
    protected byte m_nParsingState;
  /// The depth of the current element tree.
    private int m_nNestingLevel;
    /// Temporary storage for the current chunk of data.
    private byte m_pData[];
    /// The index of the current <list_item> tag in the <list> containing it.
    private int m_nCurrentListItem;
  }

  /// The tag info of every tag, indexed by the tag id.
  static protected final BERParser.TTagInfo tagInfoArr[] = {
    new BERParser.TTagInfo(DICT, BERParser.TTagInfo.ETag),
    new BERParser.TTagInfo(SHORT_NAME, BERParser.TTagInfo.EAttr),
    new BERParser.TTagInfo(TAG_TITLE, BERParser.TTagInfo.ETag),
    new BERParser.TTagInfo(TAG_COPYRIGHT, BERParser.TTagInfo.ETag),
    new BERParser.TTagInfo(COPYRIGHT_PRODUCT_ID, BERParser.TTagInfo.EAttr),
    new BERParser.TTagInfo(COPYRIGHT_SITE_ID, BERParser.TTagInfo.EAttr),
    new BERParser.TTagInfo(BUNDLE_ID, BERParser.TTagInfo.EAttr),
    new BERParser.TTagInfo(TAG_LIST, BERParser.TTagInfo.ETag),
    new BERParser.TTagInfo(COUNT, BERParser.TTagInfo.EAttr),
    new BERParser.TTagInfo(TAG_LIST_ITEM, BERParser.TTagInfo.ETag),
    new BERParser.TTagInfo(RECORD, BERParser.TTagInfo.EAttr),
    new BERParser.TTagInfo(PHRASECOUNT, BERParser.TTagInfo.EAttr),
    new BERParser.TTagInfo(LAST_PHRASE, BERParser.TTagInfo.EAttr),
    new BERParser.TTagInfo(STRINGS_TABLE_RECORD, BERParser.TTagInfo.EAttr),
    new BERParser.TTagInfo(STYLESHEET_RECORD, BERParser.TTagInfo.EAttr),
    new BERParser.TTagInfo(CHARSET, BERParser.TTagInfo.EAttr),
    new BERParser.TTagInfo(SPECIAL_TOPICS_TOC_RECORD, BERParser.TTagInfo.EAttr),
    new BERParser.TTagInfo(SPECIAL_TOPICS_TOC_OFFSET, BERParser.TTagInfo.EAttr),
    new BERParser.TTagInfo(PUBLISHER, BERParser.TTagInfo.EAttr),
    new BERParser.TTagInfo(LANG, BERParser.TTagInfo.EAttr),
    new BERParser.TTagInfo(DICT_SPECIALIZED, BERParser.TTagInfo.EAttr),
    new BERParser.TTagInfo(TAG_IMAGE_LIST, BERParser.TTagInfo.ETag),
    new BERParser.TTagInfo(TAG_VARIANT_LIST, BERParser.TTagInfo.ETag),
    new BERParser.TTagInfo(VARIANT_STRINGS_TABLE_RECORD, BERParser.TTagInfo.EAttr),
    new BERParser.TTagInfo(VERSION, BERParser.TTagInfo.EAttr),
    new BERParser.TTagInfo(RELATED_PRODUCT_ID, BERParser.TTagInfo.EAttr),
    new BERParser.TTagInfo(RELATED_SITE_ID, BERParser.TTagInfo.EAttr),
    new BERParser.TTagInfo(TAG_HIDDEN_LIST, BERParser.TTagInfo.ETag),
    new BERParser.TTagInfo(CATEGORY_RECORD, BERParser.TTagInfo.EAttr),
    new BERParser.TTagInfo(CATEGORY_OFFSET, BERParser.TTagInfo.EAttr),
    new BERParser.TTagInfo(CATEGORY_SEPARATOR, BERParser.TTagInfo.EAttr),
  };


  /** The record information structure for the record list of the v2
   * header.
   */
  static protected class TListRecord
  {
    /// The record number.
    protected int nRecord;
    /// The phrase count of the record.
    protected int nPhraseCount;
    /// The last phrase of the record.
    protected byte[] szLastPhrase;
  };


  /// @name The encapsulated data.
  //@{
  /// The major version of the dictionary; the minor version goes to pnMinor.
  int Version(/*OUT. Might be NULL*/IntRef pnMinor)
  {
    // The version is stored as major * 100 + minor, so 205 yields major 2 and minor 5. A null
    // pnMinor skips the minor part.
    if (pnMinor != null)
      pnMinor.value = m_nVersion % 100;
    return m_nVersion / 100;
  }

  /// The short name of the dictionary.
  String ShortName()
  { return m_szShortName; }
  /// The language of the dictionary.
  String Language()
  { return m_szLanguage; }
  /// The charset of the dictionary.
  String Charset()
  { return m_szCharset; }
  /// The publisher of the dictionary.
  String Publisher()
  { return m_szPublisher; }
  /// The dictionary product id.
  public short ProductId()
  { return (short)(m_nProductId & 0xFF); }
  /// The dictionary site id.
  public short SiteId()
  { return (short)(m_nSiteId & 0xFF); }
  /// The id of the product and site that the dictionary depends on. If no such id exists returns <code>FALSE</code> and leaves <code>siteId</code> and
  /// <code>productId</code> intact.
  public boolean RelatedDictionary(IntRef productId, IntRef siteId)
  {
    // A related product id of 0 means there is no related dictionary; in that case both out
    // parameters are left untouched.
    boolean bResult = m_nRelatedProductId != 0;
    if (bResult) {
      productId.value = m_nRelatedProductId;
      siteId.value = m_nRelatedSiteId;
    }
    return bResult;
  }
  /// Returns the bundle id of the source dictionary.
  public short BundleId()
  {
    // The mask is the same as in ProductId, giving 0 to 255.
    return (short)(m_nBundleId & 0xFF);
  }
  /// The start list records.
  TListRecord[] ListRecords()
  { return m_pList; }
  /// The variant start list records.
  protected TListRecord[] VariantListRecords()
  { return m_pVariantList; }
  /// The image start list records.
  TListRecord[] ImageListRecord()
  { return m_pImageList; }
  /// The hidden start list records.
  TListRecord[] HiddenListRecords()
  { return m_pHiddenList; }
  /// The strings table record number in the strings array.
  int StrcmpRecord()
  { return m_nStrcmpRecord; }
  /// The variant strings table record number.
  protected int VariantStrcmpRecord()
  { return m_nVariantStrcmpRecord; }
  /// The stylesheet record number in the strings array.
  int StylesheetRecord()
  { return m_nStylesheetRecord; }
  /// The dictionary title. implementation-defined encoding.
  byte[] Title()
  { return m_pTitle; }
  /// The dictionary copyright. implementation-defined encoding.
  byte[] Copyright()
  { return m_pCopyright; }
  /** Get the position of the special topics TOC in the source dict text file.
   * @param record OUT. The record number containing the topics TOC
   * @param offset OUT. The offset in the record.
   * @return TRUE if the appropriate element was found.                      */
  boolean SpecialTopicsTOC(/*OUT*/IntRef record, /*OUT*/IntRef offset)
  { boolean bResult = m_nSpecialTopicsTOCRecord < 0xFFFF;
    // Any parsed record below 0xFFFF counts as present. An absent element, or an explicit 0xFFFF,
    // returns false and leaves both out parameters unchanged.
    if (bResult)
    { record.value = m_nSpecialTopicsTOCRecord;
      offset.value = m_nSpecialTopicsTOCOffset;
    }
    return bResult;
  }

  /** Get the position of the categories list in the source dict text file.
   * @param record OUT. The record number containing the categories list
   * @param offset OUT. The offset in the record.
   * @return TRUE if the appropriate element was found.                      */
  boolean ListCategories(/*OUT*/IntRef record, /*OUT*/IntRef offset)
  { boolean bResult = m_nCategoriesRecord < 0xFFFF;
    // The categories position follows the same 0xFFFF rule as the special topics TOC.
    if (bResult)
    { record.value = m_nCategoriesRecord;
      offset.value = m_nCategoriesOffset;
    }
    return bResult;
  }

  /** The category separator, in implementation-defined encoding.
   * <code>NULL</code> if the header has none.                              */
  byte[] CategorySeparator()
  { return m_szCategorySeparator; }

  /// If the dictionary is specialized.
  boolean IsSpecialized()
  { return m_bSpecialized; }
  //@}
}
