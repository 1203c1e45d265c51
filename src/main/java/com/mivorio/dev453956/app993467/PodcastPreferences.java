/*
 * Settings screen that hosts PodcastPreferencesFragment in the podcast_pref_content container. It
 * uses the layout's toolbar as the action bar, with an up arrow that finishes the activity, and
 * tells AdManager when it stops.
 */
package com.mivorio.dev453956.app993467;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{

	protected Toolbar toolbar;

	/**
	 * Reads DEFAULT_PLAY_MODE, the key the fragment's list preference writes, as a PlayerType
	 * name; STREAM is used when it is unset.
	 */
	public static PlayerType getPlayMode(Context context)
	{

		PlayerType localPlayMode = PlayerType.STREAM;

		SharedPreferences localSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (localSharedPreferences != null)
		{
			String strPlayerMode = localSharedPreferences.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name());
			localPlayMode = PlayerType.valueOf(strPlayerMode);
		}
		return localPlayMode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);

		this.getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
				.commit();

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		// Returns early when there is no action bar from either the toolbar or the theme.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar == null) {
			return;
		}
		actionBar.setDisplayShowCustomEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.options_menu_preferences);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home is the up arrow enabled in onCreate; the item is still passed to super.
		if (item.getItemId() == android.R.id.home) {
			this.finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		AdManager.onActivityStopped(this);
	}

}
