package com.beldaza.reader.core.api;

import android.content.Context;
import android.util.Log;

import com.beldaza.reader.c.Analytics;
import com.beldaza.reader.core.AppResources;
import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.BookTermIndex;
import com.beldaza.reader.core.model.Category;
import com.beldaza.reader.core.model.CreditCard;
import com.beldaza.reader.core.model.Credentials;
import com.beldaza.reader.core.model.Rating;
import com.beldaza.reader.core.model.ShopSuggestion;
import com.beldaza.reader.core.model.TermCounts;
import com.beldaza.reader.core.util.ApiUrls;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.JsonUtils;
import com.beldaza.reader.core.util.ServerErrorException;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shop service class.
 */
public class ShopService {

    private static final String TAG = ShopService.class.getSimpleName();

    /**
     * Only the instance methods use this field; the static methods take their own context.
     */
    protected Context context;

    public ShopService(Context context) {
        this.context = context;
    }

    /**
     * Get anonymous token.
     *
     * @return JSON with token information
     */
    public JSONObject getToken() {
        String jsonResponse = ApiClient.fetch(context, "/token");

        try {
            return new JSONObject(jsonResponse);
        } catch (JSONException e) {
            throw new AppException(e);
        }
    }

    /**
     * Get book by its ISBN
     *
     * @param isbn       Book ISBN
     * @param recLength  Value of the howMany parameter, 10 if not positive
     * @param context    Android context
     * @return Book with given ISBN
     */
    public static Book getBookByIsbn(String isbn, int recLength, Context context) {
        Analytics.logCall(TAG, "getBookByIsbn", "isbn: " + isbn);

        ShopConfig config = ShopConfig.getInstance(context);

        String shopName = config.getShopName();
        String lang = config.getCurrentLocale().getLanguage();
        String platform = ShopConfig.getPlatform();
        String appKey = config.getAppKey();
        String bookPath = "book/" + isbn;

        LinkedList<QueryParam> qParams = new LinkedList<QueryParam>();

        // A non-positive length falls back to 10. Example: 0 sends howMany=10.
        int recl = recLength > 0 ? recLength : 10;
        qParams.add(new QueryParam("howMany", String.valueOf(recl)));

        String baseUrl = ApiUrls.getBaseUrl(context);
        // The signed path excludes the base URL and the query string. The query parameters are
        // signed separately from the same list, so the URL sent and the signature must be built
        // from identical qParams.
        String urlPathToSignParam = "/api/v2/" + shopName + "/" + lang + "/user/" + platform + "/" + appKey + "/" + bookPath;
        String fullRequest = baseUrl + urlPathToSignParam + QueryParam.buildQuery(qParams);

        HashMap<String, String> signature = ApiClient.signRequest(config, urlPathToSignParam, qParams, null);
        String jsonResponse = ApiClient.sendSignedRequest(context, fullRequest, false, null, signature);

        try {
            JSONObject responseJSON = new JSONObject(jsonResponse);
            return new Book(responseJSON);
        } catch (JSONException e) {
            throw new AppException(e);
        }
    }

    /**
     * Search books in a given category using the filters provided, if needed.
     * The purpose of this method is to simplify calls to the API using only the basic parameters
     * needed.
     *
     * @param c                    Category of books
     * @param pageSize             Number of books to return, ignored if not positive
     * @param language             Language to filter by
     * @param price                Price range to filter by
     * @param fetchSubscriptions   True to fetch subscriptions
     * @param fetchMagazines       True to fetch magazines
     * @param context              Android context
     * @return List of Books.
     *
     * @throws AppException Reported error from class parsing JSON
     */
    public static LinkedList<Book> searchBooks(
            Category c, int pageSize,
            String language,
            String price,
            boolean fetchSubscriptions,
            boolean fetchMagazines,
            Context context) {
        return searchBooks(c, true, pageSize, language, price, fetchSubscriptions, fetchMagazines, context);
    }

