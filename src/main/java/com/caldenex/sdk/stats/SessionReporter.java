/*
 * Records a session or page start into the cache files that DataSender uploads. reportSession
 * builds a header of ui, ut, fs, ti and si fields in the shared MobileAgent.dataBuffer, with every
 * value read from the prefs passed in. On a first start it hands that buffer to
 * DataSender.appendSessionEvent. Otherwise it saves the previous session's cached text, then an
 * app/device/header history record, then a "si=...~ope=..." record through
 * SessionCache.cacheDataToFile.
 */
package com.caldenex.sdk.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

final class SessionReporter
{
  /**
   * When resumed is true the stored start time is reused. Otherwise timestamp is written as
   * both start and end, so the duration computed below comes out 0.
   */
  protected final void reportSession(Context paramContext, boolean resumed, String pageName, String extra, long timestamp, SharedPreferences paramSharedPreferences)
  {
    if (paramContext == null) {
      Log.i("MobileAgent_PDM", "paramContext == null---return;");
      return;
    }
    long startMillis;
    if (resumed)
    {
      startMillis = paramSharedPreferences.getLong("start_millis", -1L);
    }
    else
    {
      SharedPreferences.Editor editor = paramSharedPreferences.edit();
      editor.putLong("start_millis", timestamp);
      editor.putLong("end_millis", timestamp);
      editor.commit();
      startMillis = timestamp;
    }
    // The stored firstdate, or StatsUtils.formatNow() when none is stored, must contain a space.
    // It is split into date and time below, and without a space the [1] index throws.
    String firstDate = paramSharedPreferences.getString("firstdate", StatsUtils.formatNow());
    boolean firstStartApp = paramSharedPreferences.getBoolean("firstStartApp", true);
    String userId = paramSharedPreferences.getString("userId", "");
    String userType = paramSharedPreferences.getString("userType", "");
    MobileAgent.dataBuffer.setLength(0);
    MobileAgent.dataBuffer.append(new StringBuilder("ui=").append(userId).toString());
    MobileAgent.dataBuffer.append("~");
    MobileAgent.dataBuffer.append(new StringBuilder("ut=").append(userType).toString());
    MobileAgent.dataBuffer.append("~");
    MobileAgent.dataBuffer.append(new StringBuilder("fs=").append(firstStartApp).toString());
    MobileAgent.dataBuffer.append("~");
    String datePart = firstDate.split(" ")[0];
    String timePart = firstDate.split(" ")[1];
    MobileAgent.dataBuffer.append(new StringBuilder("ti=").append(datePart).append(" ").append(timePart).toString());
    MobileAgent.dataBuffer.append("~");
    String sessionId = paramSharedPreferences.getString("sessionid", "");
    // This return leaves the ui/ut/fs/ti header in the shared buffer; the next builder clears it
    // with setLength(0).
    if (TextUtils.isEmpty(sessionId)) {
      Log.i("MobileAgent_PDM", "sessid is empty---return;");
      return;
    }
    MobileAgent.dataBuffer.append(new StringBuilder("si=").append(sessionId).toString());
    // On a first start the header becomes the sessionInfo argument, and appendSessionEvent writes
    // the history and ope records itself.
    if (firstStartApp)
    {
      DataSender.appendSessionEvent(paramContext, resumed, timestamp, pageName, extra, MobileAgent.dataBuffer);
      return;
    }
    String cachedData = DeviceInfo.readStringCache(paramContext);
    Log.i("MobileAgent_PDM", "不是第一次启动，且是一次新的会话中临时文件中的数据为=======" + cachedData);
    if (!TextUtils.isEmpty(cachedData))
    {
      long sessionDuration = paramSharedPreferences.getLong("sess_dur", -1L);
      Log.i("MobileAgent_PDM", "不是第一次启动，且是一次新的会话中，上一次会话的总时长sess_dur=======" + sessionDuration);
      if (-1L != sessionDuration)
      {
        // insert the previous session's duration right after the first "~"
        int separatorIndex = cachedData.indexOf("~");
        // For example, "si=a~ope=x" with sess_dur 5 gives "si=a~dt=5~ope=x", because head keeps
        // the "~" and tail starts with it again. With no "~", indexOf is -1, head is empty, and
        // the result is "dt=5" followed by the whole text.
        String head = cachedData.substring(0, separatorIndex + 1);
        String tail = cachedData.substring(separatorIndex);
        cachedData = head + "dt=" + sessionDuration + tail;
      }
      SessionCache.saveHistoryData(paramContext, cachedData);
    }
    else
    {
      // With no cached text, a stored last_sessid and a stored sess_dur yield a minimal
      // "si=<last>~dt=<dur>~ope=" record in its place.
      String lastSessionId = paramSharedPreferences.getString("last_sessid", "");
      Log.i("MobileAgent_PDM", "cachedData为null时----last_sessid=" + lastSessionId);
      if (TextUtils.isEmpty(lastSessionId)) {
        return;
      }
      long sessionDuration = paramSharedPreferences.getLong("sess_dur", -1L);
      Log.i("MobileAgent_PDM", "cachedData为null时----sess_dur=" + sessionDuration);
      if (-1L != sessionDuration) {
        SessionCache.saveHistoryData(paramContext, new StringBuilder("si=").append(lastSessionId).append("~dt=").append(sessionDuration).append("~ope=").toString());
      }
    }
    String appInfo = DeviceInfo.buildAppInfoString(paramContext);
    String deviceInfo = DeviceInfo.buildDeviceString(paramContext);
    StringBuilder historyBuilder = new StringBuilder();
    historyBuilder.append(appInfo);
    historyBuilder.append(deviceInfo);
    historyBuilder.append(MobileAgent.dataBuffer);
    SessionCache.saveHistoryData(paramContext, historyBuilder.toString());
    if (resumed)
    {
      if (TextUtils.isEmpty(pageName)) {
        // An empty page name on a resumed record falls back to the simple class name of the
        // context passed in.
        pageName = paramContext.getClass().getSimpleName();
      }
      pageName = StatsUtils.stripSpecialChars(pageName);
    }
    // For example, a start of 1000 and a timestamp of 4000 give 3000. A missing start_millis
    // defaults to -1, which yields timestamp + 1.
    long duration = timestamp - startMillis;
    SharedPreferences.Editor editor = paramSharedPreferences.edit();
    editor.putString("startPage", pageName);
    editor.commit();
    historyBuilder.setLength(0);
    MobileAgent.dataBuffer.setLength(0);
    MobileAgent.dataBuffer.append(new StringBuilder("si=").append(sessionId).toString());
    MobileAgent.dataBuffer.append("~ope=");
    // Same layouts as DataSender.appendSessionEvent. In the non-resumed branch the duration is
    // always 0, because startMillis was set to timestamp, and pageName is not stripped.
    if (resumed)
    {
      MobileAgent.dataBuffer.append("|");
      MobileAgent.dataBuffer.append(duration);
      MobileAgent.dataBuffer.append("#");
      MobileAgent.dataBuffer.append(pageName);
    }
    else
    {
      MobileAgent.dataBuffer.append("|");
      MobileAgent.dataBuffer.append("#");
      MobileAgent.dataBuffer.append(pageName);
      MobileAgent.dataBuffer.append("#");
      MobileAgent.dataBuffer.append(duration);
      MobileAgent.dataBuffer.append("#");
      MobileAgent.dataBuffer.append(extra);
    }
    SessionCache.cacheDataToFile(paramContext, MobileAgent.dataBuffer.toString());
    MobileAgent.dataBuffer.setLength(0);
  }
}
