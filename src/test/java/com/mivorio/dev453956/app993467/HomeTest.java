/*
 * Starts the launcher activity through Host and checks its list: eight rows, each showing the
 * title string named after the podcast number at that index of HomeActivity.PODCASTS.
 */
package com.mivorio.dev453956.app993467;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest
{
	@Test
	public void launcherListsTheEightPodcastsAndOpensTheChosenOne() {
		Activity home = Host.startLauncher();
		ListView list = home.findViewById(R.id.podcast_list);
		assertEquals(8, list.getCount());
		for (int i = 0; i < 8; i++) {
			int id = home.getResources().getIdentifier("Podcast" + HomeActivity.PODCASTS[i] + "_activity_title",
					"string", home.getPackageName());
			assertEquals(home.getString(id), list.getItemAtPosition(i));
		}
		// performItemClick runs the list's item click listener even with a null view; position 2
		// must open the Podcast37885 activity.
		list.performItemClick(null, 2, 2);
		assertEquals(home.getPackageName() + ".Podcast37885",
				org.robolectric.Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
