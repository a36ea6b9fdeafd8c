/*
 * Turns the parsed configuration dictionary into typed fields, and writes and reads those fields
 * by hand for Java serialization. The map constructor pulls out each key, gives missing strings
 * and numbers their defaults, and builds the tabs, briefcase items and content toolbar. FACTORY
 * hands that constructor to generic loading code. writeObject and readObject replace default
 * serialization and must list the same fields in the same order. The toolbar travels as its raw
 * dictionary and is rebuilt on reading. Getters return the stored values, except the font points,
 * which are converted on each call.
 */
package com.talreria.core.model;

import android.util.Log;

import com.talreria.core.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The "App/Config" reply: tabs, briefcase entries, content toolbar and the app-wide styles.
 * Each plist key is the getter's name without get/is. Strings default to "", colours are
 * "#RRGGBB".
 */
public class ApplicationConfiguration implements Serializable {

	/**
	 * Kept fixed so stored streams pass the version check. That check says nothing about the
	 * hand-written field layout, which writeObject and readObject alone define.
	 */
	private static final long serialVersionUID = -5528630192857342107L;

	/**
	 * Keys of the configuration dictionary. OPACITY alone is read from inside the ContentToolBar
	 * dictionary.
	 */
	private static final String TABS = "Tabs";
	private static final String BRIEFCASE_ITEMS = "BriefcaseItems";
	private static final String CONTENT_TOOL_BAR = "ContentToolBar";
	private static final String LAST_MODIFIED = "LastModified";
	private static final String BACKGROUND_OPACITY = "BackgroundOpacity";
	private static final String APP_STORE_RATING_PROMPT = "AppStoreRatingPrompt";
	private static final String OPACITY = "Opacity";

	/**
	 * Keys for the scalar settings, which are read as strings and converted or defaulted in the
	 * map constructor.
	 */
	private static final String APP_STORE_RATING_PROMPT_SESSION_COUNT_TRIGGER = "AppStoreRatingPromptSessionCountTrigger";
	private static final String APP_STORE_RATING_PROMPT_CONTENT_COUNT_TRIGGER = "AppStoreRatingPromptContentCountTrigger";
	private static final String TABLE_CELL_PRIMARY_FONT_POINTS = "TableCellPrimaryFontPoints";
	private static final String TABLE_CELL_SECONDARY_FONT_POINTS = "TableCellSecondaryFontPoints";
	private static final String TABLE_HEADER_FONT_POINTS = "TableHeaderFontPoints";
	private static final String NAV_BAR_TINT = "NavBarTint";
	private static final String SECTION_TAB_BAR_COLOR = "SectionTabBarColor";
	private static final String SECTION_TAB_BAR_STYLE = "SectionTabBarStyle";
	private static final String SECTION_TAB_BAR_IMAGE_SRC = "SectionTabBarImageSrc";
	private static final String SECTION_TAB_BAR_FONT_NAME = "SectionTabBarFontName";
	private static final String CATEGORY_BUTTON_COLOR = "CategoryButtonColor";
	private static final String CONTENT_TOOLBAR_TINT_COLOR = "ContentToolbarTintColor";
	private static final String BACKGROUND_COLOR = "BackgroundColor";
	private static final String TABLE_CELL_COLOR = "TableCellColor";
	private static final String TABLE_TEXT_PRIMARY_COLOR = "TableTextPrimaryColor";
	private static final String TABLE_TEXT_SECONDARY_COLOR = "TableTextSecondaryColor";
	private static final String TABLE_CELL_PRIMARY_FONT_NAME = "TableCellPrimaryFontName";
	private static final String TABLE_CELL_SECONDARY_FONT_NAME = "TableCellSecondaryFontName";
	private static final String TABLE_HEADER_COLOR = "TableHeaderColor";
	private static final String TABLE_HEADER_TEXT_COLOR = "TableHeaderTextColor";
	private static final String TABLE_HEADER_FONT_NAME = "TableHeaderFontName";
	private static final String AUX_TEXT1_COLOR = "AuxText1Color";
	private static final String AUX_TEXT2_COLOR = "AuxText2Color";
	private static final String HEADER_IMAGE = "HeaderImage";
	private static final String CLIENT_NAME = "ClientName";
	private static final String PASSKEY_LABEL_TEXT = "PasskeyLabelText";
	private static final String PRIMARY_FUNCTION_IMAGE_SRC = "PrimaryFunctionImageSrc";
	private static final String PRIMARY_FUNCTION_LABEL = "PrimaryFunctionLabel";
	private static final String PRIMARY_FUNCTION_URL = "PrimaryFunctionUrl";
	private static final String SECONDARY_FUNCTION_IMAGE_SRC = "SecondaryFunctionImageSrc";
	private static final String SECONDARY_FUNCTION_LABEL = "SecondaryFunctionLabel";
	private static final String SECONDARY_FUNCTION_URL = "SecondaryFunctionUrl";
	private static final String DEFAULT_MAP_VIEW = "DefaultMapView";
	private static final String DEFAULT_MAP_LIST_ID = "DefaultMapListID";
	private static final String DEFAULT_MAP_BUTTON_TEXT = "DefaultMapButtonText";
	private static final String SHARING_LINK_SERVICE_URL = "SharingLinkServiceURL";
	private static final String TWITTER_CONSUMER_KEY = "TwitterConsumerKey";
	private static final String TWITTER_CONSUMER_SECRET = "TwitterConsumerSecret";
	private static final String FACEBOOK_APP_ID = "FacebookAppId";
	private static final String CONTENT_FWD_PREAMBLE = "ContentFwdPreamble";
	private static final String TWITTER_FWD_PREAMBLE = "TwitterFwdPreamble";
	private static final String FACEBOOK_FWD_PREAMBLE = "FacebookFwdPreamble";
	private static final String APP_STORE_RATING_PROMPT_MESSAGE = "AppStoreRatingPromptMessage";

