/*
 * Holds one content group: display text, image sources, row counts, a feed URL, a last-modified
 * date and a list of ContentHeader entries, built from a parsed map of strings and nested lists.
 * The map constructor turns each ContentHeaders map into a ContentHeader. When no headers result
 * for a non-Twitter type, it blanks the display fields and marks the group with noHeaders.
 * writeObject and readObject stream the scalar fields in a fixed order and then the headers
 * through ContentHeader.serialize and deserialize. deepCopy rebuilds the header list the same way,
 * while tweets travel by neither path.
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

public class CategoryContent implements Serializable {
    public static final String CONTENT_TYPE_TWITTER = "TwitterFeed";
    private static final String NAME = "Name";
    private static final String TYPE = "Type";
    private static final String HEADER_IMAGE = "HeaderImageSrc";
    private static final String HEADER_IMAGE_HEIGHT = "HeaderImgHeight";
    private static final String IMAGE = "ImageSrc";
    private static final String AUX_TEXT_1 = "AuxiliaryText1";
    private static final String AUX_TEXT_2 = "AuxiliaryText2";
    private static final String CONTENT_HEADERS = "ContentHeaders";
    private static final String DISPLAY_HEADER = "DisplayHeader";
    private static final String TITLE_TEXT_ROWS = "TitleTextRows";
    private static final String SUMMARY_TEXT_ROWS = "SummaryTextRows";
    private static final String FEED_URL = "FeedURL";
    private static final String LAST_MODIFIED = "LastModified";
    private static final long serialVersionUID = 5511000978223361086L;
    /**************************************************************************************
     * Data
     **************************************************************************************/
    private boolean displayHeader = true;
    private String name, type, headerImage, image, auxText1, auxText2, feedURL;
    private int headerImageHeight, titleTextRows, summaryTextRows;
    private ArrayList<ContentHeader> headers;
    private Date lastModified;
    //twitter stuff...
    private ArrayList<Tweet> tweets;
    /**
     * Set true by the map constructor when a non-Twitter group has no headers.
     */
    public boolean noHeaders = false;

    public CategoryContent() {

    }

    public CategoryContent(HashMap<String, ?> data) {
        name = Utils.getDefault((String)data.get(NAME));
        type = Utils.getDefault((String)data.get(TYPE));
        headerImage = Utils.getDefault((String)data.get(HEADER_IMAGE));
        String headerImageHeightString = (String)data.get(HEADER_IMAGE_HEIGHT);

        // A missing height gives 0, as for a group without a header image. Text that is present
        // but not numeric throws NumberFormatException.
        headerImageHeight = headerImageHeightString == null ? 0 : Integer.parseInt(headerImageHeightString);

        image = Utils.getDefault((String)data.get(IMAGE));
        auxText1 = Utils.getDefault((String)data.get(AUX_TEXT_1));
        auxText2 = Utils.getDefault((String)data.get(AUX_TEXT_2));

        feedURL = Utils.getDefault((String)data.get(FEED_URL));

        String ttr = (String)data.get(TITLE_TEXT_ROWS);
        // A missing row count defaults to 1; text that is present but not numeric throws
        // NumberFormatException.
        titleTextRows = ttr == null ? 1 : Integer.parseInt(ttr);

        String summaryTextRowsString = (String)data.get(SUMMARY_TEXT_ROWS);
        summaryTextRows = summaryTextRowsString == null ? 1 : Integer.parseInt(summaryTextRowsString);

        //content headers
        ArrayList<HashMap<String, ?>> contentHeaderData = (ArrayList<HashMap<String, ?>>)data.get(CONTENT_HEADERS);
        // The map must hold a list under ContentHeaders, or size() throws NullPointerException;
        // each entry becomes one ContentHeader, in list order.
        headers = new ArrayList<ContentHeader>(contentHeaderData.size());

        for (HashMap<String, ?> headerMap : contentHeaderData) {
            headers.add(new ContentHeader(headerMap));
        }
        // Example: an empty ContentHeaders list with Type "List" sets noHeaders, empties name,
        // image and both aux texts, zeroes both row counts and changes type to "JUNK". With Type
        // "TwitterFeed", the same empty list keeps every value. The header image and its height
        // are left as read in both cases.
        if (headers.size() < 1 && !type.equals(CONTENT_TYPE_TWITTER)) {
            noHeaders = true;
            image = "";
            titleTextRows = 0;
            summaryTextRows = 0;
            this.name = "";
            this.type = "JUNK";
            auxText1 = "";
            auxText2 = "";
        }
        else {
            noHeaders = false;
        }
        //display header?
        String displayHeaderString = (String)data.get(DISPLAY_HEADER);

        // Boolean.valueOf gives true only for "true" in any case; missing or empty text keeps the
        // default true.
        if (displayHeaderString != null && displayHeaderString.length() > 0)
            displayHeader = Boolean.valueOf(displayHeaderString);

        //last modified date
        try {

            // A date that fails to parse is logged and set to the epoch, as if absent.
            lastModified = Utils.getDefault(Utils.parseDate((String)data.get(LAST_MODIFIED)));
        }
        catch (ParseException e) {
            Log.e("CategoryContent", "date parsing", e);
            lastModified = new Date(0);
        }
    }

    public String getName() {
        return name;
    }

    public String getHeaderImage() {
        return headerImage;
    }

    public int getHeaderImageHeight() {
        return headerImageHeight;
    }

    public int getTitleTextRows() {
        return titleTextRows;
    }

    public int getSummaryTextRows() {
        return summaryTextRows;
    }

    public String getImage() {
        return image;
    }

    public String getAuxText1() {
        return auxText1;
    }

    public String getAuxText2() {
        return auxText2;
    }

    public ArrayList<ContentHeader> getHeaders() {
        return headers;
    }

    public boolean isDisplayHeader() {
        return displayHeader;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public String getType() {
        return type;
    }

    public String getFeedURL() {
        return feedURL;
    }

    public void setFeedURL(String feedURL) {
        this.feedURL = feedURL;
    }

    /**
     * The list is stored by reference, so later changes to ch show through getHeaders and are
     * written by writeObject.
     */
    public void setHeaders(ArrayList<ContentHeader> ch) {
        this.headers = ch;
    }

    public ArrayList<Tweet> getTweets() {
        return tweets;
    }

    public void setTweets(ArrayList<Tweet> tweets) {
        this.tweets = tweets;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only name is hashed, matching equals; since every blanked group gets the name "", all
        // such groups compare equal.
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CategoryContent other = (CategoryContent)obj;
        if (name == null) {
            if (other.name != null)
                return false;
        }
        else if (!name.equals(other.name))
            return false;
        return true;
    }

    /**
     * The order here must match readObject: eleven scalar fields, the date as epoch milliseconds,
     * then the header count followed by each header. tweets and noHeaders are not written, and
     * lastModified must be non-null for getTime.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeUTF(name);
        oos.writeUTF(type);
        oos.writeUTF(headerImage);
        oos.writeInt(headerImageHeight);
        oos.writeUTF(image);
        oos.writeUTF(auxText1);
        oos.writeUTF(auxText2);
        oos.writeUTF(feedURL);
        oos.writeInt(titleTextRows);
        oos.writeInt(summaryTextRows);
        oos.writeBoolean(displayHeader);
        oos.writeLong(lastModified.getTime());

        oos.writeInt(headers.size());
        for (ContentHeader h : headers) {
            h.serialize(oos);
        }
    }

    /**
     * Strings are shared because they are immutable, and lastModified refers to the same Date
     * object. Only the header list is rebuilt, with each ContentHeader copied through its own
     * deepCopy. The copy leaves tweets null and noHeaders false.
     */
    public CategoryContent deepCopy() {
        CategoryContent copy = new CategoryContent();
        copy.name = name;
        copy.type = type;
        copy.headerImage = headerImage;
        copy.headerImageHeight = headerImageHeight;
        copy.image = image;
        copy.auxText1 = auxText1;
        copy.auxText2 = auxText2;
        copy.feedURL = feedURL;
        copy.titleTextRows = titleTextRows;
        copy.summaryTextRows = summaryTextRows;
        copy.displayHeader = displayHeader;
        copy.lastModified = lastModified;

        ArrayList<ContentHeader> headers = new ArrayList<ContentHeader>(this.headers.size());
        for (ContentHeader ch : this.headers) {
            headers.add(ch.deepCopy());
        }
        copy.headers = headers;
        return copy;
    }

    /**
     * Fields the stream does not hold keep Java defaults, because field initializers do not run
     * during deserialization: tweets is null and noHeaders false.
     */
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        name = ois.readUTF();
        type = ois.readUTF();
        headerImage = ois.readUTF();
        headerImageHeight = ois.readInt();
        image = ois.readUTF();
        auxText1 = ois.readUTF();
        auxText2 = ois.readUTF();
        feedURL = ois.readUTF();
        titleTextRows = ois.readInt();
        summaryTextRows = ois.readInt();
        displayHeader = ois.readBoolean();
        lastModified = new Date(ois.readLong());

        // The count written before the headers sizes the list and bounds the loop, so each
        // ContentHeader.deserialize call reads exactly one header.
        int headerCount = ois.readInt();
        headers = new ArrayList<ContentHeader>(headerCount);

        for (int i = 0; i < headerCount; i++) {
            headers.add(ContentHeader.deserialize(ois));
        }
    }
}
