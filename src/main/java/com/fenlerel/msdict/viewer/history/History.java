/*
 * Keeps a most-recent-first list in a Vector capped at _size. add removes every entry that matches
 * by eq, inserts the new entry at index 0, and cuts the tail. Subclasses can override eq to match
 * by something other than equals.
 */
package com.fenlerel.msdict.viewer.history;

import java.io.Serializable;
import java.util.Vector;

/**
 * A list of at most size entries, the latest first. Adding an entry equal to one in the list (by
 * eq) moves it to the front; the oldest entries fall off the end.
 */
public class History implements Serializable {
	private static final long serialVersionUID = 1L;

	Vector<Object> _entries = new Vector<Object>();
	int _size;

	public History(int size) {
		_size = size;
	}

	public void add(Object entry) {
		// Walks from the end, so a removal never shifts an index that is still to be visited.
		for (int i = _entries.size() - 1; i >= 0; i--)
			if (eq(_entries.elementAt(i), entry))
				_entries.removeElementAt(i);
		_entries.insertElementAt(entry, 0);
		if (_entries.size() > _size)
			_entries.setSize(_size);
	}

	public Object entryAt(int index) {
		return _entries.elementAt(index);
	}

	/**
	 * The entry at index, which becomes the latest.
	 */
	public Object open(int index) {
		Object entry = entryAt(index);
		add(entry);
		return entry;
	}

	public void delete(int index) {
		_entries.removeElementAt(index);
	}

	public void deleteAll() {
		_entries.removeAllElements();
	}

	public int size() {
		return _entries.size();
	}

	protected boolean eq(Object e1, Object e2) {
		return e1.equals(e2);
	}
}