	/**
	 * Lets generic loading code build this class from a parsed dictionary without knowing its
	 * constructor.
	 */
	public final static TransferrableObjectFactory<ApplicationConfiguration> FACTORY = new TransferrableObjectFactory<ApplicationConfiguration>() {

		@Override
		public ApplicationConfiguration createObject(HashMap<String, ?> data) {
			// Any exception from the map constructor, such as one for a missing Tabs array, passes
			// out of createObject to its caller.
			return new ApplicationConfiguration(data);
		}
	};

	/**
	 * Tab order follows the Tabs array.
	 */
	private ArrayList<TabConfiguration> tabs;
	/**
	 * Holds one item per group; a later item with the same group replaces the earlier one.
	 */
	private HashMap<String, BriefcaseItem> briefcaseItems;
	/**
	 * ContentToolBar is not Serializable, so the raw "ContentToolBar" map is kept and stored, and
	 * the toolbar is rebuilt from it after reading. Both are null when the key is absent.
	 */
	private HashMap<String, ?> contentToolBarData;
	private transient ContentToolBar contentToolBar;
	private Date lastModified;
	/**
	 * The initializer runs only for objects made by a constructor. readObject assigns every field
	 * itself.
	 */
	private Double backgroundOpacity = 1.0;
	private boolean appStoreRatingPrompt;
	/**
	 * Both are 0 when the key is absent or empty.
	 */
	private int appStoreRatingPromptSessionCountTrigger, appStoreRatingPromptContentCountTrigger;
	/**
	 * Raw plist values; the getters convert them with Utils.toFontPoints. 0 means unset.
	 */
	private double tableCellPrimaryFontPoints, tableCellSecondaryFontPoints, tableHeaderFontPoints;
	/**
	 * writeObject writes each of these strings with writeUTF, which rejects null, so each must be
	 * set before serializing. The map constructor sets every one of them.
	 */
	private String navBarTint, sectionTabBarColor, sectionTabBarStyle, sectionTabBarImageSrc, sectionTabBarFontName, categoryButtonColor;
	private String contentToolbarTintColor, backgroundColor, tableCellColor, tableTextPrimaryColor, tableTextSecondaryColor, tableCellPrimaryFontName;
	private String tableCellSecondaryFontName, tableHeaderColor, tableHeaderTextColor, tableHeaderFontName, auxText1Color, auxText2Color;
	private String headerImage, clientName, passkeyLabelText, primaryFunctionImageSrc, primaryFunctionLabel, primaryFunctionUrl;
	private String secondaryFunctionImageSrc, secondaryFunctionLabel, secondaryFunctionUrl, defaultMapView, defaultMapListID, defaultMapButtonText;
	private String sharingLinkServiceURL, twitterConsumerKey, twitterConsumerSecret, facebookAppId, contentFwdPreamble, twitterFwdPreamble;
	private String facebookFwdPreamble, appStoreRatingPromptMessage;

