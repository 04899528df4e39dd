/*
 * Keeps visited entries, each a URI with display text, in the inherited History list, and
 * separately keeps a back/forward chain with a cursor for navigation. add records an entry in both
 * places, while addStored records it only in the list, which is how readFromPrefs restores a saved
 * list without touching the chain. writeToPrefs and readFromPrefs share the keys prefix+"size",
 * prefix+index+"URI" and prefix+index+"displayText"; with prefix "h", entry 3 is stored under
 * "h3URI" and "h3displayText". The chain and its cursor are static, so every instance shares them
 * until clearBackChain empties them.
 */
package com.fenlerel.msdict.viewer.history;

import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class AndroidHistory extends History {

	protected static final int HISTORY_SIZE = 50;
	/**
	 * Index of the current chain entry; -1 means the chain is empty.
	 */
	private static int backPosition = -1;
	private static ArrayList<HistoryEntry> backArray = new ArrayList<HistoryEntry>(HISTORY_SIZE);
	
	public AndroidHistory() {
		super(HISTORY_SIZE);
	}

	/**
	 * Returns null when the stored size is 0 or any entry key is missing, so a partial save is
	 * dropped whole. Entries are read from the highest index down to 0, the same order
	 * writeToPrefs writes them.
	 */
	public static AndroidHistory readFromPrefs(SharedPreferences prefs, String prefPrefix) {
		AndroidHistory history = null;
		
		StringBuilder prefName = new StringBuilder(prefPrefix);
		
		// get history size
		int size; 
		prefName.append("size");
		if ((size = prefs.getInt(prefName.toString(), 0)) != 0) {
			history = new AndroidHistory();
			
			// restore history back to front
			while (size > 0) {
				--size;
				
				// get history URI
				prefName.delete(prefPrefix.length(), prefName.length());
				prefName.append(size);
				int uriLength = prefName.length();
				prefName.append("URI");
				String uri = prefs.getString(prefName.toString(), null);
				if (uri == null)
					return null;
				
				// get display text
				prefName.replace(uriLength, prefName.length(), "displayText");
				String displayText = prefs.getString(prefName.toString(), null);
				if (displayText == null)
					return null;
				
				// add entry to history
				history.addStored(Uri.parse(uri), displayText);
			}
		}
		
		return history;
	}
	
	/**
	 * Only puts values into the editor, so the caller must commit or apply it. Keys left from a
	 * larger earlier save are not removed, but readFromPrefs reads only up to the stored size.
	 */
	public void writeToPrefs(SharedPreferences.Editor editor, String prefPrefix) {
		StringBuilder prefName = new StringBuilder(prefPrefix);
		
		// store history size
		int size = size();
		prefName.append("size");
		editor.putInt(prefName.toString(), size);
		
		// write entries from the last one down to the first
		while (size > 0) {
			--size;
			
			// set key
			prefName.delete(prefPrefix.length(), prefName.length());
			prefName.append(size);
			int uriLength = prefName.length();
			
			// get entry
			HistoryEntry he = (HistoryEntry)entryAt(size);
			
			// write URI
			prefName.append("URI");
			editor.putString(prefName.toString(), he.getUri().toString());
			
			// write display text
			prefName.replace(uriLength, prefName.length(), "displayText");
			editor.putString(prefName.toString(), he.getDisplayText());
		}
	}

	public void add(Uri uri, String displayText) {
		HistoryEntry newEntry = new HistoryEntry(uri, displayText);
		super.add(newEntry);
		addToBackArray(newEntry);
	}
	 public void add(HistoryEntry historyEntry)
	 {
		super.add(historyEntry);
		addToBackArray(historyEntry);
	 }
	 /**
	  * The placeholder has a null URI and becomes the current entry without cutting off forward
	  * entries. goBack removes it again.
	  */
	 public void addEmpty()
	 {
		HistoryEntry newEntry = new HistoryEntry(null, null);
		backPosition++;
		backArray.add(backPosition, newEntry);
	 }
	public void addStored(Uri uri, String displayText) {
		HistoryEntry newEntry = new HistoryEntry(uri, displayText);
		super.add(newEntry);
	}

	public String displayTextAt(int index) {
		HistoryEntry entry = (HistoryEntry)super.entryAt(index);
		return entry.getDisplayText();
	}
	protected boolean eq(Object e1, Object e2) {
		return HistoryEntry.eq((HistoryEntry)e1, (HistoryEntry)e2);
	}
	/**
	 * Drops a null-URI placeholder from addEmpty before stepping back. The cursor stays at 0 when
	 * already there. The entry landed on is passed to the inherited add and not to the chain, so
	 * the forward entries survive.
	 */
	public void goBack()
	{
		if(backArray.get(backPosition).getUri() == null)
			backArray.remove(backPosition);
		if(backPosition > 0)
			backPosition--;
		HistoryEntry historyEntry = backArray.get(backPosition);
		if(historyEntry != null)
			super.add(historyEntry);
	}
	public void goForward()
	{
		if(backPosition < backArray.size()-1)
			backPosition++;
		HistoryEntry historyEntry = backArray.get(backPosition);
		if(historyEntry != null)
			super.add(historyEntry);
	}
	public boolean canGoForward()
	{
		return (backPosition < backArray.size()-1);
	}
	public boolean canGoBack()
	{
		return (backPosition > 0);
	}
	/**
	 * Appends after the cursor and drops any forward entries, unless the entry equals the current
	 * one by eq. Example: with the chain [A, B, C] and the cursor on B, adding D moves the cursor
	 * to 2, removes C and gives [A, B, D].
	 */
	protected void addToBackArray(HistoryEntry historyEntry)
	{
		boolean needToAdd = true;
		if (backPosition >= 0)
		{
			needToAdd = !eq(historyEntry, backArray.get(backPosition));
		}
		if(needToAdd)
		{
			backPosition++;
			if(backArray.size() > backPosition)
			{
				for (int i = backArray.size()-1; i >= backPosition; i--)
				{
					backArray.remove(i);
				}
			}
			backArray.add(historyEntry);
		}
	}
	/**
	 * Returns null when the cursor is not inside the chain, for instance -1 with an empty chain.
	 */
	public Uri uriAtCurrentEntry()
	{
		HistoryEntry currentEntry = null;
		if(backPosition < backArray.size())
			currentEntry = backArray.get(backPosition);
		return currentEntry != null ? backArray.get(backPosition).getUri() : null;
	}
	public Uri open(int index) {
		HistoryEntry entry = (HistoryEntry)super.open(index);
		return entry.getUri();
	}
	public void clearBackChain()
	{
		backPosition = -1;
		backArray.clear();
	}
}
