/*
 * Keeps session state in a per-package SharedPreferences file and turns page enter and leave
 * events into a text record kept in one current cache file in app-private storage.
 * saveSessionOnResume either opens a new session (new session id and start_millis) or appends a
 * page-entry record. savePageOnPause appends the page-leave record, and saveSessionOnStop closes
 * the session and adds its length to duration. When the current file reaches maxCacheFileSize it
 * is copied to a numbered history file and deleted, and history files are queued for upload as a
 * StatsTask on MobileAgent's pool, a step skipped while that pool is null.
 */
package com.caldenex.sdk.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 会话SessionId操作类
 */
final class SessionCache {

	/**
	 * Static, so it is shared by every instance; saveSessionId clears it after the first id it
	 * stores.
	 */
	private static boolean isFirstSession = true;
	private Context mContext;

	/**
	 * History files are named prefix + package + "_" + number. The current file adds "current_" in
	 * front and error files add "err" in front, so neither of them matches a startsWith check on
	 * this prefix.
	 */
	private static String cacheFilePrefix = "xywy_filename_cached_";

	/**
	 * Set by both findCachedFileName and findErrorFileName, so it holds whichever name was found
	 * last.
	 */
	protected static String lastFoundFileName;

	/**
	 * Size in bytes at which the current cache file is moved to a history file.
	 */
	private static int maxCacheFileSize = 2048;
	/**
	 * 200 * 1024 = 204800 bytes; when all history files together exceed this, trimCacheFiles
	 * deletes every one of them.
	 */
	private static int maxCacheDirSize = 200 * 1024;

	private static SessionReporter reporter = new SessionReporter();

	protected SessionCache(Context context) {
		this.mContext = context;
	}

	/**
	 * 在活动onStop时候存储数据
	 * 
	 * @param context
	 */
	protected synchronized void saveSessionOnStop(Context context) {
		// Acts only when called with the very context object stored in mContext (an identity
		// check); any other context is ignored.
		if (mContext != context) {
			return;
		}

		mContext = context;

		SharedPreferences localSharedPreferences = getPrefs(context);
		if (localSharedPreferences == null) {
			return;
		}

		long startMillis = localSharedPreferences.getLong("start_millis", -1L);
		if (startMillis == -1L) {
			return;
		}
		long now = System.currentTimeMillis();
		// Time since the session started. For example, start_millis 1000 and now 6000 give elapsed =
		// 5000.
		long elapsed = now - startMillis;
		long duration = localSharedPreferences.getLong("duration", 0L);
		SharedPreferences.Editor localEditor = localSharedPreferences.edit();
		// Each activity entry has the form [className,elapsed,now], and entries are joined by ";".
		if (MobileAgent.trackActivities) {
			String activities = localSharedPreferences.getString("activities", "");
			String className = context.getClass().getName();
			try {
				if (!"".equals(activities)) {
					activities += ";";
				}
				activities += "[" + className + "," + elapsed + "," + System.currentTimeMillis() + "]";
				localEditor.remove("activities");
				localEditor.putString("activities", activities);
			} catch (Exception exception) {

			}
		}

		// -1 marks that no session is open; saveSessionOnStop, savePageOnPause and CrashReporter
		// all test for it.
		localEditor.putLong("start_millis", -1L);
		localEditor.putLong("end_millis", now);
		// duration adds up the elapsed time of every closed session. For example, 5000 stored plus
		// elapsed = 3000 gives 8000.
		localEditor.putLong("duration", duration + elapsed);
		// The closed session's length, which the next session's text record carries as dt=. Legacy
		// mode keeps JSON in the cache, which takes no dt=.
		if (MobileAgent.isNewType) {
			localEditor.putLong("sess_dur", elapsed);
		}
		localEditor.commit();

		String historyFileName = findCachedFileName(context);
		// A history file left in storage is queued for upload, but only while the shared pool
		// exists.
		if (historyFileName != null && MobileAgent.mSendDataThreadPool != null) {
			StatsTask task = new StatsTask(context, 16);
			MobileAgent.mSendDataThreadPool.execute(task);
		}
	}

