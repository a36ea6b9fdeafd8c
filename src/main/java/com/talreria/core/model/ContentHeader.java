/*
 * Holds the header fields of one content entry. It is built either from a string-keyed map of text
 * values or by reading a stream written by serialize. The map constructor looks up each field by
 * its key constant and turns dates, coordinates, flags and sizes from strings into typed values.
 * serialize and deserialize move the same fields as raw values in one fixed order that both must
 * keep. equals and hashCode rest on cid alone, while deepEquals compares the parsed fields one by
 * one.
 */
package com.talreria.core.model;

import android.util.Log;

import com.talreria.core.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

public class ContentHeader implements Serializable {

	private static final long serialVersionUID = -658971908765861061L;
	/**
	 * Keys looked up in the map passed to the constructor; each must match the incoming map's key
	 * exactly, including case.
	 */
	private static final String TITLE = "Title";
	private static final String SUMMARY = "Summary";
	private static final String IMAGE_SRC = "ImageSrc";
	private static final String CID = "CID";
	private static final String CONTENT_DATA_TYPE = "ContentDataType";
	private static final String CONTENT_TYPE = "ContentType";
	private static final String EXPIRATION_DATE = "ExpirationDate";
	private static final String DATE = "Date";

	private static final String COLOR_CODE = "ColorCode";
	private static final String TABLE_CELL_COLOR = "TableCellColor";
	private static final String SUMMARY_IMAGE_SRC = "SummaryImageSrc";
	private static final String LATITUDE = "Latitude";
	private static final String LONGITUDE = "Longitude";
	private static final String IS_FOR_ZOOM = "IsForZoom";
	private static final String IS_FOR_RATING = "IsForRating";
	private static final String IS_FOR_TELL_FRIEND = "IsForTellFriend";
	private static final String IS_FOR_BOOKMARK = "IsForBookmark";
	private static final String IMAGE_HEIGHT = "ImageHeight";
	private static final String IMAGE_WIDTH = "ImageWidth";
	private static final String SUMMARY_IMAGE_HEIGHT = "SummaryImageHeight";
	private static final String IS_FOR_TWITTER = "IsForTwitter";
	private static final String IS_FOR_FACEBOOK = "IsForFacebook";

	/**
	 * Text values the ContentType field may carry; nothing in this class compares contentType
	 * against them.
	 */
	public static final String CONTENT_TYPE_LIST_GRID = "ListGrid";
	public static final String CONTENT_TYPE_LIST = "List";
	public static final String CONTENT_TYPE_GEO_LIST = "GeoList";
	public static final String CONTENT_TYPE_PHONE = "Phone";
	public static final String CONTENT_TYPE_GEO_POSITION = "GeoPosition";
	public static final String CONTENT_TYPE_IMAGE = "Image";
	public static final String CONTENT_TYPE_AUDIO = "Audio";
	public static final String CONTENT_TYPE_VIDEO = "Video";
	public static final String CONTENT_TYPE_DOCUMENT = "Document";
	public static final String CONTENT_TYPE_GROUP_LIST = "GroupList";
	public static final String CONTENT_TYPE_MAIL = "Email";
	public static final String CONTENT_TYPE_QR = "QR";
	public static final String CONTENT_TYPE_STATIC_DISPLAY = "StaticDisplay";
	public static final String CONTENT_TYPE_STATIC = "Static";
	public static final String CONTENT_TYPE_HTML = "HTML";
	public static final String CONTENT_TYPE_SMS = "SMS";
	public static final String CONTENT_TYPE_GAME_TOTALBLAST = "GameTotalBlast";
	public static final String CONTENT_TYPE_CALENDAR = "Calendar";
	public static final String CONTENT_TYPE_POSTCARD = "VirtualPostcards";

	public static final String ANIMATED_VIEW = "Animate";

	private String title;
	private String summary;
	private String image;
	private String cid;
	private String contentDataType;
	private String contentType;
	private Date date;
	private Date expirationDate;
	private String colorCode;
	private String tableCellColor;
	private String summaryImageSrc;
	/**
	 * Stays 0.0 when the map has no Latitude entry, so a real zero coordinate cannot be told apart
	 * from a missing one.
	 */
	private double latitude = 0.0;
	private double longitude = 0.0;
	private boolean forZoom;
	private boolean forRating;
	private boolean forTellFriend;
	private boolean forBookmark;
	private int imageHeight;
	private int imageWidth;
	private int summaryImageHeight;
	/**
	 * Set only through its setter; the map constructor, serialize, deserialize and deepCopy never
	 * touch the two tweet fields.
	 */
	private String firstTweetUser;
	private String firstTweetMessage;
	private boolean forFacebook;
	private boolean forTwitter;
	/**
	 * Not read from the map, but carried through serialize, deserialize and deepCopy; deepEquals
	 * ignores it.
	 */
	private boolean viewed;
	/**
	 * Copied by deepCopy only; serialize does not write it, so a deserialized header always has it
	 * false.
	 */
	private boolean animate = false;

