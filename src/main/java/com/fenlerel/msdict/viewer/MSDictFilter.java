/*
 * Filters the provider's items incrementally on a Handler and keeps the positions of matches in
 * _vector. filter() waits 500 ms, then FilterRunnable scans at most 100 items per pass and stops
 * at each match to append it and call onUpdate. While a runnable exists, getCount and
 * convertPosition report filtered results; with none, getCount is -1 and positions pass through
 * unchanged. setMode and setCatecory drop the results without notifying the observer.
 */
package com.fenlerel.msdict.viewer;

import android.os.Handler;

import com.fenlerel.msdict.dictionary.v2.FilterUtils;
import com.fenlerel.msdict.viewer.listActivity.localisation.SpecialSymbols;

import java.util.Vector;

class MSDictFilter
{
	public interface DataProvider
	{
		int getItemsCount();

		String getItemText(int pos);

		String getItemCategory(int pos);
	}

	public interface Observer
	{
		void onUpdate();

		void onFilteringFinnished();
	}

	final static int FUZZY = 1;
	final static int KEYWORD = 2;
	final static int WILDCARD = 3;

	Vector<Integer> _vector = new Vector<Integer>();
	DataProvider _dataProvider;
	Handler _handler = new Handler();
	Observer _observer;
	FilterRunnable _runnable;
	int _mode;
	String _category = null;

	public MSDictFilter(DataProvider dataProvider, Observer observer, int initialMode)
	{
		_dataProvider = dataProvider;
		_observer = observer;
		_mode = initialMode;
	}

	class FilterRunnable implements Runnable
	{
		String _filter;
		int _position = 0;

		public FilterRunnable(String filter)
		{
			_filter = filter;
		}

		void stop()
		{
			// Jumping _position to the item count makes isFinnished true, so run returns at once
			// if posted again.
			_position = _dataProvider.getItemsCount();
		}

		boolean isFinnished()
		{
			return (_position >= _dataProvider.getItemsCount());
		}

		public void run()
		{
			if (isFinnished())
				return;
			boolean corresponds = false;
			// Check at most 100 items per pass, then reschedule
			int limit = _position + 100;
			do
			{
				// Example: starting at position 0 the limit is 100, so items 0 to 99 are checked,
				// then the runnable reposts itself 10 ms later to continue from 100.
				if (_position >= limit)
				{
					_handler.postDelayed(this, 10);
					return;
				}

				String data = _dataProvider.getItemText(_position);
				// A null item ends the pass with neither a repost nor a finished callback.
				if (data == null)
					return;
				data = SpecialSymbols.removeFormatting(data);
				corresponds = false;
				if (_category == null || _category.equals(_dataProvider.getItemCategory(_position)))
				{
					switch (_mode)
					{
					case FUZZY:
						corresponds = FilterUtils.correspondToFuzzyFilter(data, _filter);
						break;
					case WILDCARD:
						corresponds = FilterUtils.correspondToWildCardFilter(data, _filter);
						break;
					case KEYWORD:
						corresponds = FilterUtils.correspondToWordFilter(data, _filter);
						break;
					default:
						throw new RuntimeException("Invalid fiter Mode");
					}
				}
				// After a match the pass returns without reposting, so scanning continues only
				// when the runnable is posted again, as resume() does.
				if (corresponds)
				{
					_vector.add(_position);
					++_position;
					_observer.onUpdate();
					if (isFinnished())
						_observer.onFilteringFinnished();
					return;
				}
				++_position;
			} while (!isFinnished());
			_observer.onFilteringFinnished();
		}
	}

	public void filter(String filter)
	{
		filter = filter.trim();
		if (_runnable != null)
		{
			_handler.removeCallbacks(_runnable);
			_runnable = null;
		}
		// Example: in WILDCARD mode with no category, input " * " trims to "*" and is treated like
		// empty input, so no runnable is kept and the full list shows. With a category set, even
		// empty text starts a scan.
		if (_category != null || (filter.length() != 0 && !(_mode == WILDCARD && filter.equals("*"))))
		{
			_vector.removeAllElements();
			_observer.onUpdate();
			_runnable = new FilterRunnable(filter);
			// Because the pending runnable is removed above, rapid successive calls run only the
			// last filter.
			_handler.postDelayed(_runnable, 500);
		}
		else
		{
			_observer.onUpdate();
			_observer.onFilteringFinnished();
		}
	}

	public void setMode(int mode)
	{
		if (_mode == mode)
			return;
		_mode = mode;
		_vector.clear();
		if (_runnable != null)
			_handler.removeCallbacks(_runnable);
		_runnable = null;

	}

	public void setCatecory(String category)
	{
		_category = category;
		_vector.clear();
		if (_runnable != null)
			_handler.removeCallbacks(_runnable);
		_runnable = null;
	}

	public boolean isFiltering()
	{
		return _runnable != null && !_runnable.isFinnished();
	}

	public int getCount()
	{
		return _runnable != null ? _vector.size() : -1;
	}

	public void cancel()
	{
		if (_runnable != null)
		{
			_handler.removeCallbacks(_runnable);
			_vector.removeAllElements();
			_runnable = null;
			_observer.onUpdate();
			_observer.onFilteringFinnished();
		}
	}

	public void pause()
	{
		if (_runnable != null)
		{
			_handler.removeCallbacks(_runnable);
		}
	}

	public boolean resume()
	{
		if (_runnable != null && !_runnable.isFinnished())
		{
			_handler.removeCallbacks(_runnable);
			// Removing it first keeps the runnable from being queued twice.
			_handler.post(_runnable);
			return true;
		}
		else
			return false;
	}

	public void stop()
	{
		if (_runnable != null)
		{
			_handler.removeCallbacks(_runnable);
			_runnable.stop();
			_observer.onFilteringFinnished();
		}
	}

	public int convertPosition(int positon)
	{
		if (_runnable == null)
			return positon;
		return _vector.get(positon);
	}

	public int getMode()
	{
		return _mode;
	}
}