	protected synchronized void savePageOnPause(Context context, long pauseMillis, String pageName_onPause) {
		this.mContext = context;
		// An empty page name leaves everything unchanged, although mContext is still replaced by
		// this context.
		if (TextUtils.isEmpty(pageName_onPause)) {
			return;
		}

		SharedPreferences localSharedPreferences = getPrefs(context);
		if (localSharedPreferences == null) {
			return;
		}

		long startMillis = localSharedPreferences.getLong("start_millis", -1L);
		long pageStartMillis = localSharedPreferences.getLong("startPage_time", -1L);

		if (startMillis != -1L) {
			SharedPreferences.Editor localEditor = localSharedPreferences.edit();
			localEditor.putLong("end_millis", pauseMillis);
			localEditor.putString("startPage", "");
			localEditor.commit();

			// The shared builder is reset and then rebuilt from the whole cache file, because
			// cacheDataToFile overwrites the file with what it is given.
			MobileAgent.pageDataBuilder.setLength(0);
			
		
			String cached = DeviceInfo.readStringCache(context);

			Log.e("MobileAgent_CDM", "saveDataOnPause2()---离开页面的时间---temp=" + cached);

			if (!TextUtils.isEmpty(cached)) {
				MobileAgent.pageDataBuilder.append(cached);
				if (!cached.endsWith("|")) {
					MobileAgent.pageDataBuilder.append("|");
				}
				// Each leave record is pageStart offset#name#pause offset#time on page|. For
				// example, start 1000, page start 3000, pause 8000 and page "Home" append
				// 2000#Home#7000#5000|.
				MobileAgent.pageDataBuilder.append(pageStartMillis - startMillis);
				MobileAgent.pageDataBuilder.append("#");
				MobileAgent.pageDataBuilder.append(pageName_onPause);
				MobileAgent.pageDataBuilder.append("#");
				MobileAgent.pageDataBuilder.append(pauseMillis - startMillis);
				MobileAgent.pageDataBuilder.append("#");
				MobileAgent.pageDataBuilder.append(pauseMillis - pageStartMillis);
				MobileAgent.pageDataBuilder.append("|");
				cacheDataToFile(context, MobileAgent.pageDataBuilder.toString());
			} else {
				// An empty cache starts a fresh record with the header si=<sessionid>~ope=| before
				// the page entry.
				String sessionid = localSharedPreferences.getString("sessionid", "");
				String data_beidou = "si=" + sessionid;
				MobileAgent.pageDataBuilder.append(data_beidou);
				// sessionid~ope|跟踪时间#ope名称#应用时间#页面停留时间
				MobileAgent.pageDataBuilder.append("~ope=");
				MobileAgent.pageDataBuilder.append("|");
				MobileAgent.pageDataBuilder.append(pageStartMillis - startMillis);
				MobileAgent.pageDataBuilder.append("#");
				MobileAgent.pageDataBuilder.append(pageName_onPause);
				MobileAgent.pageDataBuilder.append("#");
				MobileAgent.pageDataBuilder.append(pauseMillis - startMillis);
				MobileAgent.pageDataBuilder.append("#");
				MobileAgent.pageDataBuilder.append(pauseMillis - pageStartMillis);
				MobileAgent.pageDataBuilder.append("|");
				cacheDataToFile(context, MobileAgent.pageDataBuilder.toString());
			}
		}
	}

	protected synchronized void saveSessionOnResume(Context context, long timestamp, String pageName) {
		this.mContext = context;
		SharedPreferences localSharedPreferences = getPrefs(this.mContext);
		if (localSharedPreferences == null) {
			Log.e("MobileAgent_CDM", "localSharedPreferences == null---return;");
			return;
		}

		// The page start time is stored before the session check, so savePageOnPause can measure
		// time on the page in either branch.
		localSharedPreferences.edit().putLong("startPage_time", timestamp).commit();

		// The page-entry record is used only when isSameSession accepts the stored prefs and the
		// MobileAgent.isNewSession flag is also set; any other case opens a new session below.
		if (MobileAgent.isSameSession(localSharedPreferences) && MobileAgent.isNewSession) {
			Log.e("MobileAgent_CDM", "------------------------------同一会话中");
			saveSameSession(context, timestamp, pageName, localSharedPreferences);
			String str = localSharedPreferences.getString("sessionid", null);
			Log.e("MobileAgent_CDM", "同一会话中---sessionid=" + str);
			return;
		}
		Log.i("MobileAgent_CDM", "不同的会话----------------------------------");

		localSharedPreferences.edit().putLong("start_millis", timestamp).commit();

		// firstStartApp defaults to true, so the first run on a device goes to the branch below,
		// which writes the id directly and then sets the flag to false.
		if (!localSharedPreferences.getBoolean("firstStartApp", true)) {
			String sessionid = DeviceInfo.createSessionId("xywy", context);
			Log.e("MobileAgent_CDM", "不是第一次启动app，一次新的会话---sessionid=" + sessionid);
			saveSessionId(sessionid, localSharedPreferences);
			reporter.reportSession(context, true, pageName, "", timestamp, localSharedPreferences);
			return;
		}

		String sessionid = DeviceInfo.createSessionId("xywy", context);
		Log.e("MobileAgent_CDM", "不同的会话---sessionid=" + sessionid);
		localSharedPreferences.edit().putString("sessionid", sessionid).commit();
		reporter.reportSession(context, true, pageName, "", timestamp, localSharedPreferences);

		localSharedPreferences.edit().putBoolean("firstStartApp", false).commit();

		saveSessionId(sessionid, localSharedPreferences);
	}

