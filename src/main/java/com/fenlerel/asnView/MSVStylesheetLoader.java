/*
 * Receives callbacks from a BER parser and builds an MSVStyleSheet from them. A STYLESHEET element
 * clears the target sheet. Each STYLE element resets the working style and name, its attribute
 * tags fill style fields and mask bits through SetAttribute, and its end stores the style under
 * its lowercased name. AppTagInfo tells the parser which tag ids are elements and which are
 * attributes, using a table indexed by id minus 64.
 */
package com.fenlerel.asnView;

import com.fenlerel.debug.DebugUtils;

public class MSVStylesheetLoader implements IBERDataHandler {

    /**
     * No stylesheet tag carries character data, so every call here raises MSVErrorException with
     * code 2.
     */
    @Override
    public void AddData(byte[] szData,int pos,int len)
    {
        DebugUtils.Assert(false);
        throw new MSVErrorException(2);
    }

    /**
     * Called once per attribute inside a style element, with the raw value in szData from pos for
     * len bytes. Most tags assign their field, so a repeated tag keeps its last value;
     * FONT_DECORATION ORs into textDecoration instead, so repeated decorations add up.
     */
    @Override
    public void SetAttribute(int tag, byte[] szData,int pos,int len)
    {
        // Each attribute also sets its bit in mask to record which properties the style defines.
        // Some groups share one bit: the four margins, the four borders and the four paddings.
        switch (tag)
        {
            case MSVSS_TAG_ID_FONT_TYPEFACE:
                m_style.mask |= MSVStyle.EFlgFontTypeface;
                // Multi-byte numeric values go through LoadUInt, which accepts at most four bytes.
                m_style.fontTypeface = LoadUInt(szData,pos,len);
                break;
            case MSVSS_TAG_ID_FONT_SIZE:
                m_style.mask |= MSVStyle.EFlgFontSize;
                // One-byte values are read as a signed Java byte, so a stored 200 arrives as -56;
                // the same applies to the borders, alignment and print position below.
                DebugUtils.Assert(1 == len);
                m_style.fontSize = szData[pos];
                break;
            case MSVSS_TAG_ID_FONT_WEIGHT:
                m_style.mask |= MSVStyle.EFlgFontWeight;
                // Only the bold bit of fontStyle is changed. A value of EBold sets it and any other
                // value clears it.
                if (LoadUInt(szData,pos,len) == MSVStyle.EBold)
                    m_style.fontStyle |= MSVStyle.EBold;
                else
                    m_style.fontStyle &= ~MSVStyle.EBold;
                break;
            case MSVSS_TAG_ID_FONT_DECORATION:
                m_style.mask |= MSVStyle.EFlgTextDecoration;
                // Because this ORs, bits set earlier by FONT_ALL_STYLES or another decoration tag
                // are never cleared here.
                m_style.textDecoration |= LoadUInt(szData,pos,len);
                break;
            case MSVSS_TAG_ID_TEXT_COLOR:
                m_style.mask |= MSVStyle.EFlgTextColor;
                m_style.textColor = LoadColor(szData,pos,len);
                break;
            case MSVSS_TAG_ID_RIGHT_MARGIN:
                m_style.mask |= MSVStyle.EFlgMargins;
                m_style.rightMargin = LoadUInt(szData, pos, len);
                break;
            case MSVSS_TAG_ID_LEFT_MARGIN:
                m_style.mask |= MSVStyle.EFlgMargins;
                m_style.leftMargin = LoadUInt(szData,pos,len);
                break;
            case MSVSS_TAG_ID_TOP_MARGIN:
                m_style.mask |= MSVStyle.EFlgMargins;
                m_style.topMargin = LoadUInt(szData,pos,len);
                break;
            case MSVSS_TAG_ID_BOTTOM_MARGIN:
                m_style.mask |= MSVStyle.EFlgMargins;
                m_style.bottomMargin = LoadUInt(szData,pos,len);
                break;
            // The name is kept aside rather than in m_style and is only used when the style
            // element closes.
            case MSVSS_TAG_ID_STYLE_NAME:
            {
                try{
                    // Any exception from decoding is swallowed, leaving m_szStyleName unchanged;
                    // after StartElement that is null, which makes EndElement raise error code 1.
                    m_szStyleName= new String(szData,pos,len,"UTF-8");
                }catch(Exception er)
                {}

            }break;
            case MSVSS_TAG_ID_FONT_ALL_STYLES:
                // fontStyle is replaced outright, so a WEIGHT or ITALIC tag after this one
                // overrides its own bit, and one before it is lost.
                m_style.mask |= MSVStyle.EFlgFontWeight | MSVStyle.EFlgFontItalic | MSVStyle.EFlgTextDecoration;
                // Worked example: a value of 5 first sets fontStyle to 5; bit 0 is set, so
                // EUnderline is added to textDecoration and fontStyle becomes 4.
                m_style.fontStyle = LoadUInt(szData, pos, len);
                // the underline bit is kept as a text decoration, not a font style
                if ((m_style.fontStyle& 1)!=0){
                    m_style.textDecoration |= MSVStyle.EUnderline;
                    m_style.fontStyle&=~1;
                }
                break;
            case MSVSS_TAG_ID_LEFT_BORDER:
                m_style.mask |= MSVStyle.EFlgBorder;
                DebugUtils.Assert(1 == len);
                // Borders are stored as a single byte per side; all four sides share the
                // EFlgBorder mask bit, so the mask can't show which sides were given.
                m_style.leftBorder = szData[pos];
                break;
            case MSVSS_TAG_ID_RIGHT_BORDER:
                m_style.mask |= MSVStyle.EFlgBorder;
                DebugUtils.Assert(1 == len);
                m_style.rightBorder = szData[pos];
                break;
            case MSVSS_TAG_ID_BOTTOM_BORDER:
                m_style.mask |= MSVStyle.EFlgBorder;
                DebugUtils.Assert(1 == len);
                m_style.bottomBorder = szData[pos];
                break;
            case MSVSS_TAG_ID_TOP_BORDER:
                m_style.mask |= MSVStyle.EFlgBorder;
                DebugUtils.Assert(1 == len);
                m_style.topBorder = szData[pos];
                break;
            case MSVSS_TAG_ID_BORDER_COLOR:
                m_style.mask |= MSVStyle.EFlgBorderColor;
                // Colours are taken as LoadUInt's big-endian integer with no further conversion.
                m_style.borderColor = LoadColor(szData,pos,len);
                break;
            case MSVSS_TAG_ID_BACK_COLOR:
                m_style.mask |= MSVStyle.EFlgBackColor;
                m_style.backColor = LoadColor(szData,pos,len);
                break;
            case MSVSS_TAG_ID_TOP_PADDING:
                m_style.mask |= MSVStyle.EFlgPadding;
                m_style.topPadding = LoadUInt(szData,pos,len);
                break;
            case MSVSS_TAG_ID_LEFT_PADDING:
                m_style.mask |= MSVStyle.EFlgPadding;
                m_style.leftPadding = LoadUInt(szData,pos,len);
                break;
            case MSVSS_TAG_ID_RIGHT_PADDING:
                m_style.mask |= MSVStyle.EFlgPadding;
                m_style.rightPadding = LoadUInt(szData,pos,len);
                break;
            case MSVSS_TAG_ID_BOTTOM_PADDING:
                m_style.mask |= MSVStyle.EFlgPadding;
                m_style.bottomPadding = LoadUInt(szData,pos,len);
                break;
            case MSVSS_TAG_ID_ALIGNMENT:
                m_style.mask |= MSVStyle.EFlgAlignment;
                DebugUtils.Assert(1 == len);
                // Alignment is a single byte copied straight into textAlign.
                m_style.textAlign = szData[pos];
                break;
            case MSVSS_TAG_ID_TEXT_INDENT:
                m_style.mask |= MSVStyle.EFlgIndent;
                m_style.indent=LoadUInt(szData,pos,len);
                break;
            case MSVSS_TAG_ID_PRINT_POS:
                m_style.mask |= MSVStyle.EFlgVerticalAlign;
                DebugUtils.Assert(1 == len);
                // The print position tag is stored as the vertical alignment.
                m_style.verticalAlign = szData[pos];
                break;
            case MSVSS_TAG_ID_FONT_VARIANT:
                m_style.mask |= MSVStyle.EFlgFontVariant;
                m_style.fontVariant=LoadUInt(szData,pos,len);
                break;
            case MSVSS_TAG_ID_FONT_ITALIC:
                m_style.mask |= MSVStyle.EFlgFontItalic;
                // Mirrors FONT_WEIGHT for the italic bit: the exact value EItalic sets it and
                // anything else clears it.
                if (LoadUInt(szData,pos,len)==MSVStyle.EItalic)
                    m_style.fontStyle |= MSVStyle.EItalic;
                else
                    m_style.fontStyle &= ~MSVStyle.EItalic;
                break;
            case MSVSS_TAG_ID_LIST_STYLE:
                m_style.mask |= MSVStyle.EFlgListStyle;
                m_style.listStyle=LoadUInt(szData,pos,len);
                break;
            case MSVSS_TAG_ID_LINE_SPACING:
                m_style.mask |= MSVStyle.EFlgLineSpacing;
                m_style.lineSpacing=LoadUInt(szData,pos,len);
                break;
            case MSVSS_TAG_ID_HEIGHT:
                m_style.mask |= MSVStyle.EFlgHeight;
                m_style.height = LoadUInt(szData, pos, len);
                break;
            case MSVSS_TAG_ID_WIDTH:
                m_style.mask |= MSVStyle.EFlgWidth;
                m_style.width = LoadUInt(szData, pos, len);
                break;
            // Ids not handled above, including the two element ids, only trip the debug assertion
            // and leave the style unchanged.
            default:
                DebugUtils.Assert(false);
        }
    }

