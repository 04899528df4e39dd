/*
 * Drives the viewer's activities under Robolectric against the sample dictionaries. The launch
 * screen hands over to the word list, and typing in the list's field moves its selection. A row
 * opens an article, a link opens another, and back and forward move between them. A word the
 * dictionary lacks gives a not-found page. The table of contents opens level by level. Each test
 * starts or follows an activity, then waits for a condition on its views before asserting, because
 * lists and titles fill in only after the triggering call returns.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.fenlerel.msdict.viewer.views.ArticleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest extends AppTestSupport {
	@Test
	public void launchForwardsToTheWordList() throws Exception {
		// setup() takes the launch activity through create, start and resume; by then it must have
		// started the word list and be finishing itself.
		Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		ListActivity list = follow(launch, ListActivity.class);
		assertTrue(launch.isFinishing());
		ListView rows = list.findViewById(R.id.list);
		// A row can exist before its text is set, so the wait also requires row 0 to have text.
		waitFor(() -> rows.getAdapter().getCount() > 0 && rowText(rows, 0).length() > 0);
		assertEquals("apple", rowText(rows, 0));

		EditText edit = list.findViewById(R.id.edit);
		// Typing a prefix moves the selection instead of filtering the list: "pea" selects a row
		// past the first, and that row reads "pear".
		edit.setText("pea");
		waitFor(() -> rows.getSelectedItemPosition() > 0);
		assertEquals("pear", rowText(rows, rows.getSelectedItemPosition()));
	}

	@Test
	public void aPhraseOpensItsArticleAndLinksOpenOthers() throws Exception {
		ListActivity list = start(ListActivity.class, EN_DE);
		ListView rows = list.findViewById(R.id.list);
		waitFor(() -> rows.getAdapter().getCount() > 10 && rowText(rows, 0).length() > 0);
		// A null view at position 0 is enough to fire the list's item click, which opens that
		// row's article.
		rows.performItemClick(null, 0, 0);
		ArticleActivity apple = follow(list, ArticleActivity.class);
		// The title joins the phrase and the dictionary name with " - ". It is set only once the
		// article has loaded, so the test waits for it.
		waitFor(() -> "apple - English-German".contentEquals(apple.getTitle()));

		// The article view is the activity's content view, the first child of the content frame.
		ArticleView article = (ArticleView) ((android.view.ViewGroup) apple.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(article.getText(), article.getText().contains("der Apfel"));

		article.openLink("?txt=pear");
		ArticleActivity pear = follow(apple, ArticleActivity.class);
		waitFor(() -> "pear - English-German".contentEquals(pear.getTitle()));
		// Going back finishes the pear article, which leaves apple with a page to go forward to.
		pear.onBackPressed();
		assertTrue(pear.isFinishing());
		android.view.Menu menu = org.robolectric.Shadows.shadowOf(apple).getOptionsMenu();
		// The menu is prepared by hand so that its enabled states reflect the history after going
		// back.
		apple.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.forward).isEnabled());
		// Forward starts a new article activity for pear rather than reviving the finished one.
		org.robolectric.Shadows.shadowOf(apple).clickMenuItem(R.id.forward);
		ArticleActivity forward = follow(apple, ArticleActivity.class);
		waitFor(() -> "pear - English-German".contentEquals(forward.getTitle()));

		// Opening an article straight from a dictionary id plus query, for a word the list lacks,
		// shows only the not-found message.
		ArticleActivity missing = article(EN_DE + "?txt=zebra");
		ArticleView page = (ArticleView) ((android.view.ViewGroup) missing.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("The word was not found in this dictionary.", page.getText().trim());
	}

	@Test
	public void tableOfContentsLevels() throws Exception {
		// At this query the first level of MED's contents has two rows; row 1 has a level below
		// it, so clicking it opens another contents activity.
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

		// a dictionary without contents, chosen from the contents, shows none of the other's
		top.onActivityResult(1, Activity.RESULT_OK, new android.content.Intent(null, android.net.Uri.parse(EN_DE)));
		// Request code 1 with EN_DE's id as data acts as a dictionary picked from the contents.
		// The wait covers both the engine's switch and the activity leaving its waiting state;
		// rows is still the first level's list.
		waitFor(() -> EN_DE.equals(MSDictApp.getEngine().getDictionaryId()) && !top.isWaitingResult());
		assertEquals(0, rows.getAdapter().getCount());

		// without TOC support the special topics item shows the same contents as an article
		ListActivity list = wordList(MED);
		org.robolectric.Shadows.shadowOf(list).clickMenuItem(R.id.special_topics);
		ArticleActivity topics = follow(list, ArticleActivity.class);
		// The article is read only after it has stopped waiting for its result.
		waitFor(() -> !topics.isWaitingResult());
		ArticleView view = (ArticleView) ((android.view.ViewGroup) topics.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(view.getText(), view.getText().contains("Latin abbreviations"));
	}
}
