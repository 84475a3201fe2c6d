/*
 * Holds the signed-in user's profile and subscription state in one process-wide instance. It fills
 * that state from server JSON or from a JSON file in the app's private user directory, and writes
 * it back to that file. Subscription checks combine the status string with the read-access end
 * date compared against the current time. logout deletes the user directory, clears the reading
 * session and drops the instance so the next getInstance builds an empty one. The class also
 * supplies book sort comparators, free-space queries on the user directory, and the per-book
 * progress payload used for syncing.
 */
package com.beldaza.reader.core.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.StatFs;
import android.util.Log;

import com.beldaza.reader.core.storage.GlobalDataStore;
import com.beldaza.reader.core.api.BookSyncClient;
import com.beldaza.reader.core.api.BookSyncClient.SyncTask;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.IOUtil;
import com.beldaza.reader.core.util.JsonUtils;

import java.io.File;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores user data (login and subscription data) that may be persisted to the app directory
 * between sessions.
 * This class is a singleton.
 */
public class User {

    /**
     * Each comparator returns 0 for books that are equal by equals, and otherwise compares one
     * key, so unequal books with the same key also compare as 0. They implement raw Comparator and
     * cast both arguments to Book, so a non-Book argument throws ClassCastException.
     */
    public static Comparator<Book> LAST_USE_ASC = new Comparator() {
        public int compare(Object arg1, Object arg2) {
            return compareBooks((Book) arg1, (Book) arg2);
        }

        public int compareBooks(Book book1, Book book2) {
            return book1.equals(book2) ? 0 : book1.getLastUseDate().compareTo(book2.getLastUseDate());
        }
    };
    /**
     * Descends by negating the ascending result; RIGHT_TO_USE_DESC does the same, while the other
     * descending comparators swap the arguments instead.
     */
    public static Comparator<Book> LAST_USE_DESC = new Comparator() {
        public int compare(Object arg1, Object arg2) {
            return compareBooks((Book) arg1, (Book) arg2);
        }

        public int compareBooks(Book book1, Book book2) {
            return book1.equals(book2) ? 0 : -book1.getLastUseDate().compareTo(book2.getLastUseDate());
        }
    };
    public static Comparator<Book> TITLE_ASC = new Comparator() {
        public int compare(Object arg1, Object arg2) {
            return compareBooks((Book) arg1, (Book) arg2);
        }

        public int compareBooks(Book book1, Book book2) {
            // Titles are lower-cased in the default locale before comparing, so case is ignored; a
            // null title throws NullPointerException.
            return book1.equals(book2) ? 0 : book1.getTitle().toLowerCase(Locale.getDefault())
                    .compareTo(book2.getTitle().toLowerCase(Locale.getDefault()));
        }
    };
    public static Comparator<Book> TITLE_DESC = new Comparator() {
        public int compare(Object arg1, Object arg2) {
            return compareBooks((Book) arg1, (Book) arg2);
        }

        public int compareBooks(Book book1, Book book2) {
            return book1.equals(book2) ? 0 : book2.getTitle().toLowerCase(Locale.getDefault())
                    .compareTo(book1.getTitle().toLowerCase(Locale.getDefault()));
        }
    };
    public static Comparator<Book> AUTHOR_ASC = new Comparator() {
        public int compare(Object arg1, Object arg2) {
            return compareBooks((Book) arg1, (Book) arg2);
        }

        public int compareBooks(Book book1, Book book2) {
            return book1.equals(book2) ? 0 : book1.getAuthor().toLowerCase(Locale.getDefault())
                    .compareTo(book2.getAuthor().toLowerCase(Locale.getDefault()));
        }
    };
    public static Comparator<Book> AUTHOR_DESC = new Comparator() {
        public int compare(Object arg1, Object arg2) {
            return compareBooks((Book) arg1, (Book) arg2);
        }

        public int compareBooks(Book book1, Book book2) {
            return book1.equals(book2) ? 0 : book2.getAuthor().toLowerCase(Locale.getDefault())
                    .compareTo(book1.getAuthor().toLowerCase(Locale.getDefault()));
        }
    };
    public static Comparator<Book> STORE_PRICE_ASC = new Comparator() {
        public int compare(Object arg1, Object arg2) {
            return compareBooks((Book) arg1, (Book) arg2);
        }

        public int compareBooks(Book book1, Book book2) {
            // Double.compare orders prices numerically and places NaN after every other value.
            return book1.equals(book2) ? 0 : Double.compare(book1.getStorePriceValue(), book2.getStorePriceValue());
        }
    };
    public static Comparator<Book> STORE_PRICE_DESC = new Comparator() {
        public int compare(Object arg1, Object arg2) {
            return compareBooks((Book) arg1, (Book) arg2);
        }

        public int compareBooks(Book book1, Book book2) {
            return book1.equals(book2) ? 0 : Double.compare(book2.getStorePriceValue(), book1.getStorePriceValue());
        }
    };
    public static Comparator<Book> READING_PERCENT_ASC = new Comparator() {
        public int compare(Object arg1, Object arg2) {
            return compareBooks((Book) arg1, (Book) arg2);
        }

        public int compareBooks(Book book1, Book book2) {
            return book1.equals(book2) ? 0 : Double.compare(book1.getReadingPercent(), book2.getReadingPercent());
        }
    };
    public static Comparator<Book> READING_PERCENT_DESC = new Comparator() {
        public int compare(Object arg1, Object arg2) {
            return compareBooks((Book) arg1, (Book) arg2);
        }

        public int compareBooks(Book book1, Book book2) {
            return book1.equals(book2) ? 0 : Double.compare(book2.getReadingPercent(), book1.getReadingPercent());
        }
    };
    public static Comparator<Book> PUBLISH_DATE_ASC = new Comparator() {
        public int compare(Object arg1, Object arg2) {
            return compareBooks((Book) arg1, (Book) arg2);
        }

        public int compareBooks(Book book1, Book book2) {
            return book1.equals(book2) ? 0 : book1.getPublishDate().compareTo(book2.getPublishDate());
        }
    };
    public static Comparator<Book> PUBLISH_DATE_DESC = new Comparator() {
        public int compare(Object arg1, Object arg2) {
            return compareBooks((Book) arg1, (Book) arg2);
        }

        public int compareBooks(Book book1, Book book2) {
            return book1.equals(book2) ? 0 : book2.getPublishDate().compareTo(book1.getPublishDate());
        }
    };
    public static Comparator<Book> RIGHT_TO_USE_ASC = new Comparator() {
        public int compare(Object arg1, Object arg2) {
            return compareBooks((Book) arg1, (Book) arg2);
        }

        public int compareBooks(Book book1, Book book2) {
            return book1.equals(book2) ? 0 : book1.getRightToUseStart().compareTo(book2.getRightToUseStart());
        }
    };
    public static Comparator<Book> RIGHT_TO_USE_DESC = new Comparator() {
        public int compare(Object arg1, Object arg2) {
            return compareBooks((Book) arg1, (Book) arg2);
        }

        public int compareBooks(Book book1, Book book2) {
            return book1.equals(book2) ? 0 : -book1.getRightToUseStart().compareTo(book2.getRightToUseStart());
        }
    };
    /**
     * Created lazily by getInstance and set back to null by logout.
     */
    private static User instance;
    protected String id;
    protected String email;
    protected String name;
    protected String surname;
    protected Date lastSyncDate;
    /**
     * A fresh ReadingSettings without a context; its preference getters need setContext first.
     */
    protected ReadingSettings settings = new ReadingSettings();
    private String language = "system_default";
    private int maxSubscriptionBooks;
    private boolean pendingPayments;
    private File userFile;
    private boolean hasCard = true;
    private boolean expiring = false;
    private String subscriptionStatus = "unsubscribed";
    private boolean cancelled = true;
    private Date subscriptionEndDate = null;
    private Date canReadEndDate = null;
    private boolean isGift;
    private boolean isCoupon;
    private boolean fromTrial;
    /**
     * Stays -1 until a parsed subscription plan carries externalPayments, then becomes 1 for true
     * and 0 for false; writeToDisk does not store it.
     */
    private int externalPayments = -1;

