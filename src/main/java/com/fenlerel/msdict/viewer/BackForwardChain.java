/*
 * Keeps a browser-like back and forward list. _entries holds every visited URL with the scroll
 * offset it was left at, and _current points at the one shown, or is -1 while the list is empty.
 * add drops everything after _current before appending, so going back and then opening a link
 * throws the forward entries away.
 */
package com.fenlerel.msdict.viewer;

import java.util.ArrayList;

/**
 * The visited article URLs, each with the scroll offset it was left at, and the current one.
 */
class BackForwardChain {
    static class Entry {
        String url;
        int offset;

        Entry(String url) {
            this.url = url;
        }
    }

    ArrayList<Entry> _entries = new ArrayList<Entry>();
    /**
     * url, offset and setOffset index with this value, so they need at least one add after
     * construction or clear.
     */
    int _current = -1;

    void clear() {
        _entries.clear();
        _current = -1;
    }

    int size() {
        return _entries.size();
    }

    boolean canGoBack() {
        return _current > 0;
    }

    boolean canGoForward() {
        return _current < _entries.size() - 1;
    }

    String url() {
        return _entries.get(_current).url;
    }

    int offset() {
        return _entries.get(_current).offset;
    }

    void setOffset(int offset) {
        _entries.get(_current).offset = offset;
    }

    void goBack() {
        if (canGoBack())
            _current--;
    }

    void goForward() {
        if (canGoForward())
            _current++;
    }

    /**
     * The URL becomes the current entry; the entries ahead of it are dropped.
     */
    void add(String url) {
        clearForward();
        _entries.add(new Entry(url));
        _current = _entries.size() - 1;
    }

    void clearForward() {
        // Example: five entries with _current 1 removes indices 4, 3 and 2, leaving two.
        while (_entries.size() > _current + 1)
            _entries.remove(_entries.size() - 1);
    }
}
