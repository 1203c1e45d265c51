/*
 * Checks that picking a play mode in the podcast preferences screen is what
 * PodcastPreferences.getPlayMode then returns, and that the list preference's summary follows the
 * choice.
 */
package com.mivorio.dev453956.app993467;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest
{
	@Test
	public void playModeChangedOnTheScreenIsReadBack() {
		FragmentActivity screen = (FragmentActivity) Host.start(
				new Intent(RuntimeEnvironment.getApplication(), PodcastPreferences.class));
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.getSupportFragmentManager()
				.findFragmentById(R.id.podcast_pref_content);
		ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		// STREAM is expected before any change, so the later DOWNLOAD check shows the value really
		// moved rather than matching what was already set.
		assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayMode(screen));

		// The list holds enum constant names, so DOWNLOAD.name() is the string that getPlayMode
		// has to map back to PlayerType.DOWNLOAD.
		playMode.setValue(PlayerType.DOWNLOAD.name());
		// Lets queued work settle before the checks read the stored value and the summary.
		Host.idle();

		assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayMode(screen));
		assertEquals(screen.getString(R.string.play_mode_download), String.valueOf(playMode.getSummary()));
	}
}
