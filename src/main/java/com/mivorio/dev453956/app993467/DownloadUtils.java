package com.mivorio.dev453956.app993467;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP download helpers for FileDownloader.
 */
class DownloadUtils
{
	/**
	 * Told about the size first, then called every getChunkSize() bytes and once at the end.
	 */
	interface ProgressListener
	{
		int getChunkSize();

		/**
		 * Returns true to stop the download.
		 */
		boolean onProgress(long bytes);

		void setTotalBytes(long totalBytes);
	}

	/**
	 * Opens a GET request and waits for the response. An HTTP error status throws, carrying the
	 * status in its message.
	 */
	static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers,
			int connectTimeoutMs, int readTimeoutMs) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeoutMs);
		connection.setReadTimeout(readTimeoutMs);
		if (accept != null)
			connection.setRequestProperty("Accept", accept);
		if (headers != null)
		{
			for (Map.Entry<String, String> header : headers.entrySet())
				connection.setRequestProperty(header.getKey(), header.getValue());
		}
		int code = connection.getResponseCode();
		if (code >= 400)
		{
			String message = "HTTP " + code + " " + connection.getResponseMessage();
			connection.disconnect();
			throw new IOException(message);
		}
		return connection;
	}

	/**
	 * True when the response's media type (without parameters) is one of the given types.
	 */
	static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableTypes)
	{
		String type = connection.getContentType();
		if (type == null)
			return false;
		int i = type.indexOf(';');
		if (i >= 0)
			type = type.substring(0, i);
		return unacceptableTypes.contains(type.trim().toLowerCase(Locale.US));
	}

	/**
	 * Writes the response body to the file. A stopped or failed download leaves no partial file.
	 */
	static void writeToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException
	{
		listener.setTotalBytes(connection.getContentLengthLong());
		int chunkSize = listener.getChunkSize();
		boolean complete = false;
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
		{
			byte[] buffer = new byte[8192];
			long written = 0;
			long nextReport = chunkSize;
			int n;
			while ((n = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, n);
				written += n;
				if (written >= nextReport)
				{
					nextReport = written + chunkSize;
					if (listener.onProgress(written))
						return;
				}
			}
			listener.onProgress(written);
			complete = true;
		}
		finally
		{
			connection.disconnect();
			if (!complete)
				file.delete();
		}
	}
}
