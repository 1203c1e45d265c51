package com.mivorio.dev453956.app993467;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast status page (7.html) of a live stream's server and reads it into a
 * DownloadResult. The page body is "currentlisteners,streamstatus,peaklisteners,maxlisteners,
 * uniquelisteners,bitrate,songtitle".
 */
class Downloader extends AsyncTask<String, Void, DownloadResult> implements Loadable
{
	/** The server answered, but not with a status page (e.g. 404). */
	static final int ERROR_NO_STATUS_PAGE = -3;
	/** The connection or the read failed. */
	static final int ERROR_IO = -2;
	/** The page was read, but its body is not a status line. */
	static final int ERROR_BAD_PAGE = -1;

	interface DownloadCallback
	{
		/** Always called at the end, with DownloadResult.empty() after an error. */
		void onDownloaded(DownloadResult result);

		/** Called before onDownloaded when the fetch failed; url is the stream's. */
		void onDownloadError(String url, int code);
	}

	private final DownloadCallback callback;
	private String url;
	private int errorCode;

	Downloader(DownloadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected DownloadResult doInBackground(String... urls) {
		url = urls[0];
		try {
			URL stream = new URL(url);
			URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
			// SHOUTcast servers answer a browser with the page and anything else with the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					errorCode = ERROR_NO_STATUS_PAGE;
					return null;
				}
				DownloadResult result = parse(read(connection.getInputStream()));
				if (result == null) {
					errorCode = ERROR_BAD_PAGE;
				}
				return result;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			errorCode = ERROR_IO;
			return null;
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1 && out.size() < 65536) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * The status line is the text of the page body with the tags removed; null if it has fewer
	 * than seven fields or a count is not a number. The song title may itself hold commas.
	 */
	static DownloadResult parse(String page) {
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		DownloadResult result = new DownloadResult();
		try {
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.online = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		result.streamTitle = fields[6].trim();
		return result;
	}

	@Override
	protected void onPostExecute(DownloadResult result) {
		if (result == null) {
			callback.onDownloadError(url, errorCode);
			result = DownloadResult.empty();
		}
		callback.onDownloaded(result);
	}
}