	/**
	 * Leaves every field at its Java default, for deserialize and deepCopy to fill in directly.
	 */
	public ContentHeader() {
	}
	
	@SuppressWarnings("unchecked")
	public ContentHeader(Map<String, ?> data) {
		title = Utils.getDefault((String) data.get(TITLE));

		summary = Utils.getDefault((String) data.get(SUMMARY));

		image = Utils.getDefault((String) data.get(IMAGE_SRC));
		cid = Utils.getDefault((String) data.get(CID));
		contentDataType = Utils.getDefault((String) data.get(CONTENT_DATA_TYPE));
		contentType = Utils.getDefault((String) data.get(CONTENT_TYPE));
		// Each date has its own try block, so a Date that fails to parse does not skip
		// ExpirationDate. A date that fails to parse is logged and set to the epoch, as if absent.
		try {
			date = Utils.getDefault(Utils.parseDate((String) data.get(DATE)));
		} catch (ParseException e) {
			Log.e("ContentHeader", "date parsing", e);
			date = new Date(0);
		}
		try {
			expirationDate = Utils.getDefault(Utils.parseDate((String) data.get(EXPIRATION_DATE)));
		} catch (ParseException e) {
			Log.e("ContentHeader", "date parsing", e);
			expirationDate = new Date(0);
		}
		colorCode = Utils.getDefault((String) data.get(COLOR_CODE));
		tableCellColor = Utils.getDefault((String) data.get(TABLE_CELL_COLOR));
		summaryImageSrc = Utils.getDefault((String) data.get(SUMMARY_IMAGE_SRC));

		String lat = (String) data.get(LATITUDE);
		// Example: "45.5" gives 45.5, an absent key gives 0.0, and "" throws
		// NumberFormatException.
		latitude = (lat == null ? 0.0d : Double.parseDouble(lat));
		String lon = (String) data.get(LONGITUDE);
		longitude = (lon == null ? 0.0d : Double.parseDouble(lon));

		// Boolean.parseBoolean yields true only for "true" in any case, so "TRUE" gives true while
		// null, "1" or "yes" give false.
		forZoom = Boolean.parseBoolean((String) data.get(IS_FOR_ZOOM));
		forRating = Boolean.parseBoolean((String) data.get(IS_FOR_RATING));
		forTellFriend = Boolean.parseBoolean((String) data.get(IS_FOR_TELL_FRIEND));
		forBookmark = Boolean.parseBoolean((String) data.get(IS_FOR_BOOKMARK));

		String ih = (String) data.get(IMAGE_HEIGHT);
		// Sizes must be whole numbers: "120" gives 120, while "120.0" throws
		// NumberFormatException.
		imageHeight = (ih == null ? 0 : Integer.parseInt(ih));
		String iw = (String) data.get(IMAGE_WIDTH);
		imageWidth = (iw == null ? 0 : Integer.parseInt(iw));

		String sih = (String) data.get(SUMMARY_IMAGE_HEIGHT);
		summaryImageHeight = (sih == null ? 0 : Integer.parseInt(sih));

		forFacebook = Boolean.parseBoolean((String) data.get(IS_FOR_FACEBOOK));
		forTwitter = Boolean.parseBoolean((String) data.get(IS_FOR_TWITTER));
	}

	public String getTitle() {
		return title;
	}

	public String getSummary() {
		return summary;
	}

	public String getImage() {
		return image;
	}

	public String getCid() {
		return cid;
	}

	/**
	 * cid drives equals and hashCode, so changing it on a header held in a HashSet or used as a
	 * HashMap key leaves it filed under the old hash.
	 */
	public void setCid(String cid) {
		this.cid = cid;
	}

	
	
        public void setTitle(String title) {
            this.title = title;
        }

        public void setSummary(String summary) {
            this.summary = summary;
        }

        public String getContentDataType() {
		return contentDataType;
	}

	public String getContentType() {
		return contentType;
	}

