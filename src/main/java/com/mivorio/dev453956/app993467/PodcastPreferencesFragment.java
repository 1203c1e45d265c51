package com.mivorio.dev453956.app993467;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows each list preference's current entry as its summary and refreshes it on change while the
 * screen is resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	@Override
	public final void a()
	{
		// Throws if this runs before super.onCreate has set up the manager.
		if (this.a_4 == null)
		{
			throw new RuntimeException("This should be called after super.onCreate.");
		}
		PreferenceScreen localPreferenceScreen1 = this.a_4.a(d_3, b());
		PreferenceManager localPreferenceManager = this.a_4;
		int i = 0;
		// The screen is replaced only when it differs, and message 1 is posted only if none is
		// pending, so it is not queued twice.
		if (localPreferenceScreen1 != localPreferenceManager.c)
		{
			if (localPreferenceManager.c != null)
			{
				localPreferenceManager.c.l();
			}
			localPreferenceManager.c = localPreferenceScreen1;
			i = 1;
		}
		if ((i != 0) && (localPreferenceScreen1 != null))
		{
			this.b = true;
			if ((this.c) && (!this.e.hasMessages(1))) {
				this.e.obtainMessage(1).sendToTarget();
			}
		}

		// onResume dereferences this, so the screen must contain a DEFAULT_PLAY_MODE
		// ListPreference.
		playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
	}



	@Override
	public void onPause() {
		super.onPause();
		// The listener is registered in onResume and removed here, so changes are handled only
		// while the screen is visible.
		SharedPreferences localSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (localSharedPreferences != null)
		{
			localSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		playModePreference.a((CharSequence) playModePreference.f().toString());
		SharedPreferences localSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (localSharedPreferences != null)
		{
			localSharedPreferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		Preference p = a(key);
		if (p instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) p;
			p.a(listPreference.f());
		}
	}
}
