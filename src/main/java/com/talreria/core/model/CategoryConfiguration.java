/*
 * Holds one category's display settings, built from a ContentHeader, from a bare key, or from a
 * parsed content map whose values are all strings. The map constructor parses the flags, the
 * opacities and the notification cadence. It leaves three navigation flags null when their keys
 * are missing, so a caller can tell unset from false. writeObject and readObject replace default
 * serialization with a fixed field order, and equality and hashing look at the key alone.
 */
package com.talreria.core.model;

import com.talreria.core.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

/**
 * holds the config data for each category in the content json
 *
 */
public class CategoryConfiguration implements Serializable
{
	/**
	 * Values that the Type field is matched against; TYPE_LIST is also what the key-only
	 * constructor sets.
	 */
	public static final String TYPE_MAP = "Map";
	public static final String TYPE_LIST = "List";
	public static final String TYPE_GRID = "List:Grid";
	public static final String TYPE_METRO_LIST = "ListMetro";

	private static final long serialVersionUID = 1131087586169082073L;

	private static final String TITLE = "Title";
	private static final String KEY = "Key";
	private static final String TYPE = "Type";
	private static final String DISPLAY_COLLAPSE = "DisplayCollapse";
	private static final String DISPLAY_CELL_COUNT = "DisplayCellCount";
	private static final String DISPLAY_GROUP_NAVIGATION = "DisplayGroupNav";
	private static final String DISPLAY_HEADER_BAR = "DisplayHeaderBar";
	private static final String DISPLAY_SECTION_NAVIGATION = "DisplaySectionNav";
	private static final String TABLE_CELL_OPACITY = "TableCellOpacity";
	private static final String TABLE_HEADER_OPACITY = "TableHeaderOpacity";
	private static final String NOTIFICATION_GROUP = "NotificationGroup";
	private static final String NOTIFICATION_CADENCE = "NotificationCadence";

	private String title,key,type;
	private double tableCellOpacity = 0.0;
	private double tableHeaderOpacity = 0.0;
	private boolean displayCollapse;
	private boolean displayCellCount;
	/**
	 * These three stay null unless their key is present, unlike the primitive flags above, which
	 * fall back to false.
	 */
	private Boolean displayGroupNav;
	private Boolean displayHeaderBar;
	private Boolean displaySectionNav;
	private boolean notificationGroup = false;
	private int notificationCadence = 0;

	public CategoryConfiguration()
	{
	}

	/**
	 * Key comes from the header's cid and type from its content data type; every flag, opacity and
	 * cadence keeps its field default.
	 */
	public CategoryConfiguration(ContentHeader ch)
	{
		key = ch.getCid();
		type = ch.getContentDataType();
		title = ch.getTitle();
	}

	/**
	 * A bare configuration for a key, shown as a plain list with an empty title.
	 */
	public CategoryConfiguration(String key)
	{
		this.key = key;
		this.type = TYPE_LIST;
		this.title = "";
	}

	/**
	 * Every value is cast to String, so a map holding numbers or booleans for these keys throws
	 * ClassCastException.
	 */
	public CategoryConfiguration(Map<String, ?> data)
	{
		title = Utils.getDefault((String)data.get(TITLE));
		key = Utils.getDefault((String)data.get(KEY));
		type = Utils.getDefault((String)data.get(TYPE));
		String dc = (String)data.get(DISPLAY_COLLAPSE);
		// Boolean.parseBoolean gives true only for "true" in any case, so "yes" or "1" yields
		// false.
		displayCollapse = dc == null ? Boolean.FALSE : Boolean.parseBoolean(dc);

		String dcc = (String)data.get(DISPLAY_CELL_COUNT);
		displayCellCount = dcc == null ? Boolean.FALSE : Boolean.parseBoolean(dcc);

		String dgn = (String)data.get(DISPLAY_GROUP_NAVIGATION);
		if (dgn != null) this.displayGroupNav = Boolean.parseBoolean(dgn);

		String dhb = (String)data.get(DISPLAY_HEADER_BAR);
		if (dhb != null) this.displayHeaderBar = Boolean.parseBoolean(dhb);

		String dsn = (String)data.get(DISPLAY_SECTION_NAVIGATION);
		if (dsn != null) this.displaySectionNav = Boolean.parseBoolean(dsn);

		String tableCellOpacityString = (String)data.get(TABLE_CELL_OPACITY);
		// Missing or empty text keeps 0.0; other text that is not a number throws
		// NumberFormatException.
		if (tableCellOpacityString != null && tableCellOpacityString.length() != 0) this.tableCellOpacity = Double.parseDouble(tableCellOpacityString);

		String tableHeaderOpacityString = (String)data.get(TABLE_HEADER_OPACITY);
		if (tableHeaderOpacityString != null && tableHeaderOpacityString.length() != 0) this.tableHeaderOpacity = Double.parseDouble(tableHeaderOpacityString);
		
		String nc = (String)data.get(NOTIFICATION_CADENCE);
		// The cadence is parsed only when Utils.isEmpty reports the text as not empty; otherwise
		// it stays 0, and non-numeric text throws NumberFormatException.
		if(!Utils.isEmpty(nc)){
			this.notificationCadence = Integer.parseInt(nc);
		}

		String ng = (String)data.get(NOTIFICATION_GROUP);
		notificationGroup = ng == null ? Boolean.FALSE : Boolean.parseBoolean(ng);

	}