	public Date getDate() {
		return date;
	}
	
	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * A stored time under 10 ms covers the epoch that the constructor stores when ExpirationDate
	 * fails to parse: Date(0) has time 0, so the fallback is returned instead. The fallback is
	 * computed from the current clock on each call, so two calls return different dates, and the
	 * stored field is left unchanged.
	 */
	public Date getExpirationDate() {
		long now = System.currentTimeMillis();
		if (expirationDate == null || expirationDate.getTime() < 10) {
			// no usable expiration date: fall back to a fixed offset from now
			return new Date(now + 1471228928);
		} else {
			return expirationDate;
		}
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getColorCode() {
		return colorCode;
	}

	public String getTableCellColor() {
		return tableCellColor;
	}

	public boolean isForZoom() {
		return forZoom;
	}

	public boolean isForBookmark() {
		return forBookmark;
	}

	public boolean isForRating() {
		return forRating;
	}

	public boolean isForTellFriend() {
		return forTellFriend;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getSummaryImageHeight() {
		return summaryImageHeight;
	}

	public String getSummaryImageSrc() {
		return summaryImageSrc;
	}

	public boolean isViewed() {
		return viewed;
	}

	public void setViewed(boolean viewed) {
		this.viewed = viewed;
	}

	public void setContentDataType(String contentDataType) {
		this.contentDataType = contentDataType;
	}

	public boolean isAnimate() {
		return animate;
	}
	
	public void setAnimate(boolean animate) {
		this.animate = animate;
	}

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

	public String getFirstTweetUser() {
		return firstTweetUser;
	}

	public void setFirstTweetUser(String firstTweetUser) {
		this.firstTweetUser = firstTweetUser;
	}

	public String getFirstTweetMessage() {
		return firstTweetMessage;
	}

	public void setFirstTweetMessage(String firstTweetMessage) {
		this.firstTweetMessage = firstTweetMessage;
	}

	public boolean isForFacebook() {
		return forFacebook;
	}

	public boolean isForTwitter() {
		return forTwitter;
	}

    public void setImageSrc(String imageSrc) {
        image = imageSrc;
    }
	
	/**
	 * Uses cid alone, matching equals, so headers that share a cid count as one element in a
	 * HashSet even if other fields differ. Example: with cid null the result is 31 * 1 + 0 = 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((cid == null) ? 0 : cid.hashCode());
		return result;
	}

	/**
	 * Two headers are equal when their classes match and their cids are equal or both null; all
	 * other fields are ignored, so deepEquals is needed to detect a changed header with the same
	 * cid.
	 */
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
		ContentHeader other = (ContentHeader) obj;
		if (cid == null) {
			if (other.cid != null) {
				return false;
			}
		} else if (!cid.equals(other.cid)) {
			return false;
		}
		return true;
	}

	/**
	 * 
	 * @param other
	 * @return true if all the parsed header properties are equal.
	 * 
	 */
	public boolean deepEquals(ContentHeader other) {
		// Doubles are compared through doubleToLongBits, so NaN equals NaN while 0.0 and -0.0
		// differ. viewed, animate and the tweet fields are not compared.
		return (cid == null ? other.cid == null : cid.equals(other.cid))
				&& (colorCode == null ? other.colorCode == null : colorCode.equals(other.colorCode))
				&& (contentDataType == null ? other.contentDataType == null : contentDataType
						.equals(other.contentDataType))
				&& (contentType == null ? other.contentType == null : contentType.equals(other.contentType))
				&& (date == null ? other.date == null : date.equals(other.date))
				&& (expirationDate == null ? other.expirationDate == null : expirationDate.equals(other.expirationDate))
				&& forBookmark == other.forBookmark && forFacebook == other.forFacebook && forTwitter == other.forTwitter
				&& forRating == other.forRating && forTellFriend == other.forTellFriend && forZoom == other.forZoom
				&& (image == null ? other.image == null : image.equals(other.image)) && imageHeight == other.imageHeight
				&& imageWidth == other.imageWidth
				&& Double.doubleToLongBits(latitude) == Double.doubleToLongBits(other.latitude)
				&& Double.doubleToLongBits(longitude) == Double.doubleToLongBits(other.longitude)
				&& (summary == null ? other.summary == null : summary.equals(other.summary))
				&& summaryImageHeight == other.summaryImageHeight
				&& (summaryImageSrc == null ? other.summaryImageSrc == null : summaryImageSrc
						.equals(other.summaryImageSrc))
				&& (tableCellColor == null ? other.tableCellColor == null : tableCellColor.equals(other.tableCellColor))
				&& (title == null ? other.title == null : title.equals(other.title));
	}
	
	@Override
	public String toString() {
		// Joins title and image with one space; a null field prints as "null".
		return getTitle() + " " + getImage();
	}
	
	/**
	 * Writes the fields as raw values in a fixed order that deserialize reads back one by one.
	 * Adding, removing or reordering a write needs the same change in deserialize, and streams
	 * written in the old order then no longer read correctly. writeUTF is called on every string
	 * and getTime on both dates, so all of them must be non-null here.
	 */
	public void serialize(ObjectOutputStream oos) throws IOException {
		// strings
		oos.writeUTF(title);
		oos.writeUTF(summary);
		oos.writeUTF(image);
		oos.writeUTF(cid);
		oos.writeUTF(contentDataType);
		oos.writeUTF(contentType);
		oos.writeUTF(summaryImageSrc);
		oos.writeUTF(tableCellColor);
		
		// date
		oos.writeLong(date.getTime());
		
		// doubles
		oos.writeDouble(latitude);
		oos.writeDouble(longitude);
		
		// string 
		oos.writeUTF(colorCode);
		
		// booleans
		oos.writeBoolean(forZoom);
		oos.writeBoolean(forRating);
		oos.writeBoolean(forFacebook);
		oos.writeBoolean(forTwitter);
		oos.writeBoolean(forTellFriend);
		oos.writeBoolean(forBookmark);
		
		// ints
		oos.writeInt(imageHeight);
		oos.writeInt(imageWidth);
		oos.writeInt(summaryImageHeight);
		
		// expiration date
		oos.writeLong(expirationDate.getTime());
		
		// viewed goes last, after the expiration date, and is the final value deserialize reads.
		oos.writeBoolean(isViewed());
	}
	
	/**
	 * Copies field by field into a new header. The Date objects are shared rather than cloned, so
	 * mutating a Date on the copy changes the original too. firstTweetUser and firstTweetMessage
	 * stay null on the copy.
	 */
	public ContentHeader deepCopy() {
		ContentHeader res = new ContentHeader();
		res.title = this.title;
		res.summary = this.summary;
		res.image = this.image;
		res.cid = this.cid;
		res.contentDataType = this.contentDataType;
		res.contentType = this.contentType;
		res.summaryImageSrc = this.summaryImageSrc;
		res.tableCellColor = this.tableCellColor;
		res.date = this.date;
		res.latitude = this.latitude;
		res.longitude = this.longitude;
		res.colorCode = this.colorCode;
		res.forZoom = this.forZoom;
		res.forRating = this.forRating;
		res.forFacebook = this.forFacebook;
		res.forTwitter = this.forTwitter;
		res.forTellFriend = this.forTellFriend;
		res.forBookmark = this.forBookmark;
		res.imageHeight = this.imageHeight;
		res.imageWidth = this.imageWidth;
		res.summaryImageHeight = this.summaryImageHeight;
		res.expirationDate = this.expirationDate;
		res.setViewed(this.isViewed());
                res.setAnimate(this.isAnimate());
		return res;
	}
	
	/**
	 * Reads in exactly the order serialize writes: eight strings, the date, latitude, longitude,
	 * colorCode, six flags, three ints, the expiration date and viewed.
	 */
	public static ContentHeader deserialize(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		ContentHeader res = new ContentHeader();
		
		// strings
		res.title = ois.readUTF();
		res.summary = ois.readUTF();
		res.image = ois.readUTF();
		res.cid = ois.readUTF();
		res.contentDataType = ois.readUTF();
		res.contentType = ois.readUTF();
		res.summaryImageSrc = ois.readUTF();
		res.tableCellColor = ois.readUTF();
		
		// date
		res.date = new Date(ois.readLong());
		
		// doubles
		res.latitude = ois.readDouble();
		res.longitude = ois.readDouble();
		
		// string 
		res.colorCode = ois.readUTF();
		
		// booleans
		res.forZoom = ois.readBoolean();
		res.forRating = ois.readBoolean();
		res.forFacebook = ois.readBoolean();
		res.forTwitter = ois.readBoolean();
		res.forTellFriend = ois.readBoolean();
		res.forBookmark = ois.readBoolean();
		
		// ints
		res.imageHeight = ois.readInt();
		res.imageWidth = ois.readInt();
		res.summaryImageHeight = ois.readInt();
		
		// expiration date
		res.expirationDate = new Date(ois.readLong());
		
		// viewed
		res.viewed = ois.readBoolean();

		return res;
	}
}
