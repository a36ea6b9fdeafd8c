package com.talreria.core.resources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talreria.core.App;
import com.talreria.core.Utils;
import com.talreria.core.model.DownloadedFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads files one at a time from a queue of URLs on one background thread, and keeps a store
 * of the downloaded files in "Downloads.db" (url, local path, mime type, content type, ETag). The
 * files themselves are stored by Utils.getFile under a name derived from the URL. Listener
 * callbacks come from the download thread.
 */
public class DownloadManager extends SQLiteOpenHelper {
	private static final String TAG = "DownloadManager";
	private static final String DB_NAME = "Downloads.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE_NAME = "Downloads";
	//Database columns
	private static final String PATH_COLUMN = "path";
	private static final String LOCAL_PATH_COLUMN = "localPath";
	private static final String MIME_TYPE_COLUMN = "mimeType";
	private static final String CONTENT_TYPE_COLUMN = "contentType";
	private static final String ETAG_COLUMN = "etag";
	
	private static final String DB_CREATE_SQL = "create table "+TABLE_NAME+"("+
			PATH_COLUMN+" text, "+LOCAL_PATH_COLUMN+" text, "+MIME_TYPE_COLUMN+" text, "+
			CONTENT_TYPE_COLUMN+" text, "+ETAG_COLUMN+" text)";
	private static final int TIMEOUT = 10000;
	
	private static DownloadManager INSTANCE;
	private static String[] ALL_COLUMNS={PATH_COLUMN, LOCAL_PATH_COLUMN, MIME_TYPE_COLUMN, CONTENT_TYPE_COLUMN, ETAG_COLUMN};

	/**
	 * A download listener; its methods are called on the download thread.
	 */
	public interface DownloadListener {
		void onDownloadStarted(String url);

		void onDownloadProgress(DownloadedFile df, long totalSize, long downloadedSize);

		/** Called only when the file was downloaded and stored. */
		void onDownloadFinished(DownloadedFile df);
	}

	private final Context context;
	// Queued URLs and their content types; both guarded by queue, as is currentlyDownloadingFile.
	private final LinkedList<String> queue = new LinkedList<String>();
	private final HashMap<String, String> queuedContentTypes = new HashMap<String, String>();
	private final Map<String, String> contentIdToPath = new ConcurrentHashMap<String, String>();
	private final List<DownloadListener> listeners = new CopyOnWriteArrayList<DownloadListener>();
	private volatile String currentlyDownloadingFile;
	// -1 while the size of the current file is not known.
	private volatile long currentlyDownloadingFileSize = -1;
	private volatile long alreadyDownloaded;

	/**
	 * Synchronized so two first calls cannot create two instances, each with its own download
	 * thread. The application context keeps the singleton from holding on to an activity.
	 */
	public static synchronized DownloadManager getInstance(Context context){
		if (INSTANCE==null){
			INSTANCE=new DownloadManager(context.getApplicationContext());
		}
		return INSTANCE;
	}
	
	private DownloadManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
		Thread worker = new Thread("DownloadManager") {
			@Override
			public void run() {
				while (true) {
					String url;
					String contentType;
					synchronized (queue) {
						while (queue.isEmpty()) {
							try {
								queue.wait();
							} catch (InterruptedException e) {
								// An interrupt is the only way out of this loop; it ends the
								// download thread.
								return;
							}
						}
						// The URL leaves the queue and becomes currentlyDownloadingFile inside one
						// lock, so downloadAndSave's duplicate check never misses it. Progress is
						// reset here for the new file.
						url = queue.removeFirst();
						contentType = queuedContentTypes.remove(url);
						currentlyDownloadingFileSize = -1;
						alreadyDownloaded = 0;
						currentlyDownloadingFile = url;
					}
					try {
						download(url, contentType);
					} catch (RuntimeException e) {
						// A failing listener must not stop the download thread.
						Log.e(TAG, "listener failed for " + url, e);
					}
				}
			}
		};
		// As a daemon thread it does not keep the VM from exiting.
		worker.setDaemon(true);
		worker.start();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DB_CREATE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void addDownloadListener(DownloadListener listener) {
		listeners.add(listener);
	}

	public void removeDownloadListener(DownloadListener listener) {
		listeners.remove(listener);
	}

