/*
 * Acts as the BER parser's handler and grows a node tree in parse order. _current is the open
 * element: StartElement descends into a new child, EndElement climbs back, and attribute and data
 * events land on whatever is open at that moment. The first element becomes the root that
 * Document() returns, and extra ends leave the root open. Styles come from the sheet when an
 * element opens and again when its class arrives, so the class style is set last.
 */
package com.fenlerel.msdict.MSVDocumentFactory;

import com.fenlerel.asnView.BERParser;
import com.fenlerel.asnView.IBERDataHandler;
import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVStyle;
import com.fenlerel.asnView.MSVStyleSheet;

/**
 * Builds an MSVDocumentNode tree from a BER document. AppTagInfo maps the BER tags to node types
 * and attributes, so StartElement, EndElement and SetAttribute take node types and attribute ids.
 * A node is styled from the sheet by its element name, and by "element.class" once its class is
 * set. Data becomes text, except inside an image, where it is the image's source.
 */
public class MsvDocumentFactory implements IBERDataHandler {
	/**
	 * Indexed by BER application tag id. Each entry says whether the tag opens a node of the given
	 * type or carries an attribute value. Slots that are not filled stay null, and AppTagInfo
	 * passes that null on.
	 */
	static final BERParser.TTagInfo[] TAGS = new BERParser.TTagInfo[16];
	static {
		TAGS[BERParser.MSV_TAG_ID_STYLE] = new BERParser.TTagInfo(MSVDocumentNode.EAttrClass, BERParser.TTagInfo.EAttr);
		TAGS[BERParser.MSV_TAG_ID_BODY] = new BERParser.TTagInfo(MSVDocumentNode.EBody, BERParser.TTagInfo.ETag);
		TAGS[BERParser.MSV_TAG_ID_PARAGRAPH] = new BERParser.TTagInfo(MSVDocumentNode.EParagraph, BERParser.TTagInfo.ETag);
		TAGS[BERParser.MSV_TAG_ID_SPAN] = new BERParser.TTagInfo(MSVDocumentNode.EInlineFormat, BERParser.TTagInfo.ETag);
		TAGS[BERParser.MSV_TAG_ID_ANCHOR] = new BERParser.TTagInfo(MSVDocumentNode.EAnchor, BERParser.TTagInfo.ETag);
		TAGS[BERParser.MSV_TAG_ID_TABLE] = new BERParser.TTagInfo(MSVDocumentNode.ETable, BERParser.TTagInfo.ETag);
		TAGS[BERParser.MSV_TAG_ID_TABLE_ROW] = new BERParser.TTagInfo(MSVDocumentNode.ETableRow, BERParser.TTagInfo.ETag);
		TAGS[BERParser.MSV_TAG_ID_TABLE_CELL] = new BERParser.TTagInfo(MSVDocumentNode.ETableCell, BERParser.TTagInfo.ETag);
		TAGS[BERParser.MSV_TAG_ID_LIST] = new BERParser.TTagInfo(MSVDocumentNode.EList, BERParser.TTagInfo.ETag);
		TAGS[BERParser.MSV_TAG_ID_LIST_ITEM] = new BERParser.TTagInfo(MSVDocumentNode.EListItem, BERParser.TTagInfo.ETag);
		TAGS[BERParser.MSV_TAG_ID_LINE_BREAK] = new BERParser.TTagInfo(MSVDocumentNode.ELineBreak, BERParser.TTagInfo.ETag);
		TAGS[BERParser.MSV_TAG_ID_HREF] = new BERParser.TTagInfo(MSVDocumentNode.EAttrHref, BERParser.TTagInfo.EAttr);
		TAGS[BERParser.MSV_TAG_ID_NAME] = new BERParser.TTagInfo(MSVDocumentNode.EAttrName, BERParser.TTagInfo.EAttr);
		TAGS[BERParser.MSV_TAG_ID_DIV] = new BERParser.TTagInfo(MSVDocumentNode.EDiv, BERParser.TTagInfo.ETag);
		TAGS[BERParser.MSV_TAG_ID_IMAGE] = new BERParser.TTagInfo(MSVDocumentNode.EImage, BERParser.TTagInfo.ETag);
		TAGS[BERParser.MSV_TAG_ID_LANGUAGE] = new BERParser.TTagInfo(MSVDocumentNode.EAttrLanguage, BERParser.TTagInfo.EAttr);
	}

