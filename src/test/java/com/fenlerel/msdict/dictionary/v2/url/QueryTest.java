/*
 * Checks the query strings used for dictionary links: QueryBuilder output parsed back by
 * QueryParser, text escaping, the short spellings the viewer writes by hand, and Uri splitting and
 * resolving. Parse returns false for input it cannot read; the parse helper fails the test in that
 * case and names the query.
 */
package com.fenlerel.msdict.dictionary.v2.url;

import static org.junit.Assert.*;

import org.junit.Test;

public class QueryTest {

	static QueryParser parse(String query) {
		QueryParser parser = new QueryParser();
		assertTrue(query, parser.Parse(query));
		return parser;
	}

	@Test
	public void builderOutputParsesBack() {
		QueryBuilder builder = new QueryBuilder();
		builder.setArticleType((byte) 3);
		builder.setOperation((byte) 2);
		builder.setIndex(7);
		QueryParser parser = parse(builder.toString());
		assertEquals(3, parser.articleType());
		assertEquals(2, parser.operation());
		// Setting an index makes the location method 2; setting text makes it 1, as in the next
		// test.
		assertEquals(2, parser.getLocationMethod());
		assertEquals(7, parser.index());
	}

	@Test
	public void textIsEscapedAndReadBack() {
		String text = "a&b #c d=é\u4e2d%";
		QueryBuilder builder = new QueryBuilder();
		builder.setText(text);
		String query = builder.toString();
		// The text holds '&', '#', ' ', '=', a non-ASCII letter, a CJK character and '%'; none of
		// the query's own separators may appear unescaped.
		assertFalse(query, query.contains("#") || query.contains(" ") || query.indexOf('&') >= 0);
		QueryParser parser = parse(query);
		assertEquals(1, parser.getLocationMethod());
		assertEquals(text, parser.text());
	}

	@Test
	public void spellingsTheCodeUses() {
		// "special" gives article type 1 and "locate" gives operation 0; an empty txt reads as "",
		// not null.
		QueryParser toc = parse("special&locate&txt=");
		assertEquals(1, toc.articleType());
		assertEquals(0, toc.operation());
		assertEquals("", toc.text());
		// An idx without other words gives article type 0 and operation 1.
		QueryParser article = parse("idx=12");
		assertEquals(0, article.articleType());
		assertEquals(1, article.operation());
		assertEquals(12, article.index());
		QueryParser sound = parse("sound&lang=en-GB&txt=hello");
		assertEquals("en-GB", sound.getLanguage());
		assertTrue(Query.isAudioQuery("dict?sound&txt=hello"));
		assertFalse(Query.isAudioQuery("dict?txt=hello"));
		// A non-numeric idx, or an unknown word, makes Parse fail.
		assertFalse(new QueryParser().Parse("idx=x"));
		assertFalse(new QueryParser().Parse("nonsense&txt=a"));
	}

	@Test
	public void uriRoundTripsAndResolves() {
		Uri full = Uri.parse("msdict://en-de?idx=3#s2");
		assertEquals("msdict", full.getScheme());
		assertEquals("en-de", full.getPath());
		assertEquals("idx=3", full.getQuery());
		assertEquals("s2", full.getFragment());
		assertEquals("msdict://en-de?idx=3#s2", full.toString());
		assertEquals("en-de", Uri.parse("en-de").getPath());
		assertNull(Uri.parse("en-de").getScheme());

		// When resolved against full, a reference with a scheme replaces everything, and a path
		// keeps only the scheme. A bare query keeps the scheme and path but drops the fragment,
		// and a bare fragment keeps all but the fragment. With no base, the reference is returned
		// as written.
		assertEquals("http://example.com/a", Uri.parse(full, "http://example.com/a").toString());
		assertEquals("msdict://de-en?txt=x", Uri.parse(full, "de-en?txt=x").toString());
		assertEquals("msdict://en-de?txt=x", Uri.parse(full, "?txt=x").toString());
		assertEquals("msdict://en-de?idx=3#top", Uri.parse(full, "#top").toString());
		assertEquals("?txt=x", Uri.parse(null, "?txt=x").toString());
	}
}
