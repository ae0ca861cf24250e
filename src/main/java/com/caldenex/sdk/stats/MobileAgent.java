package com.caldenex.sdk.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's public class. The app sets the settings below before its first call, then calls
 * onResume, onPause and onStop from each activity, and the page and event calls where it needs
 * them. Each call hands a StatsTask to one thread, so the tasks run in call order. The first call
 * with a Context starts the session tracker and the crash reporter.
 */
public final class MobileAgent
{
  /** The app's id, sent with each record. */
  public static String APP_ID = "";
  /** The channel sent when the manifest has no CHANNEL meta-data. */
  public static String defaultChannel = "";
  /** Where the records are posted. It is read once, by the first call and the first upload. */
  public static String reportUrl;
  /** Where crash records are posted in new mode, on Wi-Fi only. */
  public static String errorReportUrl;
  /** true: "~"-separated text records, posted encoded. false: JSON events, posted as data=. */
  public static boolean isNewType = false;
  /** true lets a resume continue the open session. false makes every resume a new session. */
  public static boolean isNewSession = true;
  /** true keeps each stopped activity's time in the "activities" preference. */
  public static boolean trackActivities = false;

  /** reportUrl as the first call found it; an upload is scheduled only when it is set. */
  static String SEND_URL;
  static ExecutorService mSendDataThreadPool = Executors.newSingleThreadExecutor();
  static SessionCache sessionTracker;
  static final StringBuilder dataBuffer = new StringBuilder();
  static final StringBuilder pageDataBuilder = new StringBuilder();
  /** The pages of the app's WebView; a page that starts ends the one before it. */
  static final LinkedList pageStack = new LinkedList();

  /** How long after the last pause a resume still continues the session. */
  private static final long SESSION_INTERVAL = 30000L;
  /** The context of the app's latest call, for the tasks that carry none. */
  private static Context mContext;

  public static void onResume(Context context)
  {
    execute(context, new StatsTask(context, context.getClass().getSimpleName(), System.currentTimeMillis(), 17));
  }

  public static void onPause(Context context)
  {
    execute(context, new StatsTask(context, context.getClass().getSimpleName(), System.currentTimeMillis(), 19));
  }

  public static void onStop(Context context)
  {
    execute(context, new StatsTask(context, context.getClass().getSimpleName(), System.currentTimeMillis(), 0));
  }

  /** A page by name, such as a fragment's, recorded in the session as an activity is. */
  public static void onPageStart(Context context, String pageName)
  {
    execute(context, isNewType ? new StatsTask(context, pageName, System.currentTimeMillis(), 20) : new StatsTask(pageName, 4));
  }

  public static void onPageEnd(Context context, String pageName)
  {
    execute(context, isNewType ? new StatsTask(context, pageName, System.currentTimeMillis(), 21) : new StatsTask(pageName, 3));
  }

  public static void onEvent(Context context, String eventId)
  {
    execute(context, isNewType ? new StatsTask(context, eventId, System.currentTimeMillis(), 18) : new StatsTask(eventId, 5));
  }

  /** At most ten parameters are kept. */
  public static void onEvent(Context context, String eventId, Map params)
  {
    execute(context, isNewType ? new StatsTask(context, eventId, params, System.currentTimeMillis(), 18) : new StatsTask(context, eventId, 1, params, 0L, 7));
  }

  public static void onEventDuration(Context context, String eventId, long duration)
  {
    execute(context, isNewType ? new StatsTask(context, eventId, duration, System.currentTimeMillis(), 18) : new StatsTask(context, eventId, 1, null, duration, 7));
  }

  public static void onEventDuration(Context context, String eventId, Map params, long duration)
  {
    execute(context, isNewType ? new StatsTask(context, eventId, params, duration, System.currentTimeMillis(), 18) : new StatsTask(context, eventId, 1, params, duration, 7));
  }

  static void execute(Context context, StatsTask task)
  {
    if (context != null) {
      mContext = context;
      if (sessionTracker == null) {
        sessionTracker = new SessionCache(context);
        CrashReporter.getInstance().register(context);
        SEND_URL = reportUrl;
      }
    }
    // The crash reporter drops the pool; calls after a crash are dropped with it.
    if (mSendDataThreadPool != null) {
      mSendDataThreadPool.execute(task);
    }
  }

  /**
   * A session goes on while one of its pages shows, and for SESSION_INTERVAL after its last pause.
   * A stop closes it (start_millis -1).
   */
  static boolean isSameSession(SharedPreferences prefs)
  {
    return prefs.getLong("start_millis", -1L) != -1L
        && (!TextUtils.isEmpty(prefs.getString("startPage", ""))
            || System.currentTimeMillis() - prefs.getLong("end_millis", -1L) <= SESSION_INTERVAL);
  }

  static void onPageStart(String pageName)
  {
    onPageStartAt(pageName, System.currentTimeMillis());
  }

  static void onPageEnd(String pageName)
  {
    onPageEndAt(pageName, System.currentTimeMillis());
  }

