/*
 * Drives the viewer interactively as one Robolectric test: session starts a server over
 * target/dictionaries, opens LaunchActivity, then reads commands and runs, settles and prints
 * after each. _screens is a stack of activity controllers whose top is the current screen; settle
 * pushes the activities the viewer starts and pops those it finishes. _intents remembers each
 * pushed activity's starting intent, so its result can go back to the screen beneath. The find
 * helpers walk the view tree depth-first by type, button text or predicate, and print and texts
 * dump what is visible.
 */
package com.fenlerel.msdict.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Starts the viewer the way a user does: the stand-in servers of stubs/, then LaunchActivity
 * under Robolectric, the Android host here. It follows the activities the viewer starts and takes
 * typed commands, one a line, from standard input or from -Dcommands (separated by ';'):
 *   type TEXT        types into the search field      row N        clicks row N of the list
 *   menu TITLE       clicks a menu item               button TEXT  clicks a dialog button
 *   link HREF        follows a link in the article    back         presses Back
 *   show [FILE]      writes the screen to a PNG (default screen.png) and prints its texts
 *   quit
 * After each command it prints the screen's visible texts.
 * Run: mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/**
	 * open pauses and stops the old top before pushing, so only the top screen is ever resumed.
	 */
	final Deque<ActivityController<? extends Activity>> _screens = new ArrayDeque<>();
	/**
	 * Holds only activities pushed by settle; LaunchActivity is absent, so no result is ever
	 * delivered for it.
	 */
	final java.util.Map<Activity, Intent> _intents = new java.util.HashMap<>();

	public static void main(String[] args) {
		// Running through JUnitCore gives the session the Robolectric environment that a plain
		// main would lack; the exit code is 0 on success and 1 on failure.
		System.exit(new JUnitCore().run(Start.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void session() throws Exception {
		StandInServer server = new StandInServer(new File("target/dictionaries"));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		// External storage is reported as mounted for code that checks it before storing files
		// such as sounds.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try {
			open(Robolectric.buildActivity(LaunchActivity.class).setup());
			settle();
			print();
			String commands = System.getProperty("commands");
			BufferedReader in = new BufferedReader(commands != null
					? new StringReader(commands.replace(';', '\n')) : new InputStreamReader(System.in));
			// The loop ends at end of input or on quit, and a blank line is skipped without
			// settling.
			for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
				if (line.trim().length() == 0)
					continue;
				System.out.println("> " + line.trim());
				try {
					run(line.trim());
				} catch (Exception e) {
					// A failing command is printed with '!' and the session goes on, so one bad
					// command does not end it.
					System.out.println("! " + e);
				}
				settle();
				// show prints the screen itself, so printing again here would repeat it.
				if (!line.trim().startsWith("show"))
					print();
			}
		} finally {
			server.stop();
		}
	}

	/**
	 * The controller passed in must already be set up (created, started and resumed), as
	 * buildActivity(...).setup() leaves it.
	 */
	void open(ActivityController<? extends Activity> screen) {
		if (!_screens.isEmpty())
			_screens.peek().pause().stop();
		_screens.push(screen);
	}

	Activity current() {
		// peek gives null on an empty stack, so this must not be called before the first open.
		return _screens.peek().get();
	}

	/** Lets the viewer work, opens what it starts and closes what it finishes. */
	void settle() throws Exception {
		// Each round lets 50 ms of looper time pass and sleeps 10 ms of real time for background
		// threads. The counter goes back to 0 after any open or close, so the method ends only
		// after 100 quiet rounds, which is at least about one second of real sleep (100 × 10 ms).
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			Thread.sleep(10);
			// getNextStartedActivity removes the intent it returns, so each start is handled
			// exactly once.
			Intent next = shadowOf(current()).getNextStartedActivity();
			if (next != null) {
				// Only intents naming a component in the viewer's own package are built as
				// screens; anything else, such as a browser link, is just printed.
				if (next.getComponent() != null && next.getComponent().getPackageName().equals(current().getPackageName())) {
					@SuppressWarnings("unchecked")
					Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
					open(Robolectric.buildActivity(type, next).setup());
					// The put comes after open, so current() is already the new activity used as
					// the key.
					_intents.put(current(), next);
				} else
					System.out.println("opens outside: " + next.getAction() + " " + next.getData());
				i = 0;
			}
			// A finishing root screen is never popped, which keeps current() valid.
			while (current().isFinishing() && _screens.size() > 1) {
				Activity done = _screens.pop().pause().stop().destroy().get();
				// The result goes back to the screen beneath only when settle opened the finished
				// activity and recorded its intent.
				if (_intents.containsKey(done))
					shadowOf(current()).receiveResult(_intents.remove(done), shadowOf(done).getResultCode(),
							shadowOf(done).getResultIntent());
				// The uncovered screen is restarted and resumed, as Android does on return.
				_screens.peek().restart().start().resume();
				i = 0;
			}
		}
	}

	void run(String line) throws Exception {
		// The first word is the command and the trimmed remainder its argument; for example, "row
		// 3" gives "row" and "3", and a bare "type" sets empty text.
		String word = line.split(" ")[0], rest = line.substring(word.length()).trim();
		switch (word) {
		case "type":
			((EditText) current().findViewById(R.id.edit)).setText(rest);
			break;
		case "row": {
			// Uses the first shown list in depth-first order. A non-number throws in parseInt, and
			// session prints the error.
			AbsListView list = (AbsListView) find(current().getWindow().getDecorView(), AbsListView.class);
			int n = Integer.parseInt(rest);
			// The click gets a freshly built row view, with n as both position and id.
			list.performItemClick(list.getAdapter().getView(n, null, list), n, n);
			break;
		}
		case "menu":
			// A screen with no options menu yields an empty list, so items() is never called on a
			// null menu. Titles match without regard to case, and hidden items are skipped.
			for (MenuItem item : shadowOf(current()).getOptionsMenu() == null ? java.util.List.<MenuItem>of() : items())
				if (item.getTitle().toString().equalsIgnoreCase(rest) && item.isVisible()) {
					shadowOf(current()).clickMenuItem(item.getItemId());
					return;
				}
			System.out.println("! no menu item " + rest);
			break;
		case "button": {
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Only the latest dialog is searched, for a Button whose text matches without regard
			// to case.
			View button = dialog == null ? null : findText(dialog.getWindow().getDecorView(), rest);
			if (button == null)
				System.out.println("! no button " + rest);
			else
				button.performClick();
			break;
		}
		case "link":
			((ArticleView) find(current().getWindow().getDecorView(), ArticleView.class)).openLink(rest);
			break;
		case "back":
			// Back first cancels a showing dialog, as the Back key does on a device, and only
			// otherwise reaches the activity.
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing())
				dialog.cancel();
			else
				current().onBackPressed();
			break;
		case "show":
			show(rest.length() > 0 ? rest : "screen.png");
			break;
		default:
			System.out.println("! commands: type, row, menu, button, link, back, show, quit");
		}
	}

	/**
	 * onPrepareOptionsMenu runs first so visibility is current, and items from one level of
	 * submenus follow their parent item.
	 */
	java.util.List<MenuItem> items() {
		java.util.List<MenuItem> items = new java.util.ArrayList<>();
		android.view.Menu menu = shadowOf(current()).getOptionsMenu();
		current().onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			items.add(menu.getItem(i));
			if (menu.getItem(i).hasSubMenu())
				for (int j = 0; j < menu.getItem(i).getSubMenu().size(); j++)
					items.add(menu.getItem(i).getSubMenu().getItem(j));
		}
		return items;
	}

	static View find(View view, Class<?> type) {
		// Matches only views that are shown, so a hidden list or article view further up the tree
		// is passed over.
		return find(view, found -> type.isInstance(found) && found.isShown());
	}

	static View findText(View view, String text) {
		// Unlike find by type, this does not require the button to be shown.
		return find(view, found -> found instanceof Button && ((Button) found).getText().toString().equalsIgnoreCase(text));
	}

	static View find(View view, java.util.function.Predicate<View> wanted) {
		// Pre-order depth-first: a view is tested before its children, the first match wins, and
		// null means that nothing matched.
		if (wanted.test(view))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), wanted);
				if (found != null)
					return found;
			}
		return null;
	}

	void show(String file) throws Exception {
		View screen = current().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View window = dialog.getWindow().getDecorView();
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(0x99000000); // the dim behind a dialog
			// The dialog is centred over the screen: for example, a 540-pixel-wide screen and a
			// 480-pixel-wide dialog window give an x offset of (540 − 480) / 2 = 30.
			canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect here.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to " + new File(file).getAbsolutePath());
		print();
	}

	/** The title and visible texts of the screen, then of a dialog on it. */
	void print() {
		System.out.println("[" + current().getClass().getSimpleName() + "] " + current().getTitle());
		texts(current().getWindow().getDecorView(), "  ");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  dialog:");
			texts(dialog.getWindow().getDecorView(), "    ");
		}
	}

	static void texts(View view, String indent) {
		// A view that is not shown is skipped with its whole subtree.
		if (!view.isShown())
			return;
		if (view instanceof ArticleView)
			System.out.println(indent + "article: " + ((ArticleView) view).getText().replaceAll("\\s+", " ").trim());
		else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + (view instanceof Button ? "[" + ((TextView) view).getText() + "]"
					: view instanceof EditText ? "search: " + ((TextView) view).getText() : ((TextView) view).getText()));
		else if (view instanceof AbsListView && ((AbsListView) view).getAdapter() != null) {
			AbsListView list = (AbsListView) view;
			// At most 12 rows are printed; each is built fresh from the adapter, so the output
			// does not depend on scrolling.
			for (int i = 0; i < list.getAdapter().getCount() && i < 12; i++) {
				View row = list.getAdapter().getView(i, null, list);
				// The row's text comes from R.id.text, else from the row itself if it is a
				// TextView, else from android.R.id.text1, and is printed empty when none exists.
				TextView text = row.findViewById(R.id.text) != null ? row.findViewById(R.id.text)
						: row instanceof TextView ? (TextView) row : row.findViewById(android.R.id.text1);
				System.out.println(indent + "row " + i + ": " + (text == null ? "" : text.getText()));
			}
			// Returning here keeps the list's child views from being printed a second time.
			return;
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), indent);
	}
}
