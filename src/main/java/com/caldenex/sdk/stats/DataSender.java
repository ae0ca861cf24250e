/*
 * Builds, caches and uploads usage-statistics records. appendSessionEvent and cacheEvent turn
 * session and event data into text or JSON, and SessionCache stores it. The three send methods
 * read that stored data back through DeviceInfo and POST it, using postJson in legacy mode or
 * postEncodedData when MobileAgent.isNewType is set. They delete a cache file only after the
 * server answers "SUCCESS". Every member is static, so the cache, payload and prefs fields are
 * shared by all callers, and only appendSessionEvent is synchronized. Every path needs a non-empty
 * "sessionid" in SessionCache's prefs, and the two history senders also need network-state
 * permission and a live connection.
 */
package com.caldenex.sdk.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DataSender
{
  /**
   * Copied from MobileAgent.reportUrl once, when this class is initialized. Assigning a new URL to
   * MobileAgent.reportUrl later does not change this field.
   */
  private static String serverUrl = MobileAgent.reportUrl;
  private static String dataType;
  /**
   * Working copy of the JSON event cache. Each cacheEvent call reloads it from
   * DeviceInfo.readJsonCache and writes it back at the end.
   */
  private static JSONObject cachedData;
  /**
   * Last legacy-mode payload read by a send loop. It is shared by all three senders, and none of
   * them is synchronized.
   */
  private static JSONObject historyJson;
  private static String historyData;
  private static String errorData;
  private static String prefixData;
  private static String suffixData;
  private static SharedPreferences sharedPrefs;
  
  /**
   * Mobile is checked first, and either one connected counts.
   */
  private static boolean isNetworkConnected(Context paramContext)
  {
    ConnectivityManager manager = (ConnectivityManager)paramContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (manager == null) {
      return false;
    }
    NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    if (mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED) {
      return true;
    }
    NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    return wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED;
  }
  
  /**
   * Same test as isNetworkConnected, but only for Wi-Fi, so a mobile connection alone gives false.
   */
  static boolean isWifiConnected(Context paramContext)
  {
    ConnectivityManager manager = (ConnectivityManager)paramContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (manager == null) {
      return false;
    }
    NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    return wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED;
  }
  
  /**
   * Writes two records. First, the app string, the device string and sessionInfo go to history
   * through saveHistoryData. Then a "si=<id>~ope=..." record goes to the data cache file. With no
   * stored sessionid, nothing is written.
   */
  static synchronized void appendSessionEvent(Context paramContext, boolean resumed, long timestamp, String pageName, String extra, StringBuilder sessionInfo)
  {
    prefixData = DeviceInfo.buildAppInfoString(paramContext);
    suffixData = DeviceInfo.buildDeviceString(paramContext);
    sharedPrefs = SessionCache.getPrefs(paramContext);
    String sessionId = sharedPrefs.getString("sessionid", null);
    Log.i("MobileAgent_NM", "sendData2 sessionid===" + sessionId);
    if (sessionId == null) {
      return;
    }
    StringBuilder localStringBuilder = new StringBuilder();
    localStringBuilder.append(prefixData);
    localStringBuilder.append(suffixData);
    localStringBuilder.append(sessionInfo);
    SessionCache.saveHistoryData(paramContext, localStringBuilder.toString());
    // sessionInfo can be this same buffer, since SessionReporter passes MobileAgent.dataBuffer. It
    // must be copied into the history string above before this reset erases it.
    MobileAgent.dataBuffer.setLength(0);
    MobileAgent.dataBuffer.append(new StringBuilder("si=").append(sessionId).toString());
    MobileAgent.dataBuffer.append("~ope=");
    if (resumed)
    {
      // Resumed layout is "|<duration>#<page>". For example, start_millis 1000, timestamp 4000 and
      // page Main give "si=abc~ope=|3000#Main". An empty pageName returns here after the history
      // write, caching nothing and leaving "si=<id>~ope=" in the shared buffer.
      if (TextUtils.isEmpty(pageName)) {
        return;
      }
      SharedPreferences.Editor editor = sharedPrefs.edit();
      editor.putString("startPage", pageName);
      editor.commit();
      MobileAgent.dataBuffer.append("|");
      // A missing start_millis defaults to -1, so this value becomes timestamp + 1.
      MobileAgent.dataBuffer.append(timestamp - sharedPrefs.getLong("start_millis", -1L));
      MobileAgent.dataBuffer.append("#");
      MobileAgent.dataBuffer.append(StatsUtils.stripSpecialChars(pageName));
    }
    else
    {
      // Non-resumed layout is "|#<page>#<duration>#<extra>", with page and extra appended
      // unmodified. SessionReporter.reportSession commits start_millis = timestamp before calling
      // here, so on that path the duration is 0, as in "|#Main#0#x".
      MobileAgent.dataBuffer.append("|");
      MobileAgent.dataBuffer.append("#");
      MobileAgent.dataBuffer.append(pageName);
      MobileAgent.dataBuffer.append("#");
      MobileAgent.dataBuffer.append(timestamp - sharedPrefs.getLong("start_millis", -1L));
      MobileAgent.dataBuffer.append("#");
      MobileAgent.dataBuffer.append(extra);
    }
    SessionCache.cacheDataToFile(paramContext, MobileAgent.dataBuffer.toString());
    MobileAgent.dataBuffer.setLength(0);
  }
  
  /**
   * The connection is only configured here, and nothing is sent until a caller opens its output
   * stream. Connecting and reading may each wait up to 5000 ms, and the form content type matches
   * the key=value bodies both posters write.
   */
  private static HttpURLConnection createPostConnection(String url) throws IOException
  {
    HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
    connection.setDoOutput(true);
    connection.setDoInput(true);
    connection.setConnectTimeout(5000);
    connection.setReadTimeout(5000);
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    return connection;
  }
  
  /**
   * Sends the whole JSON object as one form field: "data=" followed by its URL-encoded text.
   * Returns the first line of the reply, or null when writing or reading throws.
   */
  private static String postJson(JSONObject json, String url)
  {
    HttpURLConnection connection = null;
    try
    {
      connection = createPostConnection(url);
    }
    catch (IOException e)
    {
      // a missing connection makes the write below fail and return null
    }
    try
    {
      OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
      String data = URLEncoder.encode(json.toString(), "UTF-8");
      writer.write("data=" + data);
      writer.flush();
      writer.close();
    }
    catch (Exception e)
    {
      Log.i("MobileAgent_NM", "e==+++++=" + e);
      return null;
    }
    try
    {
      InputStream inputStream = connection.getInputStream();
      BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
      String line = reader.readLine();
      reader.close();
      return line;
    }
    catch (IOException e)
    {
      Log.i("MobileAgent_NM", "IOException e===" + e);
      return null;
    }
    finally
    {
      // The connection is released once its reply has been read.
      connection.disconnect();
    }
  }
  
  /**
   * Posts three form fields. sessionid and sign are each run through Encoder.encode. data is
   * URL-encoded first and then passed through Encoder.encode. sign comes from DeviceInfo.md5 of a
   * constant string joined to the raw session id. Returns the first reply line, or null on any
   * write or read failure.
   */
  private static String postEncodedData(String data, String sessionId, String url)
  {
    HttpURLConnection connection = null;
    try
    {
      connection = createPostConnection(url);
    }
    catch (IOException e)
    {
      Log.i("MobileAgent_NM", "httpUrlConnection IOException e===" + e);
    }
    try
    {
      OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
      String urlEncodedData = URLEncoder.encode(data, "UTF-8");
      String encodedSessionId = Encoder.encode(sessionId, "ENCRYPTION_KEY_PLACEHOLDER");
      String sessionPart = "sessionid=" + encodedSessionId;
      String sign = Encoder.encode(DeviceInfo.md5("SIGN_SALT_PLACEHOLDER" + sessionId), "ENCRYPTION_KEY_PLACEHOLDER");
      String body = sessionPart + "&sign=" + sign;
      String encodedData = Encoder.encode(urlEncodedData, "ENCRYPTION_KEY_PLACEHOLDER");
      writer.write(body + "&data=" + encodedData);
      writer.flush();
      writer.close();
    }
    catch (Exception e)
    {
      Log.i("MobileAgent_NM", "e==+++++=" + e);
      return null;
    }
    try
    {
      InputStream inputStream = connection.getInputStream();
      BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
      String line = reader.readLine();
      reader.close();
      return line;
    }
    catch (IOException e)
    {
      Log.i("MobileAgent_NM", "IOException e===" + e);
      return null;
    }
    finally
    {
      // The connection is released once its reply has been read.
      connection.disconnect();
    }
  }
  
  /**
   * Keeps posting while each reply is "SUCCESS", deleting SessionCache.lastFoundFileName after each
   * success. The first failure stops the loop and leaves the cache in place.
   */
  static void sendHistory(Context paramContext)
  {
    SharedPreferences prefs = SessionCache.getPrefs(paramContext);
    // A missing sessionid defaults to "", so the emptiness check below covers both a missing and
    // an empty id.
    String sessionId = prefs.getString("sessionid", "");
    if (TextUtils.isEmpty(sessionId)) {
      return;
    }
    while (true)
    {
      // Legacy mode reads the pending JSON into the shared historyJson, and null means nothing is
      // left, which ends the loop.
      if (!MobileAgent.isNewType && (historyJson = DeviceInfo.readPendingJson(paramContext)) == null) {
        return;
      }
      // New mode sends the first history file's text, the file that is deleted on success.
      if (MobileAgent.isNewType && (SessionCache.findCachedFileName(paramContext) == null
          || (historyData = DeviceInfo.readFileContent(paramContext, SessionCache.lastFoundFileName)) == null)) {
        return;
      }
      // Without ACCESS_NETWORK_STATE, or without a connection, nothing is sent.
      if (paramContext.getPackageManager().checkPermission("android.permission.ACCESS_NETWORK_STATE", paramContext.getPackageName()) != PackageManager.PERMISSION_GRANTED
          || !isNetworkConnected(paramContext)) {
        return;
      }
      // Checked inside the loop, so an empty URL stops after the first payload is read but before
      // anything is posted.
      if (TextUtils.isEmpty(serverUrl)) {
        return;
      }
      String result;
      if (!MobileAgent.isNewType) {
        result = postJson(historyJson, serverUrl);
      } else {
        result = postEncodedData(historyData, sessionId, serverUrl);
      }
      Log.i("MobileAgent_NM", "sendHistoryData resultCode===" + result);
      // A null reply from a connection or I/O failure also ends the loop, because it never equals
      // "SUCCESS".
      if (!"SUCCESS".equals(result)) {
        break;
      }
      SessionCache.deleteCacheFile(paramContext, SessionCache.lastFoundFileName);
    }
  }
  
  /**
   * Works like sendHistory, but new mode reads through DeviceInfo.readFileFromList from the
   * caller's list. It also mutates that list: each successfully sent entry is removed, so the
   * caller sees the shortened list afterwards.
   */
  static void sendHistoryList(Context paramContext, ArrayList paramArrayList)
  {
    SharedPreferences prefs = SessionCache.getPrefs(paramContext);
    String sessionId = prefs.getString("sessionid", "");
    Log.i("MobileAgent_NM", "sendHistoryData2()---sessid=" + sessionId);
    String lastSessionId = prefs.getString("last_sessid", "");
    Log.i("MobileAgent_NM", "sendHistoryData2()---last_sessid=" + lastSessionId);
    if (TextUtils.isEmpty(sessionId)) {
      return;
    }
    while (true)
    {
      if (!MobileAgent.isNewType)
      {
        if ((historyJson = DeviceInfo.readPendingJson(paramContext)) == null) {
          return;
        }
      }
      else if ((historyData = DeviceInfo.readFileFromList(paramContext, paramArrayList)) == null) {
        return;
      }
      if (paramContext.getPackageManager().checkPermission("android.permission.ACCESS_NETWORK_STATE", paramContext.getPackageName()) != PackageManager.PERMISSION_GRANTED
          || !isNetworkConnected(paramContext)) {
        return;
      }
      if (TextUtils.isEmpty(serverUrl)) {
        return;
      }
      String result;
      if (!MobileAgent.isNewType) {
        result = postJson(historyJson, serverUrl);
      } else {
        result = postEncodedData(historyData, sessionId, serverUrl);
      }
      Log.i("MobileAgent_NM", "sendHistoryData resultCode===" + result);
      if (!"SUCCESS".equals(result)) {
        break;
      }
      // After a success the file sent is deleted: in new mode the entry named by
      // DeviceInfo.lastListItem, which is also removed from the list, and in legacy mode the one
      // readPendingJson read. The loop ends once the reader returns null.
      SessionCache.deleteCacheFile(paramContext, MobileAgent.isNewType ? DeviceInfo.lastListItem : SessionCache.lastFoundFileName);
      // The shortened list is what readFileFromList receives on the next pass.
      paramArrayList.remove(DeviceInfo.lastListItem);
    }
  }
  
  /**
   * Upload loop for error data. It does not check permission or connectivity, and it requires
   * MobileAgent.errorReportUrl to be non-empty. In new mode it reads DeviceInfo.readErrorCache and
   * posts to errorReportUrl.
   */
  static void sendErrorHistory(Context paramContext)
  {
    SharedPreferences prefs = SessionCache.getPrefs(paramContext);
    String sessionId = prefs.getString("sessionid", "");
    if (TextUtils.isEmpty(sessionId)) {
      return;
    }
    while (true)
    {
      if (!MobileAgent.isNewType)
      {
        if ((historyJson = DeviceInfo.readPendingJson(paramContext)) == null) {
          return;
        }
      }
      else if ((errorData = DeviceInfo.readErrorCache(paramContext)) == null) {
        return;
      }
      if (TextUtils.isEmpty(MobileAgent.errorReportUrl)) {
        return;
      }
      String result = null;
      // Legacy mode posts the pending JSON to serverUrl. In new mode, a null
      // MobileAgent.mSendDataThreadPool skips the post and leaves result null, so the check below
      // ends the loop.
      if (!MobileAgent.isNewType) {
        result = postJson(historyJson, serverUrl);
      } else if (MobileAgent.mSendDataThreadPool != null) {
        result = postEncodedData(errorData, sessionId, MobileAgent.errorReportUrl);
      }
      Log.i("MobileAgent_NM", "sendErrHistoryData resultCode===" + result);
      if (!"SUCCESS".equals(result)) {
        return;
      }
      SessionCache.deleteCacheFile(paramContext, SessionCache.lastFoundFileName);
    }
  }
  
  /**
   * Adds one event object to the JSON cache, in an array keyed by its sdkData_type, then writes
   * the whole cache back through SessionCache.writeJsonCache. The caller's object is modified,
   * because its sdkData_type key is removed before it is stored.
   */
  static void cacheEvent(Context paramContext, JSONObject paramJSONObject)
  {
    cachedData = DeviceInfo.readJsonCache(paramContext);
    SharedPreferences prefs = SessionCache.getPrefs(paramContext);
    String sessionId = prefs.getString("sessionid", null);
    try
    {
      // getString throws JSONException when sdkData_type is absent, and the catch below then
      // returns without writing anything.
      if ((dataType = paramJSONObject.getString("sdkData_type")) == null) {
        return;
      }
      if (sessionId == null) {
        return;
      }
      // Only these four types are appended. Any other type falls through to the write with the
      // cache as it was read, so that event is not stored.
      if ("launch".equals(dataType) || "ekv".equals(dataType) || "event".equals(dataType) || "errorlog".equals(dataType))
      {
        paramJSONObject.remove("sdkData_type");
        if (cachedData != null)
        {
          // isNull is true when the key is absent. The first event of a type therefore starts a
          // one-element array and sets the top-level sessionid to the current one. Later events of
          // that type only append and leave sessionid as it was.
          if (cachedData.isNull(dataType))
          {
            JSONArray localJSONArray = new JSONArray();
            if (dataType.equalsIgnoreCase("ekv"))
            {
              localJSONArray.put(paramJSONObject);
              cachedData.put(dataType, localJSONArray);
            }
            else
            {
              localJSONArray.put(paramJSONObject);
              cachedData.put(dataType, localJSONArray);
            }
            cachedData.put("sessionid", sessionId);
          }
          else if (dataType.equalsIgnoreCase("ekv"))
          {
            cachedData.getJSONArray(dataType).put(paramJSONObject);
          }
          else
          {
            cachedData.getJSONArray(dataType).put(paramJSONObject);
          }
        }
        else
        {
          // With no cache yet, a fresh object holds this one event and the sessionid, for example
          // {"ekv":[{...}],"sessionid":"abc"}.
          cachedData = new JSONObject();
          JSONArray localJSONArray = new JSONArray();
          if (dataType.equalsIgnoreCase("ekv"))
          {
            localJSONArray.put(paramJSONObject);
            cachedData.put(dataType, localJSONArray);
          }
          else
          {
            localJSONArray.put(paramJSONObject);
            cachedData.put(dataType, localJSONArray);
          }
          cachedData.put("sessionid", sessionId);
        }
      }
      SessionCache.writeJsonCache(paramContext, cachedData);
    }
    catch (JSONException e)
    {
      return;
    }
  }
}
