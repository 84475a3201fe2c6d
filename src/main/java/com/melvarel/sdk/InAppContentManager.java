package com.melvarel.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Manages the in-app contents
 */
class InAppContentManager extends InAppManager {
    /**
     * Default constructor
     */
    public InAppContentManager() {
        super("SMInAppContent");
    }

    DownloadAsyncTask createDownloadTask(AfterDownload afterDownload) {
        return new DownloadAsyncTask(afterDownload);
    }

    /**
     * Fetch the in-app contents from server and store them in the cache
     *
     * @param context context of the application
     */
    void fetchContents(final Context context) {
        // The fetch decision waits for the content cache to load. The timestamp is captured before
        // the request, so the next interval is measured from when this request started, not from
        // when it answered.
        getManager().getCacheManager().loadInAppContentCache(new GlobalCallback() {
            @Override
            public void onAfterProcess(Object arg) {
                long lastFetch = getFetchTimeIfDue(context, SMManager.inAppContentRefreshType);
                final long timestampOfFetch = getCurrentDate().getTime();

                // Any value other than noFetchTime, including initialFetchTime, triggers a full
                // fetch. Contents have no incremental request, unlike messages.
                if (lastFetch != noFetchTime) {
                    SMCallback callback = new SMCallback() {
                        @Override
                        public void onSuccess(String message) {
                            SMLog.i("SM_SDK", context.getString(R.string.sm_content_retrieved_from_server));
                            storeContents(context, message, timestampOfFetch);
                        }

                        @Override
                        public void onError(int code, Exception e) {
                            SMLog.d("SM_SDK", context.getString(R.string.sm_error_getting_content_from_server));
                        }
                    };
                    getWebServiceManager(context).getContent(callback);
                } else {
                    SMLog.d("SM_SDK", "In-App contents: no fetch needed");
                }
            }
        });
    }

    /**
     * Load the in-app contents from the cache
     * A call-back will be used once the loading is finish.
     *
     * @param category  category whose contents should be loaded
     * @param type      type of contents to be loaded
     * @param limit     limit of contents to load
     * @param callback  call-back to executed once the loading is done.
     */
    void loadContents(final String category, final SMContentType type, final int limit, final GlobalCallback callback) {
        getManager().getCacheManager().loadInAppContentCache(new GlobalCallback() {
            @Override
            public void onAfterProcess(Object arg) {
                ArrayList<SMInAppContent> contents = getManager().getCacheManager().getInAppContents(category);
                contents = filterContents(contents, type, limit);

                if (callback != null) {
                    callback.onAfterProcess(contents);
                }
            }
        });
    }

    /**
     * Return the in-app contents which are in the cache.
     *
     * @param category  category whose contents should be returned
     * @param type      type of in-app contents to return
     * @param limit     limit of in-app content to return
     * @return Collection containing the fetched contents
     */
    ArrayList<SMInAppContent> getContents(String category, SMContentType type, int limit) {
        ArrayList<SMInAppContent> contents = getManager().getCacheManager().getInAppContents(category);
        contents = filterContents(contents, type, limit);

        return contents;
    }

    /**
     * Return all those contents which are if type `type` and which haven't expired yet
     *
     * @param contents    All available contents
     * @param contentType Type of the contents to return
     * @param limit       limit of in-app contents to return. Fetch all contents if the parameter is -1
     * @return All the contents matching the type desired
     */
    ArrayList<SMInAppContent> filterContents(ArrayList<SMInAppContent> contents, SMContentType contentType, int limit) {
        // Keeps cache order. limit -1 means no limit, 0 or any other negative value returns an
        // empty list. For example, limit 2 with three matches returns the first two.
        ArrayList<SMInAppContent> filtered = new ArrayList<>();
        final long now = getCurrentDate().getTime();
        int contentsCount = 0;
        int totalCount = contents.size();

        for (int i = 0; (limit == -1 || contentsCount < limit) && i < totalCount; i++) {
            SMInAppContent currentContent = contents.get(i);

            // Evaluate all conditions to add the in-app content to the result
            boolean isCorrectType = currentContent.type.equals(contentType);
            // An expirationDate of 0 means the content never expires. Otherwise it must be
            // strictly later than now.
            boolean isNotExpired = currentContent.expirationDate == 0 ||
                    currentContent.expirationDate > now;
            // UntilReplaced contents are always shown. Other contents stay visible after being
            // seen only while firstSeenInCurrentSession remains set.
            boolean canBeSeen =
                    currentContent.displayMode == SMInAppContent.DisplayMode.UntilReplaced ||
                            !currentContent.seen ||
                            currentContent.firstSeenInCurrentSession;

            if (isCorrectType && isNotExpired && canBeSeen) {
                filtered.add(contents.get(i));
                contentsCount++;
            }
        }

        return filtered;
    }

