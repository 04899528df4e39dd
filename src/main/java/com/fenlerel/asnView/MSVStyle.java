/*
 * A set of style properties plus a mask saying which of them are actually specified. Each property
 * group has one bit in the mask; other fields hold defaults until their bit is set. Empty and
 * BasicStyle give the two starting points: nothing specified, or everything specified. MergeWith
 * fills in only unspecified properties from another style, and Set copies a style whole.
 */
package com.fenlerel.asnView;

public class MSVStyle
{
	/**
	 * Every one of the twenty single-bit flags below, bits 0 to 19, is included here; each is used
	 * once.
	 */
	public static final int EFlgAll = 0xfffff; //2^20-1
	public static final int EFlgMergable = 0x39AD5;  //11 1001 1010 1101 0101
		
	public static final int EFlgIndent		= 0x00001;
	public static final int EFlgMargins		= 0x00002;
	public static final int EFlgAlignment	= 0x00004;
	public static final int EFlgBorder	= 0x00008;
	public static final int EFlgFontSize	= 0x00010;
	public static final int EFlgVerticalAlign	= 0x00020;
	public static final int EFlgFontWeight	= 0x00040;
	public static final int EFlgFontTypeface	= 0x00080;
	public static final int EFlgBorderColor	= 0x00100;
	public static final int EFlgTextColor	= 0x00200;
	public static final int EFlgBackColor	= 0x00400;
	public static final int EFlgFontItalic	= 0x01000;
	public static final int EFlgLineSpacing	= 0x00800;
	public static final int EFlgPadding	= 0x04000;
	public static final int EFlgTextDecoration	= 0x02000;
	public static final int EFlgListStyle	= 0x08000;
	public static final int EFlgFontVariant	= 0x10000;
	/**
	 * Groups the five font bits so that a caller can ask for the whole font at once.
	 */
	public static final int EFlgFont	= EFlgFontItalic |
		EFlgFontSize | EFlgFontTypeface | EFlgFontWeight | EFlgFontVariant;
	public static final int EFlgDirection	= 0x20000;
	public static final int EFlgHeight	= 0x40000;
	public static final int EFlgWidth	= 0x80000;
	
	public static final int ENoBorder = 0;
	public static final int EThinBorder = 1;
	public static final int EMediumBorder = 2;
	public static final int ETickBorder = 3;

	public static final int ELeftToRight	= 0;
	public static final int ERightToLeft	= 1;
	

	public static final int EBidiNormal	= 0;
	public static final int EBidiEmbed	= 1;
	public static final int EBidiOverride	= 2;

	public static final int ESizeSuperSmall	= 0;
	public static final int ESizeSmall		= 1;
	public static final int ESizeNormal		= 2;
	public static final int ESizeLarge		= 3;
	public static final int ESizeXLarge		= 4;
	public static final int ESizeXXLarge	= 5;
	public static final int ESizeSmaller	= 6;
	public static final int ESizeLarger		= 7;
	
	public static final int EBaseline		= 0;
	public static final int ESubscript		= 1;
	public static final int ESuperscript	= 2;
		
	public static final int ETextAlignUndefined = -1;
	public static final int ETextAlignLeft		= 0;
	public static final int ETextAlignRight		= 1;
	public static final int ETextAlignCenter	= 2;

	public static final int ETfNormal		= 0;
	public static final int ETfSymbol		= 1;
	public static final int ETfTrancription	= 2;
	public static final int ETfSymbol2		= 3;
	public static final int ETfSerif		= 4;
	public static final int ETfSansSerif	= 5;
	public static final int ETfCursive		= 6;
	public static final int ETfFantasy		= 7;
	public static final int ETfMonospace	= 8;

	public static final int EVariantNormal		= 0;
	public static final int EVariantSmallCaps	= 1;

	/**
	 * Bit values in fontStyle that can be combined: EBold | EItalic gives 6.
	 */
	public static final int EBold		= 2;
	public static final int EItalic		= 4;

	public static final int ESingleSpacing		= 0;
	public static final int ELineAndAHalf		= 1;
	public static final int EDoubleSpacing		= 2;

	/**
	 * Bit values in textDecoration that can be combined, so underline with line-through is 5.
	 */
	public static final int EUnderline		= 1;
	public static final int EOverline		= 2;
	public static final int ELineThrough	= 4;

