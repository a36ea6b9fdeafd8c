package com.talreria.core.model;

/**
 * A document fetched by DownloadManager. path is the source URL; localPath stays null while the
 * file is queued or downloading. contentType may be null (shown as a document).
 */
public class DownloadedFile {

	private String path;
	private String localPath;
	private String mimeType;
	private String contentType;
	private String etag;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getEtag() {
		return etag;
	}

	public void setEtag(String etag) {
		this.etag = etag;
	}

	/**
	 * The last segment of the path without any query, e.g. "a.pdf" for "http://h/docs/a.pdf?v=2".
	 */
	public String getFileName() {
		if (path == null) {
			return null;
		}
		String name = path;
		// The query is cut first so a slash inside it, as in "?next=/x", does not pick the wrong
		// segment.
		int q = name.indexOf('?');
		if (q >= 0) {
			name = name.substring(0, q);
		}
		// With no slash lastIndexOf gives -1 and the whole string is returned; a path ending in
		// "/" gives "".
		return name.substring(name.lastIndexOf('/') + 1);
	}
}