    /**
     * Search books in a given category using the filters provided, if needed.
     * The purpose of this method is to simplify calls to the API using only the basic parameters
     * needed.
     *
     * @param c                    Category of books
     * @param includeUserLibrary   True if the user library should be included
     * @param pageSize             Number of books to return, ignored if not positive
     * @param language             Language to filter by
     * @param price                Price range to filter by
     * @param fetchSubscriptions   True to fetch subscriptions
     * @param fetchMagazines       True to fetch magazines
     * @param context              Android context
     * @return List of Books.
     *
     * @throws AppException Reported error from class parsing JSON
     */
    public static LinkedList<Book> searchBooks(
            Category c, boolean includeUserLibrary, int pageSize,
            String language,
            String price,
            boolean fetchSubscriptions,
            boolean fetchMagazines,
            Context context) {
        try {
            // The offset is always "0", so only the first page is returned. A non-positive
            // pageSize becomes null, so no pageSize parameter is sent. Null search text adds no
            // search parameter.
            JSONObject jsonObject = fetchBooks(null, c.getSort(), c.getOrder(), String.valueOf(c.getId()),
                    String.valueOf(0), pageSize > 0 ? String.valueOf(pageSize) : null,
                    language, price,
                    fetchSubscriptions, fetchMagazines,
                    includeUserLibrary,
                    context);

            // A missing "books" object surfaces as AppException.
            JSONObject books = jsonObject.getJSONObject("books");
            return parseBookList(books);
        } catch (JSONException e) {
            throw new AppException(e);
        }
    }

    /**
     * Search books using the filters provided, if needed.
     * The purpose of this method is to simplify calls to the API using only the basic parameters
     * needed.
     *
     * It returns an index of books with their facets.
     *
     * @param searchText           Search text to filter by
     * @param sortBy               Sorting method (price, title...)
     * @param order                Sorting order (ascending, descending)
     * @param categoryId           Category to search in
     * @param offset               Index of first book to return
     * @param pageSize             Number of books to return
     * @param language             Language to filter by
     * @param price                Price range to filter by
     * @param fetchSubscriptions   True to fetch subscriptions
     * @param fetchMagazines       True to fetch magazines
     * @param context              Android context
     * @return List of Books.
     *
     * @throws AppException Reported error from class parsing JSON
     */
    public static BookTermIndex searchBooksWithFacets(String searchText, String sortBy, String order,
                                                      String categoryId, String offset, String pageSize,
                                                      String language, String price, boolean fetchSubscriptions,
                                                      boolean fetchMagazines, Context context) {
        return searchBooksWithFacets(searchText, sortBy, order, categoryId, offset,
                                     pageSize, language, price, true, fetchSubscriptions, fetchMagazines, context);
    }

