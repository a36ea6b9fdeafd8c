package com.talreria.core.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A user note. A null lastModified means the note has never been stored.
 */
public class Note implements Serializable {

	private static final long serialVersionUID = -6019832467702315541L;

	private String note;
	private Date lastModified;

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * The first line of the note text, or "" when there is no text.
	 */
	public String getTitle() {
		if (note == null) {
			return "";
		}
		int nl = note.indexOf('\n');
		// Only "\n" splits lines; trim then drops the "\r" of "\r\n", e.g. "Shop\r\nmilk" gives
		// "Shop".
		return (nl < 0 ? note : note.substring(0, nl)).trim();
	}
}