    // reads up to 4 bytes as a big-endian unsigned value
    int LoadUInt(byte[] szData,int pos,int len)
    {
        DebugUtils.Assert(len<=4);
        // Worked example: bytes 0x01 0x2C give 1 after the first pass and (1 << 8) | 0x2C = 300
        // after the second. A length of 0 returns 0, and four bytes with the top bit set give a
        // negative int.
        int ret=0;
        while (len>0)
        {
            ret<<=8;
            // Masking with 0xFF stops the signed byte from sign-extending; without it 0x80 would
            // OR in 0xFFFFFF80 and corrupt the higher bytes.
            ret|=szData[pos]&0xFF;
            pos++;
            len--;
        }
        return ret;
    };

    /**
     * Kept separate from LoadUInt so colour decoding can change in one place; today it is the same
     * big-endian read.
     */
    int LoadColor(byte[] szData,int pos,int len)
    {
        return LoadUInt(szData,pos,len);
    };

    @Override
    public void StartElement(int nID)
    {
        // Opening a stylesheet drops every style already in the target sheet, so loading replaces
        // its contents rather than merging into them.
        if (MSVSS_TAG_ID_STYLESHEET == nID)
        {
            m_pStylesheet.Reset();
        }
        else if (MSVSS_TAG_ID_STYLE == nID)
        {
            // Clearing both the working style and the name stops values and the name of the
            // previous style from carrying over; a style with no STYLE_NAME then fails in
            // EndElement.
            m_style.Empty();
            m_szStyleName = null;
        }
        else
        {
            // Any other element id raises MSVErrorException with code 2.
            DebugUtils.Assert(false);
            throw new MSVErrorException(2);
        }
    }

