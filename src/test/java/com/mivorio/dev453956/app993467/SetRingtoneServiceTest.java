/*
 * Drives SetRingtoneService with an intent naming an audio file, a folder and the notification
 * ringtone type, and checks the outcome through the local broadcasts it sends back. setUp
 * registers a receiver for the RINGTONE_SET and ERROR actions that records each action's short
 * name in results. setNotificationSound starts the service and blocks until a first result has
 * arrived, so each test then reads results.get(0).
 */
package com.mivorio.dev453956.app993467;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** A list screen's "set as notification sound" request, as SetRingtoneService carries it out. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	/**
	 * Shared prefix of the service's extra keys and broadcast actions; the receiver strips it so
	 * results holds short names.
	 */
	private static final String PREFIX = "com.mivorio.dev453956.app993467.SetRingtoneService.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> results = new ArrayList<>();

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		// With CATEGORY_DEFAULT in the filter, a broadcast that carries that category still
		// matches.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps only the part after PREFIX, e.g. PREFIX + "ERROR" is stored as "ERROR".
				results.add(intent.getAction().substring(PREFIX.length()));
			}
		}, filter);
	}

	private void setNotificationSound(File file) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(AudioItem.TrackType.FILE, file.getPath(), "Episode 1", ""));
		intent.putExtra(PREFIX + "AUDIO_FOLDER", "Podcast37883");
		intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
		app.startService(intent);
		// Without this wait the assertions could read results while it is still empty.
		Host.waitFor(() -> !results.isEmpty());
	}

	@Test
	public void setsTheEpisodeAsNotificationSound() throws Exception {
		File file = new File(app.getFilesDir(), "episode1.mp3");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Writes a non-empty file so the path exists when the service reads it.
			out.write(new byte[] {1, 2, 3});
		}

		setNotificationSound(file);

		assertEquals("RINGTONE_SET", results.get(0));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void aMissingEpisodeFileLeavesNoBrokenSound() {
		setNotificationSound(new File(app.getFilesDir(), "missing.mp3"));

		assertEquals("ERROR", results.get(0));
		// A missing file must end in ERROR and exactly one delete, aimed at a row under the
		// external audio media URI, so no media entry for the absent file is left behind.
		List<Uri> deleted = shadowOf(app.getContentResolver()).getDeletedUris();
		assertEquals(1, deleted.size());
		assertTrue(deleted.get(0).toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
	}
}
