/*
 * Fetches web-service resources and keeps them in a two-level file cache: raw responses are stored
 * under paths derived from the request URL, and Java-serialized parsed objects are stored in
 * ".parsed" files. The resources are instance and session ids, the application configuration,
 * category content lists, search results, content items and map items. Each typed getter builds a
 * request URL, usually passes it through extendRequest to add passkeys and the last known
 * location, and hands it to loadData. loadData runs on a new thread, delivers any cached copy to a
 * DataLoadCallback, then refetches from the network and delivers a newer copy. Callbacks try
 * getParsedObject before parseDocument, so an up-to-date serialized object skips XML parsing.
 * Network failures set lastOfflineTime and networkUnreachable, which suppress requests for ten
 * seconds, and notification categories are merged into copies held in App.ccHashMap.
 */
package com.talreria.core.resources;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;

import com.talreria.core.App;
import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.MapItem;
import com.talreria.core.model.Passkey;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.model.TransferrableObjectFactory;
import com.talreria.core.tools.ObjectsDataSource;
import com.talreria.core.tools.WebServiceException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.ByteArrayBuffer;
import org.w3c.dom.Element;

/**
 * Implements LocationListener so the constructor can register the manager itself for updates that
 * keep lastKnownLocation current for extendRequest.
 */
public class CachingResourceManager implements LocationListener {
    private static final String TAG = "CachingResourceManager";
    /**
     * Shared by every loader thread that compares a Last-Modified header with a cached file's
     * time.
     */
    private static final SimpleDateFormat LAST_MODIFIED_TIME_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZ", Locale.ENGLISH);
    /**
     * Length in milliseconds of the window after a network failure during which isOffline reports
     * true and requests are skipped.
     */
    private static final long CHECK_OFFLINE_TIMEOUT = 10000l;
    private ObjectsDataSource datasource;
    private String serviceUrl;
    private Context context;
    private String appDatasource;
    private String changeSetID;
    private String supportedContentTypes;
    /**
     * Null means no recent failure. It is set to the current time when a request fails and cleared
     * lazily by isOffline once the timeout has passed.
     */
    private Date lastOfflineTime = null;
    /**
     * Written by onLocationChanged on the location callback thread and read by extendRequest from
     * loader threads; stays null when location sending is off or no provider is available.
     */
    private Location lastKnownLocation;
    /**
     * Reflects the outcome of the last request that reached the network code; unlike isOffline it
     * does not expire with time.
     */
    private boolean networkUnreachable = false;
    /**
     * Maps a full request URL to the time in milliseconds of its last network fetch; loadData uses
     * it to skip a repeat fetch of the same URL within 30 seconds, and clearResource removes the
     * entry.
     */
    private ConcurrentHashMap<String, Long> resourceLastLoadTimes = new ConcurrentHashMap<String, Long>();
    private XmlDataLoader dataLoader = new XmlDataLoader();

