package com.talreria.core.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One scanned code: the scanner's format name, the decoded text and when it was scanned.
 */
public class QRItem implements Serializable {

	private static final long serialVersionUID = 4409177650239141838L;

	private String type;
	private String content;
	/**
	 * The getter returns this same Date object, so a caller changing it changes this item.
	 */
	private Date created;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}
}
