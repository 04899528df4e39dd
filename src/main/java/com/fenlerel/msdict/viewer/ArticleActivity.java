/*
 * Hosts one ArticleView and hands its lifecycle, menus and the engine's article reports to an
 * ArticleController built around that view. The controller is built before processURL runs,
 * because loadDocument, documentNotFound and imageLoaded all call it. An intent without data
 * finishes the activity at once. Back, the back and forward menu items and the context menu all go
 * through the controller, and the options menu asks the controller which directions are open each
 * time it is prepared.
 */
package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.msdict.viewer.views.ArticleView;

import java.io.InputStream;

/**
 * Shows the one article its intent names. It is not reused: a link opens a new one, and Back
 * walks back through them.
 */
public class ArticleActivity extends DictionaryActivity {
	ArticleController _articleController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArticleView view = new ArticleView(this, null);
		setContentView(view);
		_articleController = new ArticleController(this, view);
		// An intent with no data names no article, so the activity closes instead of showing an
		// empty view.
		if (getIntent().getData() == null)
			finish();
		else
			processURL(getIntent().getData().toString());
	}

	@Override
	boolean isReusableArticleActivity() {
		return false;
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called, so the system default of finishing the activity does
		// not run here; Back only steps the controller.
		_articleController.goBack();
	}

	@Override
	protected void onResume() {
		super.onResume();
		_articleController.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		_articleController.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.article_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is prepared, including after invalidateOptionsMenu, so both
		// items follow the controller's current position.
		menu.findItem(R.id.back).setEnabled(_articleController.canGoBack());
		menu.findItem(R.id.forward).setEnabled(_articleController.canGoForward());
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.back:
			_articleController.goBack();
			break;
		case R.id.forward:
			_articleController.goForward();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		// Makes the system prepare the menu again, so back and forward are enabled or disabled for
		// the new position.
		invalidateOptionsMenu();
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The controller adds its items before the superclass gets the menu.
		_articleController.onCreateContextMenu(menu, v, menuInfo);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items the controller does not handle fall through to the superclass.
		return _articleController.onContextItemSelected(item) || super.onContextItemSelected(item);
	}

	public void loadDocument(String word, MSVDocumentNode docRoot, String articleUrl) {
		_articleController.loadDocument(word, docRoot, articleUrl);
	}

	public void documentNotFound(String url) {
		// The controller gets the app's last search text along with the URL that was not found.
		_articleController.documentNotFound(MSDictApp.getSearchText(), url);
	}

	public void imageLoaded(String imageName, InputStream in) {
		_articleController.imageLoaded(imageName, in);
	}

	public void listUpdated() {
	}

	public void scrollList(int position) {
	}

	public void setSearchText(String text) {
	}
}
