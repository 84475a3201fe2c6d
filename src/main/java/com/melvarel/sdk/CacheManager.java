/*
 * Keeps in-memory caches of in-app messages by message id, in-app contents by category, pending
 * events and the last notification, and mirrors each one to a file through StorageManager. The
 * caches are filled either all at once by loadAllCaches or one at a time by the async load
 * methods, which set a loaded flag and then run the caller's callback. The message and event
 * mutators save immediately, while contents are saved only by saveInAppContentCache. In-app
 * messages are stamped when cached and pruned by clearExpiredMessages according to clearMode,
 * which the load paths run only when isClearDue reports more than a day since the last recorded
 * clear. initialize must run first because it sets the context and clearMode.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class CacheManager {

    /**
     * Resolved once in initialize; with None, no in-app messages are cached or pruned.
     */
    SMClearCache clearMode;
    Context context;

    NotificationMessage notificationCache;
    HashMap<String, InternalInAppMessage> inAppMessageCache = new HashMap<>();
    HashMap<String, ArrayList<SMInAppContent>> inAppContentCache = new HashMap<>();
    ArrayList<SMEvent> eventCache = new ArrayList<>();

    /**
     * Callbacks waiting for an in-flight content load; set to null once that load finishes, after
     * which callbacks run at once instead.
     */
    ArrayList<GlobalCallback> pendingContentCallbacks = new ArrayList<>();

    boolean inAppMessagesLoaded = false;
    boolean inAppContentLoaded = false;
    /**
     * True only while the async content load is in flight, so a second request does not start
     * another read.
     */
    boolean inAppContentLoading = false;
    boolean eventsLoaded = false;
    boolean notificationsLoaded = false;
    private StorageManager storageManager;

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private final long CLEAR_INTERVAL = 24 * 60 * 60 * 1000;

    CacheManager() {}

    CacheManager(Context context) {
        initialize(context);
    }

    StorageManager getStorageManager() {
        if (storageManager == null) storageManager = new StorageManager(context);
        return storageManager;
    }

    Date getCurrentDate() {
        return new Date();
    }

    void initialize(Context context) {
        this.context = context;
        this.clearMode = resolveClearMode();
    }

    /**
     * Auto maps to Week when in-app messages are enabled and to Day otherwise; any other setting
     * is used as it is, so the result is never Auto.
     */
    SMClearCache resolveClearMode() {
        return SMManager.clearCacheInterval == SMClearCache.Auto
                ? SMManager.inAppMessagesEnabled ? SMClearCache.Week : SMClearCache.Day
                : SMManager.clearCacheInterval;
    }

    /**
     * Reads every cache synchronously and marks all of them loaded, so the async load methods then
     * skip reading.
     */
    void loadAllCaches() {
        SMLog.i("SM_SDK", "All cache loading...");

        StorageManager storageManager = getStorageManager();

        // A missing or unreadable file yields a new empty collection from readCache.
        inAppMessageCache = readCache(HashMap.class, "SMInAppMessagesCache");
        inAppMessagesLoaded = true;

        inAppContentCache = readCache(HashMap.class, "SMInAppContentCache");
        inAppContentLoaded = true;

        eventCache = readCache(ArrayList.class, "SMEventsCache");
        eventsLoaded = true;

        try {
            notificationCache = (NotificationMessage) storageManager.readFile("SMNotificationsCache");
        } catch(Exception e) {
            notificationCache = null;
            SMLog.e("SM_SDK", context.getString(R.string.sm_error_reading_cache), e);
        }
        notificationsLoaded = true;

        SMLog.i("SM_SDK", "All cache loaded");

        // Runs after the message cache is in memory, since pruning walks that map.
        if (isClearDue()) clearExpiredMessages();
    }

    <T> void loadCacheAsync(final Class<T> clazz, String fileName, final GlobalCallback callback) {
        try {
            getStorageManager().readFileAsync(fileName, new GlobalCallback() {
                @Override
                public void onAfterProcess(Object data) {
                    if (data == null) {
                        try {
                            // A read that returned nothing is replaced by a new empty instance; if
                            // that instantiation fails, the error is logged and the callback is
                            // not called.
                            data = clazz.newInstance();
                            callback.onAfterProcess(data);
                        } catch (Exception e) {
                            SMLog.e("SM_SDK", context.getString(R.string.sm_error_instantiating_cache_object), e);
                        }
                    } else {
                        callback.onAfterProcess(data);
                    }
                }
            });
        } catch(Exception e) {
            SMLog.e("SM_SDK", context.getString(R.string.sm_error_reading_cache), e);
        }
    }

    <T> T readCache(Class<T> clazz, String fileName) {
        Object cache = null;
        try {
            cache = getStorageManager().readFile(fileName);
        } catch(Exception e) {
            SMLog.e("SM_SDK", context.getString(R.string.sm_error_reading_cache), e);
        }

        if (cache == null) {
            try {
                // If instantiation also fails, the method returns null.
                cache = clazz.newInstance();
            } catch (Exception e) {
                SMLog.e("SM_SDK", context.getString(R.string.sm_error_instantiating_cache_object), e);
            }
        }

        return (T) cache;
    }

    void loadNotificationCache() {
        // Does nothing when already loaded; the cache and the flag are set only in the read
        // callback.
        if (!notificationsLoaded) {
            SMLog.i("SM_SDK", "Loading notification cache...");
            storageManager.readFileAsync("SMNotificationsCache", new GlobalCallback() {
                @Override
                public void onAfterProcess(Object notification) {
                    notificationCache = (NotificationMessage) notification;
                    notificationsLoaded = true;
                    SMLog.i("SM_SDK", "Notification cache loaded");
                }
            });
        }
    }

    boolean isClearDue() {
        String previousClearStr = getStorageManager().getPreference("SMLastClearTime");
        // Due when no clear was ever recorded or more than a day has passed. Example: last clear
        // at 1,000,000 and now 90,000,000 gives 89,000,000 > 86,400,000, so a clear is due.
        return TextUtils.isEmpty(previousClearStr)
                || (getCurrentDate().getTime() - Long.parseLong(previousClearStr)) > CLEAR_INTERVAL;
    }

    void loadInAppMessageCache(final GlobalCallback callback) {
        if (!inAppMessagesLoaded) {
            SMLog.i("SM_SDK", "Loading In-App message cache...");
            loadCacheAsync(HashMap.class, "SMInAppMessagesCache", new GlobalCallback() {
                @Override
                public void onAfterProcess(Object messageData) {
                    inAppMessageCache = (HashMap<String, InternalInAppMessage>) messageData;
                    inAppMessagesLoaded = true;
                    SMLog.i("SM_SDK", "In-App message cache loaded");

                    // Pruning waits for the loaded map so that expired entries read from the file
                    // are removed.
                    if (isClearDue()) clearExpiredMessages();

                    if (callback != null) callback.onAfterProcess(null);
                }
            });
        } else if (callback != null) {
            // When already loaded, the callback runs synchronously with null, just as on the async
            // path.
            callback.onAfterProcess(null);
        }
    }

    void clearExpiredMessages() {
        long currentTime = getCurrentDate().getTime();
        // A mode not matched below leaves offset at 0, so every message stamped before now is
        // removed.
        long offset = 0;

        if (clearMode != SMClearCache.None) {
            switch (clearMode) {
                case Day: offset = 24L * 60 * 60 * 1000;
                    break;
                case Week: offset = 7L * 24 * 60 * 60 * 1000;
                    break;
                case Month: offset = 30L * 24 * 60 * 60 * 1000;
                    break;
                case Quarter: offset = 90L * 24 * 60 * 60 * 1000;
                    break;
            }

            // Example: Week with now at 1,000,000,000 gives 1,000,000,000 - 604,800,000 =
            // 395,200,000, so a message stamped 300,000,000 is removed.
            long referenceDate = currentTime - offset;

            boolean messagesDeleted = false;
            Iterator<Map.Entry<String, InternalInAppMessage>> entries = inAppMessageCache.entrySet().iterator();

            while (entries.hasNext()) {
                if (entries.next().getValue().timestamp < referenceDate) {
                    entries.remove();
                    messagesDeleted = true;
                }
            }

            StorageManager storageManager = getStorageManager();

            // The file is rewritten only if something was removed, but the clear time is recorded
            // either way, which resets the one-day gate in isClearDue.
            if (messagesDeleted) saveInAppMessageCache();

            storageManager.putPreference("SMLastClearTime", String.valueOf(currentTime));
        }
    }

    void addInAppMessage(InternalInAppMessage message) {
        if (clearMode != SMClearCache.None) {
            // The timestamp is the time of caching, which expiry compares against; a message with
            // an existing id replaces the old entry.
            message.timestamp = getCurrentDate().getTime();
            inAppMessageCache.put(message.messageId, message);
            saveInAppMessageCache();
        }
    }

    void addInAppMessages(ArrayList<InternalInAppMessage> messages) {
        if (clearMode != SMClearCache.None) {
            // One time is used for the whole batch, with a single file write after the loop.
            long currentTime = getCurrentDate().getTime();

            for (InternalInAppMessage message : messages) {
                message.timestamp = currentTime;
                inAppMessageCache.put(message.messageId, message);
            }
            saveInAppMessageCache();
        }
    }

    InternalInAppMessage getInAppMessage(String messageId) {
        return inAppMessageCache.get(messageId);
    }

    void saveInAppMessageCache() {
        try {
            // A copy is written, so the object handed to writeFile is separate from the live map.
            getStorageManager().writeFile("SMInAppMessagesCache", new HashMap<>(inAppMessageCache));
        } catch (Exception e) {
            SMLog.e("SM_SDK", context.getString(R.string.sm_error_writing_cache), e);
        }
    }

    void loadInAppContentCache(final GlobalCallback callback) {
        // Three cases: start the load on the first call, queue the callback while a load is in
        // flight, or run it at once when already loaded.
        if (!inAppContentLoaded && !inAppContentLoading) {
            inAppContentLoading = true;

            if (callback != null) pendingContentCallbacks.add(callback);

            SMLog.i("SM_SDK", "Loading In-App content cache...");
            loadCacheAsync(HashMap.class, "SMInAppContentCache", new GlobalCallback() {
                @Override
                public void onAfterProcess(Object contentData) {

                    // The file data is used only if nothing was added in the meantime; contents
                    // added through addInAppContents before the read finished are kept instead.
                    if (inAppContentCache.isEmpty()) {
                        inAppContentCache = (HashMap<String, ArrayList<SMInAppContent>>) contentData;
                    }

                    inAppContentLoading = false;
                    inAppContentLoaded = true;

                    SMLog.i("SM_SDK", "In-App content cache loaded");

                    for (GlobalCallback pendingCallback : pendingContentCallbacks) {
                        try {
                            pendingCallback.onAfterProcess(null);
                        } catch(Exception e) {
                            SMLog.e("SM_SDK", "Error while executing callback", e);
                        }
                    }

                    pendingContentCallbacks = null;
                }
            });
        } else if (!inAppContentLoaded && callback != null) {
            pendingContentCallbacks.add(callback);
        } else if (inAppContentLoaded && callback != null) {
            callback.onAfterProcess(null);
        }
    }

    void addInAppContents(ArrayList<SMInAppContent> contents) {
        if (contents != null) {
            for (SMInAppContent content : contents) {
                // Contents are grouped by category, and a new category gets its own list; nothing
                // is written to file here.
                if (!inAppContentCache.containsKey(content.category)) {
                    inAppContentCache.put(content.category, new ArrayList<SMInAppContent>());
                }
                inAppContentCache.get(content.category).add(content);
            }

            // Every category is re-sorted on each call, newest creationDate first. Example: dates
            // 5, 9 and 7 end up as 9, 7, 5.
            for (Map.Entry<String, ArrayList<SMInAppContent>> entry : inAppContentCache.entrySet()) {
                Collections.sort(entry.getValue(), new Comparator<SMInAppContent>() {
                    @Override
                    public int compare(SMInAppContent content1, SMInAppContent content2) {
                        return content1.creationDate > content2.creationDate ? -1 : content1.creationDate == content2.creationDate ? 0 : 1;
                    }
                });
            }
        }
    }

    ArrayList<SMInAppContent> getInAppContents(String category) {
        // Returns the live cached list, so changes made by the caller affect the cache; an unknown
        // category gets a new empty list that is not stored.
        return inAppContentCache.containsKey(category) ? inAppContentCache.get(category) : new ArrayList<SMInAppContent>();
    }

    HashMap<String, Bitmap> getInAppContentBitmaps() {
        HashMap<String, Bitmap> bitmaps = new HashMap<>();

        Iterator<Map.Entry<String, ArrayList<SMInAppContent>>> entries = inAppContentCache.entrySet().iterator();

        while (entries.hasNext()) {
            for (SMInAppContent content : entries.next().getValue()) {
                // Keyed by messageId, so when the same id appears in two categories the image met
                // last is kept; contents without an image are skipped.
                if (content.image != null) bitmaps.put(content.messageId, content.image);
            }
        }

        return bitmaps;
    }

    void resetInAppContentCache() {
        // Clears memory only; the file keeps its data until saveInAppContentCache runs.
        inAppContentCache = new HashMap<>();
    }

    void saveInAppContentCache() {
        try {
            getStorageManager().writeFile("SMInAppContentCache", new HashMap<>(inAppContentCache));
        } catch (Exception e) {
            SMLog.e("SM_SDK", context.getString(R.string.sm_error_writing_cache), e);
        }
    }

    void loadEventCache(final GlobalCallback callback) {
        if (!eventsLoaded) {
            SMLog.i("SM_SDK", "Loading event cache...");
            loadCacheAsync(ArrayList.class, "SMEventsCache", new GlobalCallback() {
                @Override
                public void onAfterProcess(Object eventData) {

                    // Events added before the file was read are appended after the stored ones, so
                    // events from the file come first.
                    if (eventCache.isEmpty()) {
                        eventCache = (ArrayList<SMEvent>) eventData;
                    } else {
                        ArrayList<SMEvent> previousCache = eventCache;
                        eventCache = (ArrayList<SMEvent>) eventData;
                        eventCache.addAll(previousCache);
                    }

                    eventsLoaded = true;
                    SMLog.i("SM_SDK", "Event cache loaded");
                    if (callback != null) callback.onAfterProcess(null);
                }
            });
        } else if (callback != null) {
            callback.onAfterProcess(null);
        }
    }

    void addEvent(SMEvent event) {
        eventCache.add(event);
        saveEventCache();
    }

    ArrayList<SMEvent> getEvents() {
        // The live list is returned, not a copy.
        return eventCache;
    }

    void removeEvent(SMEvent event) {
        // Removes the first equal event and rewrites the file.
        eventCache.remove(event);
        saveEventCache();
    }

    void clearEvents() {
        eventCache = new ArrayList<>();
        saveEventCache();
    }

    void saveEventCache() {
        try {
            getStorageManager().writeFile("SMEventsCache", new ArrayList<>(eventCache));
        } catch (Exception e) {
            SMLog.e("SM_SDK", context.getString(R.string.sm_error_writing_cache), e);
        }
    }

    void saveNotificationCache(NotificationMessage notification) {
        // Memory is updated first, so a failed write still leaves the new notification in memory.
        this.notificationCache = notification;
        try {
            getStorageManager().writeFile("SMNotificationsCache", this.notificationCache);
        } catch (Exception e) {
            SMLog.e("SM_SDK", context.getString(R.string.sm_error_writing_cache), e);
        }
    }

    NotificationMessage getNotificationCache() {
        return notificationCache;
    }
}
