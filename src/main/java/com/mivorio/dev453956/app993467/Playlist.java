package com.mivorio.dev453956.app993467;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A podcast's list of entries with a cursor, its play settings and the details of its feed.
 * PlaylistExpander builds one from the track arrays (fetching the feeds); PlaylistLoader saves and
 * loads it.
 */
class Playlist
{
	enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	enum PlayOrder
	{
		SEQUENTIAL, SHUFFLE
	}

	enum PlaylistType
	{
		MANUAL
	}

	enum AdvanceReason
	{
		MANUAL
	}

	private static final String TAG = "Playlist";

	String id;
	String title;
	/** Asset sub-folder: an asset entry opens at folder + "/" + url. */
	String folder;
	String author;
	String description;
	String link;
	String imageUrl;
	String album;
	String genre;
	String copyright;
	String category;
	String fileExtension;
	String cacheDir;
	String sourceUrl;
	/** The episode screen that owns the list. */
	String className;
	/** Part of the owner's class name: the id's first segment, e.g. "Podcast37883". */
	String classNameFragment;
	PlaylistType type = PlaylistType.MANUAL;
	AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	RepeatMode repeatMode = RepeatMode.OFF;
	PlayOrder playOrder = PlayOrder.SEQUENTIAL;

	private final List<AudioItem> items;
	private int currentIndex = -1;
	private final Random random = new Random();

	private Playlist(List<AudioItem> items) {
		this.items = items;
	}

