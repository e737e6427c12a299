/*
 * Settings screen with a toolbar and an up button that places a fragment inflated from the creator
 * preferences XML into the content frame.
 */
package com.fenraro.jigzle.common;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Creator's preferences editor.
 */
public class CreatorSettingsActivity extends android.support.v7.app.AppCompatActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_container);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
		// replace swaps out any fragment already in the frame, so a restored activity shows only
		// one copy.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new CreatorPreferencesFragment()).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The home button closes this screen.
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Public static, so the framework can re-create it when it restores state.
	 */
	public static class CreatorPreferencesFragment extends android.support.v7.preference.PreferenceFragmentCompat {
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.creator_preferences, rootKey);
		}
	}
}
