package com.caldenex.sdk.stats;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: an app, played by Robolectric, that uses the SDK as the README shows and posts to a
 * stats server that already runs (stubs/StatsServer.java). Not one of the tests: the README's
 * command runs it by name, with -Dstats.url and -Dstats.newType.
 */
@RunWith(RobolectricTestRunner.class)
public class SampleApp
{
  public static class SampleActivity extends Activity
  {
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      String url = System.getProperty("stats.url", "http://127.0.0.1:8099");
      MobileAgent.APP_ID = "sample";
      MobileAgent.reportUrl = url + "/stats";
      MobileAgent.errorReportUrl = url + "/error";
      MobileAgent.isNewType = Boolean.getBoolean("stats.newType");
    }

    @Override
    protected void onResume()
    {
      super.onResume();
      MobileAgent.onResume(this);
      MobileAgent.onPageStart(this, "Welcome");
      MobileAgent.onEvent(this, "open", Collections.singletonMap("from", "sample"));
    }

    @Override
    protected void onPause()
    {
      super.onPause();
      MobileAgent.onPageEnd(this, "Welcome");
      MobileAgent.onPause(this);
    }

    @Override
    protected void onStop()
    {
      super.onStop();
      MobileAgent.onStop(this);
    }
  }

  @Test
  public void run() throws Exception
  {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
    // Two starts of the app: the second session's start sends what the first one kept.
    for (int start = 0; start < 2; start++) {
      ActivityController<SampleActivity> activity = Robolectric.buildActivity(SampleActivity.class).setup();
      StatsTestBase.drain();
      activity.pause().stop().destroy();
      StatsTestBase.drain();
    }
  }
}
