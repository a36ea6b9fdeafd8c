/*
 * Parses plist XML with XmlDataLoader and builds model objects from the resulting maps through
 * each model's FACTORY.createObject. The input is either a sample file under CONTENT or inline
 * XML. The tests cover how arrays and a root array come out of the parser, and that models with
 * missing or unreadable values still build and serialize. They also cover what the sample
 * configuration and content list produce, and how CachingResourceManager.merge folds a fresh
 * content list into a stored one. list and group build inline lists whose headers carry only a
 * cid, a title, zero image sizes and an expiration date.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.BriefcaseItem;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentToolBar;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.resources.CachingResourceManager;
import com.talreria.core.resources.XmlDataLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plist parser and the models built from it, on the content service stand-in's sample content. */
@RunWith(RobolectricTestRunner.class)
public class ModelLayerTest {
	/**
	 * Relative to the working directory of the test run.
	 */
	private static final String CONTENT = "stubs/content-service/content/";

	/**
	 * Closes the stream even when parsing throws.
	 */
	static HashMap<String, ?> parse(InputStream in) throws Exception {
		try {
			return new XmlDataLoader().parse(in);
		} finally {
			in.close();
		}
	}

	static HashMap<String, ?> parseFile(String name) throws Exception {
		return parse(new FileInputStream(CONTENT + name));
	}

