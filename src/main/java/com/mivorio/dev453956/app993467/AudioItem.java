package com.mivorio.dev453956.app993467;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One entry of a playlist: an episode from a feed, a remote or local file, a live stream or an
 * asset of the app. Screens put it in bundles and intents, so it is Parcelable.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The kind of an entry, written in the track-types arrays as its lower-case name.
	 */
	public enum TrackType
	{
		/** A podcast feed, expanded into its episodes. */
		FEED,
		/** An audio file, remote (http) or local (a path). */
		FILE,
		/** A live stream. */
		STREAM,
		/** An audio file among the app's assets, under the playlist's folder. */
		ASSET;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		static TrackType fromWord(String word) {
			return valueOf(word.trim().toUpperCase(Locale.ROOT));
		}
	}

	private static final AudioItem EMPTY = new AudioItem(TrackType.FILE, null, "", "");

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	String title;
	String description;
	String url;
	String artist;
	String album;
	/** Publication date as the feed gives it. */
	String date;
	/** Length in seconds, 0 when unknown. */
	int duration;
	TrackType type;

	AudioItem(TrackType type, String url, String title, String description) {
		this.type = type;
		this.url = url;
		this.title = title;
		this.description = description;
	}

	private AudioItem(Parcel in) {
		title = in.readString();
		description = in.readString();
		url = in.readString();
		artist = in.readString();
		album = in.readString();
		date = in.readString();
		duration = in.readInt();
		String typeName = in.readString();
		type = typeName != null ? TrackType.valueOf(typeName) : null;
	}

	/** A placeholder that matches no entry. */
	static AudioItem empty() {
		return EMPTY;
	}

	static boolean isSameTrack(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSameAs(b));
	}

	boolean isSameAs(AudioItem other) {
		return other != null && url != null && url.equals(other.url) && type == other.type;
	}

	boolean isLiveStream() {
		return type != null && type.isLiveStream();
	}

	/** A file on the network, which can be streamed or downloaded to the cache. */
	boolean isDownloadable() {
		return type == TrackType.FILE && isRemote();
	}

	/** A file on the device, played directly. */
	boolean isLocalFile() {
		return type == TrackType.FILE && url != null && !isRemote();
	}

	boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** Nothing to play: no address, or a feed that was not expanded. */
	boolean isUnavailable() {
		return url == null || url.length() == 0 || type == null || type == TrackType.FEED;
	}

	private boolean isRemote() {
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(url);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(date);
		out.writeInt(duration);
		out.writeString(type != null ? type.name() : null);
	}
}
