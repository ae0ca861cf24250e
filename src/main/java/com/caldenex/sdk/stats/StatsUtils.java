/*
 * Static helpers for the stats code: a timestamp string, MD5 hex digests, JSON event building and
 * flattening of event names and parameter maps into one string. Names lose the characters ~ = | #,
 * and parameter keys and values also lose '{', so the '{' and '=' that encodeParams inserts are
 * the only ones in its output. A single MessageDigest is created once in the static block and
 * reused by md5Hex.
 */
package com.caldenex.sdk.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class StatsUtils
{
  /**
   * Stays null if MD5 is unavailable; the static block then only prints the exception message.
   */
  private static MessageDigest md5Digest = null;

  static
  {
    try
    {
      md5Digest = MessageDigest.getInstance("MD5");
    } catch (Exception e) {
      System.out.println(e.getMessage());
    }
  }

  static String formatNow() {
    // A new formatter per call, using the default time zone and locale with a 24-hour clock.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    return formatter.format(new Date());
  }

  static JSONObject buildEventJson(Map<?, ?> params, String event, SharedPreferences prefs, Context context)
  {
    JSONObject json = new JSONObject();
    int i = 0;
    // datetime is epoch milliseconds as a decimal string, not the formatted text of formatNow.
    String datetime = String.valueOf(System.currentTimeMillis());
    String pageName;
    try {
      json.put("eventid", event);

      json.put("datetime", datetime);
      json.put("sdkData_type", "ekv");

      // An empty or missing startPage falls back to the class name of the context object.
      if (TextUtils.isEmpty(prefs.getString("startPage", "")))
        pageName = context.getClass().getName();
      else {
        pageName = prefs.getString("startPage", "");
      }
      json.put("pageName", pageName);

      // At most 10 parameters are added
      for (Map.Entry entry : params.entrySet()) {
        if (i >= 10) {
          break;
        }

        i++;

        // Which entries are kept depends on the map's iteration order; keys with the same toString
        // overwrite each other.
        json.put(entry.getKey().toString(), entry.getValue().toString());

      }

      return json;
    } catch (JSONException e) {
      // Any JSONException discards the partial object and returns null.
      return null;
    }
  }

  static String encodeParams(Map<?, ?> params)
  {
    int i = 0;
    StringBuilder builder = new StringBuilder();

    // Each entry becomes "{key=value" with both sides encoded; e.g. key "a=b" with value "c" gives
    // "{ab=c". An empty map gives "", and only the first 10 entries are used.
    for (Map.Entry entry : params.entrySet()) {
      if (i >= 10) {
        break;
      }

      i++;

      String key = encodeValue(entry.getKey().toString());

      builder.append("{");
      builder.append(key);
      builder.append("=");
      builder.append(encodeValue(entry.getValue().toString()));
    }

    return builder.toString();
  }

  static String md5Hex(String str) {
    // getBytes() uses the platform default charset, so non-ASCII input is hashed in that encoding.
    byte[] bs = md5Digest.digest(str.getBytes());
    StringBuilder sb = new StringBuilder(40);
    for (byte x : bs) {
      // A byte below 16 gets a leading zero so each byte is two hex digits; e.g. 0x0A gives "0a"
      // and 0xF3 gives "f3", so the 16-byte digest yields 32 characters.
      if ((x & 0xFF) >> 4 == 0) {
        sb.append("0").append(Integer.toHexString(x & 0xFF));
      }
      else {
        sb.append(Integer.toHexString(x & 0xFF));
      }
    }
    return sb.toString();
  }

  /**
   * Removes ~ = | # but, unlike encodeValue, keeps '{'; e.g. "a~b|c" becomes "abc".
   */
  public static String stripSpecialChars(String s)
  {
    if (s.contains("~"))
    {
      s = s.replace("~", "");
    }
    if (s.contains("="))
    {
      s = s.replace("=", "");
    }
    if (s.contains("|"))
    {
      s = s.replace("|", "");
    }
    if (s.contains("#"))
    {
      s = s.replace("#", "");
    }

    return s;
  }

  /**
   * Also removes '{', so an encoded key or value cannot contain the '{' and '=' separators that
   * encodeParams adds.
   */
  private static String encodeValue(String value)
  {
    if (value.contains("~"))
    {
      value = value.replace("~", "");
    }
    if (value.contains("|"))
    {
      value = value.replace("|", "");
    }
    if (value.contains("#"))
    {
      value = value.replace("#", "");
    }
    if (value.contains("="))
    {
      value = value.replace("=", "");
    }
    if (value.contains("{"))
    {
      value = value.replace("{", "");
    }

    return value;
  }

  public static HashMap parseJsonToMap(String json)
  {
    HashMap mapTypes = new HashMap();
    try
    {
      JSONObject object = new JSONObject(json);
      Iterator itt = object.keys();
      while (itt.hasNext()) {
        String key = String.valueOf(itt.next());

        // A number, boolean or nested value is kept as its JSON text. Malformed JSON returns an
        // empty map.
        String value = object.getString(key);
        mapTypes.put(key, value);
      } } catch (JSONException e) {
    }
    return mapTypes;
  }
}