	public static final int EDisc			= 0;
	public static final int EDecimal		= 1;

	/**
	 * Bitwise OR of EFlg values for the properties that this style specifies; a field whose bit is
	 * clear holds only a default.
	 */
	public int mask;
	public int verticalAlign;
	
	public int indent;
	public int leftMargin;
	public int rightMargin;
	public int topMargin;
	public int bottomMargin;

	public int leftPadding;
	public int rightPadding;
	public int topPadding;
	public int bottomPadding;

	public int lineSpacing;
	public int textAlign;

	public int fontTypeface;
	public int fontSize;
	public int fontStyle;
	public int fontVariant;
	
	public long textColor;
	/**
	 * Same value that Empty assigns, so the field holds it even before the constructor body runs.
	 */
	public long backColor = 0xffffff;
	
	public long borderColor;
	public int leftBorder;
	public int rightBorder;
	public int topBorder;
	public int bottomBorder;

	public int listStyle;
	public int textDecoration;

	public int direction;
	public int unicodeBidi;

	public int width;
	public int height;

	public MSVStyle( )
	{
		Empty();
	}
	
	public void Empty( )
	{
		// A zero mask means no property counts as specified, so MergeWith can fill in any of them.
		mask					= 0;
		indent					= 0;
		leftMargin				= 0;
		rightMargin				= 0;
		topMargin				= 0;
		bottomMargin			= 0;
		leftPadding				= 0;
		rightPadding			= 0;
		topPadding				= 0;
		bottomPadding			= 0;
		textAlign				= ETextAlignUndefined;
		fontSize				= ESizeNormal;
		fontTypeface			= ETfNormal;
		fontStyle				= 0;
		fontVariant				= EVariantNormal;		
		textColor				= 0;
		backColor 				= 0x00FFFFFF;
		leftBorder				= ENoBorder;
		rightBorder				= ENoBorder;
		topBorder				= ENoBorder;
		bottomBorder			= ENoBorder;
		borderColor				= 0;
		lineSpacing				= ESingleSpacing;
		verticalAlign			= EBaseline;
		textDecoration			= 0; // No underline
		listStyle				= EDisc;
		direction				= ELeftToRight;
		unicodeBidi				= EBidiNormal;
	}
	
