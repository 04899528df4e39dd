/*
 * Maps the D-pad up and down keys to vertical scrolls of the document view and reports whether the
 * view moved, so a key pressed at either end falls through to the system.
 */
package com.fenlerel.msdict.viewer.views;

import android.view.KeyEvent;

import com.fenlerel.asnView.MSVDocView;

/**
 * Scrolls an article with the up and down keys; a held key scrolls faster.
 */
public class ArticleViewScrollKeyHandler {

    public boolean onKeyDown(int keyCode, KeyEvent event, ArticleView view) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return moveDown(event.getRepeatCount(), view.getDocView());
            case KeyEvent.KEYCODE_DPAD_UP:
                return moveUp(event.getRepeatCount(), view.getDocView());
        }
        return false;
    }

    /**
     * Scrolls a quarter of the view, more while the key repeats; false when already at the end.
     */
    boolean moveDown(int repeatCount, MSVDocView docView) {
        return docView.ScrollVert(-step(repeatCount, docView)) != 0;
    }

    boolean moveUp(int repeatCount, MSVDocView docView) {
        return docView.ScrollVert(step(repeatCount, docView)) != 0;
    }

    static int step(int repeatCount, MSVDocView docView) {
        // Example: a view 400 high scrolls 100 on the first press and 400 once the repeat count
        // reaches 3; the lower bound of 1 keeps very small views moving.
        return Math.max(1, docView.getHeight() / 4) * (1 + Math.min(repeatCount, 3));
    }
}
