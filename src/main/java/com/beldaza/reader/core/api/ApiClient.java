package com.beldaza.reader.core.api;

import android.content.Context;
import android.util.Base64;

import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.model.Chapter;
import com.beldaza.reader.core.startup.InstallationKeys;
import com.beldaza.reader.core.util.ApiUrls;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.HttpException;
import com.beldaza.reader.core.util.IOUtil;
import com.beldaza.reader.core.util.JsonUtils;
import com.beldaza.reader.core.util.NetworkUtil;
import com.beldaza.reader.core.util.ServerErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls to the shop's API. A path such as "/user/info" goes to
 * {base}/api/v2/{shop}/{language}/user/android/{installation id}/user/info; parameters travel in
 * the query (GET) or as a form body (POST). The answer is the response text; an HTTP 500 whose
 * body is {"detail":…,"message":…} becomes ServerErrorException, any other status HttpException.
 */
public class ApiClient {

    public static String fetch(Context context, String path) {
        return sendRequest(context, path, null, false, null);
    }

    public static String fetchWithParams(Context context, String path, LinkedList<QueryParam> query) {
        return sendRequest(context, path, query, false, null);
    }

    public static String request(Context context, String path, QueryParam param) {
        LinkedList<QueryParam> query = new LinkedList<QueryParam>();
        query.add(param);
        return sendRequest(context, path, query, false, null);
    }

    public static String request(Context context, String path, LinkedList<QueryParam> query, boolean post, LinkedList<QueryParam> body) {
        return sendRequest(context, path, query, post, body);
    }

    public static String sendRequest(Context context, String path, LinkedList<QueryParam> query, boolean post, LinkedList<QueryParam> body) {
        ShopConfig config = ShopConfig.getInstance(context);
        String url = ApiUrls.getBaseUrl(context) + "/api/v2/" + config.getShopName() + "/" + config.getCurrentLocale().getLanguage()
                + "/user/" + ShopConfig.getPlatform() + "/" + config.getAppKey() + path
                + (query == null ? "" : QueryParam.buildQuery(query));
        return sendSignedRequest(context, url, post, body == null ? null : QueryParam.buildQuery(body, false), null);
    }

    /**
     * The X-Signature header: Base64 of an SHA256withRSA signature, with the installation's private
     * key, over path, query (without '?') and body, one per line.
     */
    public static HashMap<String, String> signRequest(ShopConfig config, String path, LinkedList<QueryParam> query, String body) {
        String text = path + "\n" + (query == null ? "" : QueryParam.buildQuery(query, false)) + "\n" + (body == null ? "" : body);
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(InstallationKeys.getPrivateKey());
            signature.update(text.getBytes("UTF-8"));
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("X-Signature", Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
            return headers;
        } catch (GeneralSecurityException e) {
            throw new AppException(e);
        } catch (IOException e) {
            throw new AppException(e);
        }
    }

    public static String sendSignedRequest(Context context, String url, boolean post, String body, HashMap<String, String> headers) {
        LinkedList<QueryParam> headerList = new LinkedList<QueryParam>();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                headerList.add(new QueryParam(header.getKey(), header.getValue()));
            }
        }
        HttpURLConnection conn = NetworkUtil.openConnectionWithParams(context, url, post, post && body == null ? "" : body, headerList);
        try {
            int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                return IOUtil.readText(conn.getInputStream());
            }
            InputStream error = conn.getErrorStream();
            if (status == HttpURLConnection.HTTP_INTERNAL_ERROR && error != null) {
                String detail = null, message = null;
                try {
                    JSONObject json = new JSONObject(IOUtil.readText(error));
                    detail = JsonUtils.getString(json, "detail");
                    message = JsonUtils.getString(json, "message");
                } catch (JSONException e) {
                    // not the server's error form
                }
                if (detail != null) {
                    throw new ServerErrorException(detail, message);
                }
            }
            throw new HttpException(status, conn.getResponseMessage() + " URL: " + url);
        } catch (IOException e) {
            throw new AppException(e);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Fetches the account that the device is linked to and stores it: after the login page links
     * the device, this logs the user in. A device that no user has linked yet gets UserNotFound.
     */
    public static void syncUser(Context context) {
        try {
            new UserService(context).storeUserInfo(new JSONObject(fetch(context, "/user/info")), true);
        } catch (JSONException e) {
            throw new AppException(e);
        }
    }

    /**
     * Chapter paths of an opened book carry the prefix under which the reader serves the book's
     * files; the server knows them without it.
     */
    public static boolean isLocalPath(String path) {
        return path != null && path.startsWith(Chapter.LOCAL_PREFIX);
    }

    public static String stripLocalPrefix(String path) {
        return isLocalPath(path) ? path.substring(Chapter.LOCAL_PREFIX.length()) : path;
    }

    public static String addLocalPrefix(String path) {
        return path == null ? null : Chapter.LOCAL_PREFIX + path;
    }
}