	public static MSVStyle BasicStyle( )
	{
		// Every mask bit is set, so merging into this style changes nothing; it works as a
		// complete fallback. It differs from Empty in its mask and in using the small font size.
		MSVStyle basicStyle = new MSVStyle();
		basicStyle.mask					= EFlgAll;
		basicStyle.indent = basicStyle.leftMargin = basicStyle.rightMargin =
			basicStyle.topMargin = basicStyle.bottomMargin =
			basicStyle.leftPadding = basicStyle.rightPadding = basicStyle.topPadding =
			basicStyle.bottomPadding = 0;

		basicStyle.textAlign			= ETextAlignUndefined;
		basicStyle.leftBorder = basicStyle.rightBorder = basicStyle.topBorder =
			basicStyle.bottomBorder = ENoBorder;

		basicStyle.fontSize			= ESizeSmall;
		basicStyle.fontTypeface		= ETfNormal;
		basicStyle.fontStyle		= 0;
		basicStyle.fontVariant		= EVariantNormal;

		basicStyle.textDecoration	= 0; // No underline
		basicStyle.verticalAlign	= EBaseline;
		basicStyle.lineSpacing		= ESingleSpacing;
		basicStyle.listStyle		= EDisc;
		basicStyle.direction		= ELeftToRight;
		basicStyle.unicodeBidi		= EBidiNormal;
		return basicStyle;
	}
	public void MergeWith(MSVStyle style, int mask )
	{
		// A property is copied only if the caller's mask asks for it, this style lacks it and the
		// other style has it, so the first style to set a property keeps it. For example, if this
		// style has a font size and the other has a size and a text colour, merging with EFlgFont
		// | EFlgTextColor copies only the colour.
		if( (mask & EFlgIndent) != 0 && (this.mask & EFlgIndent) == 0 && (style.mask & EFlgIndent) != 0 ) {
			this.indent = style.indent;
			this.mask |= EFlgIndent;
		}			
		if( (mask & EFlgAlignment) != 0 && (this.mask & EFlgAlignment) == 0 && (style.mask & EFlgAlignment) != 0 ) {
			this.textAlign = style.textAlign;
			this.mask |= EFlgAlignment;
		}	
		if( (mask & EFlgFontSize ) != 0 && (this.mask & EFlgFontSize) == 0 && (style.mask & EFlgFontSize) != 0 ) {
			this.fontSize = style.fontSize;
			this.mask |= EFlgFontSize;
		}
		if( (mask & EFlgFontVariant) != 0 && (this.mask & EFlgFontVariant) == 0 && (style.mask & EFlgFontVariant) != 0 ) {
			this.fontVariant = style.fontVariant;
			this.mask |= EFlgFontVariant;
		}
		if( (mask & EFlgFontWeight) != 0 && (this.mask & EFlgFontWeight) == 0 && (style.mask & EFlgFontWeight) != 0 ) {
			// Weight and italic share fontStyle, so only their own bit is replaced. An italic
			// style that merges a bold one ends up as EItalic | EBold.
			this.fontStyle &= ~EBold;
			this.fontStyle |= (style.fontStyle & EBold);
			this.mask |= EFlgFontWeight;
		}
		if( (mask & EFlgFontItalic) != 0 && (this.mask & EFlgFontItalic) == 0 && (style.mask & EFlgFontItalic) != 0 ) {
			this.fontStyle &= ~EItalic;
			this.fontStyle |= (style.fontStyle & EItalic);
			this.mask |= EFlgFontItalic;
		}
		if( (mask & EFlgFontTypeface) != 0 && (this.mask & EFlgFontTypeface) == 0 && (style.mask & EFlgFontTypeface) != 0 ) {
			this.fontTypeface = style.fontTypeface;
			this.mask |= EFlgFontTypeface;
		}
		if( (mask & EFlgTextColor) != 0 && (this.mask & EFlgTextColor) == 0 && (style.mask & EFlgTextColor) != 0 ) {
			this.textColor = style.textColor;
			this.mask |= EFlgTextColor;
		}		
		if( (mask & EFlgLineSpacing) != 0 && (this.mask & EFlgLineSpacing) == 0 && (style.mask & EFlgLineSpacing) != 0 ) {
			this.lineSpacing = style.lineSpacing;
			this.mask |= EFlgLineSpacing;
		}
		if( (mask & EFlgTextDecoration) != 0 && (this.mask & EFlgTextDecoration) == 0 && (style.mask & EFlgTextDecoration) != 0 ) {
			this.textDecoration = style.textDecoration;
			this.mask |= EFlgTextDecoration;
		}
		if( (mask & EFlgDirection) != 0 && (this.mask & EFlgDirection) == 0 && (style.mask & EFlgDirection) != 0 ) {
			this.direction = style.direction;
			this.mask |= EFlgDirection;
		}
		if( (mask & EFlgListStyle) != 0 && (this.mask & EFlgListStyle) == 0 && (style.mask & EFlgListStyle) != 0 ) {
			this.listStyle = style.listStyle;
			this.mask |= EFlgListStyle;
		}
	}

	public void Set(MSVStyle style)
	{
		// Copies every field, mask included, whether or not its bit is set, so the result matches
		// the source exactly.
		this.fontSize = style.fontSize;
		this.verticalAlign	= style.verticalAlign;
		this.textDecoration = style.textDecoration;
		this.fontStyle = style.fontStyle;
		this.fontTypeface = style.fontTypeface;
		this.fontVariant = style.fontVariant;
		this.textColor = style.textColor;
		this.backColor = style.backColor;
		this.indent = style.indent;
		this.leftMargin = style.leftMargin;
		this.rightMargin = style.rightMargin;
		this.topMargin = style.topMargin;
		this.bottomMargin = style.bottomMargin;
		this.leftPadding = style.leftPadding;
		this.rightPadding = style.rightPadding;
		this.topPadding = style.topPadding;
		this.bottomPadding = style.bottomPadding;
		this.lineSpacing = style.lineSpacing;
		this.textAlign = style.textAlign;
		this.leftBorder = style.leftBorder;
		this.rightBorder = style.rightBorder;
		this.topBorder = style.topBorder;
		this.bottomBorder = style.bottomBorder;
		this.borderColor = style.borderColor;
		this.listStyle = style.listStyle;
		this.direction = style.direction;
		this.unicodeBidi = style.unicodeBidi;
		this.height = style.height;
		this.width = style.width;		
		this.mask = style.mask;
	}
}
