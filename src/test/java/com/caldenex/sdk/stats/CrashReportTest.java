/*
 * Drives a new-mode crash end to end: crash() installs a recording default handler, lets
 * MainActivity's lifecycle open a session and register the crash reporter, then throws on a worker
 * thread and returns the error file's name. The tests either read that file as JSON, or give
 * MobileAgent a fresh pool and run an upload under each Wi-Fi and error URL setting. crash() comes
 * first in each test, because the reporter is registered by the SDK's first call with a Context.
 */
package com.caldenex.sdk.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Crash reports, cached on the crash and sent to the error URL later. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest extends StatsTestBase
{
  /**
   * Collects the throwables that reach the app's own handler. JUnit makes a new test instance per
   * test, so each test starts with an empty list.
   */
  private final List<Throwable> passedOn = new ArrayList<>();

  /** The app's first calls, with its own handler installed before them, then a crash. */
  private String crash() throws Exception
  {
    // The handler is set before the first SDK call, which registers the crash reporter. The test
    // then expects this handler to get the crash exactly once.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
    // errorReportUrl is used only in new mode.
    MobileAgent.isNewType = true;
    Robolectric.buildActivity(MainActivity.class).setup();
    drain();
    // Throwing on its own thread sends the exception to the default handler instead of failing the
    // test.
    Thread worker = new Thread(() -> {
      throw new RuntimeException("wrapped", new IllegalStateException("cart is gone"));
    });
    worker.start();
    // The default handler runs on the worker before the worker ends, so once join returns the
    // error file is written.
    worker.join();
    return SessionCache.findErrorFileName(app());
  }

  private static void setWifi(boolean connected)
  {
    ConnectivityManager manager = (ConnectivityManager)app().getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
        connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
  }

  /** The next start of the app, whose upload task sends what is cached. */
  private static void nextStartUploads() throws Exception
  {
    // The crash drops MobileAgent's pool, so this later start needs a new one, both for the task
    // and for drain().
    MobileAgent.mSendDataThreadPool = Executors.newSingleThreadExecutor();
    MobileAgent.mSendDataThreadPool.execute(new StatsTask(app(), 16));
    drain();
  }

  @Test
  public void uncaughtExceptionIsCachedAndPassedOn() throws Exception
  {
    String errorFile = crash();
    assertNotNull(errorFile);
    JSONObject report = new JSONObject(new String(Files.readAllBytes(new File(app().getFilesDir(), errorFile).toPath()), "UTF-8"));
    JSONObject session = report.getJSONObject("sessioninfo");
    assertEquals(prefs().getString("sessionid", null), session.getString("si"));
    JSONObject error = session.getJSONArray("errorlog").getJSONObject(0);
    assertEquals("java.lang.IllegalStateException: cart is gone", error.getString("cause"));
    // The stack trace keeps the outer exception, while the cause names only the exception it
    // wraps.
    assertTrue(error.getString("stacktrace").contains("RuntimeException: wrapped"));
    assertEquals(MobileAgent.APP_ID, report.getJSONObject("appinfo").getString("ai"));
    assertEquals(1, passedOn.size());
    // The crash leaves no open page in the session.
    assertEquals("", prefs().getString("startPage", null));
  }

  @Test
  public void errorFileIsSentToTheErrorUrlOnWifiOnly() throws Exception
  {
    String errorFile = crash();
    setWifi(false);
    nextStartUploads();
    assertEquals(errorFile, SessionCache.findErrorFileName(app()));

    setWifi(true);
    MobileAgent.errorReportUrl = null;
    nextStartUploads();
    assertEquals(errorFile, SessionCache.findErrorFileName(app()));

    // This gives the same /error URL that startApp sets.
    MobileAgent.errorReportUrl = MobileAgent.reportUrl.replace("/stats", "/error");
    nextStartUploads();
    assertNull(SessionCache.findErrorFileName(app()));
    String post = received().get(received().size() - 1);
    // The post carries the session id and then the report as JSON.
    assertTrue(post, post.startsWith("/error\t" + prefs().getString("sessionid", null) + "\t{"));
    assertTrue(post, post.contains("cart is gone") && post.contains("stacktrace"));
  }

  @Test
  public void withoutPhoneStatePermissionTheDeviceIsStillReported() throws Exception
  {
    // startApp grants this permission, so it is taken back here, before the first call.
    shadowOf((TelephonyManager)app().getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
    ShadowBuild.setBrand("Acme");
    ShadowBuild.setModel("Rocket 3");
    String errorFile = crash();
    assertNotNull(errorFile);
    JSONObject report = new JSONObject(new String(Files.readAllBytes(new File(app().getFilesDir(), errorFile).toPath()), "UTF-8"));
    assertEquals("Acme", report.getJSONObject("deviceinfo").getString("db"));
    // The session's start, posted before the crash, carries the device in its text form.
    String start = received().get(0);
    assertTrue(start, start.contains("~db=Acme~mb=Rocket 3~"));
  }
}