	/**
	 * Records the page entered within the current session.
	 */
	private static void saveSameSession(Context context, long timestamp, String pageName, SharedPreferences localSharedPreferences) {
		if (TextUtils.isEmpty(pageName)) {
			return;
		}
		// Offset of the page entry from the session start. For example, start_millis 1000 and
		// timestamp 4000 give 3000, which is appended as 3000#Home with no trailing "|"; the next
		// leave record adds that "|".
		long offset = timestamp - localSharedPreferences.getLong("start_millis", -1L);
		SharedPreferences.Editor localEditor = localSharedPreferences.edit();
		localEditor.putString("startPage", pageName);
		localEditor.commit();

		MobileAgent.pageDataBuilder.setLength(0);
		String temp = DeviceInfo.readStringCache(context);
		Log.i("MobileAgent_CDM", "saveSameSession()---同一会话中temp------------------------------=" + temp);

		if (!TextUtils.isEmpty(temp)) {
			MobileAgent.pageDataBuilder.append(temp);
			if (!temp.endsWith("|")) {
				MobileAgent.pageDataBuilder.append("|");
			}
			MobileAgent.pageDataBuilder.append(offset);
			MobileAgent.pageDataBuilder.append("#");
			MobileAgent.pageDataBuilder.append(pageName);
			cacheDataToFile(context, MobileAgent.pageDataBuilder.toString());
		} else {
			String sessionid = localSharedPreferences.getString("sessionid", "");
			MobileAgent.pageDataBuilder.append("si=" + sessionid);
			MobileAgent.pageDataBuilder.append("~ope=");
			MobileAgent.pageDataBuilder.append("|");
			MobileAgent.pageDataBuilder.append(offset);
			MobileAgent.pageDataBuilder.append("#");
			MobileAgent.pageDataBuilder.append(pageName);
			cacheDataToFile(context, MobileAgent.pageDataBuilder.toString());
		}
	}

	protected static void saveSessionId(String sessionId, SharedPreferences localSharedPreferences) {
		SharedPreferences.Editor localEditor = localSharedPreferences.edit();
		// The id is stored only for the first session in this process or while
		// MobileAgent.isNewSession is set; in other cases the commit writes nothing new.
		if (isFirstSession || MobileAgent.isNewSession) {
			localEditor.putString("sessionid", sessionId);
			isFirstSession = false;
		}
		localEditor.commit();
	}

	/**
	 * Returns null for a null context, and every caller checks for that. The prefs file name is
	 * scoped per package and opened private.
	 */
	protected static synchronized SharedPreferences getPrefs(Context context) {
		if (context != null) {
			String str = context.getPackageName();
			return context.getSharedPreferences("xywy_sdk_sp" + str, Context.MODE_PRIVATE);
		}
		return null;
	}

	/**
	 * get the current cache filename
	 * 
	 * @param context
	 * @return
	 */
	protected static String getCurrentFileName(Context context) {
		String str = context.getPackageName();
		return "current_" + cacheFilePrefix + str;
	}

