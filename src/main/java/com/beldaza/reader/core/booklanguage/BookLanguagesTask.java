/*
 * Fetches the shop info from ShopService on a background thread. On completion it reads the
 * shop.bookLanguages array into a list of strings. The result goes to the callback: onLoaded with
 * the list, or onFailure when the fetch produced no JSON object or the array could not be read.
 */
package com.beldaza.reader.core.booklanguage;

import android.content.Context;

import com.beldaza.reader.core.task.BaseTask;
import com.beldaza.reader.core.api.ShopService;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.ConnectionException;
import com.beldaza.reader.core.util.HttpException;
import com.beldaza.reader.core.util.JsonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookLanguagesTask extends BaseTask<String, Void, Object> {

  public interface LanguagesCallback {
    public void onLoaded(boolean showToast, ArrayList<String> languages);
    public void onFailure();
  }

  private LanguagesCallback callback;
  private boolean sendLanguages;
  private Context context;

  /**
   * sendLanguages is passed through unchanged as the showToast argument of onLoaded.
   */
  public BookLanguagesTask(boolean sendLanguages, Context context, LanguagesCallback callback) {
    this.sendLanguages = sendLanguages;
    this.context = context;
    this.callback = callback;
  }

  @Override
  protected Object doInBackground(String... uris) {
    return fetchLanguages(uris);
  }

  /**
   * The uris are not used. Connection, HTTP and app exceptions are swallowed and leave the result
   * null, which ends in onFailure.
   */
  protected Object fetchLanguages(String... uris) {
    Object result = null;
    try {
      result = new ShopService(context).getShopInfo();
    }
    catch (ConnectionException ce) {}
    catch (HttpException he) {
    }
    catch (AppException e) {
    }
    return result;
  }

  @Override
  protected void onPostExecute(Object result) {
    super.onPostExecute(result);
    // With a null callback the result is dropped and nothing is reported.
    if (callback != null) {
      if (result instanceof JSONObject) {
        JSONObject obj = (JSONObject) result;
        ArrayList<String> languageList = new ArrayList<String>();
        try {
          // Expects shop.bookLanguages to be an array of strings. A JSONException goes to
          // onFailure.
          JSONArray languages = JsonUtils.getArray(obj.getJSONObject("shop"), "bookLanguages");
          for (int i = 0; i < languages.length(); i++) {
            languageList.add(languages.getString(i));
          }
        }
        catch (JSONException ex) {
          callback.onFailure();
          return;
        }
        // An empty bookLanguages array still counts as success and reports an empty list.
        callback.onLoaded(sendLanguages, languageList);
      } else {
        // Any result that is not a JSONObject, including null from a failed fetch, is reported as
        // a failure.
        callback.onFailure();
      }
    }
  }


}
