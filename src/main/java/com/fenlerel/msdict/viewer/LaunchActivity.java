/*
 * Forwards each incoming intent, keeping its action and data, to the table-of-contents list when
 * the engine supports one, otherwise to the plain list, then finishes itself.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LaunchActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		Intent intent2;
		if (MSDictApp.getEngine().supportsTOC())
		{
			intent2 = new Intent(intent.getAction(), intent.getData(), this, TOCListActivity.class);
		}
		else
		{
			intent2 = new Intent(intent.getAction(), intent.getData(), this, ListActivity.class);
		}
		// CLEAR_TOP removes activities stacked above an existing instance of the target.
		intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent2);
		finish();
	}
}
