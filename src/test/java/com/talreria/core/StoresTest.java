/*
 * Checks that the bookmark, note and downloaded-file stores persist what they are given. Each test
 * writes through one manager, drops the cached singleton by reflection, and reads back through the
 * fresh instance getInstance then opens, so the checks see stored data rather than one object's
 * memory. The singletons are also dropped before every test, so no test reuses a manager opened
 * for an earlier test's application.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.talreria.core.model.Bookmark;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.model.Note;
import com.talreria.core.resources.BookmarkManager;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.NotesManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bookmark, notes and download stores keep what they are given across a new manager instance. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {
	/**
	 * Robolectric gives each test a new application, which is why a manager cached from an earlier
	 * test must not be reused.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/** Drops a singleton, so the next getInstance opens the store anew. */
	static void forget(Class<?> manager) throws Exception {
		// Clears each static field whose declared type is exactly the manager class. A field typed
		// as a superclass or interface is skipped, and if none matches, nothing changes and
		// getInstance keeps returning the old instance.
		for (Field f : manager.getDeclaredFields()) {
			if (f.getType() == manager && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
				f.setAccessible(true);
				// The null target works because the field is static; setAccessible above lets
				// private fields be set.
				f.set(null, null);
			}
		}
	}

	/**
	 * Opens the download store anew for this test's application. The class's lock keeps a list's
	 * download poller, still running from an earlier test, from opening it for that test's screen
	 * in between.
	 */
	private DownloadManager reopenDownloads() throws Exception {
		synchronized (DownloadManager.class) {
			forget(DownloadManager.class);
			return DownloadManager.getInstance(context);
		}
	}

	/**
	 * Runs before every test, so each manager is opened for this test's application.
	 */
	@Before
	public void openStoresOfThisApp() throws Exception {
		forget(BookmarkManager.class);
		forget(NotesManager.class);
		forget(DownloadManager.class);
	}

	@Test
	public void bookmarksAreKeptAndRemoved() throws Exception {
		Bookmark b = new Bookmark();
		b.setId("welcome");
		b.setTitle("Welcome");
		b.setSummary("Start here");
		BookmarkManager.getInstance(context).saveBookmark(b);
		// Forgetting here makes the checks below read what the store kept, not the list held by
		// the saving instance.
		forget(BookmarkManager.class);

		BookmarkManager bm = BookmarkManager.getInstance(context);
		assertTrue(bm.isBookmarked("welcome"));
		// get(0) assumes this bookmark is the only one in the store.
		assertEquals("Start here", bm.getAllBookmarks().get(0).getSummary());
		bm.removeBookmark("welcome");
		forget(BookmarkManager.class);
		assertFalse(BookmarkManager.getInstance(context).isBookmarked("welcome"));
	}

	@Test
	public void notesAreKeptAndRemovedByTheirTimestamp() throws Exception {
		Note first = new Note();
		first.setNote("Harbour\nopens at nine");
		// The two notes get different last-modified times, 1000 ms and 2000 ms after the epoch,
		// because the test name says removal goes by timestamp.
		first.setLastModified(new Date(1000));
		Note second = new Note();
		second.setNote("Museum");
		second.setLastModified(new Date(2000));
		NotesManager.getInstance(context).saveNote(first);
		NotesManager.getInstance(context).saveNote(second);
		forget(NotesManager.class);

		NotesManager nm = NotesManager.getInstance(context);
		assertEquals(2, nm.getAllNotes().size());
		nm.removeNote(first);
		forget(NotesManager.class);
		assertEquals(1, NotesManager.getInstance(context).getAllNotes().size());
		// No title was set on either note, so this checks the title read back from the stored
		// note.
		assertEquals("Museum", NotesManager.getInstance(context).getAllNotes().get(0).getTitle());
	}

	@Test
	public void savedFilesAreKeptAndRemoved() throws Exception {
		// Three bytes are written so the stored copy's length can be checked after the store has
		// saved it.
		File bundled = new File(context.getFilesDir(), "logo.png");
		FileOutputStream out = new FileOutputStream(bundled);
		out.write(new byte[] {1, 2, 3});
		out.close();
		String url = "http://localhost:8765/media/logo.png";
		// The entry is keyed by url; getDownloadedFile below looks it up by the same string.
		reopenDownloads().save(url, "image/png", "\"1\"", bundled);

		DownloadManager dm = reopenDownloads();
		DownloadedFile df = dm.getDownloadedFile(url);
		assertEquals("logo.png", df.getFileName());
		assertEquals(3, new File(df.getLocalPath()).length());
		assertEquals(1, dm.getDownloadedFiles().size());
		dm.removeFile(df);
		assertNull(reopenDownloads().getDownloadedFile(url));
		// Removal is checked both ways: a reopened store has no entry for the URL, and the file at
		// the recorded local path is gone from disk.
		assertFalse(new File(df.getLocalPath()).exists());
	}
}