	/**
	 * _root is set by the first StartElement and never replaced. _current starts as null, which
	 * marks that no element has been opened yet.
	 */
	MSVStyleSheet _styleSheet;
	IMSVCharsetConverter _charsetConverter;
	MSVDocumentNode _root;
	MSVDocumentNode _current;

	public MsvDocumentFactory(MSVStyleSheet styleSheet, IMSVCharsetConverter charsetConverter) {
		_styleSheet = styleSheet;
		_charsetConverter = charsetConverter;
	}

	public MSVDocumentNode Document() {
		return _root;
	}

	/**
	 * Ids of 16 or more get null, as do the unfilled slots, so only the listed tags are
	 * recognised.
	 */
	public BERParser.TTagInfo AppTagInfo(int tagId) {
		return tagId < TAGS.length ? TAGS[tagId] : null;
	}

	/**
	 * The first element becomes the root whatever its type. Every later one is added under the
	 * open element and becomes the open one. The element-name style is applied at once, so a class
	 * style set later in SetAttribute comes after it.
	 */
	public void StartElement(int type) {
		if (_current == null) {
			_root = MSVDocumentNode.Create(type);
			_current = _root;
		} else
			_current = _current.AppendChild(type);
		applyStyle(_current.GetElementName());
	}

	/**
	 * The type is not checked against the open node, so any end closes the current element. The
	 * root's parent is null, so extra ends leave the root open and the tree is kept.
	 */
	public void EndElement(int type) {
		if (_current != null && _current.Parent() != null)
			_current = _current.Parent();
	}

	/**
	 * An attribute that arrives before any element has nowhere to go and is dropped.
	 */
	public void SetAttribute(int attribute, byte[] data, int pos, int len) {
		if (_current == null)
			return;
		String value = _charsetConverter.convert(data, pos, len);
		_current.SetAttribute(attribute, value);
		// For example, a node whose element name is p with class "Note" looks up "p.note" after it
		// was already styled by "p". If the sheet has no such entry, the element style stays.
		if (attribute == MSVDocumentNode.EAttrClass)
			applyStyle(_current.GetElementName() + "." + value);
	}

	public void AddData(byte[] data, int pos, int len) {
		AddData(_charsetConverter.convert(data, pos, len));
	}

	/**
	 * Text that arrives before any element opens an implicit body as the root, so Document() is
	 * non-null for input that holds only data.
	 */
	public void AddData(String text) {
		if (_current == null)
			StartElement(MSVDocumentNode.EBody);
		// Inside an image, data pieces are joined into its source, so "pic" then ".png" give
		// "pic.png". Otherwise consecutive data events merge into one text node, and a new text
		// node starts only after a non-text child.
		if (_current.Type() == MSVDocumentNode.EImage) {
			String source = _current.Attribute(MSVDocumentNode.EAttrSrc);
			_current.SetAttribute(MSVDocumentNode.EAttrSrc, source == null ? text : source + text);
		} else if (_current.LastChild() != null && _current.LastChild().Type() == MSVDocumentNode.EText)
			_current.LastChild().AppendText(text);
		else
			_current.AppendChild(MSVDocumentNode.EText).SetText(text);
	}

	/**
	 * Names are lower-cased before the lookup, so the sheet must use lower-case keys. A name with
	 * no style leaves the node's current style unchanged.
	 */
	void applyStyle(String name) {
		if (name == null)
			return;
		MSVStyle style = _styleSheet.Style(name.toLowerCase());
		if (style != null)
			_current.SetStyle(style);
	}
}