    /**
     * Search books using the filters provided, if needed.
     * The purpose of this method is to simplify calls to the API using only the basic parameters
     * needed.
     *
     * It returns an index of books with their facets.
     *
     * @param searchText           Search text to filter by
     * @param sortBy               Sorting method (price, title...)
     * @param order                Sorting order (ascending, descending)
     * @param categoryId           Category to search in
     * @param offset               Index of first book to return
     * @param pageSize             Number of books to return
     * @param language             Language to filter by
     * @param price                Price range to filter by
     * @param includeUserLibrary   True if the user library should be included
     * @param fetchSubscriptions   True to fetch subscriptions
     * @param fetchMagazines       True to fetch magazines
     * @param context              Android context
     * @return List of Books.
     *
     * @throws AppException Reported error from class parsing JSON
     */
    public static BookTermIndex searchBooksWithFacets(String searchText, String sortBy, String order,
                                                      String categoryId, String offset, String pageSize,
                                                      String language, String price, boolean includeUserLibrary,
                                                      boolean fetchSubscriptions, boolean fetchMagazines, Context context) {
        LinkedList<Book> books;
        HashMap<String, TermCounts> facets;

        try {
            JSONObject jsonObject = fetchBooks(searchText, sortBy, order, categoryId, offset,
                    pageSize, language, price, fetchSubscriptions, fetchMagazines, includeUserLibrary, context);

            JSONObject booksJSON = jsonObject.getJSONObject("books");
            books = parseBookList(booksJSON);
            JSONObject facetsJSON;

            try {
                // When the server omits "facets", a fixed set for language, publishTimeSince,
                // rating and price is used, with every term counted as 1. Callers therefore always
                // receive those facet names.
                facetsJSON = booksJSON.getJSONObject("facets");
            } catch (JSONException e) {
                // Fall back to default facets
                facetsJSON = new JSONObject("{\"language\":{\"totalCount\":0," +
                        "\"terms\":{\"spa\":1,\"por\":1,\"fre\":1,\"cat\":1," +
                        "\"eng\":1,\"unknown\":1,\"rus\":1,\"qav\":1," +
                        "\"pol\":1,\"oci\":1,\"jpn\":1,\"ita\":1," +
                        "\"hun\":1,\"glg\":1,\"ger\":1,\"dut\":1," +
                        "\"dan\":1,\"baq\":1,\"ast\":1,\"ara\":1," +
                        "\"alb\":1,\"FRE\":1}}," +
                        "\"publishTimeSince\":{\"totalCount\":1,\"terms\":{\"last30\":1,\"comingSoon\":1,\"last60\":1}}," +
                        "\"rating\":{\"totalCount\":1,\"terms\":{\"3\":1,\"2\":1,\"1\":1,\"0\":1,\"5\":1,\"4\":1}}," +
                        "\"price\":{\"totalCount\":1,\"terms\":{\"0price\":1,\"0to2\":1,\"2to5\":1,\"5to10\":1,\"from10\":1}}}");
            }

            facets = parseFacets(facetsJSON);
        } catch (JSONException e) {
            throw new AppException(e);
        }

        return new BookTermIndex(books, facets);
    }

    /**
     * Each key is a facet name whose value must be an object. Parsing stops at the first bad
     * value, and since key order is unspecified, which facets survive is not defined.
     */
    private static HashMap<String, TermCounts> parseFacets(JSONObject items) {
        HashMap<String, TermCounts> terms = new HashMap<String, TermCounts>();

        try {
            Iterator<String> it = items.keys();
            String t;

            while (it.hasNext()) {
                t = it.next();

                terms.put(t, new TermCounts(t, items.getJSONObject(t)));
            }
        } catch (JSONException e) {
            // Keep the facets parsed so far
        }

        return terms;
    }

    /**
     * Call for autocompletion suggestions.
     *
     * @param search text used as a suggestion base
     * @param fetchSubscriptions   True to fetch subscriptions
     * @param fetchMagazines       True to fetch magazines
     * @param context Android context
     * @return Suggestions fetched
     */
    public static ArrayList<ShopSuggestion> getSuggestions(String search, boolean fetchSubscriptions, boolean fetchMagazines, Context context) {
        LinkedList<QueryParam> qParams = new LinkedList<QueryParam>();
        // The search text is sent unchanged here, unlike in fetchBooks, which strips accents.
        qParams.add(new QueryParam("search", search));
        // Subscriptions map to "all", otherwise to "anyAndSale". fetchBooks and getLayoutJson use
        // the same mapping.
        String colFilter = fetchSubscriptions ? "all" : "anyAndSale";
        qParams.add(new QueryParam("subscriptionType", colFilter));
        String prodFilter = fetchMagazines ? "magazine" : "book";
        qParams.add(new QueryParam("productType", prodFilter));

        String jsonResponse = ApiClient.sendRequest(context, "/content/books/autocomplete", qParams, false, null);

        ArrayList<ShopSuggestion> suggests = new ArrayList<ShopSuggestion>();
        try {
            // Malformed JSON or missing title or author arrays only log, and an empty list is
            // returned.
            suggests = parseSuggestions(jsonResponse);
        } catch (JSONException e) {
            Log.e("Suggestions", "No suggestions or malformed suggestions URL");
        }

        return suggests;
    }

    /**
     * Get genres.
     * @param context Android context
     * @param mainCollection Main collection to search in
     * @return List of genres
     * @throws AppException Error in the API call
     */
    public static ArrayList<Category> getGenres(Context context, String mainCollection) {
        return getCategories(context, "genre", mainCollection);
    }

