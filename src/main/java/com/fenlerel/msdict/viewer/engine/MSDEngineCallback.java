/*
 * The reports the engine sends. MSDictApp implements this interface and forwards each report to
 * the current MSDictApp.Callback, which extends it.
 */
package com.fenlerel.msdict.viewer.engine;

import com.fenlerel.asnView.MSVDocumentNode;

import java.io.InputStream;

/**
 * What the engine reports while it runs a query.
 */
public interface MSDEngineCallback {
	void dictionaryChanged();

	void documentNotFound(String url);

	void imageLoaded(String imageName, InputStream in);

	void listUpdated();

	void loadDocument(String word, MSVDocumentNode docRoot, String articleUrl);

	void networkOperationStarted();

	void networkOperationFinnished();

	void operationCompleted();

	void scrollList(int position);

	void setSearchText(String text);
}
