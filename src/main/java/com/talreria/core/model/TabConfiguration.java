/*
 * Describes one tab: its title, key, icons, colors, a default content key and the category
 * configurations under it. The map constructor parses these from string entries and from a list of
 * maps, turning each map into a CategoryConfiguration. writeObject and readObject replace default
 * Java serialization with a fixed field order that both must share, with the categories written
 * first. equals and hashCode go by key and the categories list only.
 */
package com.talreria.core.model;

import com.talreria.core.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TabConfiguration implements Serializable {

	private static final long serialVersionUID = -437531482269042192L;

	private static final String TITLE = "Title";
	private static final String KEY = "Key";
	private static final String ICON = "Icon";
	private static final String CATEGORIES = "Categories";

	/**
	 * Shall we display the hierarchy belonging to this menu item.
	 */
	private static final String DISPLAY_GROUP_NAVIGATION = "DisplayGroupNav";

	private static final String ICON_HIGHLIGHT = "IconHighlight";
	private static final String TITLE_COLOR = "TitleColor";
	private static final String TITLE_HIGHLIGHT_COLOR = "TitleHighlightColor";
	
	private static final String DEFAULT_CONTENT_KEY = "DefaultContentKey";
	
	private String title;
	private String key;
	private String icon;
	private ArrayList<CategoryConfiguration> categories;
	private boolean displayGroupNavigation;
	private String iconHighlight;
	private String titleColor;
	private String titleHighlightColor;
	private String defaultContentKey;

	public TabConfiguration() {
		
	}
	
	/**
	 * The Categories entry must be present, since size() is called on it; an empty list gives a
	 * tab with no categories. Each category map becomes a CategoryConfiguration in list order.
	 */
	public TabConfiguration(Map<String, ?> data) {
		title = Utils.getDefault((String) data.get(TITLE));
		key = Utils.getDefault((String) data.get(KEY));
		icon = Utils.getDefault((String) data.get(ICON));
		@SuppressWarnings("unchecked")
		List<Map<String, ?>> catData = (List<Map<String, ?>>) data.get(CATEGORIES);
		categories = new ArrayList<CategoryConfiguration>(catData.size());
		for (Map<String, ?> configurationDataMap : catData) {
			categories.add(new CategoryConfiguration(configurationDataMap));
		}

		String dgn = (String) data.get(DISPLAY_GROUP_NAVIGATION);
		// Gives the same result as Boolean.parseBoolean alone, which already returns false for
		// null; only "true" in any case turns it on.
		displayGroupNavigation = (dgn == null ? Boolean.FALSE : Boolean.parseBoolean(dgn));

		iconHighlight = Utils.getDefault((String) data.get(ICON_HIGHLIGHT));
		titleColor = Utils.getDefault((String) data.get(TITLE_COLOR));
		titleHighlightColor = Utils.getDefault((String) data.get(TITLE_HIGHLIGHT_COLOR));
		// Not passed through Utils.getDefault, so this stays null when the key is absent.
		// writeObject stores null as "", so after a round trip it reads back as "".
		defaultContentKey = (String) data.get(DEFAULT_CONTENT_KEY);
	}

	public String getTitle() {
		return title;
	}

	public String getKey() {
		return key;
	}

	public String getIcon() {
		return icon;
	}

	public boolean isDisplayGroupNavigation() {
		return displayGroupNavigation;
	}
	
	public ArrayList<CategoryConfiguration> getCategories() {
		return categories;
	}

	public String getIconHighlight() {
		return iconHighlight;
	}

	public String getTitleColor() {
		// Falls back to white when Utils.isEmpty reports the stored color empty, so callers get a
		// color string even for tabs without one.
		return Utils.isEmpty(titleColor) ? "#ffffff" : titleColor;
	}

	public String getTitleHighlightColor() {
		return Utils.isEmpty(titleHighlightColor) ? "#ffffff" : titleHighlightColor;
	}

	public String getDefaultContentKey() {
		return defaultContentKey;
	}

	/**
	 * After this, getTitleColor and getTitleHighlightColor return the white fallback. The styles
	 * become empty rather than null, so writeObject can still write them.
	 */
	public void clearSpecificStyles() {
		iconHighlight = "";
		titleColor = "";
		titleHighlightColor = "";
	}

	/**
	 * Built from categories and key, the same fields equals compares, so equal tabs hash alike;
	 * the list's hash draws on CategoryConfiguration's own hashCode.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((categories == null) ? 0 : categories.hashCode());
		result = prime * result + ((key != null) ? key.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		TabConfiguration other = (TabConfiguration) obj;
		if (categories == null) {
			if (other.categories != null) {
				return false;
			}
		} else if (!categories.equals(other.categories)) {
			return false;
		}
		if (key == null) {
			if (other.key != null) {
				return false;
			}
		} else if (!key.equals(other.key)) {
			return false;
		}
		return true;
	}

	/**
	 * Writes the category count first, then each category as an object, so readObject knows how
	 * many objects to read before the strings. Every string goes through writeUTF and must be
	 * non-null; only defaultContentKey has a null guard.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeInt(categories.size());			// categories
		for (CategoryConfiguration cc : categories) {
			oos.writeObject(cc);
		}
		oos.writeUTF(title);						// title 
		oos.writeUTF(key);							// key
		oos.writeUTF(icon);							// icon
		oos.writeUTF(iconHighlight);				// icon HL
		oos.writeUTF(titleColor);					// title color
		oos.writeUTF(titleHighlightColor);			// title HL
		oos.writeBoolean(displayGroupNavigation);	// switch
		oos.writeUTF(defaultContentKey == null ? "" : defaultContentKey);
	}
	
	private void readObject(ObjectInputStream ois)
			throws ClassNotFoundException, IOException {
		// l is the count written by writeObject; reading exactly that many objects keeps the
		// stream aligned for the strings that follow.
		int l = ois.readInt();
		categories = new ArrayList<CategoryConfiguration>(l);
		for (int i = 0; i < l; i++) {
			categories.add((CategoryConfiguration) ois.readObject());
		}
		
		title = ois.readUTF();
		key = ois.readUTF();
		icon = ois.readUTF();
		iconHighlight = ois.readUTF();
		titleColor = ois.readUTF();
		titleHighlightColor = ois.readUTF();
		displayGroupNavigation = ois.readBoolean();
		defaultContentKey = ois.readUTF();
		
	}
}