  static void onPageStartAt(String pageName, long timestamp)
  {
    sessionTracker.saveSessionOnResume(mContext, timestamp, pageName);
  }

  static void onPageEndAt(String pageName, long timestamp)
  {
    sessionTracker.savePageOnPause(mContext, timestamp, pageName);
  }

  /** Type 5 carries no context of its own: the event takes the app's latest. */
  static void onEvent(Context context, String eventId, int count)
  {
    cacheEvent(context != null ? context : mContext, eventId, null, null, 0L);
  }

  static void onEventDuration(Context context, String eventId, String label, int durationFlag, Map params, long duration)
  {
    cacheEvent(context, eventId, label, params, duration);
  }

  static void onWebEvent(Context context, String eventId)
  {
    cacheEvent(context, eventId, null, null, 0L);
  }

  static void onWebEventLabel(Context context, String eventId, String label)
  {
    cacheEvent(context, eventId, label, null, 0L);
  }

  static void onWebEventDuration(Context context, String eventId, String label, long duration)
  {
    cacheEvent(context, eventId, label, null, duration);
  }

  static void onWebEventMap(Context context, String eventId, Map params)
  {
    cacheEvent(context, eventId, null, params, 0L);
  }

  /**
   * A legacy event: buildEventJson's record, with its label where it differs from the id and its
   * duration where there is one, added to the JSON cache.
   */
  private static void cacheEvent(Context context, String eventId, String label, Map params, long duration)
  {
    JSONObject event = StatsUtils.buildEventJson(params != null ? params : new HashMap(), eventId, SessionCache.getPrefs(context), context);
    try {
      if (!TextUtils.equals(label, eventId)) {
        event.put("label", label);
      }
      if (duration > 0L) {
        event.put("duration", duration);
      }
    } catch (JSONException e) {
      return;
    }
    DataSender.cacheEvent(context, event);
  }

  /**
   * A new-mode event: buildEventJson's record, at the time of the app's call, in the session it
   * came in. It is saved as a history file of its own, so the session's text cache stays whole.
   */
  static void recordEvent(Context context, String startPage, long timestamp, String eventId)
  {
    SharedPreferences prefs = SessionCache.getPrefs(context);
    String sessionId = prefs.getString("sessionid", null);
    if (sessionId == null) {
      return;
    }
    JSONObject event = StatsUtils.buildEventJson(new HashMap(), eventId, prefs, context);
    try {
      event.put("datetime", String.valueOf(timestamp));
      event.put("sessionid", sessionId);
    } catch (JSONException e) {
      return;
    }
    SessionCache.saveHistoryData(context, event.toString());
  }

  /** A legacy page start ends the page before it. */
  static void onWebPageStart(String pageName)
  {
    if (!pageStack.isEmpty()) {
      onPageEnd((String)pageStack.removeLast());
    }
    pageStack.add(pageName);
    onPageStart(pageName);
  }

  static void onWebPageStartAt(String pageName, long timestamp)
  {
    pageStack.add(pageName);
    onPageStartAt(pageName, timestamp);
  }

  /**
   * A page's stats prompt in legacy mode, one flat JSON object of strings: {"page":name} starts a
   * page; {"id":event} is an event, with "label", with "duration" in milliseconds, or with its
   * other keys as parameters.
   */
  static void webviewEvent(String json)
  {
    HashMap params = StatsUtils.parseJsonToMap(json);
    String page = (String)params.remove("page");
    String eventId = (String)params.remove("id");
    String label = (String)params.remove("label");
    String duration = (String)params.remove("duration");
    if (page != null) {
      execute(mContext, new StatsTask(page, 12));
    } else if (eventId == null) {
      return;
    } else if (duration != null) {
      execute(mContext, new StatsTask(mContext, eventId, label, Long.parseLong(duration), 8));
    } else if (label != null) {
      execute(mContext, new StatsTask(mContext, eventId, label, 9));
    } else if (!params.isEmpty()) {
      execute(mContext, new StatsTask(mContext, eventId, params, 11));
    } else {
      execute(mContext, new StatsTask(mContext, eventId, 10));
    }
  }

  /** The same prompts in new mode, where every key but page, id and duration is a parameter. */
  static void webviewEvent2(String json, long timestamp)
  {
    HashMap params = StatsUtils.parseJsonToMap(json);
    String page = (String)params.remove("page");
    String eventId = (String)params.remove("id");
    String duration = (String)params.remove("duration");
    long durationMillis = duration != null ? Long.parseLong(duration) : 0L;
    if (page != null) {
      execute(mContext, new StatsTask(mContext, pageStack, timestamp, 23));
      execute(mContext, new StatsTask(page, timestamp, 22));
    } else if (eventId != null) {
      execute(mContext, params.isEmpty() ? new StatsTask(mContext, eventId, durationMillis, timestamp, 18)
          : new StatsTask(mContext, eventId, params, durationMillis, timestamp, 18));
    }
  }
}