    private User() {
    }

    public ReadingSettings getSettings() {
        return settings;
    }

    /**
     * Returns the same instance until logout clears the static reference.
     */
    public static User getInstance() {
        if (instance == null) {
            instance = new User();
        }
        return instance;
    }

    /**
     * A JSONException is logged and swallowed; parseUser assigns fields as it goes, so a failure
     * midway leaves the earlier fields updated and the rest unchanged.
     */
    public void updateFromJson(JSONObject json) {
        try {
            parseUser(json);
        } catch (JSONException e) {
            Log.e("User:setUserfromJson", "Error parsing user info");
        }
    }

    /**
     * user, subscription and latestOperation are required, and getBoolean or getInt throw when a
     * key is missing. paymentData, its adyen entry and subscriptionPlan are optional, so absent
     * card data leaves hasCard and expiring unchanged.
     */
    private void parseUser(JSONObject userJson) throws JSONException {
        JSONObject user = userJson.getJSONObject("user");
        this.id = JsonUtils.getString(user, "id");
        this.email = JsonUtils.getString(user, "email");
        this.name = JsonUtils.getString(user, "name");
        this.surname = JsonUtils.getString(user, "surname");
        if (user.has("paymentData")) {
            JSONObject paymentData = user.getJSONObject("paymentData");
            if (paymentData.has("adyen")) {
                JSONObject adyen = paymentData.getJSONObject("adyen");
                this.hasCard = adyen.getBoolean("card");
                this.expiring = adyen.getBoolean("expiring");
            }
        }
        JSONObject subscription = user.getJSONObject("subscription");
        // The sync time is the local current time, set only once the subscription object has been
        // found.
        this.lastSyncDate = new Date();
        this.subscriptionStatus = JsonUtils.getString(subscription, "status");
        this.cancelled = subscription.getBoolean("cancelled");
        this.pendingPayments = subscription.getBoolean("pendingPayments");
        // The server keys end in Timestamp; writeToDisk and loadFromFile use the shorter
        // local-file keys instead.
        this.subscriptionEndDate = JsonUtils.getDate(subscription, "subscriptionEndDateTimestamp");
        this.canReadEndDate = JsonUtils.getDate(subscription, "canReadSubscriptionBooksEndDateTimestamp");
        this.maxSubscriptionBooks = subscription.getInt("maxSubscriptionBooks");
        JSONObject latestOperation = subscription.getJSONObject("latestOperation");
        this.isGift = latestOperation.getBoolean("isGift");
        this.isCoupon = latestOperation.getBoolean("isCoupon");
        this.fromTrial = latestOperation.getBoolean("fromTrial");
        if (subscription.has("subscriptionPlan")) {
            JSONObject subscriptionPlan = subscription.getJSONObject("subscriptionPlan");
            if (subscriptionPlan.has("externalPayments")) {
                if (subscriptionPlan.getBoolean("externalPayments")) {
                    this.externalPayments = 1;
                } else {
                    this.externalPayments = 0;
                }
            }
        }
    }

