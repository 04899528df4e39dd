/*
 * Opens articles from the med and en-de sample dictionaries on a fixed 360×640 mdpi screen with
 * native graphics, so drawing produces real pixels. One long test goes through image loading,
 * text-size changes, key selection and the context menu, cursor movement, link opening and pinch
 * zoom. These all go through the ArticleController and ArticleView that the activity holds.
 * Earlier steps leave the article in the state later steps start from.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.fenlerel.asnView.MSVDocView;
import com.fenlerel.msdict.viewer.views.ArticleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArticleExtrasTest extends AppTestSupport {

	static ArticleView view(ArticleActivity activity) {
		// The article view is the first child of the activity's content frame.
		return (ArticleView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Builds a two-pointer event with both fingers at y 200, at x 100 and x 100 + distance, so a
	 * larger distance means the fingers are further apart.
	 */
	static MotionEvent pinch(int action, float distance) {
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++) {
			properties[i].id = i;
			coords[i].x = 100 + i * distance;
			coords[i].y = 200;
		}
		return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void imagesTextSizeContextMenuKeysAndZoom() throws Exception {
		ArticleActivity heart = article(MED + "?txt=heart");
		ArticleView view = view(heart);
		ArticleController controller = heart._articleController;
		// the article image comes through the engine and the document is laid out again
		waitFor(() -> controller._images.getCachedImage("?image&idx=0") != null
				&& controller._images.getCachedImage("?image&idx=0").getImage() != null);
		assertEquals(64, controller._images.getCachedImage("?image&idx=0").getWidth());
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		boolean red = false;
		// The top-left 80×120 pixels are searched for the heart's red, after the document has been
		// laid out again around the image.
		for (int y = 0; y < 120 && !red; y++)
			for (int x = 0; x < 80 && !red; x++)
				red = screen.getPixel(x, y) == 0xFFC01020;
		assertTrue("the heart is drawn", red);
		// data that is no image leaves the article as it is
		controller.imageLoaded("?image&idx=1", new ByteArrayInputStream("no image".getBytes("UTF-8")));
		assertNotNull(controller._images.getCachedImage("?image&idx=0").getImage());

		int height = view.getDocView().DocHeightInPixels();
		PreferenceManager.getDefaultSharedPreferences(heart).edit().putString("TextSize", "huge").commit();
		// The new size is read on resume, and the longer text lays out taller.
		controller.onResume();
		assertTrue(view.getDocView().DocHeightInPixels() > height);

		// the right key selects the first word; the context menu copies it, copies all and searches it
		assertTrue(view.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
		assertEquals("heart", view.getSelectedText());
		ClipboardManager clipboard = (ClipboardManager) heart.getSystemService(Context.CLIPBOARD_SERVICE);
		controller.onContextItemSelected(new RoboMenuItem(ArticleController.ID_MENU_COPY));
		assertEquals("heart", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		controller.onContextItemSelected(new RoboMenuItem(ArticleController.ID_MENU_COPY_ALL));
		assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("pumps blood"));
		controller.onContextItemSelected(new RoboMenuItem(ArticleController.ID_MENU_SEARCH));
		ArticleActivity found = follow(heart, ArticleActivity.class);
		// Search opens the variants query for the selected word in a new article activity.
		assertEquals(MED + "?variants&txt=heart", found.getIntent().getData().toString());
		waitFor(() -> "heart - Medical Terms".contentEquals(found.getTitle()));

		// two lines down at once land where two single steps do, also after a move to an offset
		MSVDocView docView = view.getDocView();
		// One two-line move is compared with two one-line moves from the same position, 10.
		docView.SetCursorPos(10, false);
		docView.MoveCursorDown(1, false);
		docView.MoveCursorDown(1, false);
		int twoLines = docView.cursorPos();
		docView.SetCursorPos(10, false);
		assertTrue(docView.MoveCursorDown(2, false));
		assertEquals(twoLines, docView.cursorPos());
		// After MoveTo, a one-line move must land where the same move from position 10 does.
		docView.MoveTo(0, 10, 10);
		docView.MoveCursorDown(1, false);
		int moved = docView.cursorPos();
		docView.SetCursorPos(10, false);
		docView.MoveCursorDown(1, false);
		assertEquals(docView.cursorPos(), moved);

		// a selected link opens its article
		ArticleActivity vein = article(MED + "?txt=vein");
		ArticleView veinView = view(vein);
		// Right-key presses step through the selection until a link is selected, up to 20 presses.
		for (int i = 0; i < 20 && veinView.getSelectedLink() == null; i++)
			veinView.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals("?txt=heart", veinView.getSelectedLink());
		vein._articleController.onContextItemSelected(new RoboMenuItem(ArticleController.ID_MENU_OPEN));
		assertEquals(MED + "?txt=heart", shadowOf(vein).getNextStartedActivity().getData().toString());

		// two fingers moving apart zoom in: the page holds half as much
		int width = veinView.getDocView().getWidth();
		// The fingers go from 100 to 200 pixels apart, doubling the zoom, so the document view is
		// half as wide, within 1 pixel.
		veinView.onTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN, 100));
		veinView.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, 200));
		veinView.onTouchEvent(pinch(MotionEvent.ACTION_POINTER_UP, 200));
		assertEquals(width / 2, veinView.getDocView().getWidth(), 1);
	}
}