    public static ArrayList<Category> getSpecialCategories(Context context, String mainCollection) {
        return getCategories(context, "special", mainCollection);
    }

    /**
     * A null layout, such as from malformed layout JSON, gives an empty list. Only "category"
     * entries that have an object are kept, all tagged "special". On a parse error, the categories
     * collected so far are returned.
     */
    private static ArrayList<Category> parseCategoriesLayout(JSONObject layout) {
        ArrayList<Category> cs = new ArrayList<Category>();

        if (layout != null) {
            try {
                JSONArray contentList = JsonUtils.getArray(layout, "contentList");

                for (int i = 0; i < contentList.length(); i++) {
                    JSONObject element = (JSONObject)contentList.get(i);
                    String type = JsonUtils.getString(element, "type");
                    JSONObject object = JsonUtils.getObject(element, "object");
                    if (type != null && type.equals("category") && object != null) {
                        Category cat = new Category(object, "special");
                        cs.add(cat);
                    }
                }
            } catch (JSONException e) {
                Log.e("parseCategoriesLayout", "Error while parsing layout JSON");
            }
        }

        return cs;
    }

    public static JSONObject buyBook(Context context, boolean isSubscription, String isbn, String pin, double price) {
        ShopConfig.getInstance(context);
        // Example: ISBN X as a subscription gives "/book/X/subscription/buy".
        String bookPath = "/book/" + isbn;
        if (isSubscription) {
            bookPath += "/subscription";
        }
        bookPath += "/buy";
        LinkedList<QueryParam> qParams = new LinkedList<QueryParam>();
        // The amount is always sent as String.valueOf(double), e.g. 4.99 gives "4.99" and 0 gives
        // "0.0". The pin is added only for a positive price.
        qParams.add(new QueryParam("amount", String.valueOf(price)));
        if (price > 0.0) {
            qParams.add(new QueryParam("pin", pin));
        }

        String jsonResponse = ApiClient.sendRequest(context, bookPath, qParams, false, null);
        try {
            return new JSONObject(jsonResponse);
        } catch (JSONException e) {
            throw new AppException(e);
        }
    }

    /**
     * Maps an accepted layout name to its server path. premiumPath selects a premium variant only
     * for some layouts; for example "device.shop.popular" becomes "device.premiumshop.popular".
     */
    public static ArrayList<Category> getLayoutCategories(Context context, String layout, boolean premiumPath, boolean includeUserLibrary) {
        String stringPath = null;

        if (layout.equals("device.home")) {
            stringPath = (premiumPath) ? "device.home.premium" : "device.home";
        } else if (layout.equals("device.home.body")) {
            stringPath = (premiumPath) ? "device.home.premium.body" : "device.home.body";
        } else if (layout.equals("device.menu.highlights")) {
            stringPath = (premiumPath) ? "device.menu.premium.highlights" : "device.menu.highlights";
        } else if (layout.equals("device.mainscreen")) {
            stringPath = "device.mainscreen";
        } else if (layout.equals("device.shop.highlight")) {
            stringPath = (premiumPath) ? "device.android.premium.books.highlights" : "device.shop.highlight";
        } else if (layout.equals("device.shop.popular")) {
            stringPath = (premiumPath) ? "device.premiumshop.popular" : "device.shop.popular";
        } else if (layout.equals("device.android.premium.magazines.highlights")) {
            stringPath = "device.android.premium.magazines.highlights";
        } else if (layout.equals("device.magazines.categories")) {
            stringPath = "device.magazines.categories";
        } else {
            Log.e("getLayoutCategories", "Layout " + layout + " is not accepted");
            // An unknown layout returns null rather than an empty list, so callers must handle
            // both.
            return null;
        }

        JSONObject jsonObject = getLayoutJson(context, stringPath, premiumPath, includeUserLibrary);
        return parseCategoriesLayout(jsonObject);
    }

