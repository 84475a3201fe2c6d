/*
 * Represents one library book, holding catalog metadata from a store JSON object, a parcel or
 * constructor arguments, together with its local download and reading state. A numeric state (1
 * not downloaded through 6 imported) drives the lifecycle: download and dispatchDownload choose
 * between aborting, starting a download task and opening, and changeState checks the transition,
 * stops any running session, resets files, persists usage state and notifies the listener. Each
 * book's files sit in one directory named from its isbn and format, and their paths are cached in
 * fields after first use. writeBookData and writeUsageState save JSON files that loadFromDisk
 * reads back in that order, and syncWith merges a fresher server copy field by field.
 */
package com.beldaza.reader.core.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.beldaza.reader.c.Analytics;
import com.beldaza.reader.core.AppResources;
import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.task.AccountTask;
import com.beldaza.reader.core.download.BookDownloadTask;
import com.beldaza.reader.core.parser.ContainerParser;
import com.beldaza.reader.core.startup.BookOpenTask;
import com.beldaza.reader.core.storage.BookSyncStorage;
import com.beldaza.reader.core.storage.ChapterPagesStorage;
import com.beldaza.reader.core.storage.ProgressStorage;
import com.beldaza.reader.core.sync.update.BookForceUpdateTask;
import com.beldaza.reader.core.sync.update.BookStatusTask;
import com.beldaza.reader.core.sync.update.BookUpdateTask;
import com.beldaza.reader.core.util.AnalyticsTracker;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.BookCoverCache;
import com.beldaza.reader.core.util.DisplayUtils;
import com.beldaza.reader.core.util.IOUtil;
import com.beldaza.reader.core.util.JsonUtils;
import com.beldaza.reader.core.util.NetworkUtil;
import com.beldaza.reader.core.util.NumberUtils;
import com.beldaza.reader.core.util.TextHighlighter;
import com.beldaza.reader.core.util.ViewUtil;
import com.beldaza.reader.core.util.source.FileBookSource;
import com.beldaza.reader.core.util.source.ZipEntryUtil;
import com.beldaza.reader.core.util.source.ZipEntrySource;
import com.beldaza.reader.core.util.source.ZipFileSource;
import com.beldaza.reader.core.util.source.ZipUtil;
import com.beldaza.reader.core.util.store.BlobStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only catalog fields travel through a Parcel. State, progress model, right-to-use dates, the
 * leftover JSON and the listener stay behind, so a parcelled copy starts in state 1 with no
 * progress model.
 */
public class Book implements Parcelable {

    /**
     * Indexed by the sizeIndex given to getFormattedSize, so only 0, 1 and 2 name a unit, the same
     * range getSize accepts.
     */
    public static final String[] SIZE_UNITS = {"B", "KB", "MB"};

    private static final String TAG = Book.class.getSimpleName();

    /**
     * Rebuilds a Book through the private Parcel constructor, which reads fields in exactly the
     * order writeToParcel writes them.
     */
    public static final Parcelable.Creator<Book> CREATOR = new Parcelable.Creator<Book>() {
        @Override
        public Book createFromParcel(Parcel in) {
            return new Book(in);
        }

        @Override
        public Book[] newArray(int size) {
            return new Book[size];
        }
    };

    /**
     * A single optional observer. notifyStateChanged and notifyStateReset check it for null, so a
     * book with no listener changes state silently.
     */
    private BookStateListener stateListener;

    // 0: store book, 1: local file
    private int sourceType;

    /**
     * Cached by getBookDir on first use. The other File fields below are filled lazily by their
     * getters as children of this directory, and none is recomputed afterwards.
     */
    private File bookDir;
    private File bookDataFile;
    private File coverImageFile;
    private File contentFile;
    private File usageStateFile;
    private File readingRangesFile;
    protected File pagedLayoutFile;
    protected File userDataFile;
    protected File removedBookmarksFile;
    protected File removedNotesFile;

    /**
     * Starts as the creation time. The JSON constructor overwrites it with rightToUseStart, which
     * is null when "dateTimestamp" is absent, and writeUsageState calls getTime on it.
     */
    private Date lastUseDate;

    // 1 not downloaded, 2 downloading, 3 downloaded, 4 new, 5 reading, 6 imported (local files)
    private int state;

    /**
     * After the JSON constructor this holds whatever keys the parser did not consume, because each
     * recognised key is removed from the object as it is read. syncWith compares it and
     * writeBookData stores it under "jsonOriginal".
     */
    private JSONObject jsonOriginal;

    private Date rightToUseStart;
    private Date rightToUseEnd;
    private Date publishDate;
    /**
     * Set to -1 by the JSON constructor when "totalReadingTime" is missing or null.
     */
    private float totalReadingTime;

    private String isbn;
    private String title;
    private String author;
    private ArrayList<String> categories;
    private ArrayList<String> specialCategories; // Not read or written in a property file
    private String synopsis;
    private String publisher;
    private String publisherGroup;
    private String format;
    private String formatVersion;
    private String language;
    /**
     * Distinct from filedFlag. This one comes from the subscription's "available" value and
     * crosses parcels and equals, while filedFlag comes from the "filed" key and is what isFiled
     * and the usage state file use.
     */
    private boolean filed;
    private String behavior;
    private String officialPriceText;
    private String storePriceText;
    private String officialPrice;
    private String storePrice;
    private String coverUrl;
    private String ownership;
    private int pages;
    /**
     * Bytes, kept as a double. The constructors' default of -1 stays only if no size is supplied.
     */
    private double fileSize;
    private String currencyCode;
    private String currency;
    private String cek;
    private String encryptionKey;

    private String layout;
    private boolean sample;
    private double storePriceValue;
    private int ratingsNumber;

    /**
     * A SessionProgress for epub and a PageProgress for pdf, chosen by initStateFields. It stays
     * null for any other format and after parcel construction, so every method that reads it
     * assumes an epub or pdf book built by a public constructor.
     */
    private ProgressModel progressModel;
    private BookChapter epubSession;
    private ContentStore contentSource;
    private ArrayList<Book> recommendations;
    private BookAnnotations userData;

    private HighlightList dataStore;

    private Publication fileFormat;

    /**
     * A fraction between 0 and 1: getProgressPercent multiplies it by 100, and abortDownload and
     * finishDownload set it back to 0.
     */
    private float readingProgress= 0;

    /**
     * Set through setDownloadTask and cleared by resetDownload. A successful reset also stamps
     * lastOpenedMillis.
     */
    private BookOpenTask downloadTask;
    private boolean filedFlag= false;
    private boolean unused= false;
    private boolean fromSubscription= false;
    private long lastOpenedMillis= 0;

    /**
     * Stays at the epoch until touchSession records the moment an already-reading book is
     * reopened.
     */
    private Date sessionStart= new Date(0);


    /**
     * Sets the same defaults as the public constructors, then reads fields in the order
     * writeToParcel wrote them. Reordering either side shifts every later value. Nothing here sets
     * state or progressModel.
     */
    private Book(Parcel in) {
        ownership = "none";
        state = 1;
        categories = new ArrayList<String>();
        specialCategories = new ArrayList<String>();
        fileSize = -1.0d;
        encryptionKey = null;
        recommendations = new ArrayList<Book>();
        readingProgress = 0.0F;
        sample = false;
        filedFlag = false;
        unused = false;
        fromSubscription = false;
        lastOpenedMillis = 0;
        sessionStart = new Date(0);
        lastUseDate = new Date();
        isbn = in.readString();
        title = in.readString();
        author = in.readString();
        in.readStringList(categories);
        in.readStringList(specialCategories);
        synopsis = in.readString();
        publisher = in.readString();
        publisherGroup = in.readString();
        // Reads the presence byte first, and the long only when that byte is non-zero, mirroring
        // the conditional write in writeToParcel.
        publishDate = in.readByte() != 0 ? new Date(in.readLong()) : null;
        language = in.readString();
        format = in.readString();
        formatVersion = in.readString();
        layout = in.readString();
        sample = in.readByte() != 0;
        filed = in.readByte() != 0;
        behavior = in.readString();
        officialPriceText = in.readString();
        storePriceText = in.readString();
        officialPrice = in.readString();
        storePrice = in.readString();
        coverUrl = in.readString();
        ownership = in.readString();
        pages = in.readInt();
        fileSize = in.readDouble();
        currencyCode = in.readString();
        cek = in.readString();
        storePriceValue = in.readDouble();
        ratingsNumber = in.readInt();
        currency = in.readString();
        encryptionKey = in.readString();
        in.readTypedList(recommendations, Book.CREATOR);
    }

    /**
     * Takes the size in bytes as a long and stores it as a double. initStateFields runs last
     * because it needs format already assigned to pick the progress model.
     */
    public Book(
            String isbn,
            String title,
            String author,
            String synopsis,
            String publisher,
            String publisherGroup,
            Date publishDate,
            String language,
            String format,
            String formatVersion,
            String coverUrl,
            String ownership,
            int pages,
            long fileSizeBytes,
            String currencyCode,
            int state,
            String cek,
            JSONObject jsonOriginal,
            boolean fromSubscription) {

        // Every constructor repeats these defaults first, so fields not supplied later keep them.
        // ownership and state are then overwritten by the arguments below.
        this.ownership = "none";
        this.state = 1;
        categories = new ArrayList<String>();
        specialCategories = new ArrayList<String>();
        fileSize = -1.0d;
        encryptionKey = null;
        recommendations = new ArrayList<Book>();
        readingProgress = 0.0F;
        sample = false;
        filedFlag = false;
        unused = false;
        this.fromSubscription = false;
        lastOpenedMillis = 0;
        sessionStart = new Date(0);
        lastUseDate = new Date();
        this.isbn = isbn;
        this.title = title;
        this.author = author;
        this.synopsis = synopsis;
        this.publisher = publisher;
        this.publisherGroup = publisherGroup;
        this.publishDate = publishDate;
        this.language = language;
        this.format = format;
        this.formatVersion = formatVersion;
        this.coverUrl = coverUrl;
        this.ownership = ownership;
        this.pages = pages;
        this.fileSize = fileSizeBytes;
        this.currencyCode = currencyCode;
        this.state = state;
        this.cek = cek;
        this.jsonOriginal = jsonOriginal;
        this.fromSubscription = fromSubscription;
        initStateFields();
    }


