/*
 * Splits a URI string by cutting off, in turn, the fragment at the first '#', the query at the
 * first '?', and a scheme before the first ':' if it looks like one. What remains is the path.
 * toString joins the parts back with the separator that was found, so parse followed by toString
 * gives back the same text for these forms.
 */
package com.fenlerel.msdict.dictionary.v2.url;

/**
 * A dictionary URI: [scheme://]path[?query][#fragment]. The path is a dictionary id, so
 * "msdict://id" and "id" both have the path "id". Missing parts are null.
 */
public class Uri {
	String _scheme;
	/**
	 * Kept so toString writes back "://" or ":" exactly as parsed; this default applies only when
	 * no scheme was found.
	 */
	String _separator = "://";
	String _path;
	String _query;
	String _fragment;

	public static Uri parse(String uri) {
		Uri r = new Uri();
		int hash = uri.indexOf('#');
		if (hash >= 0) {
			r._fragment = uri.substring(hash + 1);
			uri = uri.substring(0, hash);
		}
		int question = uri.indexOf('?');
		if (question >= 0) {
			r._query = uri.substring(question + 1);
			uri = uri.substring(0, question);
		}
		int colon = uri.indexOf(':');
		// The scheme must start with a letter and use only letters, digits, '+', '.' and '-', so
		// text like "a b:c" keeps its colon in the path. For example, "msdict:id" gives the scheme
		// "msdict" with the separator ":".
		if (colon > 0 && uri.substring(0, colon).matches("[A-Za-z][A-Za-z0-9+.-]*")) {
			r._scheme = uri.substring(0, colon);
			r._separator = uri.startsWith("//", colon + 1) ? "://" : ":";
			uri = uri.substring(colon + r._separator.length());
		}
		// An empty remainder leaves the path null rather than "".
		if (uri.length() > 0)
			r._path = uri;
		return r;
	}

	/**
	 * Resolves ref against base like a relative URL: a ref with a scheme stands alone, one with a
	 * path takes the base's scheme, a "?query" keeps the base's scheme and path, a "#fragment"
	 * keeps its query too.
	 */
	public static Uri parse(Uri base, String ref) {
		Uri r = parse(ref);
		if (base == null || r._scheme != null)
			return r;
		r._scheme = base._scheme;
		r._separator = base._separator;
		if (r._path != null)
			return r;
		r._path = base._path;
		if (r._query != null)
			return r;
		r._query = base._query;
		return r;
	}

	public String getScheme() {
		return _scheme;
	}

	public String getPath() {
		return _path;
	}

	public String getQuery() {
		return _query;
	}

	public String getFragment() {
		return _fragment;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		if (_scheme != null)
			s.append(_scheme).append(_separator);
		if (_path != null)
			s.append(_path);
		if (_query != null)
			s.append('?').append(_query);
		if (_fragment != null)
			s.append('#').append(_fragment);
		return s.toString();
	}
}
