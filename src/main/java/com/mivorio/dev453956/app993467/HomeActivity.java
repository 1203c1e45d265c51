/*
 * Shows one row per podcast title and, when a row is tapped, starts the screen named by the
 * package name, "Podcast" and that podcast's number; the home screen has no Up button.
 */
package com.mivorio.dev453956.app993467;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen ("activity 000"): lists the podcasts and opens the chosen one.
 */
public class HomeActivity extends MivorioActivity
{
	/**
	 * Parallel to TITLES: row i shows TITLES[i] and opens PODCASTS[i], so both arrays must keep
	 * the same length and order.
	 */
	static final int[] PODCASTS = { 37883, 37884, 37885, 37886, 37887, 37888, 37889, 37890 };
	private static final int[] TITLES = { R.string.Podcast37883_activity_title, R.string.Podcast37884_activity_title,
			R.string.Podcast37885_activity_title, R.string.Podcast37886_activity_title,
			R.string.Podcast37887_activity_title, R.string.Podcast37888_activity_title,
			R.string.Podcast37889_activity_title, R.string.Podcast37890_activity_title };

	@Override
	protected void setContentView() {
		setContentView(R.layout.home);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		ListView list = (ListView) findViewById(R.id.podcast_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row 0, for example, opens getPackageName() + ".Podcast37883".
				startActivity(new Intent().setClassName(HomeActivity.this,
						getPackageName() + ".Podcast" + PODCASTS[position]));
			}
		});
	}

	@Override
	protected boolean isParentReachable() {
		// Keeps the base class from showing Up or acting on the home button.
		return false;
	}
}