    /**
     * Reads the datasource, change set id and supported content types from string resources, which
     * are later added to requests. When location sending is enabled, it picks the best enabled
     * provider for fine accuracy at low power, seeds lastKnownLocation and subscribes to updates.
     * Any Throwable during the location setup is swallowed, which leaves the location null so
     * requests are sent without lat and lng.
     */
    public CachingResourceManager(Context context, String serviceUrl) {
        // Keeps the application context rather than the caller's, because this manager and its
        // loader threads outlive individual screens.
        this.context = context.getApplicationContext();
        this.serviceUrl = serviceUrl;
        this.appDatasource = context.getString(R.string.app_datasource);
        this.changeSetID = context.getString(R.string.changeset_id);
        this.supportedContentTypes = context.getString(R.string.supportedContentTypes);
        try {
            if (Utils.isSendLocation(context)) {
                LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                criteria.setAltitudeRequired(false);
                criteria.setBearingRequired(false);
                criteria.setCostAllowed(true);
                criteria.setPowerRequirement(Criteria.POWER_LOW);

                // Passing true restricts the choice to enabled providers; when none matches, the
                // result is null and no location is used.
                String provider = locationManager.getBestProvider(criteria, true);
                if (provider != null) {
                    this.lastKnownLocation = locationManager.getLastKnownLocation(provider);
                    // Updates arrive at most once a minute and only after a move of at least one
                    // metre.
                    locationManager.requestLocationUpdates(provider, DateUtils.MINUTE_IN_MILLIS, 1, this);
                }
            }

        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * Clears the failure mark as a side effect once it is older than the timeout. For example,
     * after a failure at time t, a call at t+4000 ms returns true, and a call at t+12000 ms resets
     * lastOfflineTime and returns false.
     */
    public boolean isOffline() {
        boolean res = false;
        if (lastOfflineTime != null) {
            if (System.currentTimeMillis() - lastOfflineTime.getTime() > CHECK_OFFLINE_TIMEOUT) {
                lastOfflineTime = null;
            } else {
                res = true;
            }
        }
        return res;
    }

    public boolean isNetworkUnreachable() {
        return networkUnreachable;
    }

    /**
     * Runs the request synchronously on the caller's thread and returns the text of the first
     * "string" element in the XML reply. Returns null while offline or when the host cannot be
     * resolved; every other exception propagates. The URL is not passed through extendRequest, so
     * it carries no passkeys or location.
     */
    public String getInstanceId(String applicationKey, String applicationVersion) throws Exception {
        String res = null;

        if (!isOffline()) {
            try {
                String requestString = serviceUrl + "App/Instance?ecid=" +
                        applicationKey + "&av=" + applicationVersion + "&format=&ds=" + appDatasource;

                URL url = new URL(requestString);
                URLConnection uc = url.openConnection();
                InputStream serviceStream = uc.getInputStream();
                Element doc = dataLoader.loadXmlResourceContent(serviceStream);

                // If the reply has no "string" element, item(0) returns null and the resulting
                // NullPointerException reaches the caller.
                res = doc.getElementsByTagName("string").item(0).getFirstChild().getNodeValue();

                serviceStream.close();
                networkUnreachable = false;
            } catch (UnknownHostException e) {
                Log.d(TAG, "network unreachable");
                lastOfflineTime = new Date();
                networkUnreachable = true;
            }
        }

        return res;
    }

    /**
     * Calls Utils.disableThreadPolicy and then runs the request synchronously on the caller's
     * thread. Unlike getInstanceId, the URL goes through extendRequest, so passkeys and location
     * are added. The result and failure handling match getInstanceId.
     */
    public String getSessionId(String instanceId) throws Exception {
        String res = null;

        if (!isOffline()) {
            try {
                Utils.disableThreadPolicy();

                String requestString = serviceUrl + "App/Session?i=" +
                        instanceId + "&csid=" + this.changeSetID + "&df=" + App.deviceFeatures + "&format=&devType=&os=&sct=" + this.supportedContentTypes;

                requestString = extendRequest(requestString);
                URL url = new URL(requestString);

                URLConnection uc = url.openConnection();
                InputStream serviceStream = uc.getInputStream();
                Element doc = dataLoader.loadXmlResourceContent(serviceStream);

                res = doc.getElementsByTagName("string").item(0).getFirstChild().getNodeValue();

                serviceStream.close();

                networkUnreachable = false;
            } catch (UnknownHostException e) {
                Log.d(TAG, "network unreachable");
                lastOfflineTime = new Date();
                networkUnreachable = true;
            }
        }

        return res;
    }

    /**
     * Runs in one of two modes. With forceLoad false, each copy that loadData delivers (cached
     * first, then network) is parsed at once, so the callback can fire twice. With forceLoad true,
     * only the latest delivered stream is kept and parsed once in finish, so the callback fires
     * once with the newest copy. forceLoad is also passed to loadData, where it skips the
     * half-second pause and the wait for the cached stream to close.
     */
    public void getApplicationConfiguration(final String sessionId, final XmlResourceLoadedCallback<ApplicationConfiguration> applicationConfigurationReloadedCallback, final boolean forceLoad) throws Exception {
        final String requestString = extendRequest(serviceUrl + "App/Config?hash=" +
                sessionId + "&df=" + App.deviceFeatures + "&px=&format=");

        loadData(requestString, new DataLoadCallback() {
            // These fields hold the most recently delivered stream in forceLoad mode; a replaced
            // stream is closed before the newer one is stored.
            private InputStream data;
            private Date date;
            private boolean updated;

            @Override
            public void onLoad(InputStream data, File tmpFile, Date date, boolean updated) throws Exception {
                if (forceLoad) {
                    if (this.data != null) {
                        Utils.safeClose(this.data);
                    }
                    this.data = data;
                    this.date = date;
                    this.updated = updated;
                } else {
                    try {
                        getAC(data, date, updated);
                    } finally {
                        Utils.safeClose(data);
                    }
                }
            }

            // Tries the serialized object first and reparses the raw stream when there is none, or
            // when an update is newer than the configuration's own last-modified date. It then
            // reports the result to the caller's callback and returns it.
            private ApplicationConfiguration getAC(InputStream stream, Date date, boolean updated) throws Exception {
                ApplicationConfiguration res = null;
                try {
                    res = getParsedObject(requestString, stream, date);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    res = null;
                }

                // For example, when a network delivery (updated true) has date 6000 and the
                // serialized configuration's last-modified date is 5000, the old object is
                // discarded and the stream is parsed again.
                if (res == null || (updated && res.getLastModifiedDate().before(date))) {
                    // getParsedObject never reads the stream argument, so the raw stream is still
                    // unread when it reaches parseDocument.
                    res = parseDocument(requestString, stream, ApplicationConfiguration.FACTORY);
                }
                applicationConfigurationReloadedCallback.xmlResourceLoaded(res);
                return res;
            }

            @Override
            public void inaccessible() {
                // Reports null when neither a cached nor a network copy was delivered.
                applicationConfigurationReloadedCallback.xmlResourceLoaded(null);
            }

            @Override
            public void finish() {
                // In forceLoad mode the single parse happens here, after loadData has finished all
                // deliveries. finish runs on the loader thread, so errors are logged instead of
                // rethrown.
                if (forceLoad) {
                    try {
                        try {
                            getAC(data, date, updated);
                        } finally {
                            Utils.safeClose(data);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "finish", e);
                    }
                }
            }
        }, forceLoad);
    }

    /**
     * Wraps loadCategoryContentList. If categoryKey belongs to a notification-group category in
     * any tab of ac and a stored copy exists, the new list is merged into the stored one, saved,
     * flagged as a notification and delivered. Otherwise every header of the new list is marked
     * viewed and that list is delivered. A null result passes through unchanged.
     */
    public void getCategoryContentList(final ApplicationConfiguration ac, final String sessionId, final String categoryKey, final boolean ignoreOld,final String specificPk, final XmlResourceLoadedCallback<CategoryContentList> categoryContentListLoadCallback) throws Exception {
        loadCategoryContentList(sessionId, categoryKey, ignoreOld, specificPk, new XmlResourceLoadedCallback<CategoryContentList>() {
            @Override
            public void xmlResourceLoaded(CategoryContentList ccl) {
                if (ccl != null) {
                    boolean merged = false;
                    for (TabConfiguration tc : ac.getTabs()) {
                        for (CategoryConfiguration cc : tc.getCategories()) {
                            // A stored copy only exists after saveCategoryContentList has run for
                            // this key; without one, control falls through to the unmerged path.
                            if (cc.isNotificationGroup() && cc.getKey().equals(categoryKey)) {
                                CategoryContentList old = loadOldCategoryContentList(cc.getKey());
                                if (old != null) {
                                    merged = true;
                                    merge(old, ccl);
                                    // The notification flag is set after saving, on the object
                                    // handed to the caller.
                                    saveCategoryContentList(cc.getKey(), old);
                                    old.setNotification(true);
                                    categoryContentListLoadCallback.xmlResourceLoaded(old);
                                    break;
                                }
                            }
                        }
                        // Leaves the tab loop as soon as one category has been merged, so a key is
                        // merged only once.
                        if (merged) {
                            break;
                        }
                    }
                    if (!merged) {
                        // For a list that was not merged, every header is marked viewed before
                        // delivery.
                        for (CategoryContent cc : ccl.getCategoryContent()) {
                            for (ContentHeader ch : cc.getHeaders()) {
                                ch.setViewed(true);
                            }
                        }

                        categoryContentListLoadCallback.xmlResourceLoaded(ccl);
                    }
                } else {
                    categoryContentListLoadCallback.xmlResourceLoaded(null);
                }
            }
        });
    }

    /**
     * Updates oldData in place and returns true when anything changed. For each old category with
     * a matching name in ccl, it copies viewed flags, drops expired old headers and prepends
     * unexpired new headers whose cid is not yet present. It then appends categories that exist
     * only in ccl, after removing their expired headers, and finally drops categories that have no
     * headers left.
     */
    public boolean merge(CategoryContentList oldData, CategoryContentList ccl) {
        Date now = new Date();
        boolean res = false;
        for (int i = 0; i < oldData.getCategoryContent().size(); i++) {
            CategoryContent oldCC = oldData.getCategoryContent().get(i);
            for (CategoryContent newCC : ccl.getCategoryContent()) {
                if (!oldCC.getName().equals(newCC.getName())) {
                    continue;
                }
                // Counts as a change any new header that equals an old one but differs from it
                // deeply.
                res |= checkAndMergeChanges(oldCC.getHeaders(), newCC.getHeaders());
                HashSet<String> s = new HashSet<String>();
                for (Iterator<ContentHeader> iter = oldCC.getHeaders().iterator(); iter.hasNext(); ) {
                    ContentHeader old = iter.next();

                    // After this loop, s holds the cids of the old headers that have not expired,
                    // and only new headers with other cids are added.
                    if (old.getExpirationDate().before(now)) {
                        iter.remove();
                        res = true;
                    } else {
                        s.add(old.getCid());
                    }
                }
                for (Iterator<ContentHeader> iter = newCC.getHeaders().iterator(); iter.hasNext(); ) {
                    ContentHeader old = iter.next();
                    // Only headers with an unseen cid and a future expiration are taken; each is
                    // stamped with the current time as its date.
                    if (!s.contains(old.getCid()) && old.getExpirationDate().after(now)) {
                        old.setDate(new Date());
                        // Inserting at index 0 reverses the order of the newly added headers. For
                        // example, new headers 3 and 4 added to an old list [1] give [4, 3, 1].
                        oldCC.getHeaders().add(0, old);
                        res = true;
                    }
                }
                // Only the first category in ccl with a matching name is merged into each old
                // category.
                break;
            }
        }
        // Categories present only in ccl are appended as they are, after their expired headers are
        // removed.
        for (CategoryContent newCC : ccl.getCategoryContent()) {
            boolean found = false;
            for (CategoryContent oldCC : oldData.getCategoryContent()) {
                if (oldCC.getName().equals(newCC.getName())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                oldData.getCategoryContent().add(newCC);
                for (Iterator<ContentHeader> iter = newCC.getHeaders().iterator(); iter.hasNext(); ) {
                    ContentHeader old = iter.next();
                    if (old.getExpirationDate().before(now)) {
                        iter.remove();
                    }
                }

                // Appending counts as a change even if every header expired; the empty category is
                // then removed by the next loop.
                res = true;
            }
        }

        //remove empty content categories
        for (Iterator<CategoryContent> iter = oldData.getCategoryContent().iterator(); iter.hasNext(); ) {
            // Empty categories are removed whether they were old or just appended.
            CategoryContent cc = iter.next();
            if (cc.getHeaders().isEmpty()) {
                iter.remove();
            }
        }
        return res;
    }

    /**
     * For each new header, finds the first old header that equals it but is not deepEquals to it,
     * and copies the old viewed flag onto the new header. Headers that are deeply identical are
     * ignored and do not count as a change. The cost is quadratic in the list sizes.
     */
    private boolean checkAndMergeChanges(ArrayList<ContentHeader> oldList, ArrayList<ContentHeader> newList) {
        boolean res = false;
        for (int i = 0; i < newList.size(); i++) {
            ContentHeader newCH = newList.get(i);
            for (ContentHeader oldCH : oldList) {
                if (newCH.equals(oldCH) && !newCH.deepEquals(oldCH)) {
                    newCH.setViewed(oldCH.isViewed());
                    res = true;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Stored lists are keyed as "NotificationCategory_" plus the category key plus ".stored". This
     * method and the save method synchronize on the manager, so a read cannot overlap a save.
     */
    public synchronized CategoryContentList loadOldCategoryContentList(String categoryKey) {
        return App.ccHashMap.get("NotificationCategory_" + categoryKey + ".stored");
    }


    /**
     * Before replacing the stored list, it marks viewed every header in ccl whose title matches a
     * viewed header in the stored list, so viewed state carries over by title rather than by cid.
     * It then stores ccl.deepCopy(). Exceptions are logged and not thrown.
     */
    public synchronized void saveCategoryContentList(String categoryKey, CategoryContentList ccl) {
        Log.i("PERF", "saveCategoryContentList");
        try {
            CategoryContentList oldCCList = App.ccHashMap.get("NotificationCategory_" + categoryKey + ".stored");
            if (oldCCList != null) {
                for (CategoryContent cc : ccl.getCategoryContent()) {
                    for (ContentHeader ch : cc.getHeaders()) {
                        for (CategoryContent ecc : oldCCList.getCategoryContent()) {
                            for (ContentHeader ech : ecc.getHeaders()) {
                                if (ch.getTitle().equals(ech.getTitle()) && ech.isViewed()) {
                                    ch.setViewed(true);
                                }
                            }
                        }
                    }
                }
                App.ccHashMap.remove("NotificationCategory_" + categoryKey + ".stored");
            }
            App.ccHashMap.put("NotificationCategory_" + categoryKey + ".stored", ccl.deepCopy());
        } catch (Exception e) {
            Log.e(TAG, "saveCategoryContentList", e);
        }
    }

    /**
     * Without specificPk, the URL goes through extendRequest, which adds passkeys and location.
     * With specificPk, that single passkey is placed in the URL directly and extendRequest is not
     * used. When ignoreOld is true, only network deliveries (updated true) reach the callback;
     * cached copies are still closed.
     */
    public void loadCategoryContentList(String sessionId, String categoryKey, final boolean ignoreOld, String specificPk, final XmlResourceLoadedCallback<CategoryContentList> categoryContentListLoadCallback) throws Exception {
        final String requestString = specificPk == null ?
                extendRequest(serviceUrl + "ContentList/" +
                        categoryKey + "?hash=" + sessionId) :
                serviceUrl + "ContentList/" +
                        categoryKey + "?hash=" + sessionId + "&pk=" + specificPk + "&pivotDate=&df=" + App.deviceFeatures + "&px=&format=";
        loadData(requestString, new DataLoadCallback() {
            @Override
            public void onLoad(InputStream data, File tmpFile, Date date, boolean updated) throws Exception {
                try {
                    // For example, with ignoreOld true a cached copy (updated false) is skipped,
                    // and the later network copy is parsed and delivered.
                    if (!ignoreOld || updated) {
                        CategoryContentList res = null;
                        try {
                            // Errors while reading the serialized object are ignored, so parsing
                            // falls back to the raw stream. Errors from parseDocument propagate to
                            // loadData.
                            res = getParsedObject(requestString, data, date);
                        } catch (Exception ex) {
                        }

                        if (res == null) {
                            res = parseDocument(requestString, data, CategoryContentList.FACTORY);
                        }
                        categoryContentListLoadCallback.xmlResourceLoaded(res);
                    }
                } finally {
                    Utils.safeClose(data);
                }
            }

            @Override
            public void inaccessible() {
                categoryContentListLoadCallback.xmlResourceLoaded(null);
            }

            @Override
            public void finish() {
            }
        }, false);
    }

    /**
     * Encodes the query with Uri.encode. Results are cached under a path derived from the full
     * URL, so repeating the same search delivers the cached copy first. Parse errors propagate to
     * loadData, as they do in getMapItem.
     */
    public void search(String sessionId, String request, final XmlResourceLoadedCallback<CategoryContentList> categoryContentListLoadCallback) throws Exception {
        final String requestString = extendRequest(serviceUrl + "Search/Content?search=" + Uri.encode(request) + "&hash=" + sessionId);
        loadData(requestString, new DataLoadCallback() {
            @Override
            public void onLoad(InputStream data, File tmpFile, Date date, boolean updated) throws Exception {
                try {
                    CategoryContentList res = null;

                    try {
                        res = getParsedObject(requestString, data, date);
                    } catch (Exception ex) {
                    }

                    if (res != null) {
                        categoryContentListLoadCallback.xmlResourceLoaded(res);
                    } else {
                        res = parseDocument(requestString, data, CategoryContentList.FACTORY);
                        categoryContentListLoadCallback.xmlResourceLoaded(res);
                    }
                } finally {
                    Utils.safeClose(data);
                }
            }

            @Override
            public void inaccessible() {
                categoryContentListLoadCallback.xmlResourceLoaded(null);
            }

            @Override
            public void finish() {
            }
        }, false);
    }

    <T> T getParsedObject(String requestString, InputStream stream, Date date) throws Exception {
        // Returns the object deserialized from the ".parsed" file named after the URL, but only
        // when that file's modification time is not before date. For example, a file time of 5000
        // ms and a date of 4000 ms gives the stored object, while a date of 6000 ms gives null and
        // the caller reparses. The stream parameter is never read.
        T res = null;
        String fileName = Utils.urlToFileName(requestString) + ".parsed";
        File parsedFile = context.getFileStreamPath(fileName);
        if (parsedFile.exists() && !new Date(parsedFile.lastModified()).before(date)) {
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(parsedFile), Utils.BUFFER_SIZE_8K));
                // The unchecked cast only fails at the caller's assignment, and each caller makes
                // that assignment inside a try block.
                res = (T)ois.readObject();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                Utils.safeClose(ois);
            }
        }
        return res;
    }

    /**
     * Synchronized on the manager, so parses from different loader threads run one at a time and
     * do not write the same ".parsed" file at once. The XML is parsed into a map. A map with an
     * "ErrorCode" key becomes a WebServiceException, which loadData logs without starting the
     * offline window. Otherwise the factory builds the object, which is serialized into a private
     * file. That file's modification time is the current time, so getParsedObject will accept it
     * for the date just delivered.
     */
    synchronized <T> T parseDocument(final String requestString, InputStream stream, TransferrableObjectFactory<T> factory) throws Exception {
        Log.i("PERF", "parseDocument " + requestString);
        String fileName = Utils.urlToFileName(requestString) + ".parsed";
        HashMap<String, ?> parsedData = dataLoader.parse(stream);
        if (parsedData.containsKey("ErrorCode")) {
            throw new WebServiceException(parsedData);
        } else {
            T res = factory.createObject(parsedData);
            parsedData.clear();

            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(fos, Utils.BUFFER_SIZE_8K));
            oos.writeObject(res);
            oos.flush();
            Utils.safeClose(oos);
            Utils.safeClose(fos);
            return res;
        }
    }

    /**
     * Unlike the other getters, parse failures here, including WebServiceException, are caught and
     * logged with the item id, and the callback receives null. The callback therefore fires even
     * for a bad reply.
     */
    public void getContentItem(String sessionId, String ciId, final XmlResourceLoadedCallback<ContentItem> contentItemReloadedCallback) throws Exception {
        final String requestString = extendRequest(serviceUrl + "Content/" +
                ciId + "?hash=" + sessionId + "&df=" + App.deviceFeatures + "&px=&format=");
        loadData(requestString, new DataLoadCallback() {
            @Override
            public void onLoad(InputStream data, File tmpFile, Date date, boolean updated) throws Exception {
                try {
                    ContentItem res = null;

                    try {
                        res = getParsedObject(requestString, data, date);
                    } catch (Exception ex) {
                    }

                    try {

                        if (res != null) {
                            contentItemReloadedCallback.xmlResourceLoaded(res);
                        } else {
                            res = parseDocument(requestString, data, ContentItem.FACTORY);
                            contentItemReloadedCallback.xmlResourceLoaded(res);
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "error on loading content item id=" + ciId, ex);
                        contentItemReloadedCallback.xmlResourceLoaded(null);
                    }
                } finally {
                    Utils.safeClose(data);
                }
            }

            @Override
            public void inaccessible() {
                contentItemReloadedCallback.xmlResourceLoaded(null);
            }

            @Override
            public void finish() {
            }
        }, false);
    }

    /**
     * Follows the same cache-then-parse pattern as search: a serialized object is preferred, and
     * parse errors propagate to loadData.
     */
    public void getMapItem(String sessionId, String miId, final XmlResourceLoadedCallback<MapItem> mapItemReloadedCallback) throws Exception {
        final String requestString = extendRequest(serviceUrl + "Map/" +
                miId + "?hash=" + sessionId + "&df=" + App.deviceFeatures + "&px=&format=");
        loadData(requestString, new DataLoadCallback() {
            @Override
            public void onLoad(InputStream data, File tmpFile, Date date, boolean updated) throws Exception {
                try {
                    MapItem res = null;

                    try {
                        res = getParsedObject(requestString, data, date);
                    } catch (Exception ex) {
                    }

                    if (res != null) {
                        mapItemReloadedCallback.xmlResourceLoaded(res);
                    } else {
                        res = parseDocument(requestString, data, MapItem.FACTORY);
                        mapItemReloadedCallback.xmlResourceLoaded(res);
                    }
                } finally {
                    Utils.safeClose(data);
                }
            }

            @Override
            public void inaccessible() {
                mapItemReloadedCallback.xmlResourceLoaded(null);
            }

            @Override
            public void finish() {
            }
        }, false);
    }

    /**
     * Sends the rating synchronously on the caller's thread without checking isOffline, and
     * ignores the response. Any IOException starts the offline window instead of propagating.
     */
    public void rate(String sessionId, String contentId, Integer rate) throws Exception {
        String requestString = extendRequest(serviceUrl + "Content/" + contentId + "/AddRating/" + rate + "?hash=" + sessionId);
        try {
            HttpGet get = new HttpGet(requestString);
            get.setHeader("User-Agent", App.userAgent);

            getHttpClient().execute(get, new BasicHttpContext());
        } catch (IOException e) {
            Log.d(TAG, "network unreachable");
            lastOfflineTime = new Date();
            networkUnreachable = true;
        }
    }

    /**
     * Replaces a null cid or gid with an empty string and URL-encodes dfmp. These parameters are
     * added after extendRequest, so they follow any passkey and location parameters. The request
     * runs on its own thread and its result is ignored; an IOException only marks the manager
     * offline.
     */
    public void notifyDfmp(String sessionId, String cid, String gid, String dfmp) {
        if (cid == null) {
            cid = "";
        }
        if (gid == null) {
            gid = "";
        }

        final String requestString = extendRequest(serviceUrl + "Content/AddAction?hash=" + sessionId) +
                "&cid=" + cid + "&gid=" + gid + "&dfmp=" + URLEncoder.encode(dfmp) + "&df=" + App.deviceFeatures + "&px=";

        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    HttpGet get = new HttpGet(requestString);
                    get.setHeader("User-Agent", App.userAgent);

                    getHttpClient().execute(get, new BasicHttpContext());
                } catch (IOException e) {
                    Log.d(TAG, "network unreachable");
                    lastOfflineTime = new Date();
                    networkUnreachable = true;
                }
            }


        };
        t.start();
    }