	/**
	 * Whether the track arrays name a feed, so that the list must be expanded by the manager
	 * rather than built at once.
	 */
	static boolean isExpandable(Context context, int trackTypes, int trackFiles) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(trackTypes);
		String[] files = res.getStringArray(trackFiles);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.fromWord(types[i]) == AudioItem.TrackType.FEED && files[i].trim().length() > 0) {
				return true;
			}
		}
		return false;
	}

	/** Lists need no preparation before they are compared: identity and id are enough. */
	static void ensureInitialized() {
	}

	int size() {
		return items.size();
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	/** Moves the cursor; -1 clears it, an index out of range is ignored. */
	void setCurrentIndex(int index) {
		if (index == -1 || isValidIndex(index)) {
			currentIndex = index;
		}
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	/** The same podcast's list, perhaps another copy of it. */
	boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** This very list. */
	boolean isSameObject(Object other) {
		return this == other;
	}

	int indexOfItem(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	int indexOfUri(String url) {
		if (url != null) {
			for (int i = 0; i < items.size(); i++) {
				if (url.equals(items.get(i).url)) {
					return i;
				}
			}
		}
		return -1;
	}

	String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	/** Back one entry; from the first, to the last only when the whole list repeats. */
	void previous() {
		if (items.isEmpty()) {
			currentIndex = -1;
		} else if (currentIndex > 0) {
			currentIndex--;
		} else if (currentIndex == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = items.size() - 1;
		} else {
			currentIndex = 0;
		}
	}

	/**
	 * On one entry: in shuffle order to another at random; otherwise to the next, and from the last
	 * to the first only when the whole list repeats.
	 */
	void advance(AdvanceReason reason) {
		int size = items.size();
		if (size == 0) {
			currentIndex = -1;
		} else if (playOrder == PlayOrder.SHUFFLE && size > 1) {
			if (currentIndex < 0) {
				currentIndex = random.nextInt(size);
			} else {
				int next = random.nextInt(size - 1);
				currentIndex = next >= currentIndex ? next + 1 : next;
			}
		} else if (currentIndex < size - 1) {
			currentIndex++;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
		}
	}

	private static String segment(String id) {
		int slash = id.indexOf('/');
		return slash >= 0 ? id.substring(0, slash) : id;
	}

	/**
	 * Builds a list from the four parallel track arrays: feeds are fetched and give their episodes,
	 * other entries are taken as they are.
	 */
	static class PlaylistExpander
	{
		private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
		private static final int TIMEOUT_MS = 15000;

		String id;
		String title;
		PlaylistType type = PlaylistType.MANUAL;
		PlayOrder playOrder = PlayOrder.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String detailActivityClassName;
		String author;
		String description;
		String link;
		String imageUrl;
		String album;
		String genre;
		String copyright;
		String category;
		String folder;
		String fileExtension;
		String cacheDir;
		String sourceUrl;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile boolean cancelled;
		private volatile boolean running;
		private volatile boolean finished;
		private boolean failed;

		PlaylistExpander(Context context) {
		}

		PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/** Expands the entries of the four array resources. */
		PlaylistExpander withTracks(Context context, int files, int titles, int descriptions, int types) {
			Resources res = context.getResources();
			return expand(res.getStringArray(files), res.getStringArray(titles), res.getStringArray(descriptions),
					res.getStringArray(types));
		}

		/**
		 * Adds the entries in order, a feed's episodes in its place. Stops at a cancel or at the
		 * first feed that cannot be read; build() then gives null.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			running = true;
			try {
				for (int i = 0; i < files.length && !cancelled && !failed; i++) {
					AudioItem.TrackType kind = AudioItem.TrackType.fromWord(types[i]);
					if (kind == AudioItem.TrackType.FEED) {
						readFeed(files[i], at(titles, i));
					} else {
						AudioItem item = new AudioItem(kind, files[i], at(titles, i), at(descriptions, i));
						item.artist = author;
						item.album = title;
						items.add(item);
					}
				}
			} catch (IOException | XmlPullParserException e) {
				Log.w(TAG, "cannot expand " + id, e);
				failed = true;
			} finally {
				running = false;
				finished = true;
			}
			return this;
		}

		/** The list, or null when expanding failed or was cancelled. */
		Playlist build() {
			if (failed || cancelled) {
				return null;
			}
			Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
			playlist.id = id;
			playlist.title = title;
			playlist.type = type;
			playlist.playOrder = playOrder;
			playlist.repeatMode = repeatMode;
			playlist.className = detailActivityClassName;
			playlist.classNameFragment = id != null ? segment(id) : detailActivityClassName;
			playlist.author = author;
			playlist.description = description;
			playlist.link = link;
			playlist.imageUrl = imageUrl;
			playlist.album = album;
			playlist.genre = genre;
			playlist.copyright = copyright;
			playlist.category = category;
			playlist.folder = folder;
			playlist.fileExtension = fileExtension;
			playlist.cacheDir = cacheDir;
			playlist.sourceUrl = sourceUrl;
			return playlist;
		}

		void cancel() {
			cancelled = true;
		}

		boolean isCancelled() {
			return cancelled;
		}

		/** Made, not started yet. */
		boolean isPending() {
			return !running && !finished;
		}

		boolean isRunning() {
			return running;
		}

		private static String at(String[] values, int index) {
			return index < values.length ? values[index] : "";
		}

		/** Fetches an RSS feed and adds its episodes (the items with an enclosure). */
		private void readFeed(String url, String feedTitle) throws IOException, XmlPullParserException {
			HttpURLConnection connection = DownloadUtils.openConnection(url, null, null, TIMEOUT_MS, TIMEOUT_MS);
			try {
				InputStream in = connection.getInputStream();
				try {
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(in, null);
					parseFeed(parser, feedTitle);
				} finally {
					in.close();
				}
			} finally {
				connection.disconnect();
			}
		}

		private void parseFeed(XmlPullParser parser, String feedTitle) throws IOException, XmlPullParserException {
			int first = items.size();
			String channelTitle = null;
			String channelAuthor = null;
			String channelImage = null;
			AudioItem episode = null;
			boolean inImage = false;
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT && !cancelled) {
				String name = parser.getName();
				boolean itunes = ITUNES.equals(parser.getNamespace());
				if (event == XmlPullParser.START_TAG) {
					if (!itunes && "item".equals(name)) {
						episode = new AudioItem(AudioItem.TrackType.FILE, null, "", "");
					} else if (!itunes && "image".equals(name) && episode == null) {
						inImage = true;
					} else if (itunes && "image".equals(name)) {
						if (episode == null && channelImage == null) {
							channelImage = parser.getAttributeValue(null, "href");
						}
					} else if (!itunes && "enclosure".equals(name)) {
						if (episode != null) {
							episode.url = parser.getAttributeValue(null, "url");
						}
					} else if (inImage) {
						if (!itunes && "url".equals(name)) {
							channelImage = parser.nextText().trim();
						}
					} else if (episode != null) {
						if (!itunes && "title".equals(name)) {
							episode.title = parser.nextText().trim();
						} else if (!itunes && "description".equals(name)) {
							episode.description = parser.nextText().trim();
						} else if (!itunes && "pubDate".equals(name)) {
							episode.date = parser.nextText().trim();
						} else if ("author".equals(name)) {
							episode.artist = parser.nextText().trim();
						} else if (itunes && "duration".equals(name)) {
							episode.duration = parseDuration(parser.nextText());
						}
					} else if (!itunes && "title".equals(name)) {
						channelTitle = parser.nextText().trim();
					} else if (itunes && "author".equals(name)) {
						channelAuthor = parser.nextText().trim();
					}
				} else if (event == XmlPullParser.END_TAG && !itunes) {
					if ("item".equals(name) && episode != null) {
						if (episode.url != null && episode.url.length() > 0) {
							items.add(episode);
						}
						episode = null;
					} else if ("image".equals(name)) {
						inImage = false;
					}
				}
				event = parser.next();
			}
			String album = channelTitle != null ? channelTitle : feedTitle;
			for (int i = first; i < items.size(); i++) {
				AudioItem item = items.get(i);
				item.album = album;
				if (item.artist == null) {
					item.artist = channelAuthor;
				}
			}
			if (isEmpty(title)) {
				title = channelTitle;
			}
			if (isEmpty(author)) {
				author = channelAuthor;
			}
			if (isEmpty(imageUrl)) {
				imageUrl = channelImage;
			}
		}

		private static boolean isEmpty(String value) {
			return value == null || value.length() == 0;
		}

		/** "1:02:03", "62:03" or "3723" to seconds; 0 when unreadable. */
		static int parseDuration(String text) {
			int seconds = 0;
			try {
				for (String part : text.trim().split(":")) {
					seconds = seconds * 60 + (int) Double.parseDouble(part);
				}
			} catch (NumberFormatException e) {
				return 0;
			}
			return seconds;
		}
	}

	/**
	 * Saves a list to an app-private file, the time of saving on the first line, and loads it
	 * back: load() reads that line, so the caller can judge the age, then readPlaylist() the list.
	 */
	static class PlaylistLoader
	{
		enum LoaderState
		{
			IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
		}

		volatile LoaderState state = LoaderState.IDLE;
		/** When the loaded or saved file was written, in ms. */
		long timestamp;

		private final Playlist playlist;
		private String filename;

		PlaylistLoader() {
			this(null);
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the header; FileNotFoundException when there is no such file. */
		void load(Context context, String file) throws IOException {
			if (!enter(LoaderState.LOADING)) {
				return;
			}
			filename = file;
			BufferedReader reader;
			try {
				reader = open(context, file);
			} catch (FileNotFoundException e) {
				enter(LoaderState.FAILED);
				throw e;
			}
			try {
				String header = reader.readLine();
				if (header == null) {
					throw new IOException("empty playlist file " + file);
				}
				timestamp = new JSONObject(header).getLong("timestamp");
			} catch (JSONException | IOException e) {
				enter(LoaderState.FAILED);
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			} finally {
				reader.close();
			}
		}

		/** Reads the list of the file load() opened; null if cancelled. */
		Playlist readPlaylist(Context context) throws IOException {
			if (filename == null) {
				throw new IOException("no playlist file loaded");
			}
			BufferedReader reader = open(context, filename);
			try {
				reader.readLine();
				String body = reader.readLine();
				if (body == null) {
					throw new IOException("no playlist in " + filename);
				}
				Playlist result = fromJson(new JSONObject(body));
				if (!enter(LoaderState.LOADED)) {
					return null;
				}
				return result;
			} catch (JSONException | IOException e) {
				enter(LoaderState.FAILED);
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			} finally {
				reader.close();
			}
		}

		/** Writes the list given to the constructor, replacing the file only once it is whole. */
		void save(Context context, String file) throws IOException {
			enter(LoaderState.SAVING);
			File target = context.getFileStreamPath(file);
			File temp = new File(target.getPath() + ".tmp");
			long now = System.currentTimeMillis();
			try {
				Writer writer = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8);
				try {
					writer.write(new JSONObject().put("timestamp", now).put("id", playlist.id).toString());
					writer.write('\n');
					writer.write(toJson(playlist).toString());
					writer.write('\n');
				} finally {
					writer.close();
				}
				if (!temp.renameTo(target)) {
					throw new IOException("cannot write " + target);
				}
				timestamp = now;
				enter(LoaderState.SAVED);
			} catch (JSONException | IOException e) {
				temp.delete();
				enter(LoaderState.FAILED);
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		boolean isSaving() {
			return state == LoaderState.SAVING;
		}

		/** Moves to the given state unless cancelled; false when cancelled. */
		private synchronized boolean enter(LoaderState next) {
			if (state == LoaderState.CANCELLED) {
				return false;
			}
			state = next;
			return true;
		}

		private static BufferedReader open(Context context, String file) throws FileNotFoundException {
			return new BufferedReader(new InputStreamReader(context.openFileInput(file), StandardCharsets.UTF_8));
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONArray entries = new JSONArray();
			for (AudioItem item : p.items) {
				entries.put(new JSONObject()
						.put("type", item.type.name())
						.put("url", item.url)
						.put("title", item.title)
						.put("description", item.description)
						.put("artist", item.artist)
						.put("album", item.album)
						.put("date", item.date)
						.put("duration", item.duration));
			}
			return new JSONObject()
					.put("id", p.id)
					.put("title", p.title)
					.put("folder", p.folder)
					.put("author", p.author)
					.put("description", p.description)
					.put("link", p.link)
					.put("imageUrl", p.imageUrl)
					.put("album", p.album)
					.put("genre", p.genre)
					.put("copyright", p.copyright)
					.put("category", p.category)
					.put("fileExtension", p.fileExtension)
					.put("cacheDir", p.cacheDir)
					.put("sourceUrl", p.sourceUrl)
					.put("className", p.className)
					.put("classNameFragment", p.classNameFragment)
					.put("type", p.type.name())
					.put("playOrder", p.playOrder.name())
					.put("repeatMode", p.repeatMode.name())
					.put("currentIndex", p.currentIndex)
					.put("items", entries);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			JSONArray entries = json.getJSONArray("items");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < entries.length(); i++) {
				JSONObject entry = entries.getJSONObject(i);
				AudioItem item = new AudioItem(AudioItem.TrackType.valueOf(entry.getString("type")), text(entry, "url"),
						text(entry, "title"), text(entry, "description"));
				item.artist = text(entry, "artist");
				item.album = text(entry, "album");
				item.date = text(entry, "date");
				item.duration = entry.optInt("duration");
				items.add(item);
			}
			Playlist p = new Playlist(items);
			p.id = text(json, "id");
			p.title = text(json, "title");
			p.folder = text(json, "folder");
			p.author = text(json, "author");
			p.description = text(json, "description");
			p.link = text(json, "link");
			p.imageUrl = text(json, "imageUrl");
			p.album = text(json, "album");
			p.genre = text(json, "genre");
			p.copyright = text(json, "copyright");
			p.category = text(json, "category");
			p.fileExtension = text(json, "fileExtension");
			p.cacheDir = text(json, "cacheDir");
			p.sourceUrl = text(json, "sourceUrl");
			p.className = text(json, "className");
			p.classNameFragment = text(json, "classNameFragment");
			p.type = PlaylistType.valueOf(json.getString("type"));
			p.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
			p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			p.setCurrentIndex(json.optInt("currentIndex", -1));
			return p;
		}

		/** A string member, null when absent (JSONObject leaves out null values). */
		private static String text(JSONObject json, String key) {
			return json.isNull(key) ? null : json.optString(key);
		}
	}
}
