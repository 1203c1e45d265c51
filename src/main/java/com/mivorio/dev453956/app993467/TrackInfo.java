/*
 * Holds the tag strings of one audio file, all kept as text, even year and duration; fields nobody
 * sets stay null. Instances come from the nested builder, whose chained setters fill one object,
 * or from empty(), which returns one shared instance.
 */
package com.mivorio.dev453956.app993467;

/**
 * Tags read from an audio file.
 */
class TrackInfo
{
	/**
	 * Created once with every field null; empty() returns this same object on each call, so a
	 * change to it is seen by every caller.
	 */
	private static final TrackInfo EMPTY = new TrackInfo();

	String title;
	String artist;
	String album;
	String year;
	String duration;
	String genre;

	static TrackInfo empty() {
		return EMPTY;
	}

	static class TrackMetadataBuilder
	{
		private final TrackInfo info = new TrackInfo();

		TrackMetadataBuilder setTitle(String title) {
			info.title = title;
			return this;
		}

		TrackMetadataBuilder setArtist(String artist) {
			info.artist = artist;
			return this;
		}

		TrackMetadataBuilder setAlbum(String album) {
			info.album = album;
			return this;
		}

		TrackMetadataBuilder setYear(String year) {
			info.year = year;
			return this;
		}

		TrackMetadataBuilder setDuration(String duration) {
			info.duration = duration;
			return this;
		}

		TrackMetadataBuilder setGenre(String genre) {
			info.genre = genre;
			return this;
		}

		/**
		 * Returns the builder's own instance, not a copy, so a setter called after build() changes
		 * the object already returned.
		 */
		TrackInfo build() {
			return info;
		}
	}
}