    @Override
    public void EndElement(int nID)
    {
        if (MSVSS_TAG_ID_STYLE == nID)
        {
            // The name is lowercased here, and Style matches names exactly with equals, so lookups
            // must use the lowercase form to find the style.
            if (m_szStyleName == null || !m_pStylesheet.InsertStyle(m_szStyleName.toLowerCase(), m_style))
            {
                throw new MSVErrorException(1);
            }
            // The sheet now holds a reference to m_style, so a fresh object is needed; reusing it
            // would let the next style's Empty and SetAttribute calls change the style already
            // stored.
            m_style = new MSVStyle();
        }
        else
        {
            // Closing the stylesheet itself needs no work, since every style was stored when its
            // own element closed.
            DebugUtils.Assert(MSVSS_TAG_ID_STYLESHEET == nID);
        }
    }

    /**
     * Looks up the entry by subtracting the base id 64, so TEXT_COLOR at 75 maps to index 11. Ids
     * outside 64..95 return null after the debug assertion.
     */
    @Override
    public BERParser.TTagInfo AppTagInfo(int nTagId)
    {

        BERParser.TTagInfo pTagInfo = null;
        if ((nTagId < MSVSS_TAG_ID_STYLESHEET) || (nTagId > MSVSS_TAG_ID_WIDTH))
        {
            DebugUtils.Assert(false);
        }
        else
        {
            int nNewId = nTagId - MSVSS_TAG_ID_STYLESHEET;
            // Checks that the table order matches the id constants; adding or moving a tag means
            // keeping both in step, or lookups return the wrong kind.
            DebugUtils.Assert(STYLESHEET_TAGS[nNewId].id == nTagId);
            pTagInfo = STYLESHEET_TAGS[nNewId];
        }
        return pTagInfo;
    }


