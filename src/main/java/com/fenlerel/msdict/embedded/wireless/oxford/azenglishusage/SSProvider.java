/*
 * Exposes the viewer's search suggestions provider under this package, adding nothing.
 */
package com.fenlerel.msdict.embedded.wireless.oxford.azenglishusage;

import com.fenlerel.msdict.viewer.SearchSugguestionsProvider;

public class SSProvider extends SearchSugguestionsProvider {
}
