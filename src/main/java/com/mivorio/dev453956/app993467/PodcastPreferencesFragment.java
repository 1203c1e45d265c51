/*
 * Shows the podcast_preferences screen and keeps each list preference's summary set to its chosen
 * entry. The change listener is registered in onResume and removed in onPause, so it reacts only
 * while the screen is visible.
 */
package com.mivorio.dev453956.app993467;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		addPreferencesFromResource(R.xml.podcast_preferences);

		playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
	}



	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences localSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (localSharedPreferences != null)
		{
			localSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener fires only on changes, so the play mode summary is filled in here on
		// resume. Other list preferences get their summary only when they change.
		playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());
		SharedPreferences localSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (localSharedPreferences != null)
		{
			localSharedPreferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// A key that is not on this screen gives null, which fails the instanceof test.
		Preference p = findPreference(key);
		if (p instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) p;
			p.setSummary(listPreference.getEntry());
		}
	}
}
