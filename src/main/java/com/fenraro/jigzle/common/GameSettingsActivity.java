/*
 * Shows the game's preference screen from an XML resource inside a toolbar activity, and the home
 * arrow closes it.
 */
package com.fenraro.jigzle.common;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class GameSettingsActivity extends AppCompatActivity {
	
    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.game_preferences, rootKey);
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_container);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeButtonEnabled(true);    
        // Replace swaps out any fragment already in the frame, such as one restored after
        // recreation, so only one settings fragment is shown.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new SettingsFragment()).commit();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;
		switch(item.getItemId()) {
	       	// The toolbar's up arrow arrives as android.R.id.home and just finishes this activity;
	       	// every other item goes to the superclass.
	       	case android.R.id.home: {
	    		finish();
	        	break;
	        }
	        default: result = super.onOptionsItemSelected(item);
	    }
	    return result;
	}
}
