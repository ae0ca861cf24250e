/*
 * Captures uncaught exceptions for the whole process. register saves the previous default handler
 * and installs the one shared instance. On a crash, uncaughtException closes the open session in
 * the SDK preferences and renders the stack trace and cause chain as text. It then builds a JSON
 * report from app, session and device data, writes it through SessionCache.cacheErrorToFile, and
 * passes the crash on to the saved handler. Every later crash uses the context given to register,
 * so register must run first or no report is written.
 */
package com.caldenex.sdk.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 全局异常监听类
 * 
 * @Description gather app info, device info and crash context into an error cache file
 */
final class CrashReporter implements Thread.UncaughtExceptionHandler {

	/**
	 * Created eagerly, so getInstance never returns null and every caller shares this one handler.
	 */
	private static CrashReporter instance = new CrashReporter();
	private Context mContext;
	/**
	 * The handler that was the default before register ran; crashes are forwarded to it after the
	 * report is written.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;

	/**
	 * Filled on each crash with the cause's toString, or the exception's own toString when there
	 * is no cause.
	 */
	private String cause;

	private CrashReporter() {

	}

	public static CrashReporter getInstance() {
		return instance;
	}

	/**
	 * install this handler as the default uncaught exception handler
	 */
	public final void register(Context context) {
		// A null context is ignored, and so is a second call once this instance is already the
		// default, which would otherwise save itself as the previous handler.
		if (context == null) {
			return;
		}

		if (Thread.getDefaultUncaughtExceptionHandler() == this) {
			return;
		}
		this.mContext = context;
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public final void uncaughtException(Thread t, Throwable e) {
		SharedPreferences prefs = SessionCache.getPrefs(mContext);
		if (prefs == null) {
			// Nothing can be cached, but the crash still goes to the earlier handler.
			if (defaultHandler != null && defaultHandler != Thread.getDefaultUncaughtExceptionHandler()) {
				defaultHandler.uncaughtException(t, e);
			}
			return;
		}
		SharedPreferences.Editor localEditor = prefs.edit();
		// These flags are written and committed before any later step that could fail.
		localEditor.putBoolean("isonResume2", false);
		localEditor.putBoolean("isonPause2", true);
		localEditor.commit();

		long startMillis = prefs.getLong("start_millis", -1L);
		// -1 means no session is open, so only a log line is written; otherwise the session is
		// closed with end_millis set to now.
		if (startMillis == -1L) {
			Log.i("CH", "startMillis=" + startMillis);
		} else {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("end_millis", System.currentTimeMillis());
			editor.putString("startPage", "");
			editor.commit();
		}

		// Clearing the shared pool makes the null checks in SessionCache skip queuing uploads from
		// here on.
		MobileAgent.mSendDataThreadPool = null;

		StringWriter mStringWriter = new StringWriter();
		PrintWriter mPrintWriter = new PrintWriter(mStringWriter);
		e.printStackTrace(mPrintWriter);
		Throwable cause = e.getCause();
		if (cause != null) {
			this.cause = cause.toString();
		} else {
			this.cause = e.toString();
		}

		// The local variable cause shadows the field; this loop walks the chain, printing each
		// cause and a line break into the same writer.
		while (cause != null) {
			cause.printStackTrace(mPrintWriter);
			mPrintWriter.append("\r\n");
			cause = cause.getCause();
		}
		mPrintWriter.flush();
		mPrintWriter.close();
		String mResult = mStringWriter.toString();
		Log.i("CH", "mResult=" + mResult);

		JSONObject appInfo = DeviceInfo.buildAppInfoJson(mContext);

		JSONObject deviceInfo = DeviceInfo.buildDeviceJson(mContext);
		// The report is written only when both app and device JSON could be built; otherwise only
		// the forwarding below happens.
		if (appInfo != null && deviceInfo != null) {
			SharedPreferences prefs_ = SessionCache.getPrefs(mContext);
			if (prefs_ != null) {
				String currentMillis = System.currentTimeMillis() + "";
				String sessionid = prefs_.getString("sessionid", "");
				JSONObject errorInfo = new JSONObject();
				JSONObject sessionInfo = new JSONObject();
				JSONObject reportJSON = new JSONObject();

				try {
					errorInfo.put("cause", this.cause);
					errorInfo.put("stacktrace", mResult);
					errorInfo.put("datetime", currentMillis);

					JSONArray errorLog = new JSONArray();
					// The report shape is appinfo, sessioninfo holding si and a one-entry errorlog
					// of cause, stacktrace and datetime, then deviceinfo.
					errorLog.put(errorInfo);
					sessionInfo.put("si", sessionid);
					sessionInfo.put("errorlog", errorLog);

					reportJSON.put("appinfo", appInfo);
					reportJSON.put("sessioninfo", sessionInfo);
					reportJSON.put("deviceinfo", deviceInfo);

					// 缓存错误信息
					SessionCache.cacheErrorToFile(mContext, reportJSON);
				} catch (JSONException localJSONException) {
				}
			}
		}

		// Forwarding lets the earlier handler finish the crash; the identity check stops this
		// handler from calling itself when it is its own saved default.
		if (defaultHandler != null && defaultHandler != Thread.getDefaultUncaughtExceptionHandler()) {
			defaultHandler.uncaughtException(t, e);
		}
	}
}