	/**
	 * Leaves every reference field null, the numbers at zero and backgroundOpacity at 1.0. Only
	 * the map constructor fills in the rest.
	 */
	public ApplicationConfiguration() {
	}

	/**
	 * Tabs must be present as a list of maps, otherwise this throws NullPointerException. Absent
	 * BriefcaseItems give an empty map, an absent ContentToolBar a null toolbar. Numbers that are
	 * present but not numeric throw NumberFormatException.
	 */
	@SuppressWarnings("unchecked")
	public ApplicationConfiguration(Map<String, ?> data) {
		// Each tab map becomes a TabConfiguration, in array order. An element that is not a map
		// fails the cast in the loop with ClassCastException.
		List<Map<String, ?>> tabData = (List<Map<String, ?>>) data.get(TABS);
		tabs = new ArrayList<TabConfiguration>(tabData.size());
		for (Map<String, ?> tabMap : tabData) {
			tabs.add(new TabConfiguration(tabMap));
		}

		briefcaseItems = new HashMap<String, BriefcaseItem>();
		List<Map<String, ?>> briefcaseData = (List<Map<String, ?>>) data.get(BRIEFCASE_ITEMS);
		if (briefcaseData != null) {
			for (Map<String, ?> itemMap : briefcaseData) {
				BriefcaseItem item = new BriefcaseItem(itemMap);
				// Example: two items in the same group leave a single entry, the later one,
				// because put replaces by group.
				briefcaseItems.put(item.getGroup(), item);
			}
		}

		contentToolBarData = (HashMap<String, ?>) data.get(CONTENT_TOOL_BAR);
		// This goes through the same builder that readObject uses, so the same map gives the same
		// toolbar on both paths.
		contentToolBar = buildContentToolBar(contentToolBarData);

		// lm starts as null, so a failed parse falls through to the default below.
		Date lm = null;
		try {
			// Only ParseException is caught here; any other exception leaves the constructor.
			lm = Utils.parseDate((String) data.get(LAST_MODIFIED));
		} catch (ParseException e) {
			Log.e("ApplicationConfiguration", "date parsing", e);
		}
		// A missing or unreadable date gives the epoch, so any fresh download counts as newer.
		lastModified = Utils.getDefault(lm);

		// BackgroundOpacity arrives as a string, like the other numbers here.
		String bo = (String) data.get(BACKGROUND_OPACITY);
		// Absent or empty keeps the opaque default of 1.0.
		if (!Utils.isEmpty(bo)) backgroundOpacity = Double.parseDouble(bo);

		// Boolean.parseBoolean is true only for "true", in any letter case. null, "", "yes" and
		// "1" all give false.
		appStoreRatingPrompt = Boolean.parseBoolean((String) data.get(APP_STORE_RATING_PROMPT));
		appStoreRatingPromptSessionCountTrigger = parseInt((String) data.get(APP_STORE_RATING_PROMPT_SESSION_COUNT_TRIGGER));
		appStoreRatingPromptContentCountTrigger = parseInt((String) data.get(APP_STORE_RATING_PROMPT_CONTENT_COUNT_TRIGGER));
		// Example: "14" stores 14.0 and an absent key stores 0.0. Because conversion waits for the
		// getter, the stream also holds these raw values.
		tableCellPrimaryFontPoints = parseDouble((String) data.get(TABLE_CELL_PRIMARY_FONT_POINTS));
		tableCellSecondaryFontPoints = parseDouble((String) data.get(TABLE_CELL_SECONDARY_FONT_POINTS));
		tableHeaderFontPoints = parseDouble((String) data.get(TABLE_HEADER_FONT_POINTS));

		navBarTint = Utils.getDefault((String) data.get(NAV_BAR_TINT));
		sectionTabBarColor = Utils.getDefault((String) data.get(SECTION_TAB_BAR_COLOR));
		sectionTabBarStyle = Utils.getDefault((String) data.get(SECTION_TAB_BAR_STYLE));
		sectionTabBarImageSrc = Utils.getDefault((String) data.get(SECTION_TAB_BAR_IMAGE_SRC));
		sectionTabBarFontName = Utils.getDefault((String) data.get(SECTION_TAB_BAR_FONT_NAME));
		categoryButtonColor = Utils.getDefault((String) data.get(CATEGORY_BUTTON_COLOR));
		contentToolbarTintColor = Utils.getDefault((String) data.get(CONTENT_TOOLBAR_TINT_COLOR));
		backgroundColor = Utils.getDefault((String) data.get(BACKGROUND_COLOR));
		tableCellColor = Utils.getDefault((String) data.get(TABLE_CELL_COLOR));
		tableTextPrimaryColor = Utils.getDefault((String) data.get(TABLE_TEXT_PRIMARY_COLOR));
		tableTextSecondaryColor = Utils.getDefault((String) data.get(TABLE_TEXT_SECONDARY_COLOR));
		tableCellPrimaryFontName = Utils.getDefault((String) data.get(TABLE_CELL_PRIMARY_FONT_NAME));
		tableCellSecondaryFontName = Utils.getDefault((String) data.get(TABLE_CELL_SECONDARY_FONT_NAME));
		tableHeaderColor = Utils.getDefault((String) data.get(TABLE_HEADER_COLOR));
		tableHeaderTextColor = Utils.getDefault((String) data.get(TABLE_HEADER_TEXT_COLOR));
		tableHeaderFontName = Utils.getDefault((String) data.get(TABLE_HEADER_FONT_NAME));
		auxText1Color = Utils.getDefault((String) data.get(AUX_TEXT1_COLOR));
		auxText2Color = Utils.getDefault((String) data.get(AUX_TEXT2_COLOR));
		headerImage = Utils.getDefault((String) data.get(HEADER_IMAGE));
		clientName = Utils.getDefault((String) data.get(CLIENT_NAME));
		passkeyLabelText = Utils.getDefault((String) data.get(PASSKEY_LABEL_TEXT));
		primaryFunctionImageSrc = Utils.getDefault((String) data.get(PRIMARY_FUNCTION_IMAGE_SRC));
		primaryFunctionLabel = Utils.getDefault((String) data.get(PRIMARY_FUNCTION_LABEL));
		primaryFunctionUrl = Utils.getDefault((String) data.get(PRIMARY_FUNCTION_URL));
		secondaryFunctionImageSrc = Utils.getDefault((String) data.get(SECONDARY_FUNCTION_IMAGE_SRC));
		secondaryFunctionLabel = Utils.getDefault((String) data.get(SECONDARY_FUNCTION_LABEL));
		secondaryFunctionUrl = Utils.getDefault((String) data.get(SECONDARY_FUNCTION_URL));
		defaultMapView = Utils.getDefault((String) data.get(DEFAULT_MAP_VIEW));
		defaultMapListID = Utils.getDefault((String) data.get(DEFAULT_MAP_LIST_ID));
		defaultMapButtonText = Utils.getDefault((String) data.get(DEFAULT_MAP_BUTTON_TEXT));
		sharingLinkServiceURL = Utils.getDefault((String) data.get(SHARING_LINK_SERVICE_URL));
		twitterConsumerKey = Utils.getDefault((String) data.get(TWITTER_CONSUMER_KEY));
		twitterConsumerSecret = Utils.getDefault((String) data.get(TWITTER_CONSUMER_SECRET));
		facebookAppId = Utils.getDefault((String) data.get(FACEBOOK_APP_ID));
		contentFwdPreamble = Utils.getDefault((String) data.get(CONTENT_FWD_PREAMBLE));
		twitterFwdPreamble = Utils.getDefault((String) data.get(TWITTER_FWD_PREAMBLE));
		facebookFwdPreamble = Utils.getDefault((String) data.get(FACEBOOK_FWD_PREAMBLE));
		appStoreRatingPromptMessage = Utils.getDefault((String) data.get(APP_STORE_RATING_PROMPT_MESSAGE));
	}

