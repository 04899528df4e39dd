/*
 * Returns an MsvDocumentFactory bound to the given style sheet and charset converter.
 */
package com.fenlerel.msdict.MSVDocumentFactory;

import com.fenlerel.asnView.MSVStyleSheet;

/**
 * Makes the handler that builds one document from its BER form.
 */
public interface IMSVFactory {
	MsvDocumentFactory CrateDocumentFactory(MSVStyleSheet styleSheet, IMSVCharsetConverter charsetConverter);
}