	/**
	 * get the next history cache filename
	 * 
	 * @param context
	 * @return
	 */
	private static synchronized String getNextHistoryFileName(Context context) {
		// Picks the lowest free number below the file count. For example, history files _0 and _2
		// among three files give the suffixes 0 and 2, so 1 is returned. If every number up to
		// length - 1 is taken, length itself is used.
		String str2 = null;
		String str = context.getPackageName();
		String[] arrayOfStrings = context.fileList();
		if (arrayOfStrings == null || arrayOfStrings.length == 0) {
			return cacheFilePrefix + str + "_0";
		}
		int length = arrayOfStrings.length;
		int[] arrayOfInt = new int[length];
		for (int i = 0; i < length; i++) {
			try {
				if (!arrayOfStrings[i].startsWith(cacheFilePrefix + str)) {
					continue;
				}
				// The number is the text after the last underscore; a name whose suffix does not
				// parse is skipped by the catch.
				str2 = arrayOfStrings[i].split("_")[(arrayOfStrings[i].split("_").length - 1)];
				arrayOfInt[i] = Integer.parseInt(str2);
			} catch (Exception ex) {
			}
		}
		for (int i = 0; i < length; i++) {
			boolean bool = true;

			for (int j = 0; j < length; j++) {

				if (i == arrayOfInt[j]) {
					bool = false;
					break;
				}
			}
			if (!bool) {
				continue;
			}
			return cacheFilePrefix + str + "_" + i;
		}
		return cacheFilePrefix + str + "_" + length;
	}

	/**
	 * get the next error cache filename
	 * 
	 * @param context
	 * @return
	 */
	private static synchronized String getNextErrorFileName(Context context) {
		String str2 = null;
		String str = context.getPackageName();
		String[] arrayOfStrings = context.fileList();
		if (arrayOfStrings == null || arrayOfStrings.length == 0) {
			return "err" + cacheFilePrefix + str + "_0";
		}
		int length = arrayOfStrings.length;
		int[] arrayOfInt = new int[length];
		int count = 0;
		ArrayList<String> arrayList = new ArrayList<String>();
		for (int i = 0; i < length; i++) {
			if (!arrayOfStrings[i].startsWith("err" + cacheFilePrefix + str)) {
				continue;
			}
			count++;
			arrayList.add(arrayOfStrings[i]);
			str2 = arrayOfStrings[i].split("_")[(arrayOfStrings[i].split("_").length - 1)];
			arrayOfInt[i] = Integer.parseInt(str2);
		}
		// Once 20 or more error files exist, all of them are deleted and numbering starts again at
		// _0.
		if (count > 19) {
			for (int i = 0; i < arrayList.size(); i++) {
				String tempStr = arrayList.get(i);
				context.deleteFile(tempStr);
			}

			return "err" + cacheFilePrefix + str + "_0";
		}
		for (int i = 0; i < length; i++) {
			boolean bool = true;

			for (int j = 0; j < length; j++) {

				if (i == arrayOfInt[j]) {
					bool = false;
					break;
				}
			}
			if (!bool) {
				continue;
			}
			return "err" + cacheFilePrefix + str + "_" + i;
		}
		return "err" + cacheFilePrefix + str + "_" + length;
	}

	/**
	 * get the current cached filename
	 * 
	 * @param context
	 * @return
	 */
	protected static String findCachedFileName(Context context) {
		// Returns the first history file in fileList order, which is not sorted. It also records
		// that name in the static lastFoundFileName. Returns null when there is none.
		String[] arrayOfString = context.fileList();
		String str = context.getPackageName();
		if (arrayOfString == null) {
			return null;
		}
		for (int i = 0; i < arrayOfString.length; i++) {
			if (!arrayOfString[i].startsWith(cacheFilePrefix + str)) {
				continue;
			}
			lastFoundFileName = arrayOfString[i];
			return arrayOfString[i];
		}
		return null;
	}

	protected static String findErrorFileName(Context context) {
		String[] arrayOfString = context.fileList();
		String str = context.getPackageName();
		if (arrayOfString == null) {
			return null;
		}
		for (int i = 0; i < arrayOfString.length; i++) {
			// Returns the first err-prefixed file in fileList order, or null when there is none.
			if (!arrayOfString[i].startsWith("err" + cacheFilePrefix + str)) {
				continue;
			}
			lastFoundFileName = arrayOfString[i];
			return arrayOfString[i];
		}
		return null;
	}

	/**
	 * 删除本地缓存文件
	 * 
	 * @param context
	 */
	protected static void deleteCurrentCacheFile(Context context) {
		context.deleteFile(getCurrentFileName(context));
	}

	protected static void deleteCacheFile(Context context, String filename) {
		context.deleteFile(filename);
	}

