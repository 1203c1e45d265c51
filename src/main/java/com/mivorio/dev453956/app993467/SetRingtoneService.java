/*
 * As an IntentService, it handles each intent on a worker thread. It reads the item, folder and
 * sound-type extras, copies the audio with copyToSounds, then sets the resulting Uri as the
 * default for that type. Any IOException or RuntimeException along the way becomes an ERROR
 * broadcast carrying the message. On Android Q and later a MediaStore row is inserted first and
 * then written through; on older versions the file is written first and a row pointing at it is
 * inserted. openSource takes the first source that applies: asset, cached file, local path, then
 * network.
 */
package com.mivorio.dev453956.app993467;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a playlist item's audio (asset, cached download, local file or the network copy) into
 * the shared sounds and makes it the default ringtone, notification or alarm sound. Reports
 * RINGTONE_SET or ERROR as local broadcasts.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.mivorio.dev453956.app993467.SetRingtoneService.";
	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent sends no broadcast at all.
		if (intent == null)
		{
			return;
		}
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type defaults to TYPE_RINGTONE, and copyToSounds treats any type other than
		// notification or alarm as a ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try
		{
			if (item == null || item.url == null)
			{
				// This is reported through the same error broadcast, with the no_track text as its
				// message.
				throw new IOException(getString(R.string.no_track));
			}
			Uri uri = copyToSounds(item, folder, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent(BROADCAST_RINGTONE_SET);
		}
		catch (IOException | RuntimeException e)
		{
			result = new Intent(BROADCAST_ERROR);
			// String.valueOf turns a null exception message into the text "null" instead of
			// failing.
			result.putExtra(AudioService.EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_setting_sound, String.valueOf(e.getMessage())));
		}
		// Because the intent carries this category, a receiver's IntentFilter must also list
		// CATEGORY_DEFAULT to match.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** Writes the item's audio as a new media entry flagged for the sound type; returns its Uri. */
	private Uri copyToSounds(AudioItem item, String folder, int type) throws IOException
	{
		String directory;
		String flag;
		if (type == RingtoneManager.TYPE_NOTIFICATION)
		{
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			flag = MediaStore.Audio.Media.IS_NOTIFICATION;
		}
		else if (type == RingtoneManager.TYPE_ALARM)
		{
			directory = Environment.DIRECTORY_ALARMS;
			flag = MediaStore.Audio.Media.IS_ALARM;
		}
		else
		{
			directory = Environment.DIRECTORY_RINGTONES;
			flag = MediaStore.Audio.Media.IS_RINGTONE;
		}
		// The name is the text after the last '/'; for example "a/b/song.mp3" gives "song.mp3". A
		// URL without a slash is used whole, because lastIndexOf gives -1 and -1 + 1 = 0.
		String name = item.url.substring(item.url.lastIndexOf('/') + 1);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
		// The MIME type is always audio/mpeg, whatever the source format.
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		values.put(flag, true);
		ContentResolver resolver = getContentResolver();
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null)
			{
				throw new IOException(name);
			}
			try (InputStream in = openSource(item, folder); OutputStream out = resolver.openOutputStream(uri))
			{
				copy(in, out);
			}
			catch (IOException | RuntimeException e)
			{
				// The inserted row is deleted so no empty entry stays, and the exception is
				// rethrown so onHandleIntent sends the error broadcast.
				resolver.delete(uri, null, null);
				throw e;
			}
		}
		else
		{
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			// If the directory can't be made, the FileOutputStream below throws and the error is
			// reported.
			dir.mkdirs();
			File file = new File(dir, name);
			try (InputStream in = openSource(item, folder); OutputStream out = new FileOutputStream(file))
			{
				copy(in, out);
			}
			// The DATA column points the new media row at the file just written.
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			if (uri == null)
			{
				throw new IOException(name);
			}
		}
		return uri;
	}

	private InputStream openSource(AudioItem item, String folder) throws IOException
	{
		// An asset path is the folder plus the URL; for example, folder "sounds" and URL
		// "bell.mp3" open "sounds/bell.mp3".
		if (item.isAsset())
		{
			return getAssets().open(folder + "/" + item.url);
		}
		String cachedFile = AudioService.getCachedFile(item.url);
		if (cachedFile != null)
		{
			return new FileInputStream(cachedFile);
		}
		if (item.isLocalFile())
		{
			return new FileInputStream(item.url);
		}
		return new URL(item.url).openStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[8192];
		int count;
		// read returns -1 at end of stream, which ends the loop; the caller's try-with-resources
		// closes both streams.
		while ((count = in.read(buffer)) > 0)
		{
			out.write(buffer, 0, count);
		}
	}
}