	private static int parseInt(String s) {
		// Integer.parseInt accepts only whole numbers: "5" gives 5, while "5.0" throws
		// NumberFormatException.
		return Utils.isEmpty(s) ? 0 : Integer.parseInt(s);
	}

	private static double parseDouble(String s) {
		// Unlike parseInt, this accepts decimals and exponents: "12.5" gives 12.5.
		return Utils.isEmpty(s) ? 0.0d : Double.parseDouble(s);
	}

	/**
	 * Builds the toolbar from the "ContentToolBar" dict; null gives null. Shape (element and
	 * attribute names are ContentToolBar's ELEMENT_TYPE_* and ATTRIBUTE_* constants):
	 * <pre>
	 * ContentToolBar  dict
	 *   Opacity       whole number used as the tint's alpha fraction: 1 opaque (default), 0 clear
	 *   button        array of dicts {type, img, href, alt}; type is bookmark, twitter, facebook,
	 *                 rate, email or generic
	 *   menu          array of dicts {img, alt, button: array of button dicts}
	 *   rateControl   dict {type: inline (default) or popup, img}; present means shown
	 * </pre>
	 * A button's type defaults to ""; img, href and alt stay null when absent.
	 */
	@SuppressWarnings("unchecked")
	private static ContentToolBar buildContentToolBar(Map<String, ?> data) {
		if (data == null) return null;
		ContentToolBar toolBar = new ContentToolBar();
		String opacity = (String) data.get(OPACITY);
		// The value is rounded to a whole number: "0.6" and "0.5" give 1, "0.4" gives 0, and an
		// absent or empty value gives 1.
		toolBar.setOpacity(Utils.isEmpty(opacity) ? 1 : (int) Math.round(Double.parseDouble(opacity)));
		// Top-level buttons go into the toolbar's own list. Menu buttons further down use the same
		// helper with the menu's list.
		addButtons(toolBar, toolBar.getButtonList(), (List<Map<String, ?>>) data.get(ContentToolBar.ELEMENT_TYPE_BUTTON));

		List<Map<String, ?>> menus = (List<Map<String, ?>>) data.get(ContentToolBar.ELEMENT_TYPE_MENU);
		if (menus != null) {
			for (Map<String, ?> menuData : menus) {
				// Menus are inner-class instances, so each is created through the toolbar it
				// belongs to.
				ContentToolBar.ToolbarMenu menu = toolBar.new ToolbarMenu();
				menu.setImg((String) menuData.get(ContentToolBar.ATTRIBUTE_IMG));
				menu.setAlt((String) menuData.get(ContentToolBar.ATTRIBUTE_ALT));
				// A menu without a button array is still added, just with no buttons.
				addButtons(toolBar, menu.getButtonList(), (List<Map<String, ?>>) menuData.get(ContentToolBar.ELEMENT_TYPE_BUTTON));
				toolBar.getMenuList().add(menu);
			}
		}

		Map<String, ?> rateControl = (Map<String, ?>) data.get(ContentToolBar.ELEMENT_TYPE_RATECONTROL);
		if (rateControl != null) {
			// The dictionary's presence alone turns the control on, even when it is empty.
			toolBar.setRateControl(true);
			String type = (String) rateControl.get(ContentToolBar.ATTRIBUTE_TYPE);
			// An empty or absent type leaves ContentToolBar's own default in place.
			if (!Utils.isEmpty(type)) toolBar.setRateControlType(type);
			// This is set even when the image is absent, so the image may be null while the
			// control is on.
			toolBar.setRateControlImg((String) rateControl.get(ContentToolBar.ATTRIBUTE_IMG));
		}
		return toolBar;
	}

