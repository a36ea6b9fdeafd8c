/*
 * Drives the CachingResourceManager that BaseAppHelper creates against the content service that
 * ContentServiceStandIn starts, checking the configuration, a category list, search and a missing
 * item. The manager answers through callbacks, so each request gets a Result whose take blocks the
 * test thread for up to 20 seconds until a reply arrives. setUp ensures the service listens before
 * the helper is obtained.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.resources.CachingResourceManager;
import com.talreria.core.resources.XmlResourceLoadedCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resource manager, as BaseAppHelper creates it, against the content service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContentServiceTest {
	private BaseAppHelper helper;

	@Before
	public void setUp() throws Exception {
		// The service must be listening before the helper and the requests below reach for it.
		ContentServiceStandIn.ensureRunning();
		helper = BaseAppHelper.getInstance(RuntimeEnvironment.getApplication());
	}

	/** A callback that hands its first result to the test thread (a null result as a marker). */
	static class Result<T> implements XmlResourceLoadedCallback<T> {
		/**
		 * A BlockingQueue can not hold null, so a null resource is queued as this marker and
		 * turned back into null by take.
		 */
		private static final Object NONE = new Object();
		/**
		 * Room for four replies; offer drops any beyond that instead of blocking the callback's
		 * thread.
		 */
		private final BlockingQueue<Object> queue = new ArrayBlockingQueue<Object>(4);

		@Override
		public void xmlResourceLoaded(T resource) {
			queue.offer(resource == null ? NONE : resource);
		}

		@SuppressWarnings("unchecked")
		T take() throws InterruptedException {
			// poll gives null only on timeout, which the assertion reports as a missing callback;
			// the marker is never mistaken for it.
			Object o = queue.poll(20, TimeUnit.SECONDS);
			assertNotNull("no callback", o);
			return o == NONE ? null : (T) o;
		}
	}

	@Test
	public void sessionConfigListsAndSearch() throws Exception {
		String sid = helper.getSessionId();
		assertNotNull(sid);
		assertNotNull(helper.getInstanceId());
		CachingResourceManager rm = BaseAppHelper.getResourceManager();

		Result<ApplicationConfiguration> config = new Result<ApplicationConfiguration>();
		rm.getApplicationConfiguration(sid, config, true);
		ApplicationConfiguration ac = config.take();
		assertEquals("Sample Town", ac.getClientName());
		assertEquals("news-tab", ac.getTabs().get(0).getKey());

		Result<CategoryContentList> news = new Result<CategoryContentList>();
		rm.getCategoryContentList(ac, sid, "news", false, null, news);
		CategoryContentList ccl = news.take();
		assertEquals("news", ccl.getKey());
		assertTrue(ccl.getCategoryContent().get(0).getHeaders().get(0).isViewed());

		// All searches share one cache file, so an earlier search's reply may come first; the fresh
		// reply follows it.
		Result<CategoryContentList> search = new Result<CategoryContentList>();
		rm.search(sid, "opening", search);
		List<String> found = new ArrayList<String>();
		// Each pass takes the next reply and rebuilds the list of content ids from all its groups;
		// the loop ends once a reply holds "hours", and take fails the test if none arrives within
		// 20 seconds.
		while (!found.contains("hours")) {
			found.clear();
			for (CategoryContent group : search.take().getCategoryContent()) {
				for (ContentHeader h : group.getHeaders()) {
					found.add(h.getCid());
				}
			}
		}
		assertTrue(found.toString(), found.contains("hours"));
		// The reply that ended the loop must not also hold the unrelated item "welcome".
		assertTrue(found.toString(), !found.contains("welcome"));
	}

	@Test
	public void unknownContentReachesTheCallbackAsNoResult() throws Exception {
		Result<ContentItem> item = new Result<ContentItem>();
		BaseAppHelper.getResourceManager().getContentItem(helper.getSessionId(), "no-such-item", item);
		// A missing item must still produce a callback, carrying null, rather than no callback at
		// all.
		assertNull(item.take());
	}
}