    /**
     * Ids run without gaps from 64 up to WIDTH at 95. AppTagInfo relies on that and on WIDTH being
     * the highest id for its range check.
     */
    public static final int MSVSS_TAG_ID_STYLESHEET = 64;

    public static final int MSVSS_TAG_ID_STYLE = (MSVSS_TAG_ID_STYLESHEET + 1);

    public static final int MSVSS_TAG_ID_TEXT_INDENT = (MSVSS_TAG_ID_STYLESHEET + 2);

    public static final int MSVSS_TAG_ID_ALIGNMENT = (MSVSS_TAG_ID_STYLESHEET + 3);

    public static final int MSVSS_TAG_ID_LEFT_BORDER = (MSVSS_TAG_ID_STYLESHEET + 4);

    public static final int MSVSS_TAG_ID_RIGHT_BORDER = (MSVSS_TAG_ID_STYLESHEET + 5);

    public static final int MSVSS_TAG_ID_TOP_BORDER = (MSVSS_TAG_ID_STYLESHEET + 6);

    public static final int MSVSS_TAG_ID_BOTTOM_BORDER = (MSVSS_TAG_ID_STYLESHEET + 7);

    public static final int MSVSS_TAG_ID_FONT_SIZE = (MSVSS_TAG_ID_STYLESHEET + 8);

    public static final int MSVSS_TAG_ID_PRINT_POS = (MSVSS_TAG_ID_STYLESHEET + 9);

    public static final int MSVSS_TAG_ID_BORDER_COLOR = (MSVSS_TAG_ID_STYLESHEET + 10);

    public static final int MSVSS_TAG_ID_TEXT_COLOR = (MSVSS_TAG_ID_STYLESHEET + 11);

    public static final int MSVSS_TAG_ID_BACK_COLOR =              (MSVSS_TAG_ID_STYLESHEET + 12);

    public static final int MSVSS_TAG_ID_STYLE_NAME =            (MSVSS_TAG_ID_STYLESHEET + 13);

    public static final int MSVSS_TAG_ID_TOP_PADDING =          (MSVSS_TAG_ID_STYLESHEET + 14);

