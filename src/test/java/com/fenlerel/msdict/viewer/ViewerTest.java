package com.fenlerel.msdict.viewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.stubs.StandInServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
	static final String EN_DE = "localhost.8280.dict.en-de", MED = "localhost.8280.dict.med";
	static StandInServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new StandInServer(new File("target/test-served"));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void acceptLicence() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("show_license_agreement", false).commit();
	}

	/** Lets the main thread run until done holds. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("done in time", done.getAsBoolean());
	}

	static <T extends Activity> T start(Class<T> type, String data) {
		Intent intent = new Intent(Intent.ACTION_VIEW, data == null ? null : Uri.parse(data),
				RuntimeEnvironment.getApplication(), type);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("an activity was started", next);
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	static String rowText(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void launchForwardsToTheWordList() throws Exception {
		Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		ListActivity list = follow(launch, ListActivity.class);
		assertTrue(launch.isFinishing());
		ListView rows = list.findViewById(R.id.list);
		waitFor(() -> rows.getAdapter().getCount() > 0 && rowText(rows, 0).length() > 0);
		assertEquals("apple", rowText(rows, 0));

		EditText edit = list.findViewById(R.id.edit);
		edit.setText("pea");
		waitFor(() -> rows.getSelectedItemPosition() > 0);
		assertEquals("pear", rowText(rows, rows.getSelectedItemPosition()));
	}

	@Test
	public void aPhraseOpensItsArticleAndLinksOpenOthers() throws Exception {
		ListActivity list = start(ListActivity.class, EN_DE);
		ListView rows = list.findViewById(R.id.list);
		waitFor(() -> rows.getAdapter().getCount() > 10 && rowText(rows, 0).length() > 0);
		rows.performItemClick(null, 0, 0);
		ArticleActivity apple = follow(list, ArticleActivity.class);
		waitFor(() -> "apple - English-German".contentEquals(apple.getTitle()));

		ArticleView article = (ArticleView) ((android.view.ViewGroup) apple.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(article.getText(), article.getText().contains("der Apfel"));

		article.openLink("?txt=pear");
		ArticleActivity pear = follow(apple, ArticleActivity.class);
		waitFor(() -> "pear - English-German".contentEquals(pear.getTitle()));
		pear.onBackPressed();
		assertTrue(pear.isFinishing());
	}

	@Test
	public void tableOfContentsLevels() throws Exception {
		TOCListActivity top = start(TOCListActivity.class, MED + "?special&locate&idx=0");
		ListView rows = top.findViewById(R.id.list1);
		waitFor(() -> rows.getAdapter().getCount() == 2);
		assertEquals("About this dictionary", rowText(rows, 0));
		rows.performItemClick(null, 1, 1);
		TOCListActivity second = follow(top, TOCListActivity.class);
		ListView subRows = second.findViewById(R.id.list1);
		waitFor(() -> subRows.getAdapter().getCount() == 2);
		assertEquals("Latin abbreviations", rowText(subRows, 0));
		subRows.performItemClick(null, 0, 0);
		ArticleActivity latin = follow(second, ArticleActivity.class);
		waitFor(() -> "Latin abbreviations - Medical Terms".contentEquals(latin.getTitle()));
	}
}