	public void downloadAndSave(String url) {
		downloadAndSave(url, null, null);
	}

	/**
	 * Queues the URL unless it is already queued or downloading. contentType is stored with the
	 * file (null means a document); cid, when given, is mapped to the URL for getContentPath.
	 */
	public void downloadAndSave(String url, String cid, String contentType) {
		// The content id is mapped even when the URL turns out to be queued or downloading
		// already.
		if (cid != null) {
			contentIdToPath.put(cid, url);
		}
		synchronized (queue) {
			// A repeated URL is ignored, including its contentType, while it is queued or
			// downloading.
			if (!queue.contains(url) && !url.equals(currentlyDownloadingFile)) {
				queue.add(url);
				queuedContentTypes.put(url, contentType);
				// Wakes the worker blocked in queue.wait().
				queue.notifyAll();
			}
		}
	}

	private void download(String url, String contentType) {
		DownloadedFile df = new DownloadedFile();
		df.setPath(url);
		df.setContentType(contentType);
		File file = null;
		boolean stored = false;
		try {
			for (DownloadListener l : listeners) {
				l.onDownloadStarted(url);
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestProperty("User-Agent", App.userAgent);
			// Any status other than 200 is a failure. The file is still null at this point, so
			// nothing is deleted.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			}
			// getContentLength gives -1 when the length is unknown or above Integer.MAX_VALUE.
			// That matches the -1 convention for an unknown size.
			currentlyDownloadingFileSize = conn.getContentLength();
			df.setEtag(conn.getHeaderField("ETag"));
			df.setMimeType(mimeType(conn.getContentType(), url));
			// From here on a failure deletes this file, so a partial download never stays on disk.
			file = getStoreFile(url);
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[Utils.BUFFER_SIZE_8K];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					alreadyDownloaded += read;
					for (DownloadListener l : listeners) {
						l.onDownloadProgress(df, currentlyDownloadingFileSize, alreadyDownloaded);
					}
				}
			} finally {
				Utils.safeClose(out);
				Utils.safeClose(in);
			}
			// The record is written only after both streams are closed. storeRecord replaces any
			// row for this URL.
			df.setLocalPath(file.getAbsolutePath());
			storeRecord(df);
			stored = true;
		} catch (Exception e) {
			Log.e(TAG, "download failed " + url, e);
			if (file != null) {
				file.delete();
			}
		} finally {
			// Cleared in finally, so a failed download also lets the same URL be queued again.
			synchronized (queue) {
				currentlyDownloadingFile = null;
			}
		}
		// These listeners run outside the try, so one that throws cannot get the stored file
		// deleted. The run loop catches it instead.
		if (stored) {
			for (DownloadListener l : listeners) {
				l.onDownloadFinished(df);
			}
		}
	}

	/**
	 * Moves a bundled file into the store under url, replacing any stored copy. contentType is
	 * null for a document, or "audio", "video", "image" and so on.
	 */
	public void save(String url, String contentType, String etag, File file) throws Exception {
		File target = getStoreFile(url);
		// renameTo fails, for example across file systems. The fallback copies the file and then
		// deletes the source.
		if (!file.renameTo(target)) {
			InputStream in = new FileInputStream(file);
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[Utils.BUFFER_SIZE_8K];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				Utils.safeClose(out);
				Utils.safeClose(in);
			}
			file.delete();
		}
		DownloadedFile df = new DownloadedFile();
		df.setPath(url);
		df.setLocalPath(target.getAbsolutePath());
		// The type is guessed from the URL alone, since there are no response headers.
		df.setMimeType(mimeType(null, url));
		df.setContentType(contentType);
		df.setEtag(etag);
		storeRecord(df);
	}

	private File getStoreFile(String url) throws IOException {
		File file = Utils.getFile(context, Utils.urlToFileName(url));
		// No storage is turned into an IOException, so download treats it as a failed download.
		if (file == null) {
			throw new IOException("no storage for " + url);
		}
		return file;
	}

	/** The Content-Type without parameters, or else a guess from the URL's file name. */
	private static String mimeType(String contentType, String url) {
		// For example, "text/html; charset=UTF-8" gives "text/html". A null or empty value falls
		// back to a guess from the name, which may be null.
		if (contentType != null && contentType.length() > 0) {
			int indx = contentType.indexOf(';');
			return (indx >= 0 ? contentType.substring(0, indx) : contentType).trim();
		}
		return URLConnection.guessContentTypeFromName(Utils.convertUrlToFilePathWithoutPk(url));
	}

	private void storeRecord(DownloadedFile df) {
		SQLiteDatabase db = getWritableDatabase();
		// The table has no key; deleting first keeps at most one row per URL.
		db.delete(TABLE_NAME, PATH_COLUMN+"=?", new String[]{df.getPath()});
		ContentValues newRow = new ContentValues();
		newRow.put(PATH_COLUMN, df.getPath());
		newRow.put(LOCAL_PATH_COLUMN, df.getLocalPath());
		newRow.put(MIME_TYPE_COLUMN, df.getMimeType());
		newRow.put(CONTENT_TYPE_COLUMN, df.getContentType());
		newRow.put(ETAG_COLUMN, df.getEtag());
		db.insert(TABLE_NAME, null, newRow);
	}

	private ArrayList<DownloadedFile> query(String selection, String[] selectionArgs) {
		ArrayList<DownloadedFile> result = new ArrayList<DownloadedFile>();
		Cursor cursor = null;
		try {
			cursor = getReadableDatabase().query(TABLE_NAME, ALL_COLUMNS, selection, selectionArgs, null, null, null);
			// On an empty result isAfterLast is already true, and the loop never runs.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				DownloadedFile next = new DownloadedFile();
				next.setPath(cursor.getString(0));
				next.setLocalPath(cursor.getString(1));
				next.setMimeType(cursor.getString(2));
				next.setContentType(cursor.getString(3));
				next.setEtag(cursor.getString(4));
				result.add(next);
				cursor.moveToNext();
			}
		} catch (SQLiteException ex) {
			Log.e(TAG, "query", ex);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	/** Returns null when the URL has not been downloaded. */
	public DownloadedFile getDownloadedFile(String url) {
		// String.valueOf keeps a null url out of the bind arguments, which reject null.
		List<DownloadedFile> files = query(PATH_COLUMN+"=?", new String[]{String.valueOf(url)});
		return files.isEmpty() ? null : files.get(0);
	}

	/** A fresh, mutable list on every call. */
	public List<DownloadedFile> getDownloadedFiles() {
		return query(null, null);
	}

	/** Deletes the stored file and its record. */
	public void removeFile(DownloadedFile df) {
		if (df.getLocalPath() != null) {
			new File(df.getLocalPath()).delete();
		}
		getWritableDatabase().delete(TABLE_NAME, PATH_COLUMN+"=?", new String[]{String.valueOf(df.getPath())});
	}

	/**
	 * Asks the server for the file's current ETag with a HEAD request. True only when both ETags
	 * are known and differ; any failure gives false.
	 */
	public boolean isUpdatedVersionExists(DownloadedFile df) {
		// Without a stored ETag there is nothing to compare, so no request is made.
		if (df.getEtag() == null) {
			return false;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(df.getPath()).openConnection();
			conn.setRequestMethod("HEAD");
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestProperty("User-Agent", App.userAgent);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			String etag = conn.getHeaderField("ETag");
			// A reply without an ETag counts as not updated.
			return etag != null && !etag.equals(df.getEtag());
		} catch (Exception e) {
			Log.w(TAG, "unable to check " + df.getPath(), e);
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** The URL being downloaded, or null. */
	public String getCurrentlyDownloadingFile() {
		return currentlyDownloadingFile;
	}

	/** The size of the file being downloaded, -1 while unknown. */
	public long getCurrentlyDownloadingFileSize() {
		return currentlyDownloadingFileSize;
	}

	/**
	 * Bytes received for the current file. The worker sets it to 0 before starting the next URL.
	 */
	public long getAlreadyDownloaded() {
		return alreadyDownloaded;
	}

	/** A copy of the URLs waiting to be downloaded, in order. */
	public List<String> getQueuedFiles() {
		synchronized (queue) {
			return new ArrayList<String>(queue);
		}
	}

	/** Content id to URL of every download queued with a content id. */
	public Map<String, String> getContentIdToPathMap() {
		// The live map, not a copy. Entries are never removed here.
		return contentIdToPath;
	}

	public String getContentPath(String cid) {
		return cid == null ? null : contentIdToPath.get(cid);
	}
}