	protected static synchronized void writeJsonCache(Context context, JSONObject object) {
		FileOutputStream localFileOutputStream = null;
		FileOutputStream localFileOutputStream1 = null;
		FileInputStream localFileInputStream = null;
		// When the current thread's id is nonzero, the JSON replaces the current file and is moved
		// to history at the size limit. Otherwise it goes straight into a new history file and the
		// errorInfo preference is emptied.
		if (Thread.currentThread().getId() != 0L) {
			String filename = getCurrentFileName(context);
			try {
				// MODE_PRIVATE replaces the file's contents, so object must hold everything to be kept.
				localFileOutputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
				localFileOutputStream.write(object.toString().getBytes());
				localFileOutputStream.flush();
				File file = new File(context.getFilesDir().getPath(), filename);
				// At the limit, the current file's bytes are copied into the next free history
				// file and the current file is deleted, so the next write starts empty.
				if (file.length() >= maxCacheFileSize) {
					localFileOutputStream1 = context.openFileOutput(getNextHistoryFileName(context), Context.MODE_PRIVATE);
					localFileInputStream = context.openFileInput(filename);
					byte[] arrayOfByte = new byte[1024];
					int i;
					while ((i = localFileInputStream.read(arrayOfByte)) != -1) {
						localFileOutputStream1.write(arrayOfByte, 0, i);
					}
					localFileOutputStream1.flush();
					deleteCurrentCacheFile(context);
				}
			} catch (FileNotFoundException localFileNotFoundException) {
				Log.i("MobileAgent_CDM", "cacheJSONObjectToFile catch localFileNotFoundException=" + localFileNotFoundException);
			} catch (IOException localIOException4) {
			} catch (Exception localException2) {
			} finally {
				if (localFileOutputStream != null) {
					try {
						localFileOutputStream.close();
					} catch (IOException localIOException5) {
					}
				}
				if (localFileOutputStream1 != null) {
					try {
						localFileOutputStream1.close();
					} catch (IOException localIOException6) {
					}
				}
				if (localFileInputStream != null) {
					try {
						localFileInputStream.close();
					} catch (IOException localIOException7) {
					}
				}
			}
			return;
		}
		String str2 = getNextHistoryFileName(context);
		try {
			localFileOutputStream1 = context.openFileOutput(str2, Context.MODE_PRIVATE);
			localFileOutputStream1.write(object.toString().getBytes());
			localFileOutputStream1.flush();
			SharedPreferences localSharedPreferences = getPrefs(context);
			localSharedPreferences.edit().putString("errorInfo", "").commit();
		} catch (Exception localException1) {
		} finally {
			if (localFileOutputStream1 != null) {
				try {
					localFileOutputStream1.close();
				} catch (IOException localIOException1) {
				}
			}
		}
	}

	/**
	 * MODE_PRIVATE replaces the file, so data must be the whole cache content. The callers pass the
	 * previous cache plus the new record.
	 */
	protected static synchronized void cacheDataToFile(Context context, String data) {
		String cacheFilename = getCurrentFileName(context);
		FileOutputStream localFileOutputStream1 = null;
		FileInputStream localFileInputStream = null;
		try {
			localFileOutputStream1 = context.openFileOutput(cacheFilename, Context.MODE_PRIVATE);
			localFileOutputStream1.write(data.getBytes());
			localFileOutputStream1.flush();
			File file = new File(context.getFilesDir().getPath(), cacheFilename);
			// Reaching 2048 bytes moves the current content to history. The session id is saved as
			// last_sessid first, and the first output stream is closed before the same variable is
			// reused for the history file.
			if (file.length() >= maxCacheFileSize) {
				SharedPreferences localSharedPreferences = getPrefs(context);
				String str3 = localSharedPreferences.getString("sessionid", "");
				localSharedPreferences.edit().putString("last_sessid", str3).commit();

				localFileOutputStream1.close();
				localFileOutputStream1 = context.openFileOutput(getNextHistoryFileName(context), Context.MODE_PRIVATE);
				localFileInputStream = context.openFileInput(cacheFilename);
				byte[] arrayOfByte = new byte[1024];
				int i;
				while ((i = localFileInputStream.read(arrayOfByte)) != -1) {
					localFileOutputStream1.write(arrayOfByte, 0, i);
				}
				localFileOutputStream1.flush();

				ArrayList<String> cacheList = new ArrayList<String>();
				String str1 = context.getPackageName();

				// Fills cacheList with every history file name it finds and deletes all of them
				// when their total size is over the limit; the list is then handed to the upload
				// task.
				trimCacheFiles(context, str1, cacheList);

				if (MobileAgent.mSendDataThreadPool != null) {
					StatsTask task = new StatsTask(context, cacheList, 16);
					MobileAgent.mSendDataThreadPool.execute(task);
				}
				// Deleting the current file after the copy makes the next record start a new
				// cache.
				deleteCurrentCacheFile(context);
			}
		} catch (FileNotFoundException localFileNotFoundException) {
			Log.i("MobileAgent_CDM", "cacheJSONObjectToFile catch localFileNotFoundException=" + localFileNotFoundException);
		} catch (IOException localIOException4) {
		} catch (Exception localException2) {
		} finally {
			if (localFileOutputStream1 != null) {
				try {
					localFileOutputStream1.close();
				} catch (IOException localIOException5) {
				}
			}
			if (localFileInputStream != null) {
				try {
					localFileInputStream.close();
				} catch (IOException localIOException6) {
				}
			}
		}
	}