    /**
     * Parses a store book object by reading each known key and then removing it, so the caller's
     * object is changed and what remains becomes jsonOriginal. The this.* assignments all sit at
     * the end of the try block, so a JSONException partway through leaves every parsed field at
     * its default. Recommendations are parsed with this same constructor, one level per nesting.
     */
    public Book(JSONObject book) {
        ownership = "none";
        state = 1;
        categories = new ArrayList<String>();
        specialCategories = new ArrayList<String>();
        fileSize = -1.0d;
        encryptionKey = null;
        recommendations = new ArrayList<Book>();
        readingProgress = 0.0F;
        sample = false;
        filedFlag = false;
        unused = false;
        fromSubscription = false;
        lastOpenedMillis = 0;
        sessionStart = new Date(0);
        lastUseDate = new Date();
        try {
            String isbn = JsonUtils.getString(book, "isbn");
            book.remove("isbn");
            String title = JsonUtils.getStringOrDefault(book, "title", "");
            book.remove("title");
            String author = JsonUtils.getStringOrDefault(book, "author", "");
            book.remove("author");
            ArrayList<String> categories, specialCategories;
            categories= new ArrayList<String>();
            specialCategories= new ArrayList<String>();
            // Both lists come from one "categories" parent object, under its "genre" and "special"
            // arrays. Without that key both stay empty.
            if (book.has("categories"))
            {
                categories= Book.parseCategories(book, "genre");
                specialCategories= Book.parseCategories(book, "special");
            }
            book.remove("categories");
            String synopsis = JsonUtils.getStringOrDefault(book, "synopsis", "");
            book.remove("synopsis");
            String publisher = JsonUtils.getStringOrDefault(book, "publisher", "");
            book.remove("publisher");
            String publisherGroup = JsonUtils.getStringOrDefault(book, "publisherGroup", "");
            book.remove("publisherGroup");
            Date publishDate = null;
            if (book.has("publishTimeTimestamp"))
                publishDate = JsonUtils.getDate(book, "publishTimeTimestamp");
            book.remove("publishTimeTimestamp");
            String language = JsonUtils.getStringOrDefault(book, "language", "");
            book.remove("language");
            String format = JsonUtils.getStringOrDefault(book, "format", "");
            book.remove("format");
            String formatVersion = JsonUtils.getString(book, "formatVersion");
            book.remove("formatVersion");
            // A missing format version defaults to "2.0", and a missing layout to "standard",
            // which isFixedLayout treats as not fixed.
            if (formatVersion == null)
                formatVersion = "2.0";
            String layout = JsonUtils.getString(book, "layout");
            book.remove("layout");
            if (layout == null)
                layout = "standard";
            Date rightToUseStart = null;
            // Read as raw epoch milliseconds with getLong, unlike the other dates, which go
            // through JsonUtils helpers.
            if (book.has("dateTimestamp"))
                rightToUseStart = new Date(book.getLong("dateTimestamp"));
            book.remove("dateTimestamp");
            Date rightToUseEnd = null;
            if (book.has("expiredDateTimestamp"))
                rightToUseEnd = JsonUtils.getTimestamp(book, "expiredDateTimestamp");
            book.remove("expiredDateTimestamp");
            float totalReadingTime = -1;
            Double totalReadingTimeWrapper = null;
            if (book.has("totalReadingTime"))
                totalReadingTimeWrapper = JsonUtils.getDouble(book, "totalReadingTime");
            if (totalReadingTimeWrapper != null)
                totalReadingTime = totalReadingTimeWrapper.floatValue();
            Date metadataUpdateTimestamp = null;
            if (book.has("lastMetadataUpdatedTimestamp"))
                metadataUpdateTimestamp = JsonUtils.getTimestamp(book, "lastMetadataUpdatedTimestamp");
            book.remove("lastMetadataUpdatedTimestamp");
            // The reading progress is read and removed only when a metadata update timestamp
            // exists. Otherwise "readingProgress" stays in the object and ends up in jsonOriginal.
            float progress = -1.0f;
            if (metadataUpdateTimestamp != null) {
                progress = JsonUtils.getFloat(book, "readingProgress");
                book.remove("readingProgress");
            }
            boolean filed = JsonUtils.getBoolean(book, "filed");
            book.remove("filed");
            boolean hasSample = JsonUtils.getBoolean(book, "hasSample");
            book.remove("hasSample");
            String behavior, officialSubscriptionPrice, subscriptionPrice;
            boolean availableSubscription;
            JSONObject subscription;
            // The subscription object is never removed from book. Only its four known keys are
            // stripped, so its remaining keys stay inside jsonOriginal. With no subscription
            // object the defaults are: not available, behavior "hidden" and both prices "0.00".
            subscription = JsonUtils.getObject(book, "subscription");
            availableSubscription= false;
            behavior= "hidden";
            officialSubscriptionPrice= "0.00";
            subscriptionPrice= "0.00";
            if (subscription != null) {
                availableSubscription = JsonUtils.getBoolean(subscription, "available");
                subscription.remove("available");
                behavior = JsonUtils.getString(subscription, "behavior");
                subscription.remove("behavior");
                officialSubscriptionPrice = JsonUtils.getString(subscription, "officialPrice");
                subscription.remove("officialPrice");
                subscriptionPrice = JsonUtils.getString(subscription, "storePrice");
                subscription.remove("storePrice");
            }

            String officialPrice = JsonUtils.getString(book, "officialPrice");
            book.remove("officialPrice");
            String storePrice = JsonUtils.getString(book, "storePrice");
            book.remove("storePrice");
            // Prefers the "coverUrl190" key. "coverUrl" is read and removed only when that one is
            // missing, and the result is the empty string when both are missing.
            String coverUrl = JsonUtils.getString(book, "coverUrl190");
            book.remove("coverUrl190");
            if (coverUrl == null) {
                coverUrl = JsonUtils.getString(book, "coverUrl");
                book.remove("coverUrl");
            }
            if (coverUrl == null)
                coverUrl = "";
            // Ownership falls back from "ownership" to "type" and then to "none", so isSample and
            // the other ownership checks never see null from this path.
            String ownership = JsonUtils.getString(book, "ownership");
            book.remove("ownership");
            if (ownership == null) {
                ownership = JsonUtils.getString(book, "type");
                book.remove("type");
            }
            if (ownership == null)
                ownership = "none";
            // Pages and size arrive as strings and go through Integer.parseInt. Non-numeric text,
            // or a size beyond the int range, raises NumberFormatException, which the
            // JSONException handler below does not catch.
            int pages = 0;
            String pageCountText = JsonUtils.getString(book, "pages");
            if (pageCountText != null)
                pages = Integer.parseInt(pageCountText);
            book.remove("pages");
            int fileSizeBytes = 0;
            String fileSizeText = JsonUtils.getString(book, "size");
            if (fileSizeText != null)
                fileSizeBytes = Integer.parseInt(fileSizeText);
            book.remove("size");
            String status = JsonUtils.getString(book, "status");
            book.remove("status");
            String state = JsonUtils.getString(book, "behavior");
            book.remove("behavior");
            // The "rating" value is kept in storePriceValue and "ratingsNumber" in ratingsNumber.
            // Both stay -1 when ratingInfo or the key is absent.
            JSONObject ratingsObject = JsonUtils.getObject(book, "ratingInfo");
            double storePriceValue = -1.0d;
            int ratingsNumber = -1;
            if (ratingsObject != null) {
                if (ratingsObject.has("rating"))
                    storePriceValue = ratingsObject.getDouble("rating");
                if (ratingsObject.has("ratingsNumber"))
                    ratingsNumber = ratingsObject.getInt("ratingsNumber");
                ratingsObject.remove("rating");
                ratingsObject.remove("ratingsNumber");
            }
            String currency = JsonUtils.getString(book, "currency");
            book.remove("currency");
            ArrayList<Book> recommendations= new ArrayList<Book>();
            if (book.has("recommendations"))
            {
                JSONArray relatedArray= book.getJSONArray("recommendations");
                if (relatedArray!=null)
                {
                    int i=0;
                    while (i<relatedArray.length())
                    {
                        JSONObject bookObject= (JSONObject)relatedArray.get(i);
                        Book currentBook= new Book(bookObject);
                        recommendations.add(currentBook);
                        i++;
                    }
                }
            }
            this.isbn = isbn;
            this.title = title;
            this.author = author;
            this.categories= categories;
            this.specialCategories= specialCategories;
            this.synopsis = synopsis;
            this.publisher = publisher;
            this.publisherGroup = publisherGroup;
            this.publishDate = publishDate;
            this.language = language;
            this.format = format;
            // Must run after format is assigned and before the progress update below, since that
            // update calls progressModel, which initStateFields creates.
            this.initStateFields();
            this.formatVersion = formatVersion;
            this.layout = layout;
            this.rightToUseStart = rightToUseStart;
            // The last-use date mirrors the right-to-use start, so it is null whenever
            // "dateTimestamp" was absent.
            this.lastUseDate= this.rightToUseStart;
            this.rightToUseEnd = rightToUseEnd;
            this.filedFlag= filed;
            this.totalReadingTime = totalReadingTime;
            if (metadataUpdateTimestamp != null) {
                this.progressModel.update(progress, false, metadataUpdateTimestamp);
            }
            this.sample = hasSample;
            this.filed = availableSubscription;
            this.behavior = behavior;
            this.officialPriceText = officialSubscriptionPrice;
            this.storePriceText = subscriptionPrice;
            this.officialPrice = officialPrice;
            this.storePrice = storePrice;
            this.coverUrl = coverUrl;
            this.ownership = ownership;
            this.pages = pages;
            this.fileSize = fileSizeBytes;
            this.currencyCode = status;
            this.cek = state;
            this.storePriceValue = storePriceValue;
            this.ratingsNumber = ratingsNumber;
            this.currency = currency;
            this.recommendations= recommendations;
        } catch (JSONException e) {
            Log.i("Book", "Error parsing book info: " + e.getMessage());
        }
        this.jsonOriginal = book;
    }

    /**
     * Parses as usual, then replaces isbn with the file hash. getIdentifier, the directory name
     * and the cover cache key all use the hash as a result.
     */
    public Book(JSONObject book, String fileHash)
    {
        this(book);
        this.isbn= fileHash;
    }

    /**
     * Leaves progressModel null for a null format and for any format other than "epub" or "pdf".
     */
    private void initStateFields()
    {
        if (this.getFormat()!=null)
        {
            if (this.isEpub())
                this.progressModel= new SessionProgress();
            else if (this.isPdf())
                this.progressModel= new PageProgress();
        }
    }