	private static void addButtons(ContentToolBar toolBar, ArrayList<ContentToolBar.ToolbarButton> list, List<Map<String, ?>> buttons) {
		// A missing array adds nothing, and the list keeps whatever it already had.
		if (buttons == null) return;
		for (Map<String, ?> buttonData : buttons) {
			ContentToolBar.ToolbarButton button = toolBar.new ToolbarButton();
			button.setType(Utils.getDefault((String) buttonData.get(ContentToolBar.ATTRIBUTE_TYPE)));
			button.setImg((String) buttonData.get(ContentToolBar.ATTRIBUTE_IMG));
			button.setHref((String) buttonData.get(ContentToolBar.ATTRIBUTE_HREF));
			button.setAlt((String) buttonData.get(ContentToolBar.ATTRIBUTE_ALT));
			// Buttons are appended in array order.
			list.add(button);
		}
	}

	/**
	 * Returns the stored list itself. Changes made through it change this configuration and what
	 * writeObject stores.
	 */
	public ArrayList<TabConfiguration> getTabs() {
		return tabs;
	}

	/**
	 * Keyed by BriefcaseItem.getGroup(), e.g. BriefcaseItem.BRIEFCASE_GROUP_NOTES.
	 */
	public HashMap<String, BriefcaseItem> getBriefcaseItems() {
		// The live map, as with getTabs.
		return briefcaseItems;
	}