    public static final int MSVSS_TAG_ID_LEFT_PADDING =          (MSVSS_TAG_ID_STYLESHEET + 15);

    public static final int MSVSS_TAG_ID_RIGHT_PADDING =          (MSVSS_TAG_ID_STYLESHEET + 16);

    public static final int MSVSS_TAG_ID_BOTTOM_PADDING =          (MSVSS_TAG_ID_STYLESHEET + 17);

    public static final int MSVSS_TAG_ID_FONT_ALL_STYLES =         (MSVSS_TAG_ID_STYLESHEET + 18);

    public static final int MSVSS_TAG_ID_LINE_SPACING =            (MSVSS_TAG_ID_STYLESHEET + 19);

    public static final int MSVSS_TAG_ID_FONT_WEIGHT =            (MSVSS_TAG_ID_STYLESHEET + 20);

    public static final int MSVSS_TAG_ID_FONT_ITALIC =            (MSVSS_TAG_ID_STYLESHEET + 21);

    public static final int MSVSS_TAG_ID_FONT_DECORATION =         (MSVSS_TAG_ID_STYLESHEET + 22);

    public static final int MSVSS_TAG_ID_TOP_MARGIN =            (MSVSS_TAG_ID_STYLESHEET + 23);

    public static final int MSVSS_TAG_ID_LEFT_MARGIN =           (MSVSS_TAG_ID_STYLESHEET + 24);

    public static final int MSVSS_TAG_ID_RIGHT_MARGIN =          (MSVSS_TAG_ID_STYLESHEET + 25);

    public static final int MSVSS_TAG_ID_BOTTOM_MARGIN =          (MSVSS_TAG_ID_STYLESHEET + 26);

    public static final int MSVSS_TAG_ID_LIST_STYLE = (MSVSS_TAG_ID_STYLESHEET+27);

    public static final int MSVSS_TAG_ID_FONT_TYPEFACE = (MSVSS_TAG_ID_STYLESHEET + 28);

    public static final int MSVSS_TAG_ID_FONT_VARIANT = (MSVSS_TAG_ID_STYLESHEET + 29);

    public static final int MSVSS_TAG_ID_HEIGHT = MSVSS_TAG_ID_STYLESHEET + 30;

    public static final int MSVSS_TAG_ID_WIDTH = MSVSS_TAG_ID_STYLESHEET + 31;

