/*
 * Wraps one content entry: a detail string plus its ContentHeader, built from a nested map or
 * restored through Java serialization. The map constructor and FACTORY read the same nested
 * structure. writeObject and readObject store the detail string first and then the header through
 * its own serialize and deserialize.
 */
package com.talreria.core.model;

import com.talreria.core.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ContentItem implements Serializable {

	private static final long serialVersionUID = 269481976454190154L;

	private static final String CONTENT_DETAIL = "ContentDetail";
	
	private static final String DETAIL = "Detail";

	private static final String CONTENT_HEADER = "ContentHeader";
	
	public final static TransferrableObjectFactory<ContentItem> FACTORY = new TransferrableObjectFactory<ContentItem>() {

		@Override
		public ContentItem createObject(HashMap<String, ?> data) {
			return new ContentItem(data);
		}
	};
	
	private String contentItemDetails;
	private ContentHeader contentHeader;

	public ContentItem() {
		
	}
	
	@SuppressWarnings("unchecked")
	public ContentItem(Map<String, ?> data) {
		// The map must hold a ContentDetail map with a Detail entry and a ContentHeader map; a
		// missing ContentDetail map throws NullPointerException here.
		contentItemDetails = Utils.getDefault((String) ((Map<String, ?>) data.get(CONTENT_DETAIL)).get(DETAIL));
		contentHeader = new ContentHeader((Map<String, ?>) data.get(CONTENT_HEADER));
	}

	public String getContentDetail() {
		return contentItemDetails;
	}

	public ContentHeader getContentHeader() {
		return contentHeader;
	}
	
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeUTF(contentItemDetails);			// details
		contentHeader.serialize(oos);				// headers
	}
	
	private void readObject(ObjectInputStream ois)
			throws ClassNotFoundException, IOException {
		contentItemDetails = ois.readUTF();
		contentHeader = ContentHeader.deserialize(ois);
	}
}