    /**
     * Collects the "name" of each entry in categories.<key>. A JSONException, such as a missing
     * key, ends the loop and returns what was gathered. For example
     * {"categories":{"genre":[{"name":"A"},{"name":"B"}]}} gives [A, B] for "genre" and [] for
     * "special".
     */
    private static ArrayList<String> parseCategories(JSONObject object, String key)
    {
        ArrayList<String> categories= new ArrayList<String>();
        try
        {
            JSONObject categoryParent= JsonUtils.getObject(object, "categories");
            JSONArray subcategories= categoryParent.getJSONArray(key);
            int i=0;
            while (i<subcategories.length())
            {
                JSONObject infoObject= (JSONObject)subcategories.get(i);
                String name= JsonUtils.getString(infoObject, "name");
                i++;
                categories.add(name);
            }
        }
        catch (JSONException jsonError)
        {

        }
        return categories;
    }

    /**
     * Always writes "format". Store books add "isbn" and "version", and file books add "fileHash".
     * JSON errors are rethrown as AppException.
     */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("format", this.format);
            if (this.isStoreSource()) {
                json.put("isbn", this.isbn);
                json.put("version", this.formatVersion);
            } else if (this.isFileSource()) {
                json.put("fileHash", this.getIdentifier());
            }
            return json;
        } catch (JSONException error) {
            throw new AppException(error);
        }
    }

    /**
     * Copies each differing field from the incoming book and tracks four flags. "different" marks
     * any change, "newerDate" marks ownership, filed or right-to-use changes, "previousSample"
     * records whether the book was a sample before an ownership change, and "filedChanged" records
     * a filed change. A format mismatch only sets "different" and does not copy the format. The
     * string fields compared with equals on this object must be non-null.
     */
    public void syncWith(Book book, Context context) {
        boolean newerDate = false;
        boolean different = false;
        boolean previousSample = false;
        boolean filedChanged = false;
        if (!this.format.equals(book.getFormat())) {
            different = true;
        }
        // The sample status is captured before ownership is replaced, so a sample that became, for
        // example, a purchase is later reset to state 1 and its sample content is removed.
        if (!ownership.equals(book.getOwnership())) {
            different = true;
            previousSample = isSample();
            ownership = book.getOwnership();
            newerDate = true;
        }

        if (this.filedFlag != book.isFiled()) {
            this.filedFlag = book.isFiled();
            different = true;
            newerDate = true;
            filedChanged = true;
        }
        if (!author.equals(book.getAuthor())) {
            different = true;
            author = book.getAuthor();
        }
        if (!publisher.equals(book.getPublisher())) {
            different = true;
            publisher = book.getPublisher();
        }
        if (!synopsis.equals(book.getSynopsis())) {
            different = true;
            synopsis = book.getSynopsis();
        }
        if (!title.equals(book.getTitle())) {
            different = true;
            title = book.getTitle();
        }
        if (fileSize != book.getFileSizeBytes()) {
            different = true;
            fileSize = book.getFileSizeBytes();
        }
        if (pages != book.getPages()) {
            different = true;
            pages = book.getPages();
        }
        if (!language.equalsIgnoreCase(book.getLanguage())) {
            different = true;
            language = book.getLanguage();
        }
        if (publishDate == null ? book.getPublishDate() != null : !publishDate.equals(book.getPublishDate())) {
            different = true;
            publishDate = book.getPublishDate();
        }
        // Only a non-empty incoming category list replaces the local one, so a server copy without
        // categories never clears them.
        if (book.getCategories() != null && book.getCategories().size() > 0) {
            if (!this.categories.equals(book.getCategories())) {
                different = true;
                this.categories = book.getCategories();
            }
        }
        if (!NumberUtils.sameDate(rightToUseStart, book.getRightToUseStart())) {
            newerDate = true;
            different = true;
            rightToUseStart = book.getRightToUseStart();
        }
        if (!NumberUtils.sameDate(rightToUseEnd, book.getRightToUseEnd())) {
            different = true;
            newerDate = true;
            this.rightToUseEnd = book.getRightToUseEnd();
        }
        if (this.totalReadingTime != book.getTotalReadingTime()) {
            different = true;
            this.totalReadingTime = book.getTotalReadingTime();
        }
        if (!this.formatVersion.equals(book.getFormatVersion())) {
            different = true;
            this.formatVersion = book.getFormatVersion();
        }
        if (!this.layout.equals(book.getLayout())) {
            different = true;
            this.layout = book.getLayout();
        }
        if (!this.coverUrl.equals(book.getCoverUrl())) {
            different = true;
            this.coverUrl = book.getCoverUrl();
        }
        // Progress is adopted only when the incoming timestamp is strictly later. With equal
        // timestamps the local position wins, and epub books read getLastUpdate2 while pdf books
        // read getLastUpdate.
        if (this.isEpub()) {

            SessionProgress otherRenderer= book.getRenderer();
            SessionProgress myRenderer= this.getRenderer();
            if (myRenderer.getLastUpdate2().before(otherRenderer.getLastUpdate2())) {
                different = true;
                myRenderer.update(otherRenderer.getCurrentProgress(), otherRenderer.isFinished(), otherRenderer.getLastUpdate2());
            }
        } else if (this.isPdf())
        {
            ProgressModel mine= this.getPdfRenderer();
            ProgressModel other= book.getPdfRenderer();
            if (mine.getLastUpdate().before(other.getLastUpdate()))
            {
                different = true;
                mine.update(other.getCurrentProgress(), false, other.getLastUpdate());
            }
        }
        if (this.storePriceValue != book.getStorePriceValue()) {
            different = true;
            this.storePriceValue = book.getStorePriceValue();
        }
        if (this.ratingsNumber != book.getRatingsNumber()) {
            different = true;
            this.ratingsNumber = book.getRatingsNumber();
        }

        if (!JsonUtils.jsonEquals(this.jsonOriginal, book.getJsonOriginal())) {
            different = true;
            this.jsonOriginal = book.getJsonOriginal();
        }

        // The order matters. A former sample is reset first, which deletes its files and writes
        // usage state, then the metadata is saved and the date stamped. applyFiled returns true
        // only after removing a sample from the session, and since it is called without
        // takeEffect, usage state is otherwise written here.
        if (different) {
            if (previousSample) {
                this.setState(1, true, context);
            }
            this.writeBookData(context);
            if (newerDate) {
                this.lastUseDate = new Date();
            }
            boolean applied= false;
            if (filedChanged)
            {
                applied= this.applyFiled(this.filedFlag, false, context);
            }
            if (!applied)
                this.writeUsageState(context);
        }
    }


    /**
     * Registers this as the current book and hands the context to the user's settings. Only epub
     * books then load their container and annotation files. PDF books skip prepareFiles.
     */
    public void onOpen(Context context) {
        ReaderSettings.getInstance().setCurrentBook(this);
        User.getInstance().getSettings().setContext(context);
        if (this.isEpub())
        {
            this.prepareFiles(context);
        }
    }

    /**
     * Opens the content, parses the container and overrides the stored layout with "fixedLayout"
     * or "reflowable" from it. It then builds the chapter session and restores saved paging and
     * annotations if their files exist. A failed restore does not abort opening: it shows the
     * error and continues with fresh state.
     */
    public void prepareFiles(Context context)
    {
        this.contentSource= this.openContentFile(context);
        this.fileFormat= ContainerParser.readEpub(this.contentSource.getStore());
        this.layout= this.fileFormat.isFixedLayout() ? "fixedLayout" : "reflowable";
        ReadingSettings settings= User.getInstance().getSettings();
        this.epubSession= new BookChapter(this.contentSource, this.fileFormat, settings, context, this.isbn);
        if (this.getPagedLayoutFile(context).exists())
        {
            try
            {
                ChapterPagesStorage rulesReader = new ChapterPagesStorage(context);
                rulesReader.load(this);
            } catch (Exception e) {
                // A new BookChapter replaces the one the failed load was filling, and reset(true)
                // is called on it so paging starts over.
                this.epubSession= new BookChapter(this.contentSource, this.fileFormat, settings, context, this.isbn);
                this.epubSession.reset(true);
                ViewUtil.showException(context, e);
            }
        }
        this.userData= new BookAnnotations(this);
        if (this.getUserDataFile(context).exists()) {
            try {
                BookSyncStorage reader = new BookSyncStorage(context);
                reader.load(this.userData);
            } catch (Exception e) {
                this.userData = new BookAnnotations(this);
                // Marked dirty so the empty annotation set counts as changed rather than as the
                // failed file's content.
                this.userData.setDirty(true);
                ViewUtil.showException(context, e);
            }
        }
        this.dataStore= new HighlightList(this);
    }

    public HighlightList getDataStore()
    {
        return this.dataStore;
    }

    /**
     * Casts without checking, so it works only for epub books. A pdf book's PageProgress causes a
     * ClassCastException here.
     */
    public SessionProgress getRenderer() {
        return (SessionProgress) this.progressModel;
    }


    public BookChapter getEpubSession()
    {
        return this.epubSession;
    }

    public BookAnnotations getUserData()
    {
        return this.userData;
    }

    /**
     * Returns the ContentStore opened by prepareFiles, not the parsed publication. Both this and
     * getFormatInfo are null until prepareFiles has run.
     */
    public ContentStore getFileFormat()
    {
        return this.contentSource;
    }

    public Publication getFormatInfo()
    {
        return this.fileFormat;
    }

    // Returns true only when the query matches neither the title nor any of the authors.
    public boolean doesNotMatchQuery(String query) {

        // A null query counts as a match and returns false. The author string is split on commas
        // and each trimmed name is checked, so a query found in the second of two authors still
        // counts as a match.
        if (query != null) {
            boolean match = TextHighlighter.normalize(this.getTitle()).contains(TextHighlighter.normalize(query));
            String[] tokens = this.getAuthor().split(",");
            for (String token : tokens) {
                if (TextHighlighter.normalize(token.trim()).contains(TextHighlighter.normalize(query))) {
                    match = true;
                }
            }
            return !match;
        }
        return false;
    }

    /**
     * Cases 1 to 3 return false only for an unfiled, already-published, non-sample book not from a
     * subscription that is respectively unread, read but below 99.5 percent, or at 99.5 percent or
     * more. Case 0 is simply the filed flag, and unknown values give false. progressModel must
     * exist, since hasBeenRead and isAlmostComplete call it.
     */
    public boolean canTransitionTo(int targetState) {
        boolean filed = this.filedFlag;
        boolean notYetPublished = this.isPublishedAfterCatalog();
        boolean sample = this.isSample();
        boolean reading = this.progressModel.hasBeenRead();
        boolean finished = this.isAlmostComplete();
        boolean downloaded = this.isDownloadedOrOpen();
        this.isDownloading();
        switch (targetState) {
            case 0: {
                return filed;
            }
            case 1: {
                if (!reading && !filed && !notYetPublished && !sample && !this.fromSubscription)
                    return false;
                else
                    return true;
            }
            case 2: {
                if (reading && !finished && !filed && !notYetPublished && !sample && !this.fromSubscription)
                    return false;
                else
                    return true;
            }
            case 3: {
                if (finished && !filed && !notYetPublished && !sample && !this.fromSubscription)
                    return false;
                else
                    return true;
            }
            case 4: {
                if (this.isSubscription() && !filed)
                    return false;
                else
                    return true;
            }
            case 5: {
                if (this.ownership.equals("purchase"))
                    return false;
                else
                    return true;
            }
            case 6: {
                if (sample)
                    return false;
                else
                    return true;
            }
            case 7: {
                if (downloaded && !filed)
                    return false;
                else
                    return true;
            }
            case 8: {
                if (filed)
                    return false;
                else
                    return true;
            }
            case 9: {
                if (this.ownership.equals("purchase") || this.ownership.equals("sample")
                        || this.ownership.equals("lending")) {
                    return false;
                } else {
                    return true;
                }
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Convenience form of changeState with no restore, callback or listener. Asking for state 2
     * this way still queues a download task.
     */
    public void setState(int newState, boolean updateState, Context context) {
        this.changeState(newState, updateState, context, false, null, null);
    }

    /**
     * Entering 2 is allowed only from 1, and entering 3, 4 or 5 is refused only from 1. Any other
     * pair, including staying in the same state, is unchecked. For example 1 to 4 throws, while 2
     * to 4 and 5 to 1 pass. The rest of the method runs even when the state does not change.
     */
    public void changeState(int newState, boolean updateState, Context context, boolean restoreDocument,
                            BookCallback callback, BookDownloadTask.DownloadListener onStateChangeHandler) {
        if (this.state != newState) {
            int oldState = this.state;
            switch (newState) {
                case 2: {
                    switch(oldState) {
                        case 1: {
                        } break;
                        default: {
                            throw new AppException("INTERNAL ERROR: tried to change book state from: " + oldState + " to: " + newState);
                        }
                    }
                } break;
                case 3:
                case 4:
                case 5: {
                    switch(oldState) {
                        case 1: {
                            throw new AppException("INTERNAL ERROR: tried to change book state from: " + oldState + " to: " + newState);
                        }
                    }
                } break;
            }
        }

        // The book's download, if any, stops before its files are reset and its state saved. After
        // that, listeners are notified, and only then, for state 2, is a download task started.
        ReaderSettings.getInstance().getSession().stopSessionForBook(this);

        // resetFiles writes usage state while the old state is still in place, so
        // finishStateChange below is what saves state 1.
        if (newState==1)
        {
            this.resetFiles(context);
        }
        this.state = newState;
        this.finishStateChange(updateState, context);

        this.notifyStateChanged();


        if (newState == 2) {
            // Any session still registered for this book is cancelled and removed before the new
            // task is queued.
            if (ReaderSettings.getInstance().getSession().hasSessionForBook(this)) {
                BookDownloadTask oldTask= ReaderSettings.getInstance().getSession().getSessionForBook(this);
                oldTask.cancel();
                ReaderSettings.getInstance().getSession().removeActiveSession(oldTask);
            }
            BookDownloadTask task = new BookDownloadTask(context, this, callback, onStateChangeHandler);
            if (restoreDocument) {
                task.requestOpen();
            }
            task.executeOnQueue();
        }
    }


    /**
     * Stamps the last-use date only on request but always rewrites the usage state file.
     */
    public void finishStateChange(boolean recordDate, Context context) {
        if (recordDate) {
            this.setLastUseDate(new Date());
        }

        this.writeUsageState(context);
    }

    public void touchSession()
    {
        this.sessionStart= new Date();
    }

    /**
     * Clamps to 0 through 100 before rounding. Anything below 1, such as 0.6, shows 0 rather than
     * 1, and 42.5 rounds up to 43.
     */
    public int getReadingPercent() {
        float percent = this.progressModel.getCurrentProgress();
        if (percent < 1) {
            percent = 0;
        } else if (percent > 100) {
            percent = 100;
        }
        return Math.round(percent);
    }

    /**
     * Behaves as a toggle for store books: a downloading book is stopped, a book not yet
     * downloaded goes through the disk and Wi-Fi checks, and any other state goes to
     * dispatchDownload to open it. File books call the callback at once, and books of neither
     * source do nothing.
     */
    public void download(Context context, BookCallback callback, BookDownloadTask.DownloadListener onStateChanged) {
        if (this.isFileSource()) {
            if (callback != null) {
                callback.onBookReady(this);
            }
            return;
        } else if (this.isStoreSource()) {
            if (this.state == 2) {
                this.abortDownload(context);
                String extra = this.getIsbnKey() + " |-| " + this.title;
                AnalyticsTracker.trackEvent(context, ShopConfig.getInstance(context),
                        AppResources.StringIds.analytics_event_library, AppResources.StringIds.analytics_event_library_stop_book_download, extra);
                return;
            } else if (this.state == 1) {
                // The space needed covers this book plus the MAX_FILE_SIZE margin, and
                // sumOtherBooksSize adds each store book already in state 2 with its own margin.
                // This book is in state 1 here, so it is not counted twice.
                final double freeExtraAmount = ReaderSettings.MAX_FILE_SIZE;
                final double requiredSize = this.fileSize;
                if (User.getInstance().isDiskCheckEnabled() && !User.getInstance().hasFreeSpace(context,
                        this.sumOtherBooksSize(requiredSize, freeExtraAmount))) {
                    String dialogMessage = context.getResources()
                            .getString(AppResources.StringIds.download_no_space_in_disk);
                    dialogMessage += "\n\n"
                            + context.getResources().getString(
                            AppResources.StringIds.download_no_space_in_disk_required) + ": "
                            + this.getFormattedSize(2, true) + "\n";
                    dialogMessage += context.getResources().getString(
                            AppResources.StringIds.download_no_space_in_disk_available)
                            + ": " + User.getInstance().formatSize(2, context);

                    String extra = this.getTitle() + " |-| " + this.getIsbn();
                    AnalyticsTracker.trackEvent(context, ShopConfig.getInstance(context),
                            AppResources.StringIds.analytics_event_library, AppResources.StringIds.analytics_event_library_no_disk_space_available, extra);

                    ViewUtil.showMessage(context, dialogMessage);
                    this.abortDownload(context);
                } else if (NetworkUtil.isNetworkAvailable(context)
                        && !NetworkUtil.isWifiConnected(context) && requiredSize >= 100 * 1048576L) {

                    String dialogMessage = context.getResources().getString(
                            AppResources.StringIds.download_no_wifi);
                    dialogMessage += "\n\n"
                            + String.format(
                            context.getResources().getString(
                                    AppResources.StringIds.fragment_book_details_file_size),
                            this.getFormattedSize(2, false));

                    // The three dialog actions: continue starts the download anyway, cancel does
                    // nothing, and the third opens the system Wi-Fi settings without downloading.
                    Runnable cont = new Runnable() {

                        @Override
                        public void run() {
                            Book.this.startDownloading(context, callback, onStateChanged);
                        }
                    };
                    Runnable cancel = new Runnable() {

                        @Override
                        public void run() {

                        }
                    };
                    Runnable openWiFiSettings = new Runnable() {

                        @Override
                        public void run() {
                            Intent i = new Intent(
                                    android.provider.Settings.ACTION_WIFI_SETTINGS);
                            context.startActivity(i);
                        }
                    };
                    ViewUtil.showDialog(context, null, dialogMessage,
                            context.getString(AppResources.StringIds.download_continue_anyway),
                            context.getString(AppResources.StringIds.cancel),
                            context.getString(AppResources.StringIds.download_config_wifi),
                            cont, cancel, openWiFiSettings, null, true);

                    return;
                } else {
                    this.startDownloading(context, callback, onStateChanged);
                }
            } else {
                this.dispatchDownload(context, false, callback, onStateChanged);
            }
        } else {
            return;
        }
    }

    /**
     * Always logs the call, but changes something only while downloading. Going back to state 1
     * stops the session and deletes partial content, then the download progress returns to 0.
     */
    public void abortDownload(Context context) {

        String strIdentifiers = "isbn: " + this.getIsbn() + " - title: "
                + this.getTitle();

        Analytics.logCall(TAG, "abortContentDownloading", strIdentifiers);

        if (this.state == 2) {
            this.setState(1, false, context);
            this.setProgress(0);
        }
    }

    /**
     * Allows at most ten concurrent sessions. At ten or more the request is dropped without
     * calling the callback or showing a message.
     */
    private void startDownloading(Context context, BookCallback callback, BookDownloadTask.DownloadListener onStateChanged) {

        String strIdentifiers = "isbn: " + this.getIsbn() + " - title: " + this.getTitle();

        Analytics.logCall(TAG, "startDownloadingBook", strIdentifiers);

        if (ReaderSettings.getInstance().getSession().getActiveSessionCount() < 10) {
            this.beginDownload(context, false, callback, onStateChanged);
        } else {
            return;
        }
    }

    /**
     * Requires state 1 and throws otherwise. canOpen may refuse and show its own message. For
     * samples, lending and subscription books a BookStatusTask runs first: onChecked moves to
     * state 2 and starts the download, and onMissing only signals a reset to the listener.
     */
    public void beginDownload(Context context, boolean restoreDocument, BookCallback callback, BookDownloadTask.DownloadListener onStateChanged) {
        if (this.state != 1) {
            throw new AppException("INTERNAL ERROR");
        }
        if (this.canOpen(context)) {
            if (this.needsPayment()) {
                BookStatusTask checkTask= new BookStatusTask(context, this, new BookStatusTask.StatusListener() {
                    @Override
                    public void onChecked(boolean updateStatus)
                    {
                        if (updateStatus)
                            Book.this.notifyStateChanged();
                        Book.this.changeState(2, false, context, restoreDocument, callback, onStateChanged);
                    }

                    @Override
                    public void onMissing() {
                        Book.this.notifyStateReset();

                    }
                });
                checkTask.executeOnQueue();
            } else {
                this.changeState(2, false, context, restoreDocument, callback, onStateChanged);
            }
        }
    }


    /**
     * True for any sample, and for lending or subscription ownership, except that those two checks
     * are false for books taken from a subscription.
     */
    public boolean needsPayment()
    {
        return this.isSample() || this.isLending() || this.isSubscription();
    }

    /**
     * State 1 hands off to beginDownload, whose task handles the callback, and state 2 does
     * nothing. States 3 and 4 become 5 if the book can open now, and state 5 only refreshes the
     * session time. For 3 to 5 the callback runs even when canOpenNow refused. Any other state,
     * including 6, throws.
     */
    public void dispatchDownload(Context context, boolean restoreDocument, BookCallback callback, BookDownloadTask.DownloadListener onStateChanged) {
        switch (this.state) {
            case 1: {
                this.beginDownload(context, restoreDocument, callback, onStateChanged);
                return;
            } case 2: {
                return;
            } case 3:
                case 4:
            {
                if (this.canOpenNow(context)) {
                    this.setState(5, false, context);
                }
                break;
            }
            case 5:
            {
                if (this.canOpenNow(context)) {
                    this.touchSession();
                }
                break;
            }
            default: {
                throw new AppException("INTERNAL ERROR");
            }
        }
        if (callback != null) {
            callback.onBookReady(this);
        }
    }

    /**
     * Expiry is checked only for lending and subscription books, and the filed check runs only if
     * nothing was refused yet, so at most one message is shown.
     */
    public boolean canOpen(Context context) {
        boolean canOpen= true;
        if (this.isLending()) {
            if (this.isExpired()) {
                ViewUtil.showMessage(context, AppResources.StringIds.lending_expired);
                canOpen= false;
            }
        }
        else if (this.isSubscription()) {
            if (this.isExpired()) {
                ViewUtil.showMessage(context, AppResources.StringIds.subscription_expired);
                canOpen= false;
            }
        }

        if (canOpen && this.filedFlag)
        {
            ViewUtil.showMessage(context, AppResources.StringIds.error_book_is_filed);
            canOpen= false;
        }
        return canOpen;
    }


    /**
     * In offline mode this returns false without showing any message, and canOpen is not
     * consulted.
     */
    public boolean canOpenNow(Context context)
    {
        if (!ReaderSettings.getInstance().isOffline())
            return this.canOpen(context);
        else
            return false;
    }

    private void resetProgress(boolean full)
    {
        this.progressModel.reset(full);
    }

    /**
     * Must be called while downloading. The file is moved into the content path before the state
     * becomes 4, and the download progress is then cleared.
     */
    public void finishDownload(File downloadedFile, Context context) {
        if (this.state != 2) {
            throw new AppException("INTERNAL ERROR");
        }
        this.renameContent(downloadedFile, context);
        this.setState(4, false, context);
        this.setProgress(0);
    }

    public BookOpenTask getDownloadTask()
    {
        return downloadTask;
    }

    /**
     * Null is rejected. Clearing goes through resetDownload instead.
     */
    public void setDownloadTask(BookOpenTask task)
    {
        if (task==null)
            throw new AppException("INTERNAL ERROR");
        downloadTask= task;
    }

    public void resetDownload(boolean success)
    {
        downloadTask= null;
        if (success)
        {
            lastOpenedMillis= System.currentTimeMillis();
        }
    }

    /**
     * Zip content for store books is wrapped as ZipEntryUtil or ZipFileSource, depending on what
     * isZipEntry reports. If opening the zip fails, the error is logged and the raw file is served
     * through FileBookSource. File books use ZipEntrySource, non-zip content always uses
     * FileBookSource, and zip content of neither source returns null.
     */
    public ContentStore openContentFile(Context context) {
        BlobStore source = null;
        ContentStore store;
        File contentFile = this.getContentFile(context);
        if (ZipUtil.isZip(contentFile)) {
            if (this.isStoreSource()) {
                try {
                    ZipFile zip = ZipUtil.open(contentFile);
                    if (ZipEntryUtil.isZipEntry(zip)) {
                        source = new ZipEntryUtil(zip);
                    } else {
                        source = new ZipFileSource(zip);
                    }
                } catch (Exception error) {
                    IOUtil.logThrowable(error, context);
                    try {
                        return new ContentStore(new FileBookSource(contentFile));
                    } catch (Exception e) {
                        throw new AppException(e);
                    }
                }
            } else if (this.isFileSource()) {
                source = new ZipEntrySource(ZipUtil.open(contentFile));
            } else {
                return null;
            }
            store = new ContentStore(source);
        } else {
            source = new FileBookSource(contentFile);
            store = new ContentStore(source);
        }
        return store;
    }

    /**
     * Store books map the saved state strings back to numbers: "notdowloaded" becomes 1, "new" 4,
     * "downloaed" 3 and "reading" 5. Any other value throws. Because writeUsageState saves state 2
     * under "notdowloaded", an interrupted download reloads as 1. Missing required keys surface as
     * AppException.
     */
    public void readUsageState(Context context) {
        JSONObject jbook = JsonUtils.readFile(this.getUsageStateFile(context));
        try {
            long timestamp = jbook.getLong("lastUseDate");
            this.setLastUseDate(new Date(timestamp));
            if (this.isStoreSource()) {
                String state = jbook.getString("state");
                boolean filed = jbook.getBoolean("filed");
                if (state.equals("notdowloaded")) {
                    this.state = 1;
                } else if (state.equals("new")) {
                    this.state = 4;
                } else if (state.equals("downloaed")) {
                    this.state = 3;
                } else if (state.equals("reading")) {
                    this.state = 5;
                } else {
                    throw new AppException("INTERNAL ERROR");
                }
                this.setFiled(filed);

                if (jbook.has("readingPoint")) {
                    if (this.isEpub())
                    {
                        ProgressStorage reader= new ProgressStorage(context);
                        reader.readFrom(this.getRenderer().getSession(), jbook.getJSONObject("readingPoint"));
                    }
                    else if (this.isPdf())
                    {
                        this.readPdfUsageState(jbook.getJSONObject("readingPoint"));
                    }
                }
            } else if (this.isFileSource()) {
            }
        } catch (JSONException error) {
            throw new AppException(error);
        }
    }

    /**
     * Restores the saved timestamp first and then hands that same timestamp to update, so the
     * restored progress keeps its saved date. Missing percentage keys default to 0.
     */
    private void readPdfUsageState(JSONObject state)
    {
        try {
            PageProgress store = (PageProgress)this.progressModel;
                Date pdfModifiedDate = JsonUtils.getDate(state, "timestamp");

                store.setLastUpdate(pdfModifiedDate);
                store.setPageCount(JsonUtils.getInt(state, "pageIndex", 0));

                double absPosPercent = 0;
                if(state.has("absPosPercent"))
                    absPosPercent = state.getDouble("absPosPercent");
                store.update((float) absPosPercent, false, store.getLastUpdate());

                double absPosPercentMax = 0;
                if(state.has("absPosPercentMax"))
                    absPosPercentMax = state.getDouble("absPosPercentMax");
                store.setMaxProgress((float) absPosPercentMax);
        } catch (JSONException ex) {
            throw new AppException("readPdfUsageState failed -> " + ex.getMessage());
        }
    }

    /**
     * Book data must load first, because readUsageState picks the epub or pdf branch from the
     * format that readBookData sets.
     */
    public void loadFromDisk(Context context) throws JSONException {
        this.readBookData(context);
        this.readUsageState(context);
    }

    /**
     * Keys read with getString or getLong are required, and a missing one throws JSONException to
     * the caller. The genre list is split on "|", matching the join in writeBookData, so
     * "Fiction|History" gives [Fiction, History]. The stored "cek" goes to encryptionKey.
     */
    public void readBookData(Context context) throws JSONException {
        JSONObject jbook = JsonUtils.readFile(this.getBookDataFile(context));
        this.format = jbook.getString("formatName");
        this.title = jbook.getString("title");
        this.author = jbook.getString("author");
        this.publisher = jbook.getString("publisher");
        this.synopsis = jbook.getString("synopsis");
        if (this.isStoreSource()) {
            this.ownership = JsonUtils.getString(jbook, "type");
            this.rightToUseStart = new Date(jbook.getLong("rightToUseStart"));
            this.rightToUseEnd = JsonUtils.getTimestamp(jbook, "rightToUseEnd");
            this.coverUrl = jbook.getString("coverUrl190");
            if (this.coverUrl == null) {
                this.coverUrl = jbook.getString("coverUrl");
            }
            this.totalReadingTime = (float) jbook.getDouble("totalReadingTime");
            this.formatVersion = jbook.getString("formatVersion");
            this.layout = jbook.getString("formatLayout");
            this.language = JsonUtils.getStringOrDefault(jbook, "language", "");
            this.pages = JsonUtils.getInt(jbook, "pages", 0);
            this.fileSize = JsonUtils.getLong(jbook, "fileSize", 0l);
            this.publishDate = jbook.has("publishDate") ? JsonUtils.getDate(jbook, "publishDate") : null;
            this.categories = jbook.has("categoriesByGenre") ? JsonUtils.split(
                    JsonUtils.getString(jbook, "categoriesByGenre"), "\\|") : new ArrayList<String>();
            this.encryptionKey= jbook.has("cek") ? JsonUtils.getString(jbook,  "cek") : null;
            this.jsonOriginal= jbook.getJSONObject("jsonOriginal");
        } else if (this.isFileSource()) {

        }
    }

    public void writeCover(byte[] image, Context context) {
        IOUtil.writeBytes(this.getCoverImageFile(context), image);
    }

    /**
     * Moves the finished download into this book's content path.
     */
    public void renameContent(File destination, Context context) {
        destination.renameTo(this.getContentFile(context));
    }

    public void saveAll(Context context) {
        this.writeBookData(context);
        this.writeUsageState(context);
    }

    /**
     * Writes the keys readBookData expects. org.json's put with a null value leaves the key out,
     * which happens for an absent rightToUseEnd or encryptionKey. Store books need a non-null
     * rightToUseStart, since getTime is called on it.
     */
    public void writeBookData(Context context) {
        JSONObject jbook = new JSONObject();
        try {
            jbook.put("formatName", this.getFormat());
            jbook.put("title", this.title);
            jbook.put("author", this.author);
            jbook.put("publisher", this.publisher);
            jbook.put("synopsis", this.synopsis);
            if (this.isStoreSource()) {
                Date rightToUseEnd = this.getRightToUseEnd();
                Long rightToUseEndMS = rightToUseEnd != null ? Long.valueOf(rightToUseEnd.getTime()) : null;
                jbook.put("type", this.ownership);
                jbook.put("rightToUseStart", this.rightToUseStart.getTime());
                jbook.put("rightToUseEnd", rightToUseEndMS);
                jbook.put("coverUrl190", this.coverUrl);
                jbook.put("totalReadingTime", this.totalReadingTime);
                jbook.put("formatVersion", this.formatVersion);
                jbook.put("formatLayout", this.layout);
                jbook.put("language", this.language);
                jbook.put("pages", this.pages);
                jbook.put("fileSize", this.fileSize);
                if (this.publishDate!=null)
                    jbook.put("publishDate", this.publishDate.getTime());
                jbook.put("categoriesByGenre", JsonUtils.join(this.categories, "|"));
                jbook.put("cek", this.encryptionKey);
                jbook.put("jsonOriginal", this.jsonOriginal);
            } else if (this.isFileSource()) {
                jbook.put("identifier", this.getIdentifier());
            }
        } catch (JSONException error) {
            throw new AppException(error);
        }
        JsonUtils.writeFile(this.getBookDataFile(context), jbook);
    }

    /**
     * States 1 and 2 are both saved as "notdowloaded", so a running download never persists. For
     * store books, any state without a mapping puts null, which leaves "state" out. File books
     * save 4, 5 and 6 as "new", "opened" and "imported". Store books always get a readingPoint
     * object, which stays empty for formats other than epub and pdf.
     */
    public void writeUsageState(Context context) {
        JSONObject jbook = new JSONObject();
        try {
            jbook.put("lastUseDate", this.getLastUseDate().getTime());
            if (this.isStoreSource()) {
                String state = null;
                switch (this.getState()) {
                    case 1: {
                        state = "notdowloaded";
                        break;
                    }
                    case 2: {
                        state = "notdowloaded";
                        break;
                    }
                    case 3: {
                        state = "downloaed";
                        break;
                    }
                    case 4: {
                        state = "new";
                        break;
                    }
                    case 5: {
                        state = "reading";
                        break;
                    }
                }

                jbook.put("state", state);
                jbook.put("filed", this.isFiled());

                JSONObject readingPoint= new JSONObject();
                if (this.isEpub())
                {
                    ProgressStorage writer= new ProgressStorage(context);
                    writer.writeTo(this.getRenderer().getSession(), readingPoint);
                }
                else if (this.isPdf())
                {
                    writePdfReadingPoint(readingPoint);
                }
                jbook.put("readingPoint", readingPoint);
            } else if (this.isFileSource()) {
                String state = null;
                switch (this.getState()) {
                    case 4: {
                        state = "new";
                        break;
                    }
                    case 5: {
                        state = "opened";
                        break;
                    }
                    case 6: {
                        state = "imported";
                        break;
                    }
                }
                JsonUtils.putValue(jbook, "state", state);
            }
        } catch (JSONException error) {
            throw new AppException(error);
        }
        JsonUtils.writeFile(this.getUsageStateFile(context), jbook);
    }

    /**
     * The key names mirror readPdfUsageState. The maximum comes from getProgress, and the
     * timestamp is stored in epoch milliseconds.
     */
    private void writePdfReadingPoint(JSONObject object) {
        try {
            PageProgress store = (PageProgress) this.progressModel;

            object.put("pageIndex", store.getPageCount());
            object.put("absPosPercent", this.progressModel.getCurrentProgress());
            object.put("absPosPercentMax", this.progressModel.getProgress());
            object.put("timestamp", this.progressModel.getLastUpdate().getTime());
        } catch (JSONException ex) {
            throw new AppException("writePdfReadingPoint failed");
        }
    }


    /**
     * Runs the update task when a network is available or the book is a pdf. On completion the
     * filed change is applied and saved, the flag is stored, and then the caller's runnable runs.
     */
    public void updateFromServer(boolean flag, AccountTask.AccountCallback accountListener, Runnable runnable, Context context)
    {
        if (NetworkUtil.isNetworkAvailable(context) || this.isPdf()) {
            Runnable completed= new Runnable() {
                @Override
                public void run() {
                    Book.this.applyFiled(flag, true, context);
                    filedFlag= flag;
                    runnable.run();
                }
            };
            BookUpdateTask task= new BookUpdateTask(context, this, flag, completed);
            task.executeOnQueue();
        } else {
            ViewUtil.showMessage(context, AppResources.StringIds.error_no_network_to_file);
        }
    }

    /**
     * Filing a sample removes it from the session and returns true at once. Filing any other book
     * deletes its local content first. Both filing and unfiling then return the book to state 1
     * with the new flag. Usage state is saved only when takeEffect is set, because
     * setFiledAndDownload writes it before the flag changes.
     */
    public boolean applyFiled(boolean flag, boolean takeEffect, Context context)
    {
        boolean result= false;
        if (flag)
        {
            if (this.isSample())
            {
                ReaderSettings.getInstance().getSession().removeBook(context, this, true);
                return true;
            }
            else
            {
                this.resetFiles(context);
            }
        }
        this.setFiledAndDownload(flag, context);
        if (takeEffect)
        {
            this.writeUsageState(context);
        }
        return result;
    }

    /**
     * The task's completion only removes the book from the session, and only when the flag is
     * true. The filed flag itself is left unchanged.
     */
    public void forceUpdateFromServer(boolean flag, AccountTask.AccountCallback accountListener, Runnable runnable, Context context)
    {
        if (NetworkUtil.isNetworkAvailable(context) || this.isPdf()) {
            Runnable run= new Runnable() {
                @Override
                public void run() {
                    Book.this.setFiledOnly(flag, true, context);
                    runnable.run();
                }
            };
            BookForceUpdateTask task= new BookForceUpdateTask(context, this, flag, run);
            task.executeOnQueue();
        } else {
            ViewUtil.showMessage(context, AppResources.StringIds.error_no_network_to_file);
        }
    }


    /**
     * Returns true exactly when the book was removed from the session.
     */
    public boolean setFiledOnly(boolean flag, boolean takeEffect, Context context) {
        boolean result= true;
        if (flag)
            ReaderSettings.getInstance().getSession().removeBook(context, this, true);
        else
            result= false;
        return result;
    }

    /**
     * The cached bookDir keeps its value afterwards, so later getters return paths inside the
     * removed directory and do not recreate it.
     */
    public void deleteBookDir(Context context) {
        IOUtil.deleteRecursively(this.getBookDir(context));
    }

    /**
     * Epub books lose their progress, paging, annotations and removal lists. PDF books get only a
     * partial progress reset. The usage state written at the end still carries the current state,
     * which changeState overwrites right after.
     */
    private void resetFiles(Context context) {
        File content = this.getContentFile(context);
        if (content.exists()) {
            content.delete();
        }
        if (this.isEpub())
        {
            this.resetProgress(true);
            this.deletePagedLayout(context);
            this.deleteUserData(context);
            this.deleteRemovedBookmarks(context);
            this.deleteRemovedNotes(context);
        } else if (this.isPdf())
        {
            this.resetProgress(false);
        }
        // NOTE userState is not deleted.
        this.writeUsageState(context);
    }

    public void deletePagedLayout(Context context) {
        File layout= this.getPagedLayoutFile(context);
        if (layout.exists()) {
            layout.delete();
        }
    }

    public void deleteUserData(Context context) {
        File userDataFile= this.getUserDataFile(context);
        if (userDataFile.exists()) {
            userDataFile.delete();
        }
    }

    public void deleteRemovedBookmarks(Context context) {
        File deletedBookmarks= this.getRemovedBookmarksFile(context);
        if (deletedBookmarks.exists()) {
            deletedBookmarks.delete();
        }
    }

    public void deleteRemovedNotes(Context context) {
        File deletedNotes= this.getRemovedNotesFile(context);
        if (deletedNotes.exists()) {
            deletedNotes.delete();
        }
    }

    /**
     * Builds the path as the session's books directory plus "book_" + isbn + "_" + format, for
     * example book_123_epub for isbn "123" in epub. mkdir creates only that last level. The path
     * is computed once, so later changes to isbn or format do not move it.
     */
    public File getBookDir(Context context) {
        if (this.bookDir != null) {
            return this.bookDir;
        } else {
            String parentDirName = ReaderSettings.getInstance().getSession().getBooksDirectory(context).getAbsolutePath();
            this.bookDir = new File(parentDirName + "/" + "book_" + this.buildDirName());
            if (!this.bookDir.exists()) {
                this.bookDir.mkdir();
            }
            return this.bookDir;
        }
    }

    private String buildDirName() {
        return this.isbn + "_" + this.format;
    }

    public File getBookDataFile(Context context) {
        if (this.bookDataFile != null) {
            return this.bookDataFile;
        } else {
            this.bookDataFile = new File(this.getBookDir(context), "book_data.txt");
            return this.bookDataFile;
        }
    }

    public File getCoverImageFile(Context context) {
        if (this.coverImageFile != null) {
            return this.coverImageFile;
        } else {
            this.coverImageFile = new File(this.getBookDir(context), "book_coverimage.img");
            return this.coverImageFile;
        }
    }

    /**
     * The extension is the format string itself, giving "book_content.epub" or "book_content.pdf".
     */
    public File getContentFile(Context context) {
        if (this.contentFile != null) {
            return this.contentFile;
        } else {
            String extension = this.format;
            this.contentFile = new File(this.getBookDir(context), "book_content." + extension);
            return this.contentFile;
        }
    }

    public File getUsageStateFile(Context context) {
        if (this.usageStateFile != null) {
            return this.usageStateFile;
        } else {
            this.usageStateFile = new File(this.getBookDir(context), "book_usagestate.txt");
            return this.usageStateFile;
        }
    }

    public File getReadingRangesFile(Context context) {
        if (this.readingRangesFile != null) {
            return this.readingRangesFile;
        } else {
            this.readingRangesFile = new File(this.getBookDir(context), "book_reading_ranges.txt");
            return this.readingRangesFile;
        }
    }

    /**
     * Returns null when the file does not exist. Read and close errors are both rethrown as
     * AppException, and the finally block closes the stream even after a failed read.
     */
    public String readReadingRanges(Context context)
    {
        File readingRangesFile= this.getReadingRangesFile(context);
        String rangesData= null;
        if (readingRangesFile.exists())
        {
            BufferedInputStream input= null;
            try
            {
                input= new BufferedInputStream(new FileInputStream(readingRangesFile));
                rangesData= IOUtil.readText(input);
            }
            catch (IOException error)
            {
                throw new AppException(error);
            }
            finally
            {
                if (input!=null)
                {
                    try
                    {
                        input.close();
                    }
                    catch (IOException error)
                    {
                        throw new AppException(error);
                    }
                }
            }
        }
        return rangesData;
    }

    public void deleteReadingRanges(Context context)
    {
        File readingRangesFile= this.getReadingRangesFile(context);
        if (readingRangesFile.exists())
        {
            readingRangesFile.delete();
        }
    }

    public File getPagedLayoutFile(Context context) {
        if (this.pagedLayoutFile != null) {
            return this.pagedLayoutFile;
        } else {
            this.pagedLayoutFile = new File(this.getBookDir(context), "book_pagedlayout.txt");
            return this.pagedLayoutFile;
        }
    }

    public File getUserDataFile(Context context) {
        if (this.userDataFile != null) {
            return this.userDataFile;
        } else {
            this.userDataFile = new File(this.getBookDir(context), "book_userdata.txt");
            return this.userDataFile;
        }
    }

    public File getRemovedBookmarksFile(Context context) {
        if (this.removedBookmarksFile != null) {
            return this.removedBookmarksFile;
        } else {
            this.removedBookmarksFile = new File(this.getBookDir(context), "book_removed_bookmarks.txt");
            return this.removedBookmarksFile;
        }
    }

    public File getRemovedNotesFile(Context context) {
        if (this.removedNotesFile != null) {
            return this.removedNotesFile;
        } else {
            this.removedNotesFile = new File(this.getBookDir(context), "book_removed_notes.txt");
            return this.removedNotesFile;
        }
    }

    /**
     * Does nothing for books that are not store books.
     */
    public void openInStore(Runnable onOpen, Runnable alternative, Activity currentActivity)
    {
        if (this.isStoreSource()) {
            BookOpenTask.open(this, onOpen, alternative,  false, currentActivity);
        }
    }

    public ArrayList<String> getAuthors() {
        return JsonUtils.splitList(this.author);
    }


    public String joinAuthors(String separator) {
        return JsonUtils.join(this.getAuthors(), separator);
    }

    public String formatPrice(String price)
    {
        return this.formatAmount(price, this.currency);
    }

    /**
     * Falls back to the default locale's currency when the stored code is not recognised, through
     * parseCurrency.
     */
    public String getCurrencySymbol()
    {
        Locale locale = Locale.getDefault();
        Currency currency = parseCurrency(this.currency);
        return currency.getSymbol(locale);
    }

    /**
     * Caps fraction digits at the currency's default but does not pad them. With a two-digit
     * currency, "9.5" stays "9.5". With a zero-digit currency, "12.345" becomes "12" (NumberFormat
     * rounds half-even). The result always ends with a space and the currency symbol, and text
     * that parseFloat rejects throws.
     */
    private String formatAmount(String amount, String currencyCode)
    {
        Currency currency = parseCurrency(currencyCode);
        Locale locale = Locale.getDefault();
        NumberFormat formatter = NumberFormat.getInstance(locale);
        formatter.setMaximumFractionDigits(currency.getDefaultFractionDigits());
        String formatted = formatter.format(Float.parseFloat(amount));

        return formatted + " " + currency.getSymbol(locale);
    }

    /**
     * An unknown code is logged, and the default locale's currency is returned instead, so callers
     * always get a Currency back.
     */
    private Currency parseCurrency(String currencyCode)
    {
        Currency currency;
        try
        {
            currency= Currency.getInstance(currencyCode);
        }
        catch (IllegalArgumentException error)
        {
            Log.e("BookData:setCurrency", "Currency not supported: " + currencyCode);
            currency= Currency.getInstance(Locale.getDefault());
        }
        return currency;
    }

    /**
     * Looks up the shared cover cache by isbn, which is the file hash for books built with one.
     */
    public Bitmap getCover()
    {
        return BookCoverCache.getInstance().get(this.isbn);
    }

    public String getIsbn() {
        return isbn;
    }

    public String getTitle() {
        return title;
    }

    public int getPages() {
        return pages;
    }

    public ArrayList<String> getCategories() {
        return this.categories;
    }

    /**
     * Returns the subscription-availability field, not filedFlag. isFiled is the one that reports
     * the filed state saved in the usage file.
     */
    public boolean isFiledFlag() {
        return filed;
    }

    public String getStorePrice() {
        return storePrice;
    }

    /**
     * Formats the store price, while getStorePriceFormatted below formats the subscription store
     * price text.
     */
    public String getStorePriceDisplay() {
        return this.formatPrice(this.storePrice);
    }

    public String getStorePriceText() {
        return storePriceText;
    }

    public String getStorePriceFormatted() {
        return this.formatPrice(this.storePriceText);
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getOwnership() {
        return ownership;
    }

    public void setOwnership(String ownership)
    {
        this.ownership= ownership;
    }

    public Currency getCurrency() {
        return parseCurrency(this.currency);
    }

    public ArrayList<Book> getRecommendations() {
        return this.recommendations;
    }

    public void setRecommendations(ArrayList<Book> recommendations) {
        this.recommendations= recommendations;
    }

    public boolean isSampleFlag() {
        return sample;
    }

    /**
     * Holds the "rating" value parsed from ratingInfo.
     */
    public double getStorePriceValue() {
        return storePriceValue;
    }

    public int getRatingsNumber() {
        return ratingsNumber;
    }

    public String getLanguageName(Resources resources) {
        return DisplayUtils.getLanguageName(resources, this.language);
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Goes through getSize with index 0, so whole byte counts come back unchanged.
     */
    public double getFileSizeBytes() {
        return this.getSize(0, false);
    }

    // sizeIndex 0: bytes, 1: KB, 2: MB; rounded to two decimals
    public double getSize(int sizeIndex, boolean includeExtra) {
        if (sizeIndex < 0 || sizeIndex > 2) {
            return -1.0d;
        }
        return ((double) Math.round((this.fileSize + (includeExtra
                ? ReaderSettings.MAX_FILE_SIZE : 0))
                / Math.pow(1024, sizeIndex) * 100)) / 100;
    }

    /**
     * Produces text such as "1.43 MB". An index outside 0 to 2 fails on the SIZE_UNITS lookup.
     */
    public String getFormattedSize(int sizeIndex, boolean includeExtra) {
        return this.getSize(sizeIndex, includeExtra) + " " + SIZE_UNITS[sizeIndex];
    }

    public String getAuthor() {
        return author;
    }

    public String getSynopsis() {
        return synopsis;
    }

    public String getPublisher() {
        return publisher;
    }

    public Date getPublishDate() {
        return publishDate;
    }

    public String getFormat() {
        return format;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public int getState() {
        return state;
    }

    public Date getRightToUseStart() {
        return rightToUseStart;
    }

    public Date getRightToUseEnd() {
        return rightToUseEnd;
    }


    public float getTotalReadingTime() {
        return totalReadingTime;
    }

    public String getFormatVersion() {
        return formatVersion;
    }

    /**
     * Exact, case-sensitive comparison. format must be non-null here and in isPdf.
     */
    public boolean isEpub()
    {
        return this.format.equals("epub");
    }

    /**
     * Reads sourceType, where 0 means a store book and 1 a local file, per the field's comment.
     */
    public boolean isStoreSource() {
        return this.sourceType == 0;
    }

    public boolean isFileSource() {
        return this.sourceType == 1;
    }

    public boolean isPdf()
    {
        return this.format.equals("pdf");
    }

    public String getLayout() { return layout; }

    public boolean isFiled() {
        return this.filedFlag;
    }

    /**
     * The state change writes usage state before the flag is set, so callers that need the new
     * flag saved must write again.
     */
    public void setFiledAndDownload(boolean filed, Context context) {
        this.changeState(1, false, context, false, null, null);
        this.setFiled(filed);
    }

    public void setFiled(boolean flag) {
        this.filedFlag= flag;
    }

    /**
     * Evaluates as "end date passed" OR ("no active subscription" AND "ownership is exactly
     * subscription"). A missing end date alone never counts as expired.
     */
    public boolean isExpired() {
        if ((this.rightToUseEnd != null && this.rightToUseEnd.before(new Date())) ||
                !(User.getInstance().hasActiveSubscription()) &&
                this.getOwnership().equals("subscription"))
            return true;
        return false;
    }

    /**
     * Integer division truncates toward zero, so 36 hours left gives 1 and 12 hours past the end
     * gives 0. No end date also gives 0.
     */
    public int getDaysUntilExpiry()
    {
        Long millisUntil= 0l;
        if (this.rightToUseEnd!=null)
        {
            millisUntil= (this.rightToUseEnd.getTime() - System.currentTimeMillis()) / 1000 / 60 / 60 / 24;
        }
        return millisUntil.intValue();
    }

    /**
     * Progress runs from 0 to 100 here, so 99.5 or more counts as finished.
     */
    public boolean isAlmostComplete() {
        return (this.progressModel.getCurrentProgress() >= 99.5);
    }

    public boolean isSample() {
        return (this.ownership != null && this.ownership.equals("sample"));
    }

    public boolean isPurchased() {
        return (this.ownership != null && this.ownership.equals("purchase"));
    }

    public boolean isReading() {
        return (this.state == 5);
    }

    /**
     * Only checked when a publish date exists and the user's disk check is enabled. The date must
     * be strictly after the last sync date.
     */
    public boolean isPublishedAfterCatalog() {
        if (this.publishDate != null && User.getInstance().isDiskCheckEnabled()) {
            Date catalogDate = User.getInstance().getLastSyncDate();
            return (catalogDate != null && this.publishDate.compareTo(catalogDate) > 0);
        }
        return false;
    }

    /**
     * For example 0.375 becomes 37.5, which Math.round turns into 38.
     */
    public int getProgressPercent() {
        return Math.round(this.readingProgress * 100);
    }

    public void setProgress(float progress) {
        this.readingProgress = progress;
    }

    public Date getLastUseDate() {
        return lastUseDate;
    }

    public void setLastUseDate(Date date) {
        this.lastUseDate = date;
    }

    public boolean isDownloadedOrOpen() {
        return this.state == 3
                || this.state == 4
                || this.state == 5;
    }

    public boolean isDownloading() {
        return this.state == 2;
    }

    public boolean isFromSubscription() {
        return this.fromSubscription;
    }

    public JSONObject getJsonOriginal() {
        return this.jsonOriginal;
    }

    // Adds the size of every store book still downloading, plus the extra margin for each one.
    private double sumOtherBooksSize(double requiredSize, double margin)
    {
        // For example a 30 MB request with margin M, while two other books of 10 MB and 20 MB
        // download, gives 60 MB + 3M. The loop walks a copy of the session's list.
        Iterator<Book> books= ReaderSettings.getInstance().getSession().getBooksCopy().iterator();
        double total= requiredSize + margin;
        while (books.hasNext())
        {
            Book current= books.next();
            if (current.isStoreSource())
            {
                if (current.getState()==2)
                {
                    total= total + current.getFileSizeBytes() + margin;
                }
            }
        }
        return total;
    }

    /**
     * Returns isbn, which is the file hash for books built with the two-argument JSON constructor.
     */
    public String getIdentifier()
    {
        return this.isbn;
    }

    public String getIsbnKey()
    {
        return this.getIdentifier();
    }


    /**
     * After prepareFiles the parsed publication decides. Before that the stored layout must equal
     * "fixedLayout", so the default "standard" counts as not fixed.
     */
    public boolean isFixedLayout()
    {
        if (this.fileFormat!=null)
        {
            return this.fileFormat.isFixedLayout();
        }
        else
        {
            return this.layout.equals("fixedLayout");
        }
    }

    /**
     * Both this check and isSubscription are false for books taken from a subscription.
     * isSubscription uses endsWith, so any ownership ending in "subscription" matches, while
     * isExpired and isUnsubscribed require exactly "subscription".
     */
    public boolean isLending()
    {
        return (!this.fromSubscription) && this.ownership.equals("lending");
    }

    public boolean isSubscription()
    {
        return (!this.fromSubscription) && this.ownership.endsWith("subscription");
    }

    public boolean isFreeOrSample()
    {
        return (this.getOwnership().equals("none") || this.getOwnership().equals("sample"));
    }

    public boolean isUnsubscribed()
    {
        return (this.getOwnership().equals("subscription") && User.getInstance().getSubscriptionStatus().equals("unsubscribed"));
    }

    /**
     * Called directly by download for file books and by dispatchDownload for states 3 to 5. In
     * other cases it is handed to the BookDownloadTask.
     */
    public interface BookCallback {
        public void onBookReady(Book book);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor's read order. Recommendations are written
     * recursively as a typed list of Books.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(isbn);
        dest.writeString(title);
        dest.writeString(author);
        dest.writeStringList(categories);
        dest.writeStringList(specialCategories);
        dest.writeString(synopsis);
        dest.writeString(publisher);
        dest.writeString(publisherGroup);
        dest.writeByte((byte) (publishDate != null ? 1 : 0));
        if (publishDate != null)
            dest.writeLong(publishDate.getTime());
        dest.writeString(language);
        dest.writeString(format);
        dest.writeString(formatVersion);
        dest.writeString(layout);
        dest.writeByte((byte) (sample ? 1 : 0));
        dest.writeByte((byte) (filed ? 1 : 0));
        dest.writeString(behavior);
        dest.writeString(officialPriceText);
        dest.writeString(storePriceText);
        dest.writeString(officialPrice);
        dest.writeString(storePrice);
        dest.writeString(coverUrl);
        dest.writeString(ownership);
        dest.writeInt(pages);
        dest.writeDouble(fileSize);
        dest.writeString(currencyCode);
        dest.writeString(cek);
        dest.writeDouble(storePriceValue);
        dest.writeInt(ratingsNumber);
        dest.writeString(currency);
        dest.writeString(encryptionKey);
        dest.writeTypedList(recommendations);
    }

    /**
     * Keeps a single listener, and setting a new one replaces the previous one.
     */
    public void setStateListener(BookStateListener stateListener) {
        this.stateListener= stateListener;
    }

    public void notifyStateChanged()
    {
        if (this.stateListener!=null)
            this.stateListener.onStateChanged(this);
    }

    private void notifyStateReset()
    {
        if (this.stateListener!=null)
            this.stateListener.onStateReset(this);
    }


    /**
     * Returns encryptionKey, not the cek field. setAnnotationCek below also sets encryptionKey.
     */
    public String getCek() {
        return encryptionKey;
    }

    public void setAnnotationCek(String cek) {
        this.encryptionKey = cek;
    }

    /**
     * Returns the model without a cast, so epub and pdf books can both use it.
     */
    public ProgressModel getPdfRenderer() {
        return progressModel;
    }

    public static interface BookStateListener
    {
        public void onStateChanged(Book book);
        public void onStateReset(Book book);
    }

    /**
     * Compares 31 catalog fields, including recommendations, and ignores state, progress,
     * filedFlag, right-to-use dates, jsonOriginal and the listener. Doubles go through
     * Double.compare, so NaN equals NaN and 0.0 differs from -0.0.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Book book = (Book) o;

        if (Double.compare(book.fileSize, fileSize) != 0) return false;
        if (filed != book.filed) return false;
        if (sample != book.sample) return false;
        if (pages != book.pages) return false;
        if (Double.compare(book.storePriceValue, storePriceValue) != 0) return false;
        if (ratingsNumber != book.ratingsNumber) return false;
        if (author != null ? !author.equals(book.author) : book.author != null) return false;
        if (cek != null ? !cek.equals(book.cek) : book.cek != null) return false;
        if (format != null ? !format.equals(book.format) : book.format != null) return false;
        if (formatVersion != null ? !formatVersion.equals(book.formatVersion) : book.formatVersion != null)
            return false;
        if (layout != null ? !layout.equals(book.layout) : book.layout != null) return false;
        if (categories != null ? !categories.equals(book.categories) : book.categories != null)
            return false;
        if (specialCategories != null ? !specialCategories.equals(book.specialCategories) : book.specialCategories != null)
            return false;
        if (encryptionKey != null ? !encryptionKey.equals(book.encryptionKey) : book.encryptionKey != null)
            return false;
        if (coverUrl != null ? !coverUrl.equals(book.coverUrl) : book.coverUrl != null)
            return false;
        if (currency != null ? !currency.equals(book.currency) : book.currency != null) return false;
        if (isbn != null ? !isbn.equals(book.isbn) : book.isbn != null) return false;
        if (language != null ? !language.equals(book.language) : book.language != null) return false;
        if (officialPrice != null ? !officialPrice.equals(book.officialPrice) : book.officialPrice != null)
            return false;
        if (ownership != null ? !ownership.equals(book.ownership) : book.ownership != null) return false;
        if (publishDate != null ? !publishDate.equals(book.publishDate) : book.publishDate != null)
            return false;
        if (publisher != null ? !publisher.equals(book.publisher) : book.publisher != null)
            return false;
        if (publisherGroup != null ? !publisherGroup.equals(book.publisherGroup) : book.publisherGroup != null)
            return false;
        if (recommendations != null ? !recommendations.equals(book.recommendations) : book.recommendations != null)
            return false;
        if (currencyCode != null ? !currencyCode.equals(book.currencyCode) : book.currencyCode != null)
            return false;
        if (storePrice != null ? !storePrice.equals(book.storePrice) : book.storePrice != null)
            return false;
        if (behavior != null ? !behavior.equals(book.behavior) : book.behavior != null)
            return false;
        if (officialPriceText != null ? !officialPriceText.equals(book.officialPriceText) : book.officialPriceText != null)
            return false;
        if (storePriceText != null ? !storePriceText.equals(book.storePriceText) : book.storePriceText != null)
                return false;
        if (synopsis != null ? !synopsis.equals(book.synopsis) : book.synopsis != null)
            return false;
        if (title != null ? !title.equals(book.title) : book.title != null) return false;

        return true;
    }

    /**
     * Uses the same 31 fields as equals, so equal books hash alike. Because syncWith and the
     * setters change these fields, a book's hash changes if it is modified while stored in a
     * hashed collection. Doubles are folded by XOR-ing their upper and lower 32 bits.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        result = format != null ? format.hashCode() : 0;
        result = 31 * result + (formatVersion != null ? formatVersion.hashCode() : 0);
        result = 31 * result + (layout != null ? layout.hashCode() : 0);
        result = 31 * result + (ownership != null ? ownership.hashCode() : 0);
        result = 31 * result + (currencyCode != null ? currencyCode.hashCode() : 0);
        result = 31 * result + (isbn != null ? isbn.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (author != null ? author.hashCode() : 0);
        result = 31 * result + (categories != null ? categories.hashCode() : 0);
        result = 31 * result + (specialCategories != null ? specialCategories.hashCode() : 0);
        result = 31 * result + (synopsis != null ? synopsis.hashCode() : 0);
        result = 31 * result + (publisher != null ? publisher.hashCode() : 0);
        result = 31 * result + (publisherGroup != null ? publisherGroup.hashCode() : 0);
        result = 31 * result + (publishDate != null ? publishDate.hashCode() : 0);
        result = 31 * result + (language != null ? language.hashCode() : 0);
        result = 31 * result + (coverUrl != null ? coverUrl.hashCode() : 0);
        result = 31 * result + pages;
        temp = Double.doubleToLongBits(fileSize);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (encryptionKey != null ? encryptionKey.hashCode() : 0);
        result = 31 * result + (cek != null ? cek.hashCode() : 0);
        result = 31 * result + (filed ? 1 : 0);
        result = 31 * result + (behavior != null ? behavior.hashCode() : 0);
        result = 31 * result + (storePrice != null ? storePrice.hashCode() : 0);
        result = 31 * result + (officialPrice != null ? officialPrice.hashCode() : 0);
        result = 31 * result + (storePriceText != null ? storePriceText.hashCode() : 0);
        result = 31 * result + (officialPriceText != null ? officialPriceText.hashCode() : 0);
        temp = Double.doubleToLongBits(storePriceValue);
        result = 31 * result + (int)(temp ^ (temp >>> 32));
        result = 31 * result + ratingsNumber;
        result = 31 * result + (currency != null ? currency.hashCode() : 0);
        result = 31 * result + (recommendations != null ? recommendations.hashCode() : 0);
        result = 31 * result + (sample ? 1 : 0);
        return result;
    }
}