	public String getTitle()
	{
		return title;
	}

	public String getKey()
	{
		return key;
	}

	public String getType()
	{
		return type;
	}

	public boolean isDisplayCellCount()
	{
		return displayCellCount;
	}

	public boolean isDisplayCollapse()
	{
		return displayCollapse;
	}

	public Boolean getDisplayGroupNav()
	{
		return displayGroupNav;
	}

	public Boolean getDisplayHeaderBar()
	{
		return displayHeaderBar;
	}

	public Boolean getDisplaySectionNav()
	{
		return displaySectionNav;
	}

	public double getTableCellOpacity()
	{
		return tableCellOpacity;
	}

	public double getTableHeaderOpacity()
	{
		return tableHeaderOpacity;
	}
	
	public boolean isNotificationGroup()
	{
		return notificationGroup;
	}
	
	public int getNotificationCadence(){
		return this.notificationCadence;
	}

	/**
	 * The layout is three UTF strings and two booleans, then for each nullable flag a presence
	 * boolean followed by its value when present, then two doubles, a boolean and an int. For
	 * example, a null displayGroupNav writes false, while Boolean.TRUE writes true, true.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		oos.writeUTF(title);
		oos.writeUTF(key);
		oos.writeUTF(type);
		oos.writeBoolean(displayCollapse);
		oos.writeBoolean(displayCellCount);

		if (this.displayGroupNav == null)
		{
			oos.writeBoolean(false);
		}
		else
		{
			oos.writeBoolean(true);
			oos.writeBoolean(this.displayGroupNav);
		}

		if (this.displayHeaderBar == null)
		{
			oos.writeBoolean(false);
		}
		else
		{
			oos.writeBoolean(true);
			oos.writeBoolean(this.displayHeaderBar);
		}

		if (this.displaySectionNav == null)
		{
			oos.writeBoolean(false);
		}
		else
		{
			oos.writeBoolean(true);
			oos.writeBoolean(this.displaySectionNav);
		}

		oos.writeDouble(this.tableCellOpacity);
		oos.writeDouble(this.tableHeaderOpacity);
		oos.writeBoolean(this.notificationGroup);
		oos.writeInt(this.notificationCadence);
	}

	/**
	 * Must read exactly the order writeObject wrote; a presence flag of false leaves the matching
	 * Boolean null, which restores the unset state.
	 */
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException
	{
		title = ois.readUTF();
		key = ois.readUTF();
		type = ois.readUTF();
		displayCollapse = ois.readBoolean();
		displayCellCount = ois.readBoolean();

		if (ois.readBoolean()) this.displayGroupNav = ois.readBoolean();

		if (ois.readBoolean()) this.displayHeaderBar = ois.readBoolean();

		if (ois.readBoolean()) this.displaySectionNav = ois.readBoolean();

		this.tableCellOpacity = ois.readDouble();
		this.tableHeaderOpacity = ois.readDouble();
		this.notificationGroup = ois.readBoolean();
		this.notificationCadence = ois.readInt();
	}

	/**
	 * Only key takes part, matching equals, so two configurations with the same key but different
	 * titles or flags hash and compare alike.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;

		if (obj == null) return false;

		if (getClass() != obj.getClass()) return false;

		CategoryConfiguration other = (CategoryConfiguration)obj;

		// Two null keys count as equal.
		if (key == null)
		{
			if (other.key != null) return false;
		}
		else if (!key.equals(other.key)) return false;

		return true;
	}
}
