package com.talreria.core.resources;

import java.io.File;
import java.io.InputStream;
import java.util.Date;

/**
 * Callback protocol of CachingResourceManager.loadData: onLoad delivers the cached copy
 * (updated=false) and then possibly a fresh one (updated=true); inaccessible is called when
 * neither was delivered; finish is always called last. All run on the loader thread.
 */
public interface DataLoadCallback {
	/**
	 * data is the cached copy when updated is false and the fresh copy when it is true.
	 */
	void onLoad(InputStream data, File file, Date date, boolean updated) throws Exception;

	void inaccessible();

	void finish();
}
