package com.talreria.core.tools;

import android.content.Context;
import android.util.Log;

import com.talreria.core.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class is used to store additional info - that could be needed for debugging - in a file in the application's files directory.
 * 
 * <p>In most cases info is added to file by {@link #log(String...)} method.
 * 
 * <p>All data are added to StringBuffer - which is flushed to disk in 30 minutes interval.
 * <p>You could also flush all data to disk directly by {@link #flushLogsToDisk()} or by calling {@link #finishLoggerManager()}
 * 
 */
public class LoggerManager {

	/**
	 * Created lazily on first use and cleared by finishLoggerManager, after which the next
	 * getInstance builds a fresh instance.
	 */
	private static LoggerManager sInstance;

	/** do we want to duplicate all logged messages to logcat **/
	private static final boolean DUPLICATE_IN_LOGS = true;

	private static final String TAG = "LoggerManager";

	/** period to flush buffer info to disk */
	private static final int FLUSH_PERIOD = 1000 * 60 * 30;
	/** don't allow to more than this size of text to remain in buffer */
	private static final int LOG_MAX_SIZE_TO_FLUSH = 1024 * 50;

	/** context to access file structure */
	private Context mContext;
	private StringBuffer mLogBuffer;
	private Timer mFlushTimer;

	/** this dateformat is used to split logs to different files - single file per day */
	private static final SimpleDateFormat FILE_DATE_FORMAT = new SimpleDateFormat("ddMMyyy");
	/** this dataformat is used to display time of each log message */
	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");

	/**
	 * Private constructor due to singleton implementation
	 * 
	 * @param context
	 * 			Application context, which is used to access file structure
	 */
	private LoggerManager(Context context) {
		this.mLogBuffer = new StringBuffer();
		this.mContext = context;


		/** start timer to regularly flush buffer to disk **/
		final TimerTask flushTask = new TimerTask() {
			@Override
			public void run() {
				flushLogsToDisk();
			}
		};
		this.mFlushTimer = new Timer();
		// The first flush also waits a full period, so nothing reaches disk in the first 30
		// minutes unless the buffer fills or a flush is forced.
		this.mFlushTimer.schedule(flushTask, FLUSH_PERIOD, FLUSH_PERIOD);
	}

	/**
	 * removes all dfc*.log files except the current one from the application's files directory
	 */
	private void clearOldFiles() {

		File dir = this.mContext.getFilesDir();
		// listFiles returns null if the directory cannot be read, which would throw here.
		for (File f : dir.listFiles()) {
			// The current name is recomputed per file; a flush that crosses midnight could treat
			// the file just written as old.
			if (f.getName().startsWith("dfc") && f.getName().endsWith(".log") && !f.getName().equals(getCurrentFileName())) {
				f.delete();
			}
		}
	}

	/**
	 * @return file name of current log file e.g. dfc_DDMMYYYY.log
	 */
	private String getCurrentFileName() {
		return "dfc_" + FILE_DATE_FORMAT.format(new Date()) + ".log";
	}

	/**
	 * Returns single instance of the LoggerManager
	 * 
	 * @param context
	 * 			Application context, which is used to access file structure
	 * @return LoggerManager instance
	 * @see LoggerManager#LoggerManager(Context)
	 */
	public static LoggerManager getInstance(Context context) {
		if (LoggerManager.sInstance == null) {
			// The application context is stored so the singleton does not keep an Activity alive.
			LoggerManager.sInstance = new LoggerManager(context.getApplicationContext());
		}

		return LoggerManager.sInstance;
	}

	/**
	 * Call when application is going to be shut down.
	 * <p>It will flush remaining data to disk. It waits for a running flush, and a flush that
	 * starts afterwards finds no buffer and no context and does nothing.
	 */
	public synchronized void finishLoggerManager() {
		flushLogsToDisk();

		// Clearing sInstance lets a later getInstance start a new manager; log calls on this old
		// instance then only reach logcat because the buffer is null.
		sInstance = null;
		this.mLogBuffer = null;
		this.mContext = null;
		// Cancelling the timer stops further scheduled flushes; it runs after the final flush so
		// no buffered text is lost.
		this.mFlushTimer.cancel();
		this.mFlushTimer = null;
	}

	/**
	 * Method used to log messages in form of strings. It is synchronized with the flush, so no
	 * message is appended between writing the buffer and clearing it.
	 * 
	 * @param strings
	 * 			consecutive strings, that could be later read from file
	 */
	public synchronized void log(String... strings) {
		if (DUPLICATE_IN_LOGS) {
			Log.i(TAG, Arrays.toString(strings));
		}

		if (this.mLogBuffer != null) {
			this.mLogBuffer.append(TIME_FORMAT.format(new Date())).append(" ");
			for (String s : strings) {
				this.mLogBuffer.append(s).append(" ");
			}
			this.mLogBuffer.append("\n");

			/** if we reached some critical level of not-flushed buffer we want to store it to disk *asynchronously* **/
			if (this.mLogBuffer.length() > LOG_MAX_SIZE_TO_FLUSH) {

				new Thread() {
					public void run() {
						flushLogsToDisk();
					}
				}.start();
			}
		}
	}

	/**
	 * Write entire buffer to file.
	 */
	private synchronized void flushLogsToDisk() {

		if (this.mLogBuffer != null && this.mLogBuffer.length() > 0) {

			FileOutputStream outStream = null;

			try {
				// MODE_APPEND adds to the day's file, so repeated flushes on the same day
				// accumulate.
				outStream = this.mContext.openFileOutput(getCurrentFileName(), Context.MODE_PRIVATE | Context.MODE_APPEND);
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outStream));
				bw.write(mLogBuffer.toString());
				bw.flush();
				// The buffer is emptied only after write returns without throwing, so a failed
				// write keeps the text for the next attempt.
				this.mLogBuffer.setLength(0);
			} catch (FileNotFoundException e) {
				Log.e(TAG, "unable to create/open file for logging", e);
			} catch (IOException e) {
				Log.e(TAG, "unable to write buffer content to log file", e);
			} finally {
				Utils.safeClose(outStream);
			}
		}

		// Old files are pruned on every flush, even when the buffer was empty, until
		// finishLoggerManager drops the context.
		if (this.mContext != null) {
			clearOldFiles();
		}
	}

	/**
	 * Call this method to get the logs file.
	 * 
	 * @return current log file.
	 */
	public synchronized File exportFile() {
		// Flushing first makes the returned file include everything logged so far.
		flushLogsToDisk();

		return new File(mContext.getFilesDir(), getCurrentFileName());
	}

}