    /**
     * Mark the content as "seen"
     *
     * @param content content displayed
     */
    void markAsDisplayed(SMInAppContent content) {
        // Only the first marking saves the cache. Later calls for the same content do nothing.
        if (!content.seen) {
            content.seen = true;
            content.firstSeenInCurrentSession = true;

            // Save in-app content as "seen"
            CacheManager cacheManager = getManager().getCacheManager();
            cacheManager.saveInAppContentCache();
        }
    }

    /**
     * Convert the response of the webservice call keeping the in-app content into an InAppContent object for each id returned by the platform.
     */
    void storeContents(Context context, String strBody, long timestampOfFetch) {
        // The fetch time is saved only for an empty body or once parsing succeeds, so an
        // unparsable body does not postpone the next fetch.
        if (!TextUtils.isEmpty(strBody)) {
            ArrayList<SMInAppContent> contents = new ArrayList<>();
            SMInAppContent inAppContent;
            CacheManager cacheManager = getManager().getCacheManager();

            HashMap<String, Integer> categoryCounts = new HashMap<>();
            // The bitmaps are taken before the reset, so images already downloaded for the same
            // ids are reused instead of downloaded again.
            HashMap<String, Bitmap> imageCache = cacheManager.getInAppContentBitmaps();

            // The cache is emptied only after parsing. If parsing throws partway, the previous
            // contents are kept and no broadcast is sent.
            try {
                JSONArray jsonArray = new JSONArray(strBody);
                int count = jsonArray.length();

                for (int i = 0; i < count; i++) {
                    inAppContent = new SMInAppContent(jsonArray.get(i).toString());
                    contents.add(inAppContent);

                    // Count the in-app contents per category
                    if (!categoryCounts.containsKey(inAppContent.category)) {
                        categoryCounts.put(inAppContent.category, 1);
                    } else {
                        // Counts are per category. For example, categories A, B, A give {A=2,
                        // B=1}, which is what the broadcast carries.
                        categoryCounts.put(inAppContent.category, categoryCounts.get(inAppContent.category) + 1);
                    }

                    // Download the image (only if the content is of type image and its download flag is set)
                    if (inAppContent.type.equals(SMContentType.Image) && inAppContent.download) {

                        // Do not download the image again if its already in the cache
                        if (imageCache.containsKey(inAppContent.messageId)) {
                            inAppContent.image = imageCache.get(inAppContent.messageId);
                        } else {
                            // The download is asynchronous. The bitmap is attached and the cache
                            // saved later, usually after the contents are stored and the broadcast
                            // is sent.
                            downloadImage(inAppContent);
                        }
                    }
                }

                imageCache.clear();
                cacheManager.resetInAppContentCache();

                // Save contents in cache
                cacheManager.addInAppContents(contents);
                cacheManager.saveInAppContentCache();
                saveLastFetch(context, timestampOfFetch);

                // Send the info in a broadcast
                sendBroadcast(context, "SMReceivedInAppContent", "SMDataInAppContents", categoryCounts);
            } catch (Exception e) {
                SMLog.e("SM_SDK", context.getString(R.string.sm_error_parsing_content), e);
            }
        } else {
            saveLastFetch(context, timestampOfFetch);
        }
    }

    /**
     * Download in background the image for the provided content
     *
     * @param content content for which the image must be downloaded
     */
    void downloadImage(final SMInAppContent content) {
        final DownloadAsyncTask asyncTask = createDownloadTask(new AfterDownload() {
            @Override
            public void onAfterDownload(Bitmap bitmap) {
                if (bitmap != null) {
                    content.image = bitmap;

                    CacheManager cacheManager = getManager().getCacheManager();
                    cacheManager.saveInAppContentCache();
                }
            }
        });

        // For image contents the body holds the image URL passed to the download task.
        asyncTask.execute(content.content.toString());
    }
}