	protected static void cacheErrorToFile(Context context, JSONObject jsonData) {
		// Each crash report gets its own err file; any write failure is swallowed so the crash
		// path goes on to the forwarding step.
		String cacheFilename = getNextErrorFileName(context);
		FileOutputStream localFileOutputStream1 = null;
		try {
			localFileOutputStream1 = context.openFileOutput(cacheFilename, Context.MODE_PRIVATE);
			localFileOutputStream1.write(jsonData.toString().getBytes());
			localFileOutputStream1.flush();
			localFileOutputStream1.close();
		} catch (Exception e) {

		}
	}

	protected static synchronized void saveHistoryData(Context context, String data) {
		String str1 = getNextHistoryFileName(context);
		FileOutputStream localFileOutputStream1 = null;
		try {
			localFileOutputStream1 = context.openFileOutput(str1, Context.MODE_PRIVATE);
			localFileOutputStream1.write(data.getBytes());
			localFileOutputStream1.flush();
			localFileOutputStream1.close();
		} catch (Exception e) {
			Log.i("MobileAgent_CDM", "cacheDataToHistoryFile---Exception=" + e);
		}

		// Without a send URL the data stays in its history file, and no trim or upload is queued.
		if (TextUtils.isEmpty(MobileAgent.SEND_URL)) {
			Log.i("MobileAgent_CDM", "MobileAgent.SEND_URL is empty,return");
			return;
		}

		ArrayList<String> cacheList = new ArrayList<String>();
		String str2 = context.getPackageName();
		trimCacheFiles(context, str2, cacheList);

		if (MobileAgent.mSendDataThreadPool != null) {
			StatsTask task = new StatsTask(context, cacheList, 16);
			MobileAgent.mSendDataThreadPool.execute(task);
		} else {
			Log.i("MobileAgent_CDM", "MobileAgent.mSendDataThreadPool is null");
		}
	}

	private static boolean trimCacheFiles(Context context, String packageName, ArrayList<String> cacheList) {
		String[] arrayOfString = context.fileList();
		if (arrayOfString == null || arrayOfString.length == 0) {
			return false;
		}
		// Only history files are counted; the current and err files do not match the prefix. For
		// example, 150 files of 2048 bytes total 307200, which is over 204800, so all 150 are
		// deleted.
		Long totalSize = 0L;
		for (int i = 0; i < arrayOfString.length; i++) {
			if (!arrayOfString[i].startsWith(cacheFilePrefix + packageName)) {
				continue;
			}
			File localFile2 = new File(context.getFilesDir().getPath(), arrayOfString[i]);
			totalSize += localFile2.length();

			cacheList.add(arrayOfString[i]);
		}
		if (totalSize > maxCacheDirSize) {
			for (int i = 0; i < cacheList.size(); i++) {
				boolean deleteFile = context.deleteFile(cacheList.get(i));
				Log.e("MobileAgent_CDM", Thread.currentThread().getId() + "------deleteFile=" + deleteFile + "------" + cacheList.get(i));
			}
			// Returns true only when it deleted files; an empty file list or a total at or under
			// the limit returns false.
			return true;
		}
		return false;
	}
}
