/*
 * Posts form data to one fixed URL and downloads files from lists of mirror URLs. Each call starts
 * its own thread and reports back through a ServerListener with an ID from a shared counter.
 * SendRequest URL-encodes the map as a form body and passes the UTF-8 response text to
 * ServerResponce, or the exception to ServerFail. downloadFile returns its ID at once, so the
 * caller can match later progress, success and failure callbacks. Both use copy, which streams in
 * 8 KB chunks and closes both streams in every case.
 */
package com.obvovel.AdSystem;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

// talks to the ads server and its download mirrors, each request on a thread of its own
public class Server {
	private String url;
	private ServerListener listener;
	/**
	 * Requests and downloads share this counter, so IDs are unique across both; nextID is
	 * synchronized so that concurrent callers never get the same number.
	 */
	private int lastID = 0;

	public Server(String url, ServerListener listener) {
		this.url = url;
		this.listener = listener;
	}

	private synchronized int nextID() {
		return ++lastID;
	}

	public void SendRequest(HashMap<String, String> data) {
		final int id = nextID();
		// The map is copied, so the caller may change its own map while the thread runs.
		final HashMap<String, String> form = new HashMap<String, String>(data);
		new Thread(new Runnable() {
			public void run() {
				String responce;
				try {
					StringBuilder body = new StringBuilder();
					for (Map.Entry<String, String> field : form.entrySet()) {
						if (body.length() > 0)
							body.append('&');
						body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
								.append(URLEncoder.encode(field.getValue(), "UTF-8"));
					}
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = connection.getOutputStream();
					out.write(body.toString().getBytes("UTF-8"));
					out.close();
					ByteArrayOutputStream text = new ByteArrayOutputStream();
					// There is no progress listener here, so request bodies never produce
					// DownloadProgress calls.
					copy(connection.getInputStream(), text, id, null);
					responce = text.toString("UTF-8");
				} catch (Exception e) {
					listener.ServerFail(id, e);
					return;
				}
				listener.ServerResponce(id, responce);
			}
		}).start();
	}

	public int downloadFile(String[] urls, String path, Context context, String crc) {
		// This overload overwrites any existing file and reports to the Server's own listener.
		return downloadFile(urls, path, context, crc, true, listener);
	}

	// tries the urls in order; the first whose file matches crc (hexadecimal CRC32, "" for any) is kept
	public int downloadFile(final String[] urls, final String path, Context context, final String crc,
			final boolean overwrite, final ServerListener listener) {
		final int id = nextID();
		new Thread(new Runnable() {
			public void run() {
				File file = new File(path);
				// With overwrite off, an existing file counts as done without any CRC check.
				if (!overwrite && file.exists()) {
					listener.DownloadCompleted(id, path);
					return;
				}
				String message = "No mirror to download " + file.getName();
				for (String url : urls) {
					try {
						CRC32 sum = new CRC32();
						InputStream in = new URL(url).openConnection().getInputStream();
						// Every attempt writes over the same file, so the next mirror replaces a
						// failed mirror's partial or wrong data.
						copy(new CheckedInputStream(in, sum), new FileOutputStream(file), id, listener);
						// crc is parsed on each attempt; "1234abcd", for example, must equal the
						// CRC32 of the bytes just read. A crc that is not hexadecimal makes every
						// mirror end with "Bad CRC".
						if (crc.length() == 0 || Long.parseLong(crc, 16) == sum.getValue()) {
							listener.DownloadCompleted(id, path);
							return;
						}
						message = "CRC mismatch: " + url;
					} catch (IOException e) {
						message = e.toString();
					} catch (NumberFormatException e) {
						message = "Bad CRC: " + crc;
					}
				}
				// This point is reached when every mirror failed or the list was empty. The file
				// is removed, and only the last mirror's message is reported.
				file.delete();
				listener.DownloadFailed(id, message);
			}
		}).start();
		return id;
	}

	private static void copy(InputStream in, OutputStream out, int id, ServerListener progress) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int total = 0;
			// total holds the bytes before the current chunk, so each progress call carries the
			// running total: a 20000-byte file reports 8192, 16384 and 20000.
			for (int n; (n = in.read(buffer)) > 0; total += n) {
				out.write(buffer, 0, n);
				if (progress != null)
					progress.DownloadProgress(id, total + n);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
