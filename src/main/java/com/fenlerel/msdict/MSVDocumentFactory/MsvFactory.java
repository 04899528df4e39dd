/*
 * The default IMSVFactory builds a new MsvDocumentFactory on every call, so each document gets its
 * own builder state.
 */
package com.fenlerel.msdict.MSVDocumentFactory;

import com.fenlerel.asnView.MSVStyleSheet;

public class MsvFactory implements IMSVFactory {
	public MsvDocumentFactory CrateDocumentFactory(MSVStyleSheet styleSheet, IMSVCharsetConverter charsetConverter) {
		return new MsvDocumentFactory(styleSheet, charsetConverter);
	}
}
