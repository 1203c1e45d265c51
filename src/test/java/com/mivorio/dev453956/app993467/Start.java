/*
 * Runs the launcher activity, prints the title and every visible text of the screen and saves a
 * screenshot under target/. When the podcast system property holds a number, the matching row of
 * the home list is clicked and the next activity is shown the same way; a value that is not a
 * number makes parseInt throw.
 */
package com.mivorio.dev453956.app993467;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the launcher under Robolectric, prints what the home screen
 * shows and saves a screenshot; with -Dpodcast=N it then opens that podcast and does the same.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception {
		Activity home = Host.startLauncher();
		show(home, "home.png");
		String podcast = System.getProperty("podcast", "");
		if (!podcast.isEmpty()) {
			ListView list = home.findViewById(R.id.podcast_list);
			// The row position is the podcast number's index in HomeActivity.PODCASTS, found by
			// binary search, which needs that array sorted ascending.
			int position = java.util.Arrays.binarySearch(HomeActivity.PODCASTS, Integer.parseInt(podcast));
			// No row view is passed; the position doubles as the row id.
			list.performItemClick(null, position, position);
			show(Host.startNext(home), "podcast" + podcast + ".png");
		}
	}

	private static void show(Activity activity, String file) throws Exception {
		System.out.println("== " + activity.getTitle());
		// The path is relative to the working directory, so files land in its target folder.
		file = "target/" + file;
		Host.screenshot(activity, file);
		print(activity.getWindow().getDecorView());
		System.out.println("(screenshot: " + new java.io.File(file).getAbsolutePath() + ")");
	}

	/**
	 * Walks the view tree depth-first; a view that is not VISIBLE is skipped together with all its
	 * children.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Text views with empty text print nothing, but a TextView that is also a ViewGroup still
		// has its children walked.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
