/*
 * Builds sample dictionaries from XML sources with DictionaryBuilder and reads them back through
 * DictionaryV2 over a FileDictionaryDB. The tests check header fields, phrase lookup, article
 * trees, variant lists, categories, the special-topics table of contents, hidden articles and
 * images. Each test opens its own dictionary, because Open must come before any other call. The
 * static helpers wrap the two-step article lookup (phrase to record and offset, then LoadArticle)
 * and fold FindPhrase's hit-or-nearest answer into one int. Other tests cover a record list split
 * across chained lists and the flags of a hand-built comparison rule.
 */
package com.fenlerel.msdict.dictionary.v2;

import static org.junit.Assert.*;

import com.fenlerel.IntRef;
import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.msdict.MSVDocumentFactory.MSVCharsetConvertor;
import com.fenlerel.msdict.MSVDocumentFactory.MsvFactory;
import com.fenlerel.msdict.dictionary.v2.dbimpl.FileDictionaryDB;
import com.fenlerel.stubs.DictionaryBuilder;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class DictionaryV2Test {
	/**
	 * One converter is shared by every article load, since all the sample sources are read as
	 * UTF-8 text.
	 */
	static final MSVCharsetConvertor UTF8 = new MSVCharsetConvertor("UTF-8");

	/**
	 * Each call writes the built dictionary under target/test-dictionaries, so tests that build
	 * the same id use the same output path.
	 */
	static File build(String id) throws Exception {
		return DictionaryBuilder.build(new File("stubs/dictionaries/" + id + ".xml"), new File("target/test-dictionaries"));
	}

	static DictionaryV2 open(File file) throws Exception {
		// The decompressor is passed as a factory; Open then reads the header and the phrase list
		// from the database.
		DictionaryV2 dict = new DictionaryV2(Decompressor::new);
		dict.Open(new FileDictionaryDB(file));
		return dict;
	}

	/**
	 * GetPhraseData fills the record number and the byte offset of the phrase's article, and
	 * LoadArticle parses the article from there into a node tree.
	 */
	static MSVDocumentNode article(DictionaryV2 dict, int phrase) throws Exception {
		IntRef record = new IntRef(), offset = new IntRef();
		dict.GetPhraseData(phrase, record, offset);
		return dict.LoadArticle((int) record.value, (int) offset.value, UTF8, new MsvFactory());
	}

	/**
	 * A hit returns the phrase index. A miss returns -1 - index of the nearest phrase, so 4
	 * becomes -5, and -1 - result recovers 4. A result of -1 therefore means nearest index 0, not
	 * "not found".
	 */
	static int find(DictionaryV2 dict, String phrase, boolean exact) throws Exception {
		IntRef index = new IntRef();
		return dict.FindPhrase(phrase.getBytes("UTF-8"), exact, index) ? (int) index.value : -1 - (int) index.value;
	}

	@Test
	public void headerAndPhrases() throws Exception {
		DictionaryV2 dict = open(build("en-de"));
		assertEquals("English-German", dict.Name());
		assertEquals(7, dict.ProductId());
		assertEquals(1, dict.SiteId());
		assertEquals("UTF-8", dict.Charset());
		assertEquals("Sample Press", dict.Publisher());
		assertEquals("en", dict.Language());
		assertEquals(1, dict.Version(null));
		assertEquals(17, dict.PhraseCount());

		// the list spans records of six phrases; accents and case sort with their letters
		int pear = find(dict, "pear", true);
		assertEquals("pear", dict.GetPhraseText(pear));
		assertEquals("café", dict.GetPhraseText(find(dict, "café", true)));
		assertEquals("résumé", dict.GetPhraseText(find(dict, "RESUME", false)));
		// "rea" misses, and -1 - result gives the neighbouring phrase "read".
		assertEquals("the nearest phrase of a miss", "read", dict.GetPhraseText(-1 - find(dict, "rea", false)));
		// The key "riverbank#river" finds the phrase, but GetPhraseText gives only the display
		// text "riverbank"; the full key comes from GetPhraseSearchKey.
		int riverbank = find(dict, "riverbank#river", true);
		assertEquals("riverbank", dict.GetPhraseText(riverbank));
		assertEquals("riverbank#river", dict.GetPhraseSearchKey(riverbank));
		assertNotNull(dict.LoadTitle(UTF8));
		assertTrue(dict.LoadCopyright(UTF8).toString().contains("Sample Press"));
	}

	@Test
	public void articleNodesTextAndStyle() throws Exception {
		DictionaryV2 dict = open(build("en-de"));
		MSVDocumentNode body = article(dict, find(dict, "apple", true));
		assertEquals(MSVDocumentNode.EBody, body.Type());
		MSVDocumentNode p = body.FirstChild();
		assertEquals(MSVDocumentNode.EParagraph, p.Type());
		MSVDocumentNode hw = p.FirstChild();
		assertEquals(MSVDocumentNode.EInlineFormat, hw.Type());
		assertEquals("hw", hw.Attribute(MSVDocumentNode.EAttrClass));
		assertEquals("apple", new String(hw.FirstChild().Text()));
		assertEquals(0x1F4E79, hw.GetStyle().textColor);
		String text = body.toString();
		assertTrue(text, text.contains("<a>pear</a>") && text.contains("der Apfel"));
		MSVDocumentNode sound = p.LastChild();
		assertEquals("?sound&txt=apple", sound.Attribute(MSVDocumentNode.EAttrHref));
		assertEquals("Play", sound.FirstChild().Attribute(MSVDocumentNode.EAttrSrc));
	}

	@Test
	public void variants() throws Exception {
		DictionaryV2 dict = open(build("en-de"));
		// one match in the variant list only: its article comes at once
		MSVDocumentNode apple = dict.LoadVariants("apples".getBytes("UTF-8"), true, UTF8, new MsvFactory());
		assertTrue(apple.toString().contains("der Apfel"));
		// two phrases: a list of links to both
		MSVDocumentNode banks = dict.LoadVariants("bank".getBytes("UTF-8"), true, UTF8, new MsvFactory());
		assertEquals("x-variants", banks.Attribute(MSVDocumentNode.EAttrClass));
		assertEquals(2, count(banks, MSVDocumentNode.EListItem));
		// Each list item's first child is a link whose href is "?idx=" followed by the phrase
		// index.
		assertEquals("?idx=" + find(dict, "bank", false), banks.FirstChild().FirstChild().Attribute(MSVDocumentNode.EAttrHref));
		// A word with no match at all gives null.
		assertNull(dict.LoadVariants("zebra".getBytes("UTF-8"), true, UTF8, new MsvFactory()));
	}

	/**
	 * Visits root and then each node NextInFlow returns, until null, counting the nodes of the
	 * given type.
	 */
	static int count(MSVDocumentNode root, int type) {
		int n = 0;
		for (MSVDocumentNode node = root; node != null; node = node.NextInFlow())
			if (node.Type() == type)
				n++;
		return n;
	}

	@Test
	public void categoriesTocHiddenArticlesAndImages() throws Exception {
		File file = build("med");
		DictionaryV2 dict = open(file);
		int heart = find(dict, "heart", true);
		assertEquals("heart", dict.GetPhraseText(heart));
		assertEquals("Anatomy", dict.PhraseCategory(heart));
		IntRef record = new IntRef(), offset = new IntRef();
		assertTrue(dict.ListCategories(record, offset));

		// SpecialTopicsTOC reuses record and offset to give the location of the contents article,
		// which DictV2TOC then reads as a list of items.
		assertTrue(dict.SpecialTopicsTOC(record, offset));
		DictV2TOC toc = new DictV2TOC(dict.LoadArticle((int) record.value, (int) offset.value, UTF8, new MsvFactory()));
		assertEquals(2, toc.ItemCount());
		assertEquals("About this dictionary", toc.ItemText(0));
		assertFalse(toc.IsExpandable(0));
		assertTrue(toc.IsExpandable(1));
		DictV2TOC abbreviations = toc.GetChildTOC(1);
		assertEquals(2, abbreviations.ItemCount());
		assertEquals("Units", abbreviations.ItemId(1));
		// GetArticleDataById looks an item up by its id anywhere in the table, including inside
		// expandable items, and fills the location of its article.
		assertTrue(toc.GetArticleDataById("latin", record, offset));
		assertTrue(dict.LoadArticle((int) record.value, (int) offset.value, UTF8, new MsvFactory()).toString().contains("twice a day"));

		IntRef hidden = new IntRef();
		// Hidden articles are found by title through their own lookup, not through the phrase
		// list.
		assertTrue(dict.FindHiddenArticle("Units".getBytes("UTF-8"), hidden));
		assertEquals("Units", dict.GetHiddenArticleTitle((int) hidden.value));
		dict.GetHiddenArticleData((int) hidden.value, record, offset);
		assertTrue(dict.LoadArticle((int) record.value, (int) offset.value, UTF8, new MsvFactory()).toString().contains("milligram"));

		// LoadImage(0) gives raw data; wrapped as a stream, it must match the source PNG byte for
		// byte.
		InputStream image = new RawDataInputStream(dict.LoadImage(0));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		image.transferTo(bytes);
		assertArrayEquals(Files.readAllBytes(new File("stubs/dictionaries/heart.png").toPath()), bytes.toByteArray());
	}

	@Test
	public void aDictionaryWithoutCharsetReadsAsCp1252() throws Exception {
		// The source is rewritten into target/test-sources, and heart.png is copied there because
		// it sits next to med.xml in stubs/dictionaries.
		File sources = new File("target/test-sources");
		sources.mkdirs();
		Files.copy(new File("stubs/dictionaries/heart.png").toPath(), new File(sources, "heart.png").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		File source = new File(sources, "med-cp1252.xml");
		// Removing the charset attribute makes the built dictionary report Cp1252.
		Files.writeString(source.toPath(), Files.readString(new File("stubs/dictionaries/med.xml").toPath())
				.replace(" charset=\"UTF-8\"", ""));
		DictionaryV2 dict = open(DictionaryBuilder.build(source, new File("target/test-dictionaries")));
		assertEquals("Cp1252", dict.Charset());
		// "heart", "Units" and "hearts" are ASCII, so their UTF-8 bytes are the same bytes in
		// Cp1252.
		int heart = find(dict, "heart", true);
		assertEquals("heart", dict.GetPhraseText(heart));
		assertEquals("Anatomy", dict.PhraseCategory(heart));
		IntRef hidden = new IntRef();
		assertTrue(dict.FindHiddenArticle("Units".getBytes("UTF-8"), hidden));
		assertEquals("Units", dict.GetHiddenArticleTitle((int) hidden.value));
		MSVDocumentNode variants = dict.LoadVariants("hearts".getBytes("UTF-8"), false, UTF8, new MsvFactory());
		assertEquals("?idx=" + heart, variants.FirstChild().FirstChild().Attribute(MSVDocumentNode.EAttrHref));
	}

	@Test
	public void recordListsChainedByTheirNextOffset() throws Exception {
		// en-de with its record list split in two: the first names record 0 and the next list
		ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(build("en-de").toPath()));
		// The count is a short at 76, and the 8-byte entries start at 78.
		int count = in.getShort(76);
		ByteBuffer out = ByteBuffer.allocate(in.capacity() + 6);
		// The first 72 bytes are kept. The list at 72 then gets a next-list position of 86 (72,
		// plus its 6-byte head, plus one entry) and a count of 1.
		out.put(in.array(), 0, 72).putInt(72 + 6 + 8).putShort((short) 1);
		for (int i = 0; i < count; i++) {
			// Before the second entry, a second head is written, with next 0 to end the chain and
			// the count of the remaining entries.
			if (i == 1)
				out.putInt(0).putShort((short) (count - 1));
			// Six bytes are inserted before the records, so each entry's first int moves by 6
			// while its second is copied unchanged.
			out.putInt(in.getInt(78 + 8 * i) + 6).putInt(in.getInt(82 + 8 * i));
		}
		// Everything after the original entries is copied as it was, which fills the 6 extra bytes
		// of capacity exactly.
		out.put(in.array(), 78 + 8 * count, in.capacity() - 78 - 8 * count);
		File chained = new File("target/test-dictionaries/en-de-chained");
		Files.write(chained.toPath(), out.array());

		DictionaryV2 dict = open(chained);
		assertEquals("English-German", dict.Name());
		assertTrue(article(dict, find(dict, "pear", true)).toString().contains("die Birne"));
	}

	/** A rule over character codes with the given flags that compares one character as a text. */
	static StrComparatorV2 comparator(int flags, char replaced, String replacement) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The fields are the rule's ID, the flags, two single bytes, and then a table of one
		// replacement: the character as a two-byte char, then a length-prefixed replacement
		// string; the last short follows the table. writeBytes keeps only the low byte of each
		// char, so the replacement must be single-byte text such as "ae".
		out.writeBytes(StrComparatorV2.ID);
		out.writeShort(flags);
		out.writeByte(1);
		out.writeByte(1);
		out.writeShort(0);
		out.writeShort(1);
		out.writeChar(replaced);
		out.writeByte(replacement.length());
		out.writeBytes(replacement);
		out.writeShort(0);
		return new StrComparatorV2(bytes.toByteArray());
	}

	@Test
	public void comparisonFlags() throws Exception {
		// member number in front (0x10), letter pairs keeping the closing letter (2, 4), encoded (0x20)
		StrComparatorV2 rule = comparator(0x36, 'æ', "ae");
		// "3D" and "7" start with a number; each must still compare equal to itself.
		assertEquals(0, rule.Strcmp("3D".getBytes("UTF-8"), "3D".getBytes("UTF-8"), true));
		assertEquals(0, rule.Strcmp("7".getBytes("UTF-8"), "7".getBytes("UTF-8"), true));
		assertTrue(rule.Strcmp("a, a".getBytes("UTF-8"), "b, b".getBytes("UTF-8"), false) < 0);
		// With the one-entry table, 'æ' is compared as "ae".
		assertEquals(0, rule.Strcmp("æ".getBytes("UTF-8"), "ae".getBytes("UTF-8"), false));
	}
}
