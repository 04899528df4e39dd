/*
 * Shows the settings screen, keeps the text size summary in step with its value, and asks for
 * confirmation before clearing the download cache or the lookup history. A clear that takes effect
 * sets _clean, and when the activity then finishes, onPause reopens ListActivity and clears the
 * activities above it.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.fenlerel.msdict.dictionary.v2.dbimpl.FileSystemCache;
import com.fenlerel.msdict.viewer.history.AndroidHistory;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
	final static int CLEAR_CACHE_DIALOG = 1;
	final static int CLEAR_HISTORY_DIALOG = 2;

	/**
	 * Set once either clear has taken effect; read only in onPause.
	 */
	boolean _clean = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);

		Preference textSize = findPreference("TextSize");
		textSize.setOnPreferenceChangeListener(this);

		SharedPreferences ps = getPreferenceManager().getSharedPreferences();
		String value = ps.getString("TextSize", "normal");
		// Calling the listener with the stored value (default "normal") fills the summary on first
		// display, before the user changes anything.
		onPreferenceChange(textSize, value);

	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		// The cast holds because only the TextSize list preference is registered with this
		// listener.
		ListPreference listPreference = (ListPreference) preference;
		String stringValue = (String) newValue;
		listPreference.setValue(stringValue);
		// getEntry returns the label that matches the value just set, such as the visible text for
		// "normal".
		listPreference.setSummary(listPreference.getEntry());

		return true;
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		if (preference.getKey().equals("clear_cache"))
		{
			// showDialog builds each dialog once through onCreateDialog and reuses it on later
			// calls.
			showDialog(CLEAR_CACHE_DIALOG);
		}
		else if (preference.getKey().equals("clear_history"))
		{
			showDialog(CLEAR_HISTORY_DIALOG);
		}
		else
		{
			return super.onPreferenceTreeClick(preferenceScreen, preference);
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog d = null;
		switch (id)
		{
		case CLEAR_CACHE_DIALOG:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.clear_cache_dialog_title);
			builder.setMessage(R.string.clear_cache_dialog_description);
			builder.setCancelable(true);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if (which == Dialog.BUTTON_POSITIVE)
						clearCache();
				}
			});
			builder.setNeutralButton(android.R.string.cancel, null);
			d = builder.create();
			break;
		}

		case CLEAR_HISTORY_DIALOG:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.clear_history_dialog_title);
			builder.setMessage(R.string.clear_history_dialog_description);
			builder.setCancelable(true);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The history is read fresh on each click, then cleared and saved, and
					// ArticleController's history is cleared as well.
					AndroidHistory history = MSDictApp.readHistory();
					if (which == Dialog.BUTTON_POSITIVE)
					{
						history.deleteAll();
						MSDictApp.writeHistory(history);
						ArticleController.clearHistory();
						_clean = true;
					}
				}
			});
			builder.setNeutralButton(android.R.string.cancel, null);
			d = builder.create();
			break;

		default:
			d = super.onCreateDialog(id);
		}

		return d;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		if (which == Dialog.BUTTON_POSITIVE)
			clearCache();
	}

	protected void clearCache()
	{
		MSDictApp.getEngine().closeDictionary();
		MSDictApp.getEngine().resetDownloads();
		String cacheFolder = MSDictApp.getEngine().getCacheFolder();
		// _clean is set only when the engine reports a cache folder; with null, no files are
		// deleted.
		if (cacheFolder != null)
		{
			FileSystemCache.clear(cacheFolder);
			_clean = true;
		}
	}

	@Override
	protected void onPause()
	{
		// Only a finishing pause reopens the list; a pause caused by another activity covering
		// this one does not.
		if (isFinishing() && _clean)
		{
			Intent intent = new Intent(this, ListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("called_from_outer_space", false);
			startActivity(intent);
		}
		super.onPause();
	}
}