	static HashMap<String, ?> parseText(String xml) throws Exception {
		return parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	public void arraysKeepTheirValuesAndARootArrayIsParsed() throws Exception {
		HashMap<String, ?> dict = parseText("<plist><dict><key>Tags</key><array><string>a</string><integer>2</integer><true/></array>"
				+ "<key>Name</key><string>n</string></dict></plist>");
		// Array values come back as strings: the integer 2 as "2" and <true/> as "true".
		assertEquals(Arrays.asList("a", "2", "true"), dict.get("Tags"));
		assertEquals("n", dict.get("Name"));

		HashMap<String, ?> root = parseText("<plist><array><dict><key>Name</key><string>n</string></dict></array></plist>");
		// A root that is an array rather than a dict is returned under the null key as a list of
		// maps.
		assertEquals(Arrays.asList(Collections.singletonMap("Name", "n")), root.get(null));
	}

	@Test
	public void modelsWithMissingOrUnreadableValuesStillSerialize() throws Exception {
		// A header without image sizes and with an unreadable Date, in a group without a header image height and with an
		// unreadable LastModified.
		CategoryContentList ccl = CategoryContentList.FACTORY.createObject(parseText("<plist><dict><key>CategoryContent</key><array><dict>"
				+ "<key>LastModified</key><date></date><key>ContentHeaders</key><array><dict>"
				+ "<key>CID</key><string>a</string><key>Date</key><date></date><key>ExpirationDate</key><date>2090-01-01T00:00:00Z</date>"
				+ "</dict></array></dict></array></dict></plist>"));
		ContentHeader header = ccl.getCategoryContent().get(0).getHeaders().get(0);
		// A missing ImageWidth reads as 0.
		assertEquals(0, header.getImageWidth());
		// The readable ExpirationDate is parsed the same way as Utils.parseDate.
		assertEquals(Utils.parseDate("2090-01-01T00:00:00Z"), header.getExpirationDate());

		TabConfiguration tab = ApplicationConfiguration.FACTORY.createObject(parseFile("App/Config.plist")).getTabs().get(0);
		tab.clearSpecificStyles();
		// The test has no assertion past this point: it passes when none of the three writeObject
		// calls throws.
		ObjectOutputStream out = new ObjectOutputStream(new ByteArrayOutputStream());
		out.writeObject(ccl);
		out.writeObject(tab);
		out.writeObject(new CategoryConfiguration("news"));
	}

	@Test
	public void configPlistBuildsTabsCategoriesBriefcaseAndToolbar() throws Exception {
		ApplicationConfiguration ac = ApplicationConfiguration.FACTORY.createObject(parseFile("App/Config.plist"));

		// The counts and values below are those of the sample Config.plist.
		assertEquals(2, ac.getTabs().size());
		TabConfiguration news = ac.getTabs().get(0);
		assertEquals("news-tab", news.getKey());
		assertEquals("news", news.getCategories().get(0).getKey());
		assertEquals("List:Grid", news.getCategories().get(1).getType());
		// The fourth category of the news tab is the notification group.
		assertTrue(news.getCategories().get(3).isNotificationGroup());

		for (String group : new String[] {BriefcaseItem.BRIEFCASE_GROUP_BOOKMARKS, BriefcaseItem.BRIEFCASE_GROUP_NOTES,
				BriefcaseItem.BRIEFCASE_GROUP_DOCUMENTS, BriefcaseItem.BRIEFCASE_GROUP_PASSKEYS}) {
			// Each briefcase item is keyed by its own group name.
			assertEquals(group, ac.getBriefcaseItems().get(group).getGroup());
		}

		ContentToolBar toolbar = ac.getContentToolBar();
		assertNotNull(toolbar);
		assertEquals(5, toolbar.getButtonList().size());
		assertEquals(ContentToolBar.BUTTON_TYPE_BOOKMARK, toolbar.getButtonList().get(0).getType());
		assertEquals(1, toolbar.getMenuList().size());

		assertEquals("DFM-Tabs-A", ac.getSectionTabBarStyle());
		assertTrue(ac.isAppStoreRatingPrompt());
		assertEquals(2, ac.getAppStoreRatingPromptSessionCountTrigger());
		assertEquals(Utils.parseDate("2013-01-02T10:00:00Z"), ac.getLastModifiedDate());
	}

	@Test
	public void contentListPlistBuildsGroupsOfHeaders() throws Exception {
		CategoryContentList ccl = CategoryContentList.FACTORY.createObject(parseFile("ContentList/news.plist"));

		assertEquals("news", ccl.getKey());
		CategoryContent today = ccl.getCategoryContent().get(0);
		assertEquals("Today", today.getName());
		assertEquals("welcome", today.getHeaders().get(0).getCid());
		assertEquals("HTML", today.getHeaders().get(0).getContentDataType());
	}

	private static CategoryContentList list(String groups) throws Exception {
		String xml = "<plist><dict><key>Key</key><string>alerts</string><key>CategoryContent</key><array>" + groups + "</array></dict></plist>";
		return CategoryContentList.FACTORY.createObject(parseText(xml));
	}

	private static String group(String name, String... headers) {
		StringBuilder b = new StringBuilder("<dict><key>Name</key><string>" + name + "</string><key>Type</key><string>List</string>"
				+ "<key>HeaderImgHeight</key><integer>0</integer><key>ContentHeaders</key><array>");
		// The headers come in pairs of cid and expiration date; an odd count would read past the
		// end at headers[i + 1]. For example, group("Gone", "f", "2000-01-01T00:00:00Z") makes one
		// header.
		for (int i = 0; i < headers.length; i += 2) {
			b.append("<dict><key>CID</key><string>").append(headers[i]).append("</string><key>Title</key><string>").append(headers[i])
					.append("</string><key>ImageHeight</key><integer>0</integer><key>ImageWidth</key><integer>0</integer>")
					.append("<key>ExpirationDate</key><date>").append(headers[i + 1]).append("</date></dict>");
		}
		return b.append("</array></dict>").toString();
	}

	@Test
	public void mergeAddsNewHeadersFirstDropsExpiredAndAppendsNewGroups() throws Exception {
		// The stored Offers group has a, still valid, and b, expired. The fresh list brings Offers
		// with a and c, Later with d valid and e expired, and Gone with only the expired f.
		CategoryContentList old = list(group("Offers", "a", "2090-01-01T00:00:00Z", "b", "2000-01-01T00:00:00Z"));
		CategoryContentList fresh = list(group("Offers", "a", "2090-01-01T00:00:00Z", "c", "2090-01-01T00:00:00Z")
				+ group("Later", "d", "2090-01-01T00:00:00Z", "e", "2000-01-01T00:00:00Z")
				+ group("Gone", "f", "2000-01-01T00:00:00Z"));

		// Only the stored header of the same cid passes on its viewed flag: "c" arrives unread.
		for (ContentHeader h : old.getCategoryContent().get(0).getHeaders()) {
			h.setViewed(true);
		}
		// A manager instance is needed only to call merge.
		CachingResourceManager rm = new CachingResourceManager(RuntimeEnvironment.getApplication(), "http://localhost:8765/ContentServiceRest.svc/");
		assertTrue(rm.merge(old, fresh));

		// The stored list ends with two groups: Gone is not appended, since its only header has
		// expired.
		assertEquals(2, old.getCategoryContent().size());
		CategoryContent offers = old.getCategoryContent().get(0);
		assertEquals(2, offers.getHeaders().size());
		// In Offers the new c comes first, then a, and the expired b is dropped.
		assertEquals("c", offers.getHeaders().get(0).getCid());
		assertFalse(offers.getHeaders().get(0).isViewed());
		assertEquals("a", offers.getHeaders().get(1).getCid());
		CategoryContent later = old.getCategoryContent().get(1);
		assertEquals("Later", later.getName());
		assertEquals(1, later.getHeaders().size());
		// Later is appended holding only d, its unexpired header.
		assertEquals("d", later.getHeaders().get(0).getCid());

	}
}
