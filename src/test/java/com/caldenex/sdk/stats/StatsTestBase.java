package com.caldenex.sdk.stats;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import stubs.StatsServer;

/**
 * What the tests share: the stub stats server on loopback, the settings an app makes, and two
 * activities that call the SDK from their lifecycle as an app does.
 */
public abstract class StatsTestBase
{
  private static final ByteArrayOutputStream received = new ByteArrayOutputStream();
  private static int port;
  static HttpServer server;

  public static class MainActivity extends Activity
  {
    @Override protected void onResume() { super.onResume(); MobileAgent.onResume(this); }
    @Override protected void onPause() { super.onPause(); MobileAgent.onPause(this); }
    @Override protected void onStop() { super.onStop(); MobileAgent.onStop(this); }
  }

  public static class DetailActivity extends MainActivity {}

  @Before
  public void startApp() throws Exception
  {
    if (server == null) {
      if (port == 0) {
        try (ServerSocket socket = new ServerSocket(0)) {
          port = socket.getLocalPort();
        }
      }
      server = StatsServer.start(port, new PrintStream(received, true, "UTF-8"));
    }
    received.reset();
    MobileAgent.reportUrl = "http://127.0.0.1:" + port + "/stats";
    MobileAgent.errorReportUrl = "http://127.0.0.1:" + port + "/error";
    MobileAgent.isNewType = false;
    // Each test is a new start of the app: its first call makes the tracker again.
    MobileAgent.sessionTracker = null;
    if (MobileAgent.mSendDataThreadPool == null) {
      MobileAgent.mSendDataThreadPool = Executors.newSingleThreadExecutor();
    }
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
  }

  /** Waits for the SDK's tasks, and for the tasks that those start. */
  static void drain() throws Exception
  {
    for (int i = 0; i < 4; i++) {
      MobileAgent.mSendDataThreadPool.submit(() -> {}).get();
    }
  }

  /** The posts the server accepted, one "path TAB session id TAB data" line each. */
  static List<String> received() throws Exception
  {
    String text = received.toString("UTF-8");
    return text.isEmpty() ? new ArrayList<>() : Arrays.asList(text.split("\n"));
  }

  static Context app()
  {
    return RuntimeEnvironment.getApplication();
  }

  static SharedPreferences prefs()
  {
    return SessionCache.getPrefs(app());
  }

  /** The current cache file, or null. */
  static String cache() throws Exception
  {
    File file = new File(app().getFilesDir(), SessionCache.getCurrentFileName(app()));
    return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : null;
  }
}
