package com.talreria.core.model;

import com.talreria.core.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The "ContentList/<key>" and "Search/Content" reply: the groups of a category with its key and
 * list background.
 */
public class CategoryContentList implements Serializable {

	/**
	 * Stored lists carry this value, so a list written under another value fails to read back with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 3307725119586240631L;

	private static final String KEY = "Key";
	private static final String BACKGROUND_IMAGE_SRC = "BackgroundImageSrc";
	private static final String CATEGORY_CONTENT = "CategoryContent";

	public final static TransferrableObjectFactory<CategoryContentList> FACTORY = new TransferrableObjectFactory<CategoryContentList>() {

		@Override
		public CategoryContentList createObject(HashMap<String, ?> data) {
			return new CategoryContentList(data);
		}
	};

	private String key;
	private String backgroundImageSrc;
	private ArrayList<CategoryContent> categoryContent;
	/**
	 * Not read from the reply and not serialized: set only on a stored notification list that was
	 * merged and handed back.
	 */
	private transient boolean notification;

	public CategoryContentList() {
	}

	/**
	 * An absent CategoryContent array gives an empty list.
	 */
	@SuppressWarnings("unchecked")
	public CategoryContentList(Map<String, ?> data) {
		key = Utils.getDefault((String) data.get(KEY));
		backgroundImageSrc = Utils.getDefault((String) data.get(BACKGROUND_IMAGE_SRC));
		// A CategoryContent value that is not a list of maps throws ClassCastException, here or in
		// the loop below.
		ArrayList<HashMap<String, ?>> ccData = (ArrayList<HashMap<String, ?>>) data.get(CATEGORY_CONTENT);
		// Sized to the reply so the list never grows while filling; zero when the array is absent.
		categoryContent = new ArrayList<CategoryContent>(ccData == null ? 0 : ccData.size());
		if (ccData != null) {
			for (HashMap<String, ?> ccMap : ccData) {
				categoryContent.add(new CategoryContent(ccMap));
			}
		}
	}

	/**
	 * Returns the live list; merging adds to and removes from it.
	 */
	public ArrayList<CategoryContent> getCategoryContent() {
		return categoryContent;
	}

	public String getKey() {
		return key;
	}

	public String getBackgroundImageSrc() {
		return backgroundImageSrc;
	}

	public boolean isNotification() {
		return notification;
	}

	public void setNotification(boolean notification) {
		this.notification = notification;
	}

	/**
	 * Copies every group through CategoryContent.deepCopy, so the copy's headers can be changed
	 * without touching this list.
	 */
	public CategoryContentList deepCopy() {
		CategoryContentList copy = new CategoryContentList();
		copy.key = key;
		copy.backgroundImageSrc = backgroundImageSrc;
		// The transient flag is copied too, so a copy of a merged notification list stays marked.
		copy.notification = notification;
		copy.categoryContent = new ArrayList<CategoryContent>(categoryContent.size());
		for (CategoryContent cc : categoryContent) {
			copy.categoryContent.add(cc.deepCopy());
		}
		return copy;
	}

	/**
	 * Key and background, then the group count followed by each group. readObject reads the same
	 * order.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		// writeUTF throws NullPointerException on a null string and UTFDataFormatException past
		// 65535 encoded bytes.
		oos.writeUTF(key);
		oos.writeUTF(backgroundImageSrc);
		// The count tells readObject how many groups follow. The notification flag is not written,
		// so it always reads back false.
		oos.writeInt(categoryContent.size());
		for (CategoryContent cc : categoryContent) {
			oos.writeObject(cc);
		}
	}

	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		key = ois.readUTF();
		backgroundImageSrc = ois.readUTF();
		// A negative count makes the ArrayList constructor throw IllegalArgumentException.
		int l = ois.readInt();
		categoryContent = new ArrayList<CategoryContent>(l);
		for (int i = 0; i < l; i++) {
			categoryContent.add((CategoryContent) ois.readObject());
		}
	}
}
