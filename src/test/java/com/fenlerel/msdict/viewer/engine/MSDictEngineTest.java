/*
 * Exercises MSDictEngine through the app's callback. A Recorder set as the current callback logs
 * events in order and keeps the last word, document, URL, scroll position and error it was given.
 * exec installs a fresh Recorder, runs a query URL and waits until operationCompleted sets its
 * flag. A dictionary id as URL opens that dictionary, while queries such as "?txt=", "?idx=",
 * "?locate", "?variants" and "?sound" act on the one already open. That is why the steps within a
 * test depend on the dictionary opened first.
 */
package com.fenlerel.msdict.viewer.engine;

import static org.junit.Assert.*;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.msdict.viewer.AppTestSupport;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.tdict.base.TDictException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MSDictEngineTest extends AppTestSupport {

	/** Records what the engine reports, as the app hands it on. */
	static class Recorder implements MSDictApp.Callback {
		/**
		 * Event names in the order received; setSearchText adds its text to the entry.
		 */
		final List<String> events = new ArrayList<>();
		String word, url;
		MSVDocumentNode document;
		/**
		 * Stays -1 until scrollList is called, so a test can tell whether any scroll happened.
		 */
		int scroll = -1;
		Throwable error;
		boolean completed;

		public void canResubmitOperation() {
		}

		public void handleError(Throwable e) {
			error = e;
		}

		public void dictionaryChanged() {
			events.add("dictionaryChanged");
		}

		public void documentNotFound(String url) {
			events.add("documentNotFound");
			this.url = url;
		}

		public void imageLoaded(String imageName, InputStream in) {
		}

		public void listUpdated() {
			events.add("listUpdated");
		}

		public void loadDocument(String word, MSVDocumentNode docRoot, String articleUrl) {
			this.word = word;
			document = docRoot;
			url = articleUrl;
		}

		public void networkOperationStarted() {
			events.add("networkOperationStarted");
		}

		public void networkOperationFinnished() {
			events.add("networkOperationFinnished");
		}

		public void operationCompleted() {
			completed = true;
		}

		public void scrollList(int position) {
			scroll = position;
		}

		public void setSearchText(String text) {
			events.add("setSearchText " + text);
		}
	}

	MSDictEngine engine;
	Recorder recorder;

	@Before
	public void setUp() {
		// The engine is the app's own, shared with its activities, not one built for the test.
		engine = MSDictApp.getEngine();
		MSDictApp.setCacheFolder();
		recorder = new Recorder();
		MSDictApp.setCurrentCallback(recorder);
	}

	/** Runs the query and lets the main thread work until the engine completes it. */
	Recorder exec(String url) throws Exception {
		// A fresh Recorder per query starts with completed false and keeps no values from the
		// query before.
		recorder = new Recorder();
		MSDictApp.setCurrentCallback(recorder);
		engine.exec(url);
		waitFor(() -> recorder.completed);
		return recorder;
	}

	@Test
	public void theRelatedDictionaryHasTheSameProductAndSite() {
		// EN_DE's related dictionary is DE_EN, with or without the "de-AT" locale, while MED has
		// none and gives null.
		assertEquals(DE_EN, engine.findRelatedDictionary(EN_DE).getId());
		assertNull(engine.findRelatedDictionary(MED));
		assertEquals(DE_EN, engine.findRelatedDictionary(EN_DE, "de-AT").getId());
	}

	@Test
	public void queriesReachTheirCallbacks() throws Exception {
		Recorder open = exec(EN_DE);
		assertTrue(open.events.contains("networkOperationStarted"));
		assertEquals("English-German", engine.getName());
		assertEquals(EN_DE, engine.getDictionaryId());
		// The number of phrases in EN_DE's main list.
		assertEquals(17, engine.phraseCount());

		Recorder byText = exec("?txt=apple");
		assertEquals("apple", byText.word);
		assertTrue(byText.events.contains("setSearchText apple"));
		// The scroll position of "apple" maps back to its text, and "?idx=" with that position
		// opens the same article by index.
		assertEquals("apple", engine.getPhraseText(byText.scroll));

		Recorder byIndex = exec("?idx=" + byText.scroll);
		assertEquals("apple", byIndex.word);
		assertTrue(byIndex.document.toString().contains("der Apfel"));

		// The locate query only scrolls, which gives the index. Opening that index yields a URL
		// ending in "#river", an anchor within another article.
		Recorder anchor = exec("?idx=" + exec("?locate&txt=riverbank").scroll);
		assertTrue(anchor.url, anchor.url.endsWith("#river"));

		Recorder variants = exec("?variants&txt=bank");
		assertEquals("bank", variants.word);
		assertEquals("x-variants", variants.document.Attribute(MSVDocumentNode.EAttrClass));

		// An id that names no dictionary reaches handleError rather than loadDocument.
		Recorder missing = exec("nonexistent");
		assertEquals("Dictionary not found", missing.error.getMessage());
	}

	@Test
	public void pronunciationReportsTheAudioServersMessage() throws Exception {
		exec(EN_DE);
		exec("?sound&txt=cat");
		// The sound query's error can arrive after completion, so the test also waits for it;
		// recorder is the one exec installed last.
		waitFor(() -> recorder.error != null);
		assertEquals(6, ((TDictException) recorder.error).getCode());
	}
}
