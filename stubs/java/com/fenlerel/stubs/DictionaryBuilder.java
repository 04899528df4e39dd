/*
 * Stand-in for the dictionary maker's tools: the dictionaries come from the maker's servers,
 * which can't be had here, so this small builder writes sample dictionary files in the format
 * that DictionaryV2 reads from the readable sources in stubs/dictionaries/*.xml: a PDB file (a
 * 78-byte header, then the offsets of its records, all numbers big-endian) whose record 0 is the
 * BER header that DictV2Header parses, followed by the comparator, stylesheet, phrase list,
 * article and image records it names. Phrases are sorted with the project's own StrComparatorV2.
 *
 * Run: mvn -q test-compile exec:java \
 *        -Dexec.mainClass=com.fenlerel.stubs.DictionaryBuilder -Dexec.args="stubs/dictionaries target/dictionaries"
 */
package com.fenlerel.stubs;

import com.fenlerel.asnView.BERParser;
import com.fenlerel.asnView.MSVStylesheetLoader;
import com.fenlerel.msdict.dictionary.v2.StrComparatorV2;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class DictionaryBuilder {
	// header tags, as DictV2Header reads them
	static final int DICT = 0, SHORT_NAME = 1, TITLE = 2, COPYRIGHT = 3, PRODUCT_ID = 4, SITE_ID = 5, BUNDLE_ID = 6,
			LIST = 7, COUNT = 8, LIST_ITEM = 9, RECORD = 10, PHRASE_COUNT = 11, LAST_PHRASE = 12, STRCMP_RECORD = 13,
			STYLESHEET_RECORD = 14, CHARSET = 15, TOC_RECORD = 16, TOC_OFFSET = 17, PUBLISHER = 18, LANG = 19,
			IMAGE_LIST = 21, VARIANT_LIST = 22, VARIANT_STRCMP_RECORD = 23, VERSION = 24, HIDDEN_LIST = 27,
			CATEGORY_RECORD = 28, CATEGORY_OFFSET = 29, CATEGORY_SEPARATOR = 30;
	static final String[] ELEMENTS = { null, "body", "p", "span", "a", "table", "tr", "td", "ul", "li", "br", null,
			null, "div", "img" };
	static final Map<String, Integer> STYLE_ATTRIBUTES = new HashMap<>();
	static {
		STYLE_ATTRIBUTES.put("text-color", MSVStylesheetLoader.MSVSS_TAG_ID_TEXT_COLOR);
		STYLE_ATTRIBUTES.put("back-color", MSVStylesheetLoader.MSVSS_TAG_ID_BACK_COLOR);
		STYLE_ATTRIBUTES.put("font-size", MSVStylesheetLoader.MSVSS_TAG_ID_FONT_SIZE);
		STYLE_ATTRIBUTES.put("font-weight", MSVStylesheetLoader.MSVSS_TAG_ID_FONT_WEIGHT);
		STYLE_ATTRIBUTES.put("font-italic", MSVStylesheetLoader.MSVSS_TAG_ID_FONT_ITALIC);
		STYLE_ATTRIBUTES.put("font-decoration", MSVStylesheetLoader.MSVSS_TAG_ID_FONT_DECORATION);
		STYLE_ATTRIBUTES.put("left-margin", MSVStylesheetLoader.MSVSS_TAG_ID_LEFT_MARGIN);
		STYLE_ATTRIBUTES.put("top-margin", MSVStylesheetLoader.MSVSS_TAG_ID_TOP_MARGIN);
		STYLE_ATTRIBUTES.put("bottom-margin", MSVStylesheetLoader.MSVSS_TAG_ID_BOTTOM_MARGIN);
		STYLE_ATTRIBUTES.put("alignment", MSVStylesheetLoader.MSVSS_TAG_ID_ALIGNMENT);
	}

	/** A list phrase: its display text, its search key and the record and offset stored with it. */
	static class Phrase {
		String text, key;
		int record, offset;

		Phrase(String text, String key) {
			this.text = text;
			this.key = key == null ? text : key;
		}
	}

	final List<byte[]> _records = new ArrayList<>();
	final ByteArrayOutputStream _header = new ByteArrayOutputStream();
	final Map<String, int[]> _articles = new HashMap<>();
	String _charset;
	int _listRecordSize;

	public static void main(String[] args) throws Exception {
		File[] sources = new File(args[0]).listFiles((dir, name) -> name.endsWith(".xml"));
		for (File source : sources)
			System.out.println("built " + build(source, new File(args[1])));
	}

	/** Builds the dictionary of source into folder, named after the source; returns the file. */
	public static File build(File source, File folder) throws Exception {
		Element dict = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source).getDocumentElement();
		byte[] pdb = new DictionaryBuilder().build(dict, source.getParentFile());
		folder.mkdirs();
		File out = new File(folder, source.getName().replace(".xml", ""));
		Files.write(out.toPath(), pdb);
		return out;
	}

	byte[] build(Element dict, File sourceFolder) throws Exception {
		// a dictionary that names no charset is written in Cp1252, which the viewer assumes then
		_charset = dict.hasAttribute("charset") ? dict.getAttribute("charset") : "Cp1252";
		_listRecordSize = Integer.parseInt(dict.getAttribute("list-record-size"));
		_records.add(null); // the header, written last
		StrComparatorV2 comparator = new StrComparatorV2(strcmpRecord(child(dict, "strcmp")));
		_records.add(strcmpRecord(child(dict, "strcmp")));
		_records.add(stylesheet(child(dict, "stylesheet")));

		attr(SHORT_NAME, dict.getAttribute("name").getBytes(StandardCharsets.UTF_8));
		attr(PRODUCT_ID, new byte[] { (byte) Integer.parseInt(dict.getAttribute("product-id")) });
		attr(SITE_ID, new byte[] { (byte) Integer.parseInt(dict.getAttribute("site-id")) });
		attr(BUNDLE_ID, new byte[] { (byte) Integer.parseInt(dict.getAttribute("bundle-id")) });
		attr(STRCMP_RECORD, u16(1));
		attr(VARIANT_STRCMP_RECORD, u16(1));
		attr(STYLESHEET_RECORD, u16(2));
		if (dict.hasAttribute("charset"))
			attr(CHARSET, _charset.getBytes(StandardCharsets.US_ASCII));
		attr(PUBLISHER, dict.getAttribute("publisher").getBytes(StandardCharsets.US_ASCII));
		attr(LANG, dict.getAttribute("lang").getBytes(StandardCharsets.US_ASCII));
		attr(VERSION, u16(Integer.parseInt(dict.getAttribute("version"))));
		_header.write(element(TITLE, false, document(child(dict, "title"))));
		_header.write(element(COPYRIGHT, false, document(child(dict, "copyright"))));

		// articles: entries and hidden articles, a few to a record
		List<Phrase> main = new ArrayList<>(), hidden = new ArrayList<>(), variants = new ArrayList<>();
		List<Element> articles = new ArrayList<>();
		for (Element e : children(dict, null))
			if (e.getTagName().equals("entry") || e.getTagName().equals("hidden"))
				articles.add(e);
		ArticleRecord record = new ArticleRecord();
		for (Element e : articles) {
			// an entry may point into the article of an earlier one
			int[] place = e.hasAttribute("article") ? _articles.get(e.getAttribute("article")) : record.add(document(e));
			Phrase phrase = new Phrase(e.getAttribute("phrase"), e.hasAttribute("key") ? e.getAttribute("key") : null);
			phrase.record = place[0];
			phrase.offset = place[1];
			(e.getTagName().equals("entry") ? main : hidden).add(phrase);
			_articles.putIfAbsent(e.getTagName() + ":" + phrase.text, place);
			if (record._articles == 4) {
				record.close();
				record = new ArticleRecord();
			}
		}
		// the TOC and the list categories are articles too, linking to the ones above
		if (child(dict, "toc") != null) {
			int[] place = record.add(document(child(dict, "toc")));
			attr(TOC_RECORD, u16(place[0]));
			attr(TOC_OFFSET, u16(place[1]));
		}
		if (child(dict, "categories") != null) {
			int[] place = record.add(document(child(dict, "categories")));
			attr(CATEGORY_RECORD, u16(place[0]));
			attr(CATEGORY_OFFSET, u16(place[1]));
			attr(CATEGORY_SEPARATOR, dict.getAttribute("category-separator").getBytes(_charset));
		}
		record.close();

		main.sort((p, q) -> comparator.Strcmp(p.key.getBytes(charset()), q.key.getBytes(charset()), true));
		StrComparatorV2 plain = new StrComparatorV2();
		hidden.sort((p, q) -> plain.Strcmp(p.key.getBytes(charset()), q.key.getBytes(charset()), true));
		for (Element e : children(dict, "variant")) {
			Phrase variant = new Phrase(e.getAttribute("phrase"), null);
			for (int i = 0; i < main.size(); i++)
				if (main.get(i).text.equals(e.getAttribute("of"))) {
					variant.record = i >> 16;
					variant.offset = i & 0xffff;
				}
			variants.add(variant);
		}
		variants.sort((p, q) -> comparator.Strcmp(p.key.getBytes(charset()), q.key.getBytes(charset()), true));
		List<Phrase> images = new ArrayList<>();
		for (Element e : children(dict, "image")) {
			Phrase image = new Phrase(e.getAttribute("name"), null);
			image.record = _records.size();
			image.offset = 0;
			_records.add(data(Files.readAllBytes(new File(sourceFolder, e.getAttribute("file")).toPath())));
			images.add(image);
		}
		list(LIST, main);
		list(VARIANT_LIST, variants);
		list(HIDDEN_LIST, hidden);
		list(IMAGE_LIST, images);

		_records.set(0, element(DICT, true, _header.toByteArray()));
		return pdb();
	}

	/** An article record: algorithm 0 (stored), a one-byte table, then the articles. */
	class ArticleRecord {
		final ByteArrayOutputStream _bytes = new ByteArrayOutputStream();
		final int _number = _records.size();
		int _articles;

		ArticleRecord() {
			_records.add(null);
			_bytes.write(0);
			_bytes.writeBytes(u16(1));
			_bytes.write(0);
		}

		int[] add(byte[] article) {
			int[] place = { _number, _bytes.size() };
			_bytes.writeBytes(article);
			_articles++;
			return place;
		}

		void close() {
			_records.set(_number, _bytes.toByteArray());
		}
	}

	java.nio.charset.Charset charset() {
		return java.nio.charset.Charset.forName(_charset);
	}

	/** Writes the phrases as list records of a few each, and their list element into the header. */
	void list(int tag, List<Phrase> phrases) throws IOException {
		if (phrases.isEmpty())
			return;
		ByteArrayOutputStream items = new ByteArrayOutputStream();
		int count = 0;
		for (int first = 0; first < phrases.size(); first += _listRecordSize, count++) {
			List<Phrase> part = phrases.subList(first, Math.min(phrases.size(), first + _listRecordSize));
			ByteArrayOutputStream texts = new ByteArrayOutputStream();
			ByteArrayOutputStream record = new ByteArrayOutputStream();
			record.writeBytes(u16(part.size()));
			for (Phrase p : part) {
				record.writeBytes(u16(p.record));
				record.writeBytes(u16(p.offset));
				record.writeBytes(u16(texts.size()));
				byte[] text = p.text.getBytes(charset());
				if (!p.key.equals(p.text)) {
					byte[] key = p.key.getBytes(charset());
					texts.write(0);
					texts.write(key.length);
					texts.writeBytes(key);
				}
				texts.writeBytes(text);
			}
			record.writeBytes(texts.toByteArray());
			ByteArrayOutputStream item = new ByteArrayOutputStream();
			item.writeBytes(primitive(RECORD, u16(_records.size())));
			item.writeBytes(primitive(PHRASE_COUNT, u16(part.size())));
			item.writeBytes(primitive(LAST_PHRASE, part.get(part.size() - 1).key.getBytes(charset())));
			items.writeBytes(element(LIST_ITEM, true, item.toByteArray()));
			_records.add(record.toByteArray());
		}
		_header.write(element(tag, true, concat(primitive(COUNT, u16(count)), items.toByteArray())));
	}

	/**
	 * The comparison rule: phase 0 weighs letters without case and accent, phase 1 by their
	 * code, over the segment first..first+count.
	 */
	static byte[] strcmpRecord(Element e) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int first = Integer.parseInt(e.getAttribute("first")), count = Integer.parseInt(e.getAttribute("count"));
		out.writeBytes(StrComparatorV2.ID);
		out.writeShort(Integer.decode(e.getAttribute("flags")));
		out.writeByte(1);
		out.writeByte(2);
		out.writeShort(1);
		out.writeShort(first);
		out.writeShort(count);
		for (int phase = 0; phase < 2; phase++) {
			for (int c = first; c < first + count; c++)
				out.writeShort(phase == 0 ? fold((char) c) : c);
			out.writeShort(0);
		}
		out.writeShort(0);
		return bytes.toByteArray();
	}

	static char fold(char c) {
		return Character.toLowerCase(Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD).charAt(0));
	}

	byte[] stylesheet(Element e) throws IOException {
		ByteArrayOutputStream styles = new ByteArrayOutputStream();
		for (Element style : children(e, "style")) {
			ByteArrayOutputStream attributes = new ByteArrayOutputStream();
			attributes.writeBytes(primitive(MSVStylesheetLoader.MSVSS_TAG_ID_STYLE_NAME,
					style.getAttribute("name").getBytes(StandardCharsets.UTF_8)));
			for (Map.Entry<String, Integer> a : STYLE_ATTRIBUTES.entrySet())
				if (style.hasAttribute(a.getKey())) {
					String value = style.getAttribute(a.getKey());
					int n = Integer.parseInt(value, a.getKey().endsWith("color") ? 16 : 10);
					attributes.writeBytes(primitive(a.getValue(), a.getKey().endsWith("color")
							? new byte[] { (byte) (n >> 16), (byte) (n >> 8), (byte) n } : new byte[] { (byte) n }));
				}
			styles.writeBytes(element(MSVStylesheetLoader.MSVSS_TAG_ID_STYLE, true, attributes.toByteArray()));
		}
		return element(MSVStylesheetLoader.MSVSS_TAG_ID_STYLESHEET, true, styles.toByteArray());
	}

	/** The BER document of an element's content, wrapped in a body unless it is a body or div. */
	byte[] document(Element e) throws IOException {
		Element body = child(e, "body");
		if (body == null)
			body = child(e, "div");
		if (body != null)
			return markup(body);
		return element(BERParser.MSV_TAG_ID_BODY, true, content(e));
	}

	byte[] content(Element e) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			// text that only indents the source is left out
			if (n.getNodeType() == Node.TEXT_NODE && !n.getNodeValue().matches("\\s*\n\\s*"))
				out.writeBytes(data(n.getNodeValue().replaceAll("\\s+", " ").getBytes(_charset)));
			else if (n.getNodeType() == Node.ELEMENT_NODE)
				out.writeBytes(markup((Element) n));
		return out.toByteArray();
	}

	/** An article element: class, href, name and lang become attributes; an image's src is its data. */
	byte[] markup(Element e) throws IOException {
		int tag = java.util.Arrays.asList(ELEMENTS).indexOf(e.getTagName());
		if (tag < 0)
			throw new IOException("unknown element " + e.getTagName());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (e.hasAttribute("class"))
			out.writeBytes(primitive(BERParser.MSV_TAG_ID_STYLE, e.getAttribute("class").getBytes(_charset)));
		String href = e.getAttribute("href");
		if (e.hasAttribute("article")) {
			int[] place = _articles.get(e.getAttribute("article"));
			href = "rec://" + place[0] + "_" + place[1];
		}
		if (href.length() > 0)
			out.writeBytes(primitive(BERParser.MSV_TAG_ID_HREF, href.getBytes(_charset)));
		if (e.hasAttribute("name"))
			out.writeBytes(primitive(BERParser.MSV_TAG_ID_NAME, e.getAttribute("name").getBytes(_charset)));
		if (e.hasAttribute("lang"))
			out.writeBytes(primitive(BERParser.MSV_TAG_ID_LANGUAGE, e.getAttribute("lang").getBytes(_charset)));
		if (e.hasAttribute("src"))
			out.writeBytes(data(e.getAttribute("src").getBytes(_charset)));
		out.writeBytes(content(e));
		return element(tag, true, out.toByteArray());
	}

	byte[] pdb() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[32]);
		// A Palm database header keeps these 72 bytes for the name, attributes, version, three
		// dates, modification number, app-info and sort-info offsets, type, creator and unique-id
		// seed. Here every one of them is written as zero, so the file has no name, type or
		// creator. Only the record count and the record offsets that follow are filled in.
		out.write(new byte[2 + 2 + 9 * 4]);
		out.writeInt(0);
		out.writeShort(_records.size());
		int offset = 78 + 8 * _records.size();
		for (int i = 0; i < _records.size(); i++) {
			out.writeInt(offset);
			out.writeShort(i);
			out.writeShort(0);
			offset += _records.get(i).length;
		}
		for (byte[] record : _records)
			out.write(record);
		return bytes.toByteArray();
	}

	void attr(int tag, byte[] value) throws IOException {
		_header.write(primitive(tag, value));
	}

	// BER: class APPLICATION (0x40), 0x20 for constructed, tags of 31 and more and lengths in
	// base-128 bytes with 0x80 meaning "more"
	static byte[] element(int tag, boolean constructed, byte[] content) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int first = 0x40 | (constructed ? 0x20 : 0);
		if (tag < 31)
			out.write(first | tag);
		else {
			out.write(first | 0x1f);
			out.writeBytes(base128(tag));
		}
		// Standard BER (X.690) writes a length below 128 as a single byte, as this does. A longer
		// length is written there as 0x80 plus the count of the big-endian bytes that follow. This
		// code writes it in base-128 groups instead, so a 200-byte content gets the length bytes
		// 0x81 0x48 here, where X.690 gives 0x81 0xC8; data() writes its lengths the same way.
		out.writeBytes(base128(content.length));
		out.writeBytes(content);
		return out.toByteArray();
	}

	static byte[] primitive(int tag, byte[] value) {
		return element(tag, false, value);
	}

	/** Plain data: a universal OCTET STRING, which no handler takes for a tag of its own. */
	static byte[] data(byte[] value) {
		return concat(new byte[] { 0x04 }, concat(base128(value.length), value));
	}

	static byte[] base128(int n) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int shift = 28; shift > 0; shift -= 7)
			if ((n >> shift) != 0)
				out.write(0x80 | ((n >> shift) & 0x7f));
		out.write(n & 0x7f);
		return out.toByteArray();
	}

	static byte[] u16(int n) {
		return new byte[] { (byte) (n >> 8), (byte) n };
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] r = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	static Element child(Element e, String name) {
		List<Element> list = children(e, name);
		return list.isEmpty() ? null : list.get(0);
	}

	static List<Element> children(Element e, String name) {
		List<Element> list = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (name == null || ((Element) n).getTagName().equals(name)))
				list.add((Element) n);
		return list;
	}
}
