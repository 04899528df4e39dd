/*
 * Moves a word-sized selection through the article's document view in response to D-pad keys, and
 * on the center key opens the selected link or looks up the selected word. Each key press stores
 * the view in _view, runs one selection routine and then clears it, so the helper methods work
 * only while onKeyDown runs. The routines step the document cursor one character at a time and try
 * DoSelectWordAt at each stop until a link or word is found; when nothing is found they reselect
 * the word at the old selection start. Up and down fall back to the inherited scrolling moves when
 * no word can be selected on the adjacent line.
 */
package com.fenlerel.msdict.viewer.views;

import android.view.KeyEvent;

import com.fenlerel.IntRef;
import com.fenlerel.asnView.MSVDocView;
import com.fenlerel.asnView.MSVDocumentNode;

/**
 * Handles the user's word selection related actions.
 */
public class ArticleViewWordSelectionHandler extends ArticleViewScrollKeyHandler {

    /**
     * Set only for the length of one onKeyDown call and null otherwise, so the Select methods fail
     * with a NullPointerException if called from anywhere else.
     */
    ArticleView _view;

    /**
     * Selects the link covering docOffset or, failing that, the word covering it, so links win
     * over plain words; returns false and leaves the cursor alone when neither exists.
     */
    boolean DoSelectWordAt(int docOffset) {
        MSVDocView docView = _view.getDocView();
        MSVDocView.TLink lnk = docView.GetLinkByDocOffset(docOffset);
        if (lnk == null) {
            lnk = docView.GetWordByDocOffset(docOffset);
            if (lnk == null) {
                return false;
            }
        }

        // The first call collapses the cursor at the item's start and the second, with true,
        // extends it to the end, e.g. a word at offset 40 of length 5 ends up selected as 40 to
        // 45.
        docView.SetCursorPos(lnk.nContentOffset, false);
        docView.SetCursorPos(lnk.nContentOffset + lnk.nContentLength, true);
        return true;
    }

    boolean SelectFirstWord() {
        MSVDocView docView = _view.getDocView();
        docView.SetCursorPos(docView.FirstVisibleCharOffset(), false);
        boolean res = false;
        // The cursor steps before each test, so the first offset tried is one past the first
        // visible character; the loop ends on the first hit or when the cursor can move no
        // further, which returns false.
        do {
            res = docView.MoveCursorRight(1, false);
            if (!res) {
                break;
            }
            res = DoSelectWordAt(docView.cursorPos());
        } while (!res);
        return res;
    }

    boolean SelectLastWord() {
        MSVDocView docView = _view.getDocView();
        docView.SetCursorPos(docView.LastVisibleCharOffset(), false);
        boolean res = false;
        do {
            res = docView.MoveCursorLeft(1, false);
            if (!res) {
                break;
            }
            res = DoSelectWordAt(docView.cursorPos());
        } while (!res);
        return res;
    }

    boolean SelectWordAtLeft() {
        MSVDocView docView = _view.getDocView();

        // Saved because the scan below moves the cursor and the selection, and it is needed to
        // reselect the old word on failure.
        int selLeft0 = docView.selectionStart();
        if (docView.selectionLength() == 0) {
            return SelectLastWord();
        }

        // Starting at the selection start means the first step left lands just before the current
        // word, so it is not found again.
        docView.SetCursorPos(docView.selectionStart(), false);
        boolean res;
        do {
            res = docView.MoveCursorLeft(1, false);
            if (!res) {
                break;
            }
            res = DoSelectWordAt(docView.cursorPos());
        } while (!res);
        if (!res) {
            DoSelectWordAt(selLeft0);
        }
        return res;
    }