    /**
     * One entry per id, in id order. The two element tags are ETag and all the others EAttr.
     */
    static final BERParser.TTagInfo[] STYLESHEET_TAGS =
            {
                    new BERParser.TTagInfo(MSVSS_TAG_ID_STYLESHEET,BERParser.TTagInfo.ETag),
                    new BERParser.TTagInfo(MSVSS_TAG_ID_STYLE,BERParser.TTagInfo.ETag),

                    new BERParser.TTagInfo(MSVSS_TAG_ID_TEXT_INDENT,BERParser.TTagInfo.EAttr),
                    new BERParser.TTagInfo(MSVSS_TAG_ID_ALIGNMENT,BERParser.TTagInfo.EAttr),
                    new BERParser.TTagInfo(MSVSS_TAG_ID_LEFT_BORDER,BERParser.TTagInfo.EAttr),
                    new BERParser.TTagInfo(MSVSS_TAG_ID_RIGHT_BORDER,BERParser.TTagInfo.EAttr),
                    new BERParser.TTagInfo(MSVSS_TAG_ID_TOP_BORDER,BERParser.TTagInfo.EAttr),
                    new BERParser.TTagInfo(MSVSS_TAG_ID_BOTTOM_BORDER,BERParser.TTagInfo.EAttr),
                    new BERParser.TTagInfo(MSVSS_TAG_ID_FONT_SIZE,BERParser.TTagInfo.EAttr),
                    new BERParser.TTagInfo(MSVSS_TAG_ID_PRINT_POS,BERParser.TTagInfo.EAttr),
                    new BERParser.TTagInfo(MSVSS_TAG_ID_BORDER_COLOR,BERParser.TTagInfo.EAttr),
                    new BERParser.TTagInfo(MSVSS_TAG_ID_TEXT_COLOR,BERParser.TTagInfo.EAttr),
                    new BERParser.TTagInfo(MSVSS_TAG_ID_BACK_COLOR,BERParser.TTagInfo.EAttr),

                    new BERParser.TTagInfo(MSVSS_TAG_ID_STYLE_NAME,BERParser.TTagInfo.EAttr),
                    new BERParser.TTagInfo(MSVSS_TAG_ID_TOP_PADDING,BERParser.TTagInfo.EAttr),
                    new BERParser.TTagInfo(MSVSS_TAG_ID_LEFT_PADDING,BERParser.TTagInfo.EAttr),
                    new BERParser.TTagInfo(MSVSS_TAG_ID_RIGHT_PADDING,BERParser.TTagInfo.EAttr),
                    new BERParser.TTagInfo(MSVSS_TAG_ID_BOTTOM_PADDING,BERParser.TTagInfo.EAttr),
                    new BERParser.TTagInfo(MSVSS_TAG_ID_FONT_ALL_STYLES,BERParser.TTagInfo.EAttr),
                    new BERParser.TTagInfo(MSVSS_TAG_ID_LINE_SPACING,BERParser.TTagInfo.EAttr),
                    new BERParser.TTagInfo(MSVSS_TAG_ID_FONT_WEIGHT,BERParser.TTagInfo.EAttr),
                    new BERParser.TTagInfo(MSVSS_TAG_ID_FONT_ITALIC,BERParser.TTagInfo.EAttr),

                    new BERParser.TTagInfo(MSVSS_TAG_ID_FONT_DECORATION,BERParser.TTagInfo.EAttr),
                    new BERParser.TTagInfo(MSVSS_TAG_ID_TOP_MARGIN,BERParser.TTagInfo.EAttr),
                    new BERParser.TTagInfo(MSVSS_TAG_ID_LEFT_MARGIN,BERParser.TTagInfo.EAttr),
                    new BERParser.TTagInfo(MSVSS_TAG_ID_RIGHT_MARGIN,BERParser.TTagInfo.EAttr),
                    new BERParser.TTagInfo(MSVSS_TAG_ID_BOTTOM_MARGIN,BERParser.TTagInfo.EAttr),
                    new BERParser.TTagInfo(MSVSS_TAG_ID_LIST_STYLE,BERParser.TTagInfo.EAttr),

                    new BERParser.TTagInfo(MSVSS_TAG_ID_FONT_TYPEFACE,BERParser.TTagInfo.EAttr),
                    new BERParser.TTagInfo(MSVSS_TAG_ID_FONT_VARIANT,BERParser.TTagInfo.EAttr),
                    new BERParser.TTagInfo(MSVSS_TAG_ID_HEIGHT,BERParser.TTagInfo.EAttr),
                    new BERParser.TTagInfo(MSVSS_TAG_ID_WIDTH,BERParser.TTagInfo.EAttr),
            };

    /**
     * The loader writes into the given sheet rather than a copy. m_style is created here so the
     * first style element has an object to fill.
     */
    public MSVStylesheetLoader(MSVStyleSheet pStylesheet)
    {
        m_style=new MSVStyle();
        m_pStylesheet = pStylesheet;
    }

    /**
     * Target sheet, cleared on STYLESHEET and filled on each closing STYLE.
     */
    MSVStyleSheet m_pStylesheet;

    /**
     * Name of the style being built; null until a STYLE_NAME attribute arrives.
     */
    String m_szStyleName;

    /**
     * Style being built; replaced with a new object after each one is stored.
     */
    MSVStyle m_style;
};