	public ContentToolBar getContentToolBar() {
		return contentToolBar;
	}

	/**
	 * Never null for objects built from a map or read from a stream.
	 */
	public Date getLastModifiedDate() {
		return lastModified;
	}

	public Double getBackgroundOpacity() {
		// Boxed but never null here: the initializer, the map constructor and readObject all give
		// it a value.
		return backgroundOpacity;
	}

	public boolean isAppStoreRatingPrompt() {
		return appStoreRatingPrompt;
	}

	public int getAppStoreRatingPromptSessionCountTrigger() {
		return appStoreRatingPromptSessionCountTrigger;
	}

	public int getAppStoreRatingPromptContentCountTrigger() {
		return appStoreRatingPromptContentCountTrigger;
	}

	public double getTableCellPrimaryFontPoints() {
		// Converted on each call from the raw value. The raw 0 that marks an unset value goes
		// through the same conversion.
		return Utils.toFontPoints(tableCellPrimaryFontPoints);
	}

	public double getTableCellSecondaryFontPoints() {
		return Utils.toFontPoints(tableCellSecondaryFontPoints);
	}

	public double getTableHeaderFontPoints() {
		return Utils.toFontPoints(tableHeaderFontPoints);
	}

	/**
	 * The string getters from here on return the field unchanged, with no trimming and no colour
	 * parsing.
	 */
	public String getNavBarTint() {
		return navBarTint;
	}

	public String getSectionTabBarColor() {
		return sectionTabBarColor;
	}

	public String getSectionTabBarStyle() {
		return sectionTabBarStyle;
	}

	public String getSectionTabBarImageSrc() {
		return sectionTabBarImageSrc;
	}

	public String getSectionTabBarFontName() {
		return sectionTabBarFontName;
	}

	public String getCategoryButtonColor() {
		return categoryButtonColor;
	}

