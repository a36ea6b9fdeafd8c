/*
 * Holds one briefcase entry's group, title and background image source, taken by key from a parsed
 * content map and carried through object streams by hand. The map constructor passes each value
 * through Utils.getDefault. serialize writes the three strings with writeUTF, and deserialize
 * reads them back in that same order into a fresh instance, so the two methods must change
 * together.
 */
package com.talreria.core.model;

import com.talreria.core.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

/**
 * holds the data for each briefcase item in the content json
 *
 */
public class BriefcaseItem implements Serializable
{
	public static final String BRIEFCASE_GROUP_DOCUMENTS = "Documents";
	public static final String BRIEFCASE_GROUP_PASSKEYS = "Passkeys";
	public static final String BRIEFCASE_GROUP_BOOKMARKS = "Bookmarks";
	public static final String BRIEFCASE_GROUP_NOTES = "Notes";
	public static final String BRIEFCASE_GROUP_NOTIFICATION = "Notifications";
	private static final long serialVersionUID = 5154771761278428396L;

	//"Group"= docs, passkeys, bookmarks, notes, notifications
	private static final String GROUP = "Group";

	private static final String TITLE = "Title";

	private static final String BACKGROUND_IMAGE_SRC = "BackgroundImageSrc";

	private String group;

	private String title;

	private String backgroundImageSrc;

	public BriefcaseItem()
	{
	}

	/**
	 * Each value is cast to String, so a key holding another type throws ClassCastException here.
	 */
	public BriefcaseItem(Map<String, ?> data)
	{
		group = Utils.getDefault((String)data.get(GROUP));

		title = Utils.getDefault((String)data.get(TITLE));

		backgroundImageSrc = Utils.getDefault((String)data.get(BACKGROUND_IMAGE_SRC));


	}

	public String getGroup()
	{
		return group;
	}

	public String getTitle()
	{
		return title;
	}

	public String getBackgroundImageSrc()
	{
		return backgroundImageSrc;
	}



 
	public void serialize(ObjectOutputStream oos) throws IOException
	{
		oos.writeUTF(group);
		oos.writeUTF(title);
		oos.writeUTF(backgroundImageSrc);
	}

	public static BriefcaseItem deserialize(ObjectInputStream ois) throws ClassNotFoundException, IOException
	{
		BriefcaseItem res = new BriefcaseItem();
		
		// Fields are read in the order serialize wrote them: group, title, then image source.
		res.group = ois.readUTF();
		res.title = ois.readUTF();
		res.backgroundImageSrc = ois.readUTF();
		return res;

	}

}
