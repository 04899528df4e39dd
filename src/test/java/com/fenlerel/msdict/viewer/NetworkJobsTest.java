/*
 * Tests the viewer's network work against the StandInServer held in the server field: records
 * fetched into the engine's cache folder as articles need them, a served dictionary whose file
 * time moved, a stopped server, a whole download with pause, hide and resume, and pronunciation
 * sounds. Each test undoes its server changes (_delay, a shifted file time, a stopped server) in a
 * finally block, so the next test starts from the usual server. The helpers message and showing
 * search the dialogs Robolectric has recorded.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenlerel.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest extends AppTestSupport {

	/**
	 * Reads the dialog's standard message view; callers check that the view exists first, since
	 * getText on a missing view would throw.
	 */
	static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * Scans every dialog shown so far, not only the latest, so a message is still found when
	 * another dialog opened after it. The null check skips dialogs without a standard message
	 * view.
	 */
	static boolean showing(String message) {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog instanceof AlertDialog && dialog.findViewById(android.R.id.message) != null
					&& message(dialog).contains(message))
				return true;
		return false;
	}

	@Test
	public void recordsComeAsNeededAndAChangedDictionaryIsReported() throws Exception {
		ListActivity list = wordList(EN_DE);
		File cache = new File(MSDictApp.getEngine().getCacheFolder(), EN_DE);
		int cached = cache.list().length;
		// A 300 ms server delay keeps the ProgressBar up long enough for the first wait to see it;
		// the second wait then covers the result arriving.
		server._delay = 300;
		ArticleActivity article = start(ArticleActivity.class, EN_DE + "?txt=water");
		try {
			waitFor(() -> Start.find(article.getWindow().getDecorView(), ProgressBar.class) != null);
			waitFor(() -> !article.isWaitingResult());
		} finally {
			// Reset in finally so that a failed wait does not slow every later request.
			server._delay = 0;
		}
		assertNull("no progress once the article is there", Start.find(article.getWindow().getDecorView(), ProgressBar.class));
		assertTrue("the article's records came", cache.list().length > cached);
		assertEquals("water - English-German", article.getTitle().toString());

		File served = new File("target/test-served", "en-de");
		// Moving the served en-de file a minute (60000 ms) later makes the server's copy newer
		// than the one the viewer knows, which it reports as a changed dictionary.
		assertTrue(served.setLastModified(served.lastModified() + 60000));
		try {
			ArticleActivity changed = start(ArticleActivity.class, EN_DE + "?txt=apple");
			waitFor(() -> showing("changed on the server"));
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("Dictionary changed", shadowOf(dialog).getTitle().toString());
			dialog.dismiss();
			// Idling the main looper runs the dismiss handling, which starts the list again with
			// CLEAR_TOP.
			shadowOf(Looper.getMainLooper()).idle();
			Intent back = shadowOf(changed).getNextStartedActivity();
			assertEquals(ListActivity.class.getName(), back.getComponent().getClassName());
			assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		} finally {
			// The same 60000 ms is subtracted, so later tests see the file's original time.
			assertTrue(served.setLastModified(served.lastModified() - 60000));
		}
	}

	@Test
	public void aStoppedServerIsReported() throws Exception {
		// The list opens while the server still runs; only the article fetch after stop() fails
		// and raises the Error dialog.
		wordList(DE_EN);
		server.stop();
		try {
			start(ArticleActivity.class, DE_EN + "?txt=Wasser");
			waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
					&& "Error".contentEquals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
		} finally {
			// A stopped server is replaced by a new one over the same folder for the tests that
			// follow.
			server = new StandInServer(new File("target/test-served"));
		}
	}

	@Test
	public void downloadRecordByRecordWithPauseHideAndResume() throws Exception {
		ListActivity list = wordList(EN_DE);
		server._delay = 50;
		try {
			shadowOf(list).clickMenuItem(R.id.download_whole_dict);
			ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
			// Waiting for progress above zero makes the pause land midway through the download
			// rather than before it starts.
			waitFor(() -> progress.getProgress() > 0);
			progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(progress.isShowing());
			// Both flags must clear before canDownloadDictionary is read, so that the check sees
			// the paused state and not a download still winding down.
			waitFor(() -> !MSDictApp.getEngine().isDownloading(EN_DE) && !MSDictApp.getEngine().isCaching());
			assertTrue("paused midway", list.canDownloadDictionary());

			shadowOf(list).clickMenuItem(R.id.download_whole_dict);
			ProgressDialog resumed = (ProgressDialog) ShadowDialog.getLatestDialog();
			// Progress above zero right after the restart shows that the records fetched before
			// the pause were kept.
			assertTrue(resumed.getProgress() > 0);
			resumed.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse("hidden", resumed.isShowing());
			// The neutral button only hides the dialog; the download goes on, and
			// canDownloadDictionary turns false once it is complete.
			waitFor(() -> !list.canDownloadDictionary());
		} finally {
			server._delay = 0;
		}
	}

	@Test
	public void downloadTheWholeFileThenReadItOffline() throws Exception {
		ListActivity list = wordList(MED);
		// Background caching is allowed to finish first, so the whole-file download does not
		// overlap it.
		waitFor(() -> !MSDictApp.getEngine().isCaching());
		shadowOf(list).clickMenuItem(R.id.download_whole_dict);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		File whole = new File(MSDictApp.getEngine().getCacheFolder(), MED);
		waitFor(() -> whole.isFile());
		server.stop();
		try {
			// the open list shows the dictionary again, now read from the file
			ListView rows = list.findViewById(R.id.list);
			// With the server stopped, the eight rows, ending with vein, can only come from the
			// downloaded file.
			waitFor(() -> rows.getAdapter().getCount() == 8 && "vein".equals(rowText(rows, 7)));
		} finally {
			server = new StandInServer(new File("target/test-served"));
		}
	}

	@Test
	public void pronunciationIconsAndSounds() throws Exception {
		// Every sound is reported as lasting 300 ms, with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		ListActivity list = wordList(EN_DE);
		ListView rows = list.findViewById(R.id.list);
		waitFor(() -> MSDictApp.getEngine().getTDictMgr().hasWord("apple") != 1);
		int[] icons = new int[3];
		for (int row = 0; row < 3; row++)
			icons[row] = shadowOf(((ImageView) rows.getAdapter().getView(row + 3, null, rows).findViewById(R.id.play)).getDrawable()).getCreatedFromResId();
		assertArrayEquals("book, café, cat", new int[] { R.drawable.play_sound, R.drawable.missing_sound, R.drawable.missing_sound }, icons);
		ImageView bank = rows.getAdapter().getView(1, null, rows).findViewById(R.id.play);
		assertEquals(R.drawable.multiple_sound, shadowOf(bank.getDrawable()).getCreatedFromResId());

		File sounds = new File(MSDictApp.getEngine().getStoragePathForAudio(), "tdict");
		bank.performClick();
		// Tapping the bank icon stores one file in the audio folder; the article's sound link
		// below adds a second.
		waitFor(() -> sounds.list() != null && sounds.list().length == 1);
		ArticleActivity water = article(EN_DE + "?txt=water");
		water._articleController.onLink("?sound&txt=water");
		waitFor(() -> sounds.list().length == 2);
		// One second of looper time outlasts the 300 ms playback, so any error raised by playing
		// would already be showing.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse("no error", dialog.isShowing() && dialog instanceof AlertDialog
					&& "Error".contentEquals(shadowOf((AlertDialog) dialog).getTitle()));

		ArticleActivity heart = article(MED + "?txt=heart");
		heart._articleController.onLink("?sound&txt=heart");
		// The medical dictionary has no sounds for its words, so the sound link gives a message
		// dialog instead of a download.
		waitFor(() -> showing("Pronunciation is not available"));
	}
}