    boolean SelectWordAtNextLine() {
        MSVDocView docView = _view.getDocView();
        boolean res = true;

        if (docView.selectionLength() == 0) {
            return SelectFirstWord();
        }

        // Besides restoring on failure, this start is compared with each hit so that finding the
        // original word again does not count as a move.
        int selLeft0 = docView.selectionStart();

        docView.SetCursorPos(selLeft0, false);
        res = docView.MoveCursorDown(1, false);
        if (res) {
            do {
                res = DoSelectWordAt(docView.cursorPos());
                // A hit on the same word keeps the scan going right along the new line until a
                // different word starts or the cursor stops.
                if (res && docView.selectionStart() != selLeft0) {
                    break;
                }
                res = docView.MoveCursorRight(1, false);
            } while (res);
        }
        if (!res) {
            DoSelectWordAt(selLeft0);
        }
        return res;
    }

    boolean SelectWordAtPrevLine() {
        MSVDocView docView = _view.getDocView();
        boolean res = true;

        if (docView.selectionLength() == 0) {
            return SelectLastWord();
        }

        int selLeft0 = docView.selectionStart();

        docView.SetCursorPos(selLeft0, false);
        // The return value of the up move is not used; success is judged by the offset check
        // below, which gives up only when the old selection started at offset 0 and the selection
        // start is still 0.
        docView.MoveCursorUp(1, false);
        if (selLeft0 != 0 || docView.selectionStart() != 0) {
            res = true;
        } else {
            res = false;
        }
        if (res) {
            do {
                res = DoSelectWordAt(docView.cursorPos());
                if (res && docView.selectionStart() != selLeft0) {
                    break;
                }
                // Scans leftwards from the landing point, mirroring the rightward scan of
                // SelectWordAtNextLine.
                res = docView.MoveCursorLeft(1, false);
            } while (res);
        }
        if (!res) {
            DoSelectWordAt(selLeft0);
        }
        return res;
    }

    boolean SelectWordAtRight() {
        MSVDocView docView = _view.getDocView();
        int selLeft0 = docView.selectionStart();
        boolean res = false;
        if (docView.selectionLength() == 0) {
            return SelectFirstWord();
        }

        // Starts at the selection end, so the first step right already lies past the current word.
        docView.SetCursorPos(docView.selectionStart() + docView.selectionLength(), false);
        do {
            res = docView.MoveCursorRight(1, false);
            if (!res) {
                break;
            }
            res = DoSelectWordAt(docView.cursorPos());
        } while (!res);
        if (!res) {
            DoSelectWordAt(selLeft0);
        }
        return res;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event, ArticleView view) {
        boolean res = false;
        // The helper methods read the view from this field rather than taking it as a parameter;
        // it is cleared before returning.
        _view = view;
        MSVDocView docView = _view.getDocView();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                res = SelectWordAtLeft();
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                res = SelectWordAtRight();
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                res = SelectWordAtNextLine();
                if (!res) {
                    // No word on the next line, so the key scrolls instead, passing the key repeat
                    // count to the inherited move.
                    res = moveDown(event.getRepeatCount(), docView);
                }
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
                res = SelectWordAtPrevLine();
                if (!res) {
                    res = moveUp(event.getRepeatCount(), docView);
                }
                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
                // With an empty selection the center key does nothing and returns false.
                if (docView.selectionLength() > 0) {
                    res = true;
                    MSVDocView.TLink lnk = docView.GetLinkByDocOffset(docView.selectionStart());
                    // The selection counts as a link only when it covers exactly the link's range
                    // and the link has an href; otherwise the selected text is looked up as a
                    // word.
                    if (lnk != null && lnk.nContentOffset == docView.selectionStart()
                            && lnk.nContentLength == docView.selectionLength()) {
                        // it's the link
                        if (lnk.szHref != null) {
                            _view.openLink(lnk.szHref);
                            break;
                        }
                    }
                    String word = docView.ExtractText(docView.selectionStart(), docView.selectionLength(), false);
                    IntRef offs = new IntRef();
                    // The language is the inherited attribute of the document node at the
                    // selection start; offs receives a value that is not used here.
                    String lang = docView.GetDocNodeByOffset(docView.selectionStart(), offs).InheritedAttribute(MSVDocumentNode.EAttrLanguage);
                    _view.openWord(word, lang);
                }
                break;
        }
        _view = null;
        return res;
    }

}
