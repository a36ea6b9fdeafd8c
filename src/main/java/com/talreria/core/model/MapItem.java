/*
 * Holds one map item's header and location, built either from a parsed reply map through FACTORY
 * or through Java serialization. The map constructor wraps each nested map in its own type. The
 * custom writeObject and readObject carry the header through ContentHeader's own serialize and
 * deserialize, and the location as an ordinary serialized object, so the two methods must stay in
 * step.
 */
package com.talreria.core.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The "Map/<id>" reply: one item's header and its location.
 */
public class MapItem implements Serializable {

	private static final long serialVersionUID = -1850624439203815706L;

	private static final String CONTENT_HEADER = "ContentHeader";

	private static final String CONTENT_LOCATION = "ContentLocation";

	public final static TransferrableObjectFactory<MapItem> FACTORY = new TransferrableObjectFactory<MapItem>() {

		@Override
		public MapItem createObject(HashMap<String, ?> data) {
			return new MapItem(data);
		}
	};

	private ContentHeader contentHeader;
	private ContentLocation contentLocation;

	/**
	 * Leaves both fields null, so the getters return null until readObject fills them.
	 */
	public MapItem() {
	}

	/**
	 * Both ContentHeader and ContentLocation must be nested maps; an absent one throws
	 * NullPointerException.
	 */
	@SuppressWarnings("unchecked")
	public MapItem(Map<String, ?> data) {
		contentHeader = new ContentHeader((Map<String, ?>) data.get(CONTENT_HEADER));
		contentLocation = new ContentLocation((Map<String, ?>) data.get(CONTENT_LOCATION));
	}

	public ContentHeader getContentHeader() {
		return contentHeader;
	}

	public ContentLocation getContentLocation() {
		return contentLocation;
	}

	/**
	 * The header first, then the location, mirrored by readObject.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		contentHeader.serialize(oos);
		oos.writeObject(contentLocation);
	}

	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		// The header is read first because it was written first; reading the location first would
		// make readObject consume the header's bytes.
		contentHeader = ContentHeader.deserialize(ois);
		contentLocation = (ContentLocation) ois.readObject();
	}
}
