/*
 * Runs activity lifecycles and named pages through MainActivity and DetailActivity, then checks
 * the session keys in the preferences and the session's text cache. That cache holds entries of
 * the forms |n#name| and |n#name#n#n|. Time is moved forward by rewriting end_millis, which
 * MobileAgent.isSameSession compares with SESSION_INTERVAL (30000 ms).
 */
package com.caldenex.sdk.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Sessions and pages from the activity lifecycle, and pages by name. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends StatsTestBase
{
  @Test
  public void activitiesShareOneSessionAndRecordTheirPages() throws Exception
  {
    MobileAgent.isNewType = true;
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    // Main pauses before Detail resumes, as it would on a device, so the session stays open across
    // the switch.
    main.pause();
    ActivityController<DetailActivity> detail = Robolectric.buildActivity(DetailActivity.class).setup();
    // Android stops the activity left behind after the next one resumed: that stop is ignored.
    main.stop();
    drain();
    String sessionId = prefs().getString("sessionid", null);
    // A start_millis other than -1 means the session is open.
    assertNotEquals(-1L, prefs().getLong("start_millis", -1L));

    detail.pause().stop();
    drain();
    assertEquals(sessionId, prefs().getString("sessionid", null));
    // Detail's stop closes the session but keeps its id.
    assertEquals(-1L, prefs().getLong("start_millis", -1L));
    String cache = cache();
    assertTrue(cache, cache.startsWith("si=" + sessionId + "~ope=|0#MainActivity|"));
    assertTrue(cache, cache.matches(".*\\|\\d+#MainActivity#\\d+#\\d+\\|.*"));
    // Detail's start entry, then its end entry, close the cache.
    assertTrue(cache, cache.matches(".*\\|\\d+#DetailActivity\\|\\d+#DetailActivity#\\d+#\\d+\\|"));
    // The session's start reached the server at once.
    String start = received().get(0);
    assertTrue(start, start.contains("~fs=true~ti=") && start.endsWith("~si=" + sessionId));
  }

  @Test
  public void namedPagesAreRecordedInTheSessionInEachMode() throws Exception
  {
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    drain();
    String sessionId = prefs().getString("sessionid", null);
    // The activity has shown for a minute since the last pause: its page keeps the session open.
    prefs().edit().putLong("end_millis", System.currentTimeMillis() - 60000L).commit();
    // In both modes the named page goes into the same session text cache.
    for (boolean newType : new boolean[] {true, false}) {
      MobileAgent.isNewType = newType;
      MobileAgent.onPageStart(main.get(), "Page" + newType);
      MobileAgent.onPageEnd(main.get(), "Page" + newType);
    }
    drain();
    // 60000 ms is past SESSION_INTERVAL, so only the open activity page kept the session going.
    assertEquals(sessionId, prefs().getString("sessionid", null));
    String cache = cache();
    assertTrue(cache, cache.matches(".*\\|\\d+#Pagetrue\\|\\d+#Pagetrue#\\d+#\\d+\\|.*"));
    // Legacy mode ran last, so its end entry ends the cache.
    assertTrue(cache, cache.matches(".*\\|\\d+#Pagefalse\\|\\d+#Pagefalse#\\d+#\\d+\\|"));
  }

  @Test
  public void resumeAfterTheIntervalStartsANewSessionThatCarriesTheLastOnesLength() throws Exception
  {
    MobileAgent.isNewType = true;
    Robolectric.buildActivity(MainActivity.class).setup().pause();
    drain();
    String first = prefs().getString("sessionid", null);
    // 31000 ms is just past the 30000 ms SESSION_INTERVAL, so Detail's resume starts a second
    // session.
    prefs().edit().putLong("end_millis", System.currentTimeMillis() - 31000L).commit();
    ActivityController<DetailActivity> detail = Robolectric.buildActivity(DetailActivity.class).setup();
    drain();
    String second = prefs().getString("sessionid", null);
    assertNotEquals(first, second);

    detail.pause().stop();
    drain();
    // The stop stores the closed session's length in sess_dur.
    long length = prefs().getLong("sess_dur", -1L);
    assertTrue(length >= 0L);
    Robolectric.buildActivity(MainActivity.class).setup();
    drain();
    String third = prefs().getString("sessionid", null);
    assertNotEquals(second, third);
    // The third session's start post carries the third id, then the second session's record, led
    // by its id and length: si=<second>~dt=<sess_dur>~ope=|0#DetailActivity|.
    String record = "/stats\t" + third + "\tsi=" + second + "~dt=" + length + "~ope=|0#DetailActivity|";
    assertTrue(received().toString(), received().stream().anyMatch(line -> line.startsWith(record)));
  }

  @Test
  public void emptyPageNameRecordsNothing() throws Exception
  {
    MobileAgent.isNewType = true;
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    drain();
    String before = cache();
    MobileAgent.onPageStart(main.get(), "");
    MobileAgent.onPageEnd(main.get(), "");
    drain();
    // An empty name leaves the cache as it was.
    assertEquals(before, cache());
  }
}
