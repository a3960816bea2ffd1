/*
 * Builds the settings screen in code: a titled category, three checkboxes and one list, each bound
 * to a preference key. The preference framework saves their values under those keys in the default
 * shared preferences, where RommeActivity reads "haptic_feedback".
 */
package com.renbevan.rommealpin;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

public class Settings extends PreferenceActivity {

	private PreferenceCategory prefCat;
	private CheckBoxPreference checkboxPref;
	private ListPreference listPref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		PreferenceScreen prefScreen = createPreferenceHierarchy();
		setPreferenceScreen(prefScreen);
	}

	/**
	 * Preferences are added to root after the category rather than inside it, so they appear as
	 * siblings below its title.
	 */
	private PreferenceScreen createPreferenceHierarchy() {
		final PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		
		prefCat = new PreferenceCategory(this); 
		prefCat.setTitle("Inställningar");
		root.addPreference(prefCat);

		checkboxPref = new CheckBoxPreference(this);
		// A default applies only while the key has no stored value; true here matches the true
		// default RommeActivity uses for "haptic_feedback".
		checkboxPref.setDefaultValue(true);
		checkboxPref.setKey("haptic_feedback");
		checkboxPref.setTitle(getString(R.string.haptic_feedback));
		checkboxPref.setSummary(getString(R.string.haptic_feedback_text));
		root.addPreference(checkboxPref);

		// The field is reused for each checkbox, so afterwards it refers only to the last one
		// added.
		checkboxPref = new CheckBoxPreference(this);
		checkboxPref.setDefaultValue(true);
		checkboxPref.setKey("enable_audio");
		checkboxPref.setTitle(getString(R.string.enable_auto));
		checkboxPref.setSummary(getString(R.string.enable_auto_text));
		root.addPreference(checkboxPref);

		checkboxPref = new CheckBoxPreference(this);
		checkboxPref.setDefaultValue(true);
		checkboxPref.setKey("automatic_updates");
		checkboxPref.setTitle(getString(R.string.automatic_updates));
		checkboxPref.setSummary(getString(R.string.automatic_updates_text));
		root.addPreference(checkboxPref);

		listPref = new ListPreference(this);
		listPref.setEntries(getResources().getStringArray(R.array.updateInterval));
		listPref.setEntryValues(getResources().getStringArray(R.array.updateIntervalValues));
		listPref.setKey("update_interval");
		// The default "5" must match one of the updateIntervalValues entries; the choice is stored
		// as a string.
		listPref.setDefaultValue("5");
		listPref.setTitle(getString(R.string.update_time));
		listPref.setSummary(getString(R.string.update_time_text));
		root.addPreference(listPref);

		return root;
	}
}
