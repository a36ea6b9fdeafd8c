package com.talreria.core.tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.talreria.core.R;
import com.talreria.core.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * This class is used to generate and send email with debug data.
 * 
 * <p> It consists of all information gathered with {@link LoggerManager} and system log
 */
public class SendDebugInfoHelper {

	private static final String TAG = "SendDebugInfoHelper";
	private static final int BUFFER_SIZE = 2048;

	/**
	 * 
	 * @param activity
	 * 			Activity that could be used as base and later dialog for email editor
	 */
	public static void sendDebugInfo(final Activity activity) {

		final File systemLog = Utils.getFile(activity, "system.log");
		// Deleted first so this run's logcat dump is not mixed with a previous one.
		if (systemLog.exists()) {
			systemLog.delete();
		}
		exportSystemLogs(systemLog);

		// Forces the app log to disk so the zip contains current entries.
		final File appLog = LoggerManager.getInstance(activity).exportFile();

		final File zipResult = Utils.getFile(activity, "dfc.zip");
		if (zipResult.exists()) {
			zipResult.delete();
		}
		// The zip is built synchronously on the calling thread; only the chooser is posted to the
		// UI thread.
		zip(zipResult, systemLog, appLog);

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("plain/text");
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { activity.getString(R.string.send_error_info_email_address) });
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.send_error_info_subject) + " " + activity.getString(R.string.app_name));
		sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(zipResult));
		sendIntent.putExtra(Intent.EXTRA_TEXT, "data");

		// Called before starting the chooser, which hands the file Uri from Uri.fromFile to
		// another app.
		Utils.disableThreadPolicy();

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				activity.startActivity(Intent.createChooser(sendIntent, "Send email to developer:"));
			}
		});
	}

	/**
	 * Method that helps to zip any number of files.
	 * 
	 * @param zipFile
	 * 			zipped file
	 * @param filesToZip
	 * 			files to zip - any number of them
	 */
	private static void zip(File zipFile, File... filesToZip) {
		ZipOutputStream out = null;
		BufferedInputStream origin = null;
		try {

			FileOutputStream dest = new FileOutputStream(zipFile);
			out = new ZipOutputStream(new BufferedOutputStream(dest));
			byte data[] = new byte[BUFFER_SIZE];

			for (File fileToZip : filesToZip) {
				// A missing input such as an absent log file throws here and stops the whole zip;
				// the catch below only logs it, and the finally closes the streams, so the zip
				// keeps the entries written before.
				FileInputStream fi = new FileInputStream(fileToZip);
				origin = new BufferedInputStream(fi, BUFFER_SIZE);
				ZipEntry entry = new ZipEntry(fileToZip.getName());
				out.putNextEntry(entry);
				int count;
				while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
					out.write(data, 0, count);
				}

				origin.close();
			}

			out.close();
		} catch (Exception e) {
			Log.e(TAG, "zip", e);
		} finally {
			Utils.safeClose(origin);
			Utils.safeClose(out);
		}
	}

	/**
	 * Internal helper method to load system logs with help of <b>logcat -d</b> command.
	 * @param logFile
	 * 		file - log file
	 */
	private static void exportSystemLogs(File logFile) {

		BufferedReader reader = null;
		BufferedWriter writer = null;

		try {
			// The file is opened first, so it exists (empty) even when logcat cannot be run.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile)));

			// "logcat -d" dumps the current log buffer and exits, so the read loop ends when
			// output ends.
			Process logcatProc = Runtime.getRuntime().exec(new String[] { "logcat", "-d" });
			reader = new BufferedReader(new InputStreamReader(logcatProc.getInputStream()));

			String line;
			final String separator = System.getProperty("line.separator");
			while ((line = reader.readLine()) != null) {
				writer.write(line);
				writer.write(separator);
			}

		} catch (IOException e) {
			Log.e(TAG, "sendDebugInfo", e);
		} finally {

			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Log.e(TAG, "sendDebugInfo", e);
				}
			}

			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					Log.e(TAG, "sendDebugInfo", e);
				}
			}
		}
	}
}