	public String getContentToolbarTintColor() {
		return contentToolbarTintColor;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public String getTableCellColor() {
		return tableCellColor;
	}

	public String getTableTextPrimaryColor() {
		return tableTextPrimaryColor;
	}

	public String getTableTextSecondaryColor() {
		return tableTextSecondaryColor;
	}

	public String getTableCellPrimaryFontName() {
		return tableCellPrimaryFontName;
	}

	public String getTableCellSecondaryFontName() {
		return tableCellSecondaryFontName;
	}

	public String getTableHeaderColor() {
		return tableHeaderColor;
	}

	public String getTableHeaderTextColor() {
		return tableHeaderTextColor;
	}

	public String getTableHeaderFontName() {
		return tableHeaderFontName;
	}

	public String getAuxText1Color() {
		return auxText1Color;
	}

	public String getAuxText2Color() {
		return auxText2Color;
	}

	public String getHeaderImage() {
		return headerImage;
	}

	public String getClientName() {
		return clientName;
	}

	public String getPasskeyLabelText() {
		return passkeyLabelText;
	}

	public String getPrimaryFunctionImageSrc() {
		return primaryFunctionImageSrc;
	}

	public String getPrimaryFunctionLabel() {
		return primaryFunctionLabel;
	}

	public String getPrimaryFunctionUrl() {
		return primaryFunctionUrl;
	}

	public String getSecondaryFunctionImageSrc() {
		return secondaryFunctionImageSrc;
	}

	public String getSecondaryFunctionLabel() {
		return secondaryFunctionLabel;
	}

	public String getSecondaryFunctionUrl() {
		return secondaryFunctionUrl;
	}

	public String getDefaultMapView() {
		return defaultMapView;
	}

	public String getDefaultMapListID() {
		return defaultMapListID;
	}

	public String getDefaultMapButtonText() {
		return defaultMapButtonText;
	}

	public String getSharingLinkServiceURL() {
		return sharingLinkServiceURL;
	}

	public String getTwitterConsumerKey() {
		return twitterConsumerKey;
	}

	public String getTwitterConsumerSecret() {
		return twitterConsumerSecret;
	}

	public String getFacebookAppId() {
		return facebookAppId;
	}

	public String getContentFwdPreamble() {
		return contentFwdPreamble;
	}

	public String getTwitterFwdPreamble() {
		return twitterFwdPreamble;
	}

	public String getFacebookFwdPreamble() {
		return facebookFwdPreamble;
	}

	public String getAppStoreRatingPromptMessage() {
		return appStoreRatingPromptMessage;
	}

	/**
	 * Stream layout: tab count and tabs, briefcase count and items, the raw toolbar map, the date
	 * as epoch milliseconds, opacity, prompt flag, the two ints, the three font points, then the
	 * strings in declaration order. readObject must consume exactly this sequence.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		// Each count comes before its elements so readObject knows how many to read. Tabs go
		// through the stream's own object serialization, so TabConfiguration must be Serializable.
		oos.writeInt(tabs.size());
		for (TabConfiguration tc : tabs) {
			oos.writeObject(tc);
		}
		// This is the map's size, which is smaller than the BriefcaseItems array that built it
		// when groups repeated.
		oos.writeInt(briefcaseItems.size());
		// Items are written in map iteration order, not input order; readObject keys them by group
		// again, so the order does not matter. Each item uses its own serialize, which must mirror
		// BriefcaseItem.deserialize.
		for (BriefcaseItem item : briefcaseItems.values()) {
			item.serialize(oos);
		}
		// The raw dictionary, which may be null; the stream records null as such. Everything
		// inside it must be serializable.
		oos.writeObject(contentToolBarData);
		// Epoch milliseconds round-trip exactly, for example 0 for the epoch default.
		oos.writeLong(lastModified.getTime());
		oos.writeDouble(backgroundOpacity);
		// Primitives follow in a fixed order: the flag, two ints, then three doubles. Each must be
		// read back with the matching read call of the same type.
		oos.writeBoolean(appStoreRatingPrompt);
		oos.writeInt(appStoreRatingPromptSessionCountTrigger);
		oos.writeInt(appStoreRatingPromptContentCountTrigger);
		oos.writeDouble(tableCellPrimaryFontPoints);
		oos.writeDouble(tableCellSecondaryFontPoints);
		oos.writeDouble(tableHeaderFontPoints);
		// From here on, each string is written with writeUTF, which throws UTFDataFormatException
		// if its modified UTF-8 form exceeds 65535 bytes.
		oos.writeUTF(navBarTint);
		oos.writeUTF(sectionTabBarColor);
		oos.writeUTF(sectionTabBarStyle);
		oos.writeUTF(sectionTabBarImageSrc);
		oos.writeUTF(sectionTabBarFontName);
		oos.writeUTF(categoryButtonColor);
		oos.writeUTF(contentToolbarTintColor);
		oos.writeUTF(backgroundColor);
		oos.writeUTF(tableCellColor);
		oos.writeUTF(tableTextPrimaryColor);
		oos.writeUTF(tableTextSecondaryColor);
		oos.writeUTF(tableCellPrimaryFontName);
		oos.writeUTF(tableCellSecondaryFontName);
		oos.writeUTF(tableHeaderColor);
		oos.writeUTF(tableHeaderTextColor);
		oos.writeUTF(tableHeaderFontName);
		oos.writeUTF(auxText1Color);
		oos.writeUTF(auxText2Color);
		oos.writeUTF(headerImage);
		oos.writeUTF(clientName);
		oos.writeUTF(passkeyLabelText);
		oos.writeUTF(primaryFunctionImageSrc);
		oos.writeUTF(primaryFunctionLabel);
		oos.writeUTF(primaryFunctionUrl);
		oos.writeUTF(secondaryFunctionImageSrc);
		oos.writeUTF(secondaryFunctionLabel);
		oos.writeUTF(secondaryFunctionUrl);
		oos.writeUTF(defaultMapView);
		oos.writeUTF(defaultMapListID);
		oos.writeUTF(defaultMapButtonText);
		oos.writeUTF(sharingLinkServiceURL);
		oos.writeUTF(twitterConsumerKey);
		oos.writeUTF(twitterConsumerSecret);
		oos.writeUTF(facebookAppId);
		oos.writeUTF(contentFwdPreamble);
		oos.writeUTF(twitterFwdPreamble);
		oos.writeUTF(facebookFwdPreamble);
		oos.writeUTF(appStoreRatingPromptMessage);
	}

	/**
	 * There is no defaultReadObject call. Every field, including those with initializers, is set
	 * only by the reads below, which mirror writeObject step for step.
	 */
	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		int l = ois.readInt();
		tabs = new ArrayList<TabConfiguration>(l);
		for (int i = 0; i < l; i++) {
			// Each element is cast back; a stream that holds something other than a
			// TabConfiguration fails here with ClassCastException.
			tabs.add((TabConfiguration) ois.readObject());
		}
		l = ois.readInt();
		// Items are keyed by group again, as in the map constructor.
		briefcaseItems = new HashMap<String, BriefcaseItem>();
		for (int i = 0; i < l; i++) {
			BriefcaseItem item = BriefcaseItem.deserialize(ois);
			briefcaseItems.put(item.getGroup(), item);
		}
		// A null map read back gives a null toolbar again.
		contentToolBarData = (HashMap<String, ?>) ois.readObject();
		contentToolBar = buildContentToolBar(contentToolBarData);
		// Restores the same instant that writeObject stored.
		lastModified = new Date(ois.readLong());
		// Autoboxed into the Double field.
		backgroundOpacity = ois.readDouble();
		appStoreRatingPrompt = ois.readBoolean();
		appStoreRatingPromptSessionCountTrigger = ois.readInt();
		appStoreRatingPromptContentCountTrigger = ois.readInt();
		// These are raw points again, converted only by the getters.
		tableCellPrimaryFontPoints = ois.readDouble();
		tableCellSecondaryFontPoints = ois.readDouble();
		tableHeaderFontPoints = ois.readDouble();
		// The strings follow in the same declaration order that writeObject used. Since all of
		// them are plain strings, reading them in a different order would swap values silently
		// instead of failing.
		navBarTint = ois.readUTF();
		sectionTabBarColor = ois.readUTF();
		sectionTabBarStyle = ois.readUTF();
		sectionTabBarImageSrc = ois.readUTF();
		sectionTabBarFontName = ois.readUTF();
		categoryButtonColor = ois.readUTF();
		contentToolbarTintColor = ois.readUTF();
		backgroundColor = ois.readUTF();
		tableCellColor = ois.readUTF();
		tableTextPrimaryColor = ois.readUTF();
		tableTextSecondaryColor = ois.readUTF();
		tableCellPrimaryFontName = ois.readUTF();
		tableCellSecondaryFontName = ois.readUTF();
		tableHeaderColor = ois.readUTF();
		tableHeaderTextColor = ois.readUTF();
		tableHeaderFontName = ois.readUTF();
		auxText1Color = ois.readUTF();
		auxText2Color = ois.readUTF();
		headerImage = ois.readUTF();
		clientName = ois.readUTF();
		passkeyLabelText = ois.readUTF();
		primaryFunctionImageSrc = ois.readUTF();
		primaryFunctionLabel = ois.readUTF();
		primaryFunctionUrl = ois.readUTF();
		secondaryFunctionImageSrc = ois.readUTF();
		secondaryFunctionLabel = ois.readUTF();
		secondaryFunctionUrl = ois.readUTF();
		defaultMapView = ois.readUTF();
		defaultMapListID = ois.readUTF();
		defaultMapButtonText = ois.readUTF();
		sharingLinkServiceURL = ois.readUTF();
		twitterConsumerKey = ois.readUTF();
		twitterConsumerSecret = ois.readUTF();
		facebookAppId = ois.readUTF();
		contentFwdPreamble = ois.readUTF();
		twitterFwdPreamble = ois.readUTF();
		facebookFwdPreamble = ois.readUTF();
		// This is the last value in the stream. Anything appended to writeObject needs its
		// matching read after this line.
		appStoreRatingPromptMessage = ois.readUTF();
	}
}
