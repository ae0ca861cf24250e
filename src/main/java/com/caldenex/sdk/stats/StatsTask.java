/*
 * Carries one queued stats action as a Runnable: each constructor fills only the fields its action
 * needs and sets an integer type, and run() dispatches on that type to the matching MobileAgent,
 * session tracker, SessionCache or DataSender call. Most constructors ignore their type argument
 * and fix the type themselves, so the signature used decides the action; three constructors keep
 * the caller's type. Page-stack tasks hold the caller's LinkedList and pop or clear it as they
 * run. run() catches any Exception, so a failing action ends the task without reaching the caller.
 */
package com.caldenex.sdk.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;

final class StatsTask
  implements Runnable
{
  private static String TAG = "MobileAgent_ST";
  /** The event's id, or the name of the page or activity. */
  private String name;
  /**
   * Passed unchanged to types 7 and 8; type 18 appends it as a "{dur=" suffix only when it is
   * above zero.
   */
  private long duration;
  /**
   * Read only by type 7, which hands it straight to onEventDuration.
   */
  private int durationFlag;
  /**
   * Second string argument for the web event types 8 and 9.
   */
  private String label;
  private Context mContext;
  /**
   * Files for type 16 to send; when null or empty, run() sends the whole history instead.
   */
  private ArrayList historyFileNames;
  /**
   * Stored by reference, not copied, so types 13 and 23 pop entries from the caller's list and
   * type 14 clears it.
   */
  private LinkedList pageStack;
  /**
   * Raw map; types 7 and 11 pass it on, and type 18 appends at most 10 of its entries to name.
   */
  private Map params;
  /**
   * Read by types 17 to 23; stays 0 when the chosen constructor does not set it.
   */
  private long timestamp;
  /**
   * Selects the branch in run(); a value with no branch, such as 6, makes run() do nothing.
   */
  private int type;

  /**
   * The type argument is unused; the task always runs branch 10, which calls onWebEvent with name.
   */
  StatsTask(Context mContext, String name, int type)
  {
    this.mContext = mContext;
    this.name = name;
    this.type = 10;
  }

  /**
   * The type argument is unused and historyFileNames stays null, so branch 16 sends the whole
   * history rather than a list.
   */
  StatsTask(Context mContext, int type) {
    this.mContext = mContext;
    this.type = 16;
  }

  /**
   * Type is fixed at 7; run() passes name for both string arguments of onEventDuration.
   */
  StatsTask(Context mContext, String name, int durationFlag, Map params, long duration, int type) {
    this.mContext = mContext;
    this.name = name;
    this.durationFlag = durationFlag;
    this.params = params;
    this.duration = duration;
    this.type = 7;
  }

  /**
   * Type is fixed at 8, which calls onWebEventDuration with name, label and duration.
   */
  StatsTask(Context mContext, String name, String label, long duration, int type) {
    this.mContext = mContext;
    this.name = name;
    this.label = label;
    this.duration = duration;
    this.type = 8;
  }

  /**
   * Type is fixed at 9, which calls onWebEventLabel.
   */
  StatsTask(Context mContext, String name, String label, int type) {
    this.mContext = mContext;
    this.name = name;
    this.label = label;
    this.type = 9;
  }

  /**
   * Type is fixed at 11, which calls onWebEventMap with the params map.
   */
  StatsTask(Context mContext, String name, Map params, int type) {
    this.mContext = mContext;
    this.name = name;
    this.params = params;
    this.type = 11;
  }

  /**
   * Here type is kept as passed in. run() reads only name for types 4, 3, 5 and 12, and these
   * tasks carry no context.
   */
  StatsTask(String name, int type) {
    this.name = name;
    this.type = type;
  }

  /**
   * Type is kept as passed, for the stack branches 13 and 14; mContext stays null on this path.
   */
  StatsTask(LinkedList pageStack, int type) {
    this.pageStack = pageStack;
    this.type = type;
  }

  /**
   * Type is kept as passed in. Types 17, 19, 20 and 21 in run() read name and timestamp.
   */
  StatsTask(Context mContext, String name, long timestamp, int type) {
    this.mContext = mContext;
    this.name = name;
    this.timestamp = timestamp;
    this.type = type;
  }

  /**
   * These three constructors all fix type 18 and differ only in whether params or duration is set;
   * an unset one adds no suffix to name in run().
   */
  StatsTask(Context mContext, String name, Map params, long timestamp, int type) {
    this.mContext = mContext;
    this.name = name;
    this.params = params;
    this.timestamp = timestamp;
    this.type = 18;
  }

  StatsTask(Context mContext, String name, Map params, long duration, long timestamp, int type) {
    this.mContext = mContext;
    this.name = name;
    this.params = params;
    this.duration = duration;
    this.timestamp = timestamp;
    this.type = 18;
  }

  StatsTask(Context mContext, String name, long duration, long timestamp, int type) {
    this.mContext = mContext;
    this.name = name;
    this.duration = duration;
    this.timestamp = timestamp;
    this.type = 18;
  }

  /**
   * Type is fixed at 16 with a list of file names, so branch 16 sends only those files.
   */
  StatsTask(Context mContext, ArrayList historyFileNames, int type) {
    this.mContext = mContext;
    this.historyFileNames = historyFileNames;
    this.type = 16;
  }

  /**
   * Type is fixed at 22, which calls onWebPageStartAt with name and timestamp; no context is set.
   */
  StatsTask(String name, long timestamp, int type) {
    this.name = name;
    this.timestamp = timestamp;
    this.type = 22;
  }

  /**
   * Type is fixed at 23: run() ends the top page of pageStack at timestamp and pops it.
   */
  StatsTask(Context mContext, LinkedList pageStack, long timestamp, int type) {
    this.mContext = mContext;
    this.pageStack = pageStack;
    this.timestamp = timestamp;
    this.type = 23;
  }

  @Override
  public final void run() {
    try {
      // className is used only in the log lines of types 0 and 1.
      String className = null;
      if (this.mContext != null) {
        className = this.mContext.getClass().getName();
      }

      // Dispatch on the task type chosen by the constructor
      if (this.type == 0)
      {
        Log.i(TAG, Thread.currentThread().getId() + " 【onPauseAsyc: 】" + className);
        try {
          if (this.mContext != null) {
            // Errors from saveSessionOnStop are dropped here as well, and the task ends either way.
            MobileAgent.sessionTracker.saveSessionOnStop(this.mContext);
          }
        }
        catch (Exception e) {
        }
        return;
      }
      // Type 1 only logs and type 2 does nothing; both return before the remaining branches.
      if (this.type == 1) {
        Log.i(TAG, " 【ONRESUME_TASK_STATE: 】" + className);
        return;
      }if (this.type == 2)
        return;
      if (this.type == 4)
      {
        MobileAgent.onPageStart(this.name);
      } else if (this.type == 3)
      {
        MobileAgent.onPageEnd(this.name);
      } else if (this.type == 5)
      {
        Log.i(TAG, Thread.currentThread().getId() + " 【onEvent:】");
        MobileAgent.onEvent(this.mContext, this.name, 1);
      } else if (this.type == 7)
      {
        Log.i(TAG, Thread.currentThread().getId() + " 【ON_EVENTDURATION:】");
        MobileAgent.onEventDuration(this.mContext, this.name, this.name, this.durationFlag, this.params, this.duration);
      }
      else if (this.type == 8)
      {
        Log.i(TAG, Thread.currentThread().getId() + " 【ON_WEB_EVENTDURATION:】");
        MobileAgent.onWebEventDuration(this.mContext, this.name, this.label, this.duration);
      }
      else if (this.type == 9)
      {
        Log.i(TAG, Thread.currentThread().getId() + " 【ON_WEB_EVENTLABEL:】");
        MobileAgent.onWebEventLabel(this.mContext, this.name, this.label);
      }
      else if (this.type == 10)
      {
        Log.i(TAG, Thread.currentThread().getId() + "     " + this.mContext + " 【ON_WEB_EVENT:】" + this.name);
        MobileAgent.onWebEvent(this.mContext, this.name);
      }
      else if (this.type == 11)
      {
        Log.i(TAG, Thread.currentThread().getId() + " 【ON_WEBEVENT_MAP:】");
        MobileAgent.onWebEventMap(this.mContext, this.name, this.params);
      }
      else if (this.type == 12)
      {
        Log.i(TAG, Thread.currentThread().getId() + " 【ON_WEB_PAGERSTART:】      " + this.name);
        MobileAgent.onWebPageStart(this.name);
      }
      else if (this.type == 22)
      {
        Log.i(TAG, Thread.currentThread().getId() + " 【ON_WEB_PAGERSTART2:】      " + this.name);
        MobileAgent.onWebPageStartAt(this.name, this.timestamp);
      }
      else if (this.type == 13)
      {
        Log.i(TAG, Thread.currentThread().getId() + " 【ON_WEB_PAGEREND:】   " + this.name);
        // An empty stack does nothing. Otherwise the last page is ended before it is removed, so
        // getLast still returns it, and the stored startPage is reset to the empty string, which
        // buildEventJson treats as unset.
        if (this.pageStack.size() > 0) {
          MobileAgent.onPageEnd((String)this.pageStack.getLast());

          this.pageStack.removeLast();
          SharedPreferences prefs = SessionCache.getPrefs(this.mContext);
          // commit() writes the preference synchronously on the thread running this task.
          prefs.edit().putString("startPage", "").commit();
        }
      }
      else if (this.type == 23)
      {
        Log.i(TAG, Thread.currentThread().getId() + " 【ON_WEB_PAGEREND2:】   " + this.timestamp);
        if (this.pageStack.size() > 0) {
          // Unlike type 13, this branch leaves the stored startPage unchanged.
          MobileAgent.onPageEndAt((String)this.pageStack.getLast(), this.timestamp);

          this.pageStack.removeLast();
        }
      } else if (this.type == 14)
      {
        Log.i(TAG, this.pageStack + " 【CLEARURLNAME:】     " + Thread.currentThread().getId());
        // A null stack is skipped here.
        if (this.pageStack != null) this.pageStack.clear();
      }
      else if (this.type == 15)
      {
        return;
      } else if (this.type == 16)
      {
        Log.e(TAG, "ON_SENDHISTORYDATA");
        if ((this.historyFileNames != null) && (this.historyFileNames.size() > 0)) {
          Log.i(TAG, "mHistoryFileNames2Send.size()=" + this.historyFileNames.size());
          DataSender.sendHistoryList(this.mContext, this.historyFileNames);
        } else {
          DataSender.sendHistory(this.mContext);
        }

        // Error history is sent in addition to the normal history, and only when SessionCache
        // finds an error file name.
        String errorFileName = SessionCache.findErrorFileName(this.mContext);
        Log.i(TAG, "errlog errorFileName=" + errorFileName);

        if (errorFileName != null)
          DataSender.sendErrorHistory(this.mContext);
      }
      else if (this.type == 17) {
        Log.i(TAG, " 【ONRESUME_STATE_START2: 】" + this.name);

        MobileAgent.sessionTracker.saveSessionOnResume(this.mContext, this.timestamp, this.name);
      }
      else if (this.type == 19) {
        Log.i(TAG, Thread.currentThread().getId() + " 【ONPAUSE_STATE_END2: 】----" + this.name);
        // Type 19 returns without a context before reaching the session tracker.
        if (this.mContext == null) {
          return;
        }
        MobileAgent.sessionTracker.savePageOnPause(this.mContext, this.timestamp, this.name);
      }
      else if (this.type == 18)
      {
        // Both a context and a non-empty name are required. Otherwise the event is dropped with
        // no log.
        if (this.mContext == null)
          return;

        if (TextUtils.isEmpty(this.name)) {
          return;
        }

        // Read before name is rewritten; an absent key yields the empty string.
        String startPage = SessionCache.getPrefs(this.mContext).getString("startPage", "");

        // run() overwrites name, so running the same task twice would strip and append the
        // suffixes again. Stripping comes first so only the markers added below contain '='.
        // Example: "a=b", duration 500, params {k:v} gives "ab{dur=500{k=v".
        this.name = StatsUtils.stripSpecialChars(this.name);

        if (this.duration > 0L) {
          this.name += "{dur=" + this.duration;
        }
        if (this.params != null) {
          this.name += StatsUtils.encodeParams(this.params);
        }
        Log.i(TAG, " 【onEvent2:】 name=" + this.name);
        MobileAgent.recordEvent(this.mContext, startPage, this.timestamp, this.name);
      }
      else if (this.type == 20)
      {
        Log.i(TAG, " 【ONPAGE_START2:】 name=" + this.name);
        MobileAgent.onPageStartAt(this.name, this.timestamp);
      }
      else if (this.type == 21)
      {
        Log.i(TAG, " 【ONPAGE_END2:】 name=" + this.name);
        MobileAgent.onPageEndAt(this.name, this.timestamp);
      }
    } catch (Exception e) {  }
  }
}