    private static JSONObject getLayoutJson(Context context, String layout, boolean premiumPath, boolean includeUserLibrary) {
        LinkedList<QueryParam> qParams = new LinkedList<QueryParam>();

        // Include user library
        qParams.add(new QueryParam("includeUserLibrary", Boolean.toString(includeUserLibrary)));

        // subscriptionType follows premiumPath: "all" when it is set, "anyAndSale" otherwise.
        if (premiumPath)
            qParams.add(new QueryParam("subscriptionType", "all"));
        else
            qParams.add(new QueryParam("subscriptionType", "anyAndSale"));


        String resultPath = "/content/layout/" + layout;
        String result = ApiClient.fetchWithParams(context, resultPath, qParams);

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(result);
        } catch (JSONException e) {
            Log.e("ShopWS:getLayoutJSON", "Malformed layout JSON");
        }

        // Null when the response is not valid JSON; parseCategoriesLayout then returns an empty
        // list.
        return jsonObject;
    }

    /**
     * Get shop information (short).
     *
     * @return JSON with shop information
     */
    public JSONObject getShopInfo() {
        String jsonResponse = ApiClient.fetch(context, "/shop/info");

        try {
            return new JSONObject(jsonResponse);
        } catch (JSONException e) {
            throw new AppException(e);
        }
    }

    /**
     * Null string filters are omitted. includeUserLibrary, subscriptionType and productType are
     * always sent.
     */
    private static JSONObject fetchBooks(
            String searchText,
            String sortBy, String order,
            String categoryId,
            String offset, String pageSize,
            String language, String price,
            boolean fetchSubscriptions,
            boolean fetchMagazines,
            boolean includeUserLibrary,
            Context context) {
        LinkedList<QueryParam> qParams = new LinkedList<QueryParam>();

        if (searchText != null) {
            // NFD splits accented letters into a base letter plus combining marks, and the next
            // line drops every non-ASCII character. "café" becomes "cafe", while characters with
            // no ASCII base vanish entirely, possibly leaving an empty search.
            String searchStr = Normalizer.normalize(searchText, Normalizer.Form.NFD);
            searchStr = searchStr.replaceAll("[^\\p{ASCII}]", "");

            qParams.add(new QueryParam("search", searchStr));
        }

        if (sortBy != null) {
            qParams.add(new QueryParam("sort", sortBy));
        }

        if (categoryId != null) {
            qParams.add(new QueryParam("categoryId", categoryId));
        }

        if (offset != null) {
            qParams.add(new QueryParam("offset", offset));
        }

        if (pageSize != null) {
            qParams.add(new QueryParam("pageSize", pageSize));
        }

        if (order != null) {
            qParams.add(new QueryParam("order", order));
        }

        if (language != null) {
            qParams.add(new QueryParam("language", language));
        }

        if (price != null) {
            qParams.add(new QueryParam("price", price));
        }

        qParams.add(new QueryParam("includeUserLibrary", Boolean.toString(includeUserLibrary)));

        if (fetchSubscriptions) {
            qParams.add(new QueryParam("subscriptionType", "all"));
        } else {
            qParams.add(new QueryParam("subscriptionType", "anyAndSale"));
        }

        // Product type
        if (fetchMagazines) {
            qParams.add(new QueryParam("productType", "magazine"));
        } else {
            qParams.add(new QueryParam("productType", "book"));
        }

        String jsonResponse = ApiClient.fetchWithParams(context, "/content/books", qParams);

        try {
            return new JSONObject(jsonResponse);
        } catch (JSONException e) {
            throw new AppException(e);
        }
    }

    //* Auxiliar methods

    private static ArrayList<ShopSuggestion> parseSuggestions(String json) throws JSONException {
        ArrayList<ShopSuggestion> ss = new ArrayList<ShopSuggestion>();

        JSONObject suggests = new JSONObject(json);
        // Both "title" and "author" arrays are required. Titles come before authors in the result.
        JSONArray titles = suggests.getJSONObject("books").getJSONArray("title");
        JSONArray authors = suggests.getJSONObject("books").getJSONArray("author");

        for (int i = 0; i < titles.length(); i++) {
            ShopSuggestion tmpS = new ShopSuggestion("title", titles.getString(i));
            ss.add(tmpS);
        }
        for (int i = 0; i < authors.length(); i++) {
            ShopSuggestion tmpS = new ShopSuggestion("author", authors.getString(i));
            ss.add(tmpS);

        }
        return ss;
    }

    private static ArrayList<Category> getCategories(Context context, String categoryType, String mainCollection) {
        String resultPath = "/content/categories/" + categoryType;
        LinkedList<QueryParam> qParams = new LinkedList<QueryParam>();

        // Main collection filter
        if (mainCollection != null &&
                context.getResources().getBoolean(AppResources.bool.shop_has_premium_catalog)) {
            qParams.add(new QueryParam("subscriptionType", mainCollection));
        }

        String result = ApiClient.fetchWithParams(context, resultPath, qParams);

        ArrayList<Category> cs = new ArrayList<Category>();
        try {
            // The response must be a top-level array. On a parse error, the categories read so far
            // are returned.
            JSONArray catArray = new JSONArray(result);
            for (int i = 0; i < catArray.length(); i++) {
                JSONObject catObj = (JSONObject)catArray.get(i);
                Category cat = new Category(catObj, categoryType);
                cs.add(cat);
            }
        } catch (JSONException e) {
            Log.e("ShopWS", "Error while retrieving categories");
        }

        return cs;
    }

    private static LinkedList<Book> parseBookList(JSONObject bookListJSON)
            throws JSONException {
        // "totalCount" and "bookList" must both be present. A count of zero or less skips the
        // array even if it has entries.
        int totalCount = bookListJSON.getInt("totalCount");
        JSONArray bookArray = bookListJSON.getJSONArray("bookList");
        LinkedList<Book> books = new LinkedList<Book>();

        if (totalCount > 0) {
            for (int i = 0; i < bookArray.length(); i++) {
                JSONObject b = bookArray.getJSONObject(i);
                Book bTmp = new Book(b);

                if (bTmp != null) {
                    books.add(bTmp);
                }
            }
        }

        return books;
    }

    public static JSONObject addSample(Context context, String isbn) {
        // Example: ISBN X posts to "/book/X/sample/add" with no parameters.
        String resultPath = "/book/" + isbn + "/sample/add";
        LinkedList<QueryParam> qParams = new LinkedList<QueryParam>();
        String jsonResponse = ApiClient.sendRequest(context, resultPath, qParams, false, null);

        try {
            return new JSONObject(jsonResponse);
        } catch (JSONException e) {
            throw new AppException(e);
        }
    }

    public static CreditCard getCard(Context context) {
        CreditCard card = null;

        ShopConfig config = ShopConfig.getInstance(context);

        String shopName = config.getShopName();
        String lang = config.getCurrentLocale().getLanguage();
        String platform = ShopConfig.getPlatform();
        String appKey = config.getAppKey();

        LinkedList<QueryParam> qParams = new LinkedList<QueryParam>();

        String baseUrl = ApiUrls.getBaseUrl(context);
        String urlPathToSignParam = "/api/v2/" + shopName + "/" + lang + "/user/" + platform + "/" + appKey + "/card";
        // buildQuery on an empty list gives "", so the request URL is just the signed path.
        String fullPathToSign = urlPathToSignParam + QueryParam.buildQuery(qParams);
        String fullRequest = baseUrl + fullPathToSign;

        HashMap<String, String> signature = ApiClient.signRequest(config, urlPathToSignParam, qParams, null);
        String jsonResponse = ApiClient.sendSignedRequest(context, fullRequest, false, null, signature);

        try {
            JSONObject responseJSON = new JSONObject(jsonResponse);

            // isNull is true for a missing key as well as for JSON null, so either case returns
            // null.
            if (!responseJSON.isNull("card")) {
                card = new CreditCard(responseJSON);
            }
        } catch (JSONException e) {
            throw new AppException(e);
        }

        return card;
    }

    public static Credentials getPin(Context context) {
        Credentials pin = null;

        ShopConfig config = ShopConfig.getInstance(context);

        String shopName = config.getShopName();
        String lang = config.getCurrentLocale().getLanguage();
        String platform = ShopConfig.getPlatform();
        String appKey = config.getAppKey();

        LinkedList<QueryParam> qParams = new LinkedList<QueryParam>();

        String baseUrl = ApiUrls.getBaseUrl(context);
        String urlPathToSignParam = "/api/v2/" + shopName + "/" + lang + "/user/" + platform + "/" + appKey + "/pin";
        // No query string is appended, matching the empty parameter list that is signed.
        String fullPathToSign = urlPathToSignParam;
        String fullRequest = baseUrl + fullPathToSign;

        HashMap<String, String> signature = ApiClient.signRequest(config, urlPathToSignParam, qParams, null);
        String jsonResponse = ApiClient.sendSignedRequest(context, fullRequest, false, null, signature);

        try {
            JSONObject responseJSON = new JSONObject(jsonResponse);

            // Returns null when "pin" is absent or null.
            if (!responseJSON.isNull("pin")) {
                pin = new Credentials(responseJSON);
            }
        } catch (JSONException e) {
            throw new AppException(e);
        }

        return pin;
    }

    public static JSONObject setPin(Context context, String pin) {
        ShopConfig config = ShopConfig.getInstance(context);

        String shopName = config.getShopName();
        String lang = config.getCurrentLocale().getLanguage();
        String platform = ShopConfig.getPlatform();
        String appKey = config.getAppKey();

        LinkedList<QueryParam> qParams = new LinkedList<QueryParam>();
        // The new pin goes into both the query string and the signature, so both must see the same
        // list.
        qParams.add(new QueryParam("newPin", pin));

        String baseUrl = ApiUrls.getBaseUrl(context);
        String urlPathToSignParam = "/api/v2/" + shopName + "/" + lang + "/user/" + platform + "/" + appKey + "/pin";
        String fullPathToSign = urlPathToSignParam + QueryParam.buildQuery(qParams);
        String fullRequest = baseUrl + fullPathToSign;

        HashMap<String, String> signature = ApiClient.signRequest(config, urlPathToSignParam, qParams, null);
        String jsonResponse = ApiClient.sendSignedRequest(context, fullRequest, true, null, signature);

        try {
            return new JSONObject(jsonResponse);
        } catch (JSONException e) {
            throw new AppException(e);
        }
    }

    /**
     * Query user rating for the given book.
     *
     * @param context Android context
     * @param isbn    Book ISBN
     * @return User rating object or null if not found.
     */
    public static Rating getUserRating(Context context, String isbn) {
        String resultPath = "/book/" + isbn + "/rate";
        Rating rating = null;

        // Malformed JSON and server errors are logged, and null is returned instead of throwing.
        try {
            String result = ApiClient.fetch(context, resultPath);
            JSONObject jsonObject = new JSONObject(result);

            rating = new Rating(jsonObject);
        } catch (JSONException e) {
            Log.e("ShopWS:getUserRating", "Malformed JSON");
        } catch (ServerErrorException ex) {
            Log.e("ShopWS:getUserRating", ex.getDetail() + ": " +
                    ex.getLocalizedMessage());
        }

        return rating;
    }

    /**
     * Store user rating for the given book.
     *
     * @param context Android context
     * @param isbn    Book ISBN
     * @param rating  User rating from 1 to 5
     * @return True if the server processed the rating, false otherwise.
     */
    public static boolean postUserRating(Context context, String isbn, int rating) {
        // Ignore invalid ratings
        if (rating < 1 || rating > 5)
            return false;

        String resultPath = "/book/" + isbn + "/rate";
        boolean processed = false;

        LinkedList<QueryParam> qParams = new LinkedList<QueryParam>();
        qParams.add(new QueryParam("rating", String.valueOf(rating)));

        try {
            // Unlike getUserRating, malformed JSON here throws AppException, while a server error
            // only logs and returns false.
            String result = ApiClient.sendRequest(context, resultPath, qParams, true, null);

            // Get response
            JSONObject json = new JSONObject(result);
            // Processed means the response carries a "book" entry.
            processed = json.has("book");
        } catch (JSONException e) {
            throw new AppException(e);
        } catch (ServerErrorException ex) {
            Log.e("ShopWS:postUserRating", ex.getDetail() + ": " +
                    ex.getLocalizedMessage());
        }

        return processed;
    }
}
