package com.fenlerel.msdict.viewer.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.msdict.viewer.DictDescriptor;
import com.fenlerel.msdict.viewer.AppTestSupport;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.tdict.base.TDictException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MSDictEngineTest extends AppTestSupport {

	/** Records what the engine reports, as the app hands it on. */
	static class Recorder implements MSDictApp.Callback {
		final List<String> events = new ArrayList<>();
		String word, url;
		MSVDocumentNode document;
		byte[] image;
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
			try {
				url = imageName;
				image = in.readAllBytes();
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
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
		engine = MSDictApp.getEngine();
		MSDictApp.setCacheFolder();
		recorder = new Recorder();
		MSDictApp.setCurrentCallback(recorder);
	}

	/** Runs the query and lets the main thread work until the engine completes it. */
	Recorder exec(String url) throws Exception {
		recorder = new Recorder();
		MSDictApp.setCurrentCallback(recorder);
		engine.exec(url);
		waitFor(() -> recorder.completed);
		return recorder;
	}


	@Test
	public void dictionariesComeFromTheResource() {
		DictDescriptor[] dictionaries = engine.getDictionaries();
		assertEquals(3, dictionaries.length);
		assertEquals(EN_DE, dictionaries[0].getId());
		assertEquals("German-English", dictionaries[1].getName());
		assertEquals("de", dictionaries[1].getLanguage());
		assertNotNull(dictionaries[0].getAudioServerURI());
		assertNull(dictionaries[2].getAudioServerURI());
		assertEquals("http://localhost:8280/file/med", dictionaries[2].getDownloadUrl());
		assertEquals("http://localhost:8280/ad", engine.getAdvertisingUrl());
		assertFalse(engine.supportsTOC());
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
		assertEquals(17, engine.phraseCount());

		int pear = exec("?locate&txt=pea").scroll;
		assertEquals("pear", engine.getPhraseText(pear));

		Recorder byIndex = exec("?idx=" + pear);
		assertEquals("pear", byIndex.word);
		assertTrue(byIndex.document.toString().contains("die Birne"));

		Recorder byText = exec("?txt=apple");
		assertEquals("apple", byText.word);
		assertTrue(byText.events.contains("setSearchText apple"));
		assertEquals("apple", engine.getPhraseText(byText.scroll));

		Recorder anchor = exec("?idx=" + exec("?locate&txt=riverbank").scroll);
		assertTrue(anchor.url, anchor.url.endsWith("#river"));

		assertTrue(exec("?txt=zebra").events.contains("documentNotFound"));

		Recorder variants = exec("?variants&txt=bank");
		assertEquals("bank", variants.word);
		assertEquals("x-variants", variants.document.Attribute(MSVDocumentNode.EAttrClass));

		Recorder missing = exec("nonexistent");
		assertEquals("Dictionary not found", missing.error.getMessage());
	}

	@Test
	public void tocImagesAndHiddenArticles() throws Exception {
		exec(MED);
		assertTrue(engine.hasSpecialTopics());
		assertEquals(3, engine.listCategories());
		assertEquals("Anatomy", engine.getListCategory(0));

		Recorder toc = exec("?special&locate&txt=");
		assertNull(toc.word);
		String links = toc.document.toString();
		assertTrue(links, links.contains("About this dictionary"));
		Recorder topic = exec("?special&txt=latin");
		assertEquals("Latin abbreviations", topic.word);
		assertTrue(topic.document.toString().contains("twice a day"));

		Recorder image = exec("?image&idx=0");
		assertEquals("?image&idx=0", image.url);
		assertArrayEquals(Files.readAllBytes(new File("stubs/dictionaries/heart.png").toPath()), image.image);

		assertEquals("Units", exec("?hidden&txt=Units").word);
		assertEquals("About", exec("?hidden&idx=1").word);
		assertTrue(exec("?hidden&txt=Nothing").events.contains("documentNotFound"));
	}

	@Test
	public void pronunciation() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		exec(DE_EN);
		exec(EN_DE);
		waitFor(() -> recorder.events.contains("listUpdated") || engine.getTDictMgr().hasWord("apple") != 1);
		assertEquals(2, engine.getTDictMgr().hasWord("apple"));
		assertEquals(3, engine.getTDictMgr().hasWord("bank"));
		assertEquals(1, engine.getTDictMgr().hasWord("cat"));

		Recorder sound = exec("?sound&txt=apple");
		assertTrue(sound.events.contains("networkOperationStarted"));
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return sound.events.contains("networkOperationFinnished");
		});
		assertNull(sound.error);
		File cached = new File(engine.getStoragePathForAudio(), "tdict");
		assertEquals(1, cached.list((d, n) -> n.endsWith(".wav")).length);

		exec("?sound&txt=cat");
		waitFor(() -> recorder.error != null);
		assertEquals(6, ((TDictException) recorder.error).getCode());

		exec(MED);
		engine.playSound("heart");
		assertEquals(2, ((TDictException) recorder.error).getCode());
	}
}
