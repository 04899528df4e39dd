/*
 * The vocabulary that QueryBuilder and QueryParser share. The word tables are indexed by the
 * numeric codes, and a null entry marks the code that is written with no word.
 */
package com.fenlerel.msdict.dictionary.v2.url;

/**
 * The words of a dictionary query: "[type&][operation&](txt=TEXT|idx=N)[&lang=LANG]", parts
 * joined by '&', the text escaped as UTF-8 %XX. Article types: 0 default (no word), 1 special
 * (the table of contents), 2 image, 3 sound, 4 hidden. Operations: 0 locate, 1 article (the
 * default, no word), 2 variants, 3 partial. Location methods: 1 by text, 2 by index.
 */
public class Query {
	/**
	 * Index 0 is null, so the default article type never appears in a query.
	 */
	static final String[] ARTICLE_TYPES = { null, "special", "image", "sound", "hidden" };
	/**
	 * Index 1 is null, so the article operation is the one left out.
	 */
	static final String[] OPERATIONS = { "locate", null, "variants", "partial" };
	static final String TEXT = "txt";
	static final String INDEX = "idx";
	static final String LANGUAGE = "lang";

	/**
	 * True when the link's query asks for a sound.
	 */
	public static boolean isAudioQuery(String link) {
		// A link with no '?' has a null query and gives false, as does a query the parser rejects.
		// For example, "id?sound&txt=a" gives true.
		String query = Uri.parse(link).getQuery();
		QueryParser parser = new QueryParser();
		return query != null && parser.Parse(query) && parser.articleType() == 3;
	}
}