    /**
     * Needs both an email and a sync date, so setUserInfo with a null date leaves the user logged
     * out.
     */
    public boolean isLoggedIn() {
        return this.email != null && this.lastSyncDate != null;
    }

    public void setUserInfo(String id, String email, String name, String surname, Date syncDate) {
        this.id = id;
        this.email = email;
        this.name = name;
        this.surname = surname;
        this.lastSyncDate = syncDate;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    public Date getLastSyncDate() {
        return lastSyncDate;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean hasFreeSpace(Context context, double fileSize) {
        return getAvailableBytes(context) >= fileSize;
    }

    public String formatSize(int sizeUnit, Context context) {
        return this.sizeInUnits(sizeUnit, context) + " " + Book.SIZE_UNITS[sizeUnit];
    }

    /**
     * Returns -1 for units outside 0 to 2; otherwise it divides by 1024 to the unit's power and
     * rounds to two decimals. Example: 1,500,000 bytes in unit 1 is 1464.84375, which times 100
     * rounds to 146484, giving 1464.84.
     */
    public double sizeInUnits(int sizeUnit, Context context) {
        if (sizeUnit < 0 || sizeUnit > 2) return -1;
        double availableBytes = getAvailableBytes(context);
        return (double) Math.round(availableBytes / Math.pow(1024, sizeUnit) * 100) / 100;
    }

    public double getAvailableBytes(Context context) {
        File dir = getUserDir(context);
        StatFs stat = new StatFs(dir.getPath());
        // Held as a double so the multiplication by block size is done in floating point rather
        // than int arithmetic, which could overflow on large volumes.
        double bytesAvailable = stat.getAvailableBlocks();
        return bytesAvailable * stat.getBlockSize();
    }

    /**
     * Deletes the on-disk user data first, clears and resets the reader session, saves the global
     * settings, then drops the singleton; a caller still holding this object keeps its old field
     * values.
     */
    public void logout(Context context) {
        deleteUserDir(context);
        ReaderSettings.getInstance().getSession().clear();
        ReaderSettings.getInstance().resetSession();
        GlobalDataStore.saveSettings(context.getSharedPreferences("global_data", Context.MODE_PRIVATE), false, context);
        instance = null;
    }

    public void deleteUserDir(Context context) {
        IOUtil.deleteRecursively(getUserDir(context));
    }

    /**
     * Whether free space is checked before a download.
     */
    public boolean isDiskCheckEnabled() {
        return true;
    }

    public boolean isSubscribed() {
        return getSubscriptionStatus().equals("subscribed");
    }

    public String getSubscriptionStatus() {
        return subscriptionStatus;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public Date getSubscriptionEndDate() {
        return subscriptionEndDate;
    }

    public Date getCanReadEndDate() {
        return canReadEndDate;
    }

    //Plan/payment states
    public boolean hasActiveSubscription() {
        // Only these three status strings count; a null status returns false here because the
        // constants call equals.
        return "subscribed".equals(subscriptionStatus) || "courtesy".equals(subscriptionStatus) || "trial".equals(subscriptionStatus);
    }

    public boolean hasAccess() {
        return hasActiveSubscription() || "trial".equals(subscriptionStatus);
    }

    /**
     * Short-circuits on the status first, so the end-date check runs only for active statuses.
     */
    public boolean isActiveSubscriber() {
        return hasActiveSubscription() && !isReadAccessExpired();
    }

    public boolean isPayingAccess() {
        return hasAccess() && !isReadAccessExpired();
    }

    public boolean hasPendingPayments() {
        return pendingPayments;
    }

    /**
     * Compares canReadEndDate with the current time; a null end date makes Date.before throw
     * NullPointerException, so this must run only after an end date has been set.
     */
    private boolean isReadAccessExpired() {
        return isReadAccessExpiredAt(new Date());
    }

    private boolean isReadAccessExpiredAt(Date referenceDate) {
        return isBefore(getCanReadEndDate(), referenceDate);
    }

    public boolean hasCard() {
        return hasCard;
    }

    public boolean isExpiring() {
        return expiring;
    }

    public boolean isGift() {
        return isGift;
    }

    public boolean isCoupon() {
        return isCoupon;
    }

    public boolean isFromTrial() {
        return fromTrial;
    }

    public int getExternalPayments() {
        return this.externalPayments;
    }

    private static boolean isBefore(Date d1, Date d2) {
        return d1.before(d2);
    }

    /**
     * Unlike isActiveSubscriber, only the subscribed status qualifies here.
     */
    public boolean isSubscribedAndActive() {
        return getSubscriptionStatus().equals("subscribed") && !isReadAccessExpired();
    }

    /**
     * Context.getDir returns the app-private directory for this name, creating it if needed.
     */
    public File getUserDir(Context context) {
        return context.getDir("user", Context.MODE_PRIVATE);
    }

    /**
     * Saves user data and the session state to disk.
     *
     * @param context Android context
     */
    public void persist(Context context) {
        // Writes the user file before the session's books and book states.
        writeToDisk(context);
        ReaderSettings.getInstance().getSession().saveBooks(context);
        ReaderSettings.getInstance().getSession().persistBookStates(context);
    }

    /**
     * lastSyncDate must be set because its time is written unconditionally. End dates, the book
     * limit and fromTrial are written only when subscriptionEndDate exists, and canReadEndDate
     * must then exist too. A JSONException is rethrown as AppException.
     */
    public void writeToDisk(Context context) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", this.id);
            json.put("email", this.email);
            json.put("name", this.name);
            json.put("surname", this.surname);
            json.put("lastSyncServerTimestamp", this.lastSyncDate.getTime());
            JSONObject subscription = new JSONObject();
            subscription.put("status", subscriptionStatus);
            subscription.put("cancelled", cancelled);
            subscription.put("pendingPayments", pendingPayments);
            if (this.subscriptionEndDate != null) {
                subscription.put("subscriptionEndDate", subscriptionEndDate.getTime());
                subscription.put("canReadSubscriptionBooksEndDate", canReadEndDate.getTime());
                subscription.put("maxSubscriptionBooks", maxSubscriptionBooks);
                subscription.put("fromTrial", fromTrial);
            }
            subscription.put("card", hasCard);
            subscription.put("expiring", expiring);
            subscription.put("isCoupon", isCoupon);
            subscription.put("isGift", isGift);
            json.put("subscription", subscription);
            // Refreshes the cached file reference before writing.
            userFile = getUserFile(context);
            JsonUtils.writeFile(userFile, json);
        } catch (JSONException e) {
            throw new AppException(e);
        }
    }

    /**
     * Loads the session's books only when a user file exists, so with no saved user the session is
     * left untouched.
     */
    public void loadIfPresent(Context context) throws JSONException {
        File idFile = getUserFile(context);
        if (idFile.exists()) {
            loadFromFile(context);
            ReaderSettings.getInstance().getSession().loadBooks(context);
        }
    }

    public void loadFromFile(Context context) throws JSONException {
        File file = getUserFile(context);
        if (file.exists()) {
            JSONObject json = JsonUtils.readFile(file);
            this.id = JsonUtils.getString(json, "id");
            // email, name and surname use getString directly and throw JSONException when absent;
            // the other fields go through JsonUtils helpers, and the book limit defaults to 0.
            this.email = json.getString("email");
            this.name = json.getString("name");
            this.surname = json.getString("surname");
            long isoDate = json.getLong("lastSyncServerTimestamp");
            this.lastSyncDate = new Date(isoDate);
            JSONObject subscription = json.getJSONObject("subscription");
            subscriptionStatus = JsonUtils.getString(subscription, "status");
            this.cancelled = JsonUtils.getBoolean(subscription, "cancelled");
            this.pendingPayments = JsonUtils.getBoolean(subscription, "pendingPayments");
            this.hasCard = JsonUtils.getBoolean(subscription, "card");
            this.expiring = JsonUtils.getBoolean(subscription, "expiring");
            this.isGift = JsonUtils.getBoolean(subscription, "isGift");
            this.isCoupon = JsonUtils.getBoolean(subscription, "isCoupon");
            this.fromTrial = JsonUtils.getBoolean(subscription, "fromTrial");
            this.subscriptionEndDate = JsonUtils.getDate(subscription, "subscriptionEndDate");
            this.canReadEndDate = JsonUtils.getDate(subscription, "canReadSubscriptionBooksEndDate");
            this.maxSubscriptionBooks = JsonUtils.getIntOrDefault(subscription, "maxSubscriptionBooks", 0);
        }
    }

    /**
     * Caches the file after the first call, so later calls ignore the context argument.
     */
    public File getUserFile(Context context) {
        if (userFile != null) {
            return userFile;
        } else {
            userFile = new File(getUserDir(context), "user_data.txt");
            return userFile;
        }
    }

    public File getAppDataDir(Context context) {
        ApplicationInfo appInfo = context.getApplicationInfo();
        return new File(appInfo.dataDir);
    }

    /**
     * Returns null rather than an empty object when no book has reading progress. Entries are
     * keyed by ISBN, so a later book with the same ISBN replaces the earlier entry.
     */
    public JSONObject buildSyncPayload(LinkedList<Book> books, LinkedList<SyncTask> tasks,
                                       Context context) {
        JSONObject dataToSync = null;
        try {
            for (Book book : books) {
                String readingRange = BookSyncClient.buildReadingRange(book, null, tasks, context);
                if (readingRange == null || readingRange.isEmpty()) {
                    //NO PROGRESS
                    continue;
                }

                if (dataToSync == null) {
                    dataToSync = new JSONObject();
                }

                String isbn = book.getIsbn();
                JSONObject bookSync = new JSONObject();

                //Bookmarks and notes are not synced.
                bookSync.put("bookmarks", new JSONArray());
                bookSync.put("notes", new JSONArray());
                bookSync.put("readingRange", readingRange);
                dataToSync.put(isbn, bookSync);
            }
        } catch (JSONException e) {
            // Any JSON error surfaces as an AppException with a fixed message.
            throw new AppException("INTERNAL ERROR");
        }
        return dataToSync;
    }

}