    /**
     * Each call returns a new client; no client is shared between requests.
     */
    public HttpClient getHttpClient() {
        return new DefaultHttpClient();
    }

    /**
     * Checks the URL, then starts a thread and returns at once. On the thread, a cached copy is
     * delivered first with its file time and updated false. Unless offline, the URL is then
     * fetched at most once per 30 seconds and a newer copy is delivered with updated true. If
     * nothing was delivered, inaccessible is called, and finish is always called last. Every
     * callback runs on the loader thread.
     */
    public void loadData(final String dataUrl, final DataLoadCallback callback, final boolean forceLoad) throws Exception {
        if (dataUrl == null || dataUrl.length() == 0) {
            // An empty or null URL fails on the caller's thread before any thread starts.
            throw new IllegalArgumentException("empty url - programm error");
        }

        Thread t = new Thread() {
            @Override
            public void run() {
                boolean nothingLoaded = true;


                String filePath = dataUrl.startsWith(serviceUrl) ? Utils.convertUrlToFilePath(dataUrl) : dataUrl.replaceAll("[\\?\\&]", "_");

                File dataFile;
                ClosableBufferedInputStream stream = null;
                dataFile = Utils.getResourceFile(context, filePath);
                try {
                    if (dataFile != null && dataFile.exists()) {
                        // The wrapper lets the network step later check whether the callback has
                        // closed this stream.
                        stream = new ClosableBufferedInputStream(openFileForReading(filePath));
                        callback.onLoad(stream, Utils.getResourceFile(context, filePath), new Date(dataFile.lastModified()), false);
                        nothingLoaded = false;
                    } else if (dataUrl.startsWith(serviceUrl)) {
                        //try find file for dataUrl without "?pk"
                        String tmpFilePath = Utils.convertUrlToFilePathWithoutPk(dataUrl);
                        if (!tmpFilePath.equals(filePath)) {
                            filePath = tmpFilePath;
                            dataFile = Utils.getResourceFile(context, filePath);
                            if (dataFile != null && dataFile.exists()) {
                                stream = new ClosableBufferedInputStream(openFileForReading(filePath));
                                callback.onLoad(stream, Utils.getResourceFile(context, filePath), new Date(dataFile.lastModified()), false);
                                nothingLoaded = false;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "unable to use precached file " + dataUrl, e);
                }
                if (!isOffline()) {
                    try {
                        // Pauses half a second after a cached copy was delivered in non-forced
                        // mode, before going to the network.
                        if (!nothingLoaded && !forceLoad) {
                            Thread.sleep(500);
                        }

                        Long lastLoadTime = resourceLastLoadTimes.get(dataUrl);
                        // The time is recorded before the request, so a failed request also blocks
                        // retries. For example, after a fetch at 100000 ms, a call at 120000 ms
                        // fetches nothing and one at 131000 ms fetches again. A skipped fetch with
                        // no cache leaves nothingLoaded true, which leads to inaccessible.
                        if (lastLoadTime == null || System.currentTimeMillis() - lastLoadTime >= 30000) {
                            resourceLastLoadTimes.put(dataUrl, System.currentTimeMillis());
                            Log.i(TAG, "load " + dataUrl);
                            HttpGet get = new HttpGet(dataUrl);
                            get.setHeader("User-Agent", App.userAgent);

                            HttpResponse response = getHttpClient().execute(get, new BasicHttpContext());

                            if (dataFile.exists()) {
                                //compare last modified
                                Header[] headers = response.getHeaders("last-modified");
                                Date lmd = null;
                                if (headers.length > 0) {
                                    String lmds = headers[0].getValue();
                                    // Last-Modified is parsed as an RFC 1123-style date with an
                                    // English locale, so month and day names match HTTP headers
                                    // whatever the device language is. SimpleDateFormat is not
                                    // thread-safe, and each loadData call runs on its own thread,
                                    // so the shared format is used by one thread at a time.
                                    synchronized (LAST_MODIFIED_TIME_FORMAT) {
                                        lmd = LAST_MODIFIED_TIME_FORMAT.parse(lmds);
                                    }
                                }
                                long ft = dataFile.lastModified();
                                // Without a Last-Modified header, the body is compared byte for
                                // byte with the cached file. When they differ, the file is
                                // rewritten from tmpBuf, the buffer passed to Utils.contentEquals.
                                if (lmd == null) {
                                    //compare content
                                    boolean save = false;

                                    ByteArrayBuffer tmpBuf = new ByteArrayBuffer(Utils.BUFFER_SIZE_8K);
                                    InputStream newIs = null, oldIs = null;
                                    try {
                                        newIs = response.getEntity().getContent();

                                        try {
                                            oldIs = openFileForReading(filePath);
                                            save = !Utils.contentEquals(newIs, oldIs, tmpBuf);
                                        } catch (FileNotFoundException e) {
                                            Log.d(TAG, "files comparison exception", e);
                                            save = false;
                                        }
                                    } finally {
                                        Utils.safeClose(newIs);
                                        Utils.safeClose(oldIs);
                                    }

                                    if (save) {
                                        // Unless forceLoad is set, waits in 100 ms steps until the
                                        // callback has closed the cached stream before overwriting
                                        // the file that stream reads.
                                        while (!forceLoad && !stream.isClosed()) {
                                            Log.i(TAG, "waiting");
                                            Thread.sleep(100);
                                        }
                                        Log.i("PERF", "loadData " + dataFile.getAbsolutePath());
                                        FileOutputStream fileOutput = new FileOutputStream(dataFile);
                                        ByteArrayInputStream bais = new ByteArrayInputStream(tmpBuf.toByteArray());
                                        Utils.copy(bais, fileOutput);
                                        bais.close();
                                        fileOutput.close();
                                        // The rewritten file is delivered with the current time
                                        // and updated true.
                                        callback.onLoad(new FileInputStream(dataFile), dataFile, new Date(), true);
                                    }
                                } else {
                                    // Only a server time strictly newer than the file's time
                                    // triggers a download. For example, a header 2000 ms later
                                    // than the file is delivered; an equal or older header
                                    // delivers nothing.
                                    if (lmd.getTime() > ft) {
                                        callback.onLoad(loadAndCacheData(filePath, response), Utils.getResourceFile(context, filePath), new Date(lmd.getTime()), true);
                                    }
                                }
                            } else {
                                // With no cached file, the body is saved and delivered with the
                                // current time.
                                callback.onLoad(loadAndCacheData(filePath, response), Utils.getResourceFile(context, filePath), new Date(), true);
                            }
                            nothingLoaded = false;
                            networkUnreachable = false;
                        }
                    } catch (WebServiceException wse) {
                        wse.printStackTrace();
                        Log.d(TAG, "WebServiceException", wse);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.d(TAG, "network unreachable", ex);
                        lastOfflineTime = new Date();
                        networkUnreachable = true;
                    }
                }
                // Here nothingLoaded is still true only when neither a cached copy nor a network copy
                // was delivered.
                if (nothingLoaded) {
                    callback.inaccessible();
                }
                // finish always runs, after inaccessible when that was called.
                callback.finish();
            }
        };
        t.start();
    }

    /**
     * Synchronized on the manager. Copies the whole response body into the resource file, closes
     * the network stream and returns a new buffered stream over the file, so the callback reads
     * from disk. createNewFile does nothing if the file already exists.
     */
    synchronized InputStream loadAndCacheData(String filePath, HttpResponse response) throws IOException, FileNotFoundException {
        Log.i(TAG, "loadAndCacheData " + filePath);
        InputStream res = new BufferedInputStream(response.getEntity().getContent());
        File f = Utils.getResourceFile(context, filePath);
        f.createNewFile();
        FileOutputStream fileOutput = new FileOutputStream(f);
        Utils.copy(res, fileOutput);
        res.close();
        fileOutput.close();
        return new BufferedInputStream(new FileInputStream(f), Utils.BUFFER_SIZE_8K);
    }

    /**
     * Throws FileNotFoundException when no cached file exists for the path.
     */
    FileInputStream openFileForReading(String filePath) throws FileNotFoundException {
        return new FileInputStream(Utils.getResourceFile(context, filePath));
    }

    /**
     * Appends a "pk" parameter that lists every passkey from PasskeysManager, each URL-encoded and
     * joined by commas, followed by lat and lng when a location is known. The separator is '&' if
     * the URL already has a '?' after its first character, otherwise '?'. For example, "x?hash=h"
     * with passkeys "a b" and "c" becomes "x?hash=h&pk=a+b,c", and lat and lng are then appended
     * with '&'.
     */
    String extendRequest(String request) {
        StringBuilder req = new StringBuilder(request);

        List<Passkey> passkeys = PasskeysManager.getInstance(this.context).getAllPasskeys();
        if(!passkeys.isEmpty()){
            req.append(req.indexOf("?") > 0 ? "&" : "?").append("pk=");
            for(Passkey pk : passkeys){
                req.append(URLEncoder.encode(pk.getKey())).append(",");
            }
            // Removes the trailing comma; the list is not empty here, so at least one comma was
            // written.
            req.setLength(req.length() - 1);
        }

        if (lastKnownLocation != null) {
            req.append(req.indexOf("?") > 0 ? "&lat=" : "?lat=").append(lastKnownLocation.getLatitude());
            req.append("&lng=").append(lastKnownLocation.getLongitude());
        }

        return req.toString();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each new fix replaces the stored one and is used by the next request built with
        // extendRequest; the other listener methods do nothing.
        lastKnownLocation = location;
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    /**
     * Deletes the cached raw file for the URL, always mapping the path with
     * Utils.convertUrlToFilePath, and drops its throttle entry so the next loadData fetches at
     * once. The ".parsed" file stays; getParsedObject uses it only when its time is not before the
     * delivered date.
     */
    public void clearResource(String dataUrl) {
        String filePath = Utils.convertUrlToFilePath(dataUrl);
        File f = Utils.getResourceFile(context, filePath);
        f.delete();

        resourceLastLoadTimes.remove(dataUrl);
    }
}
