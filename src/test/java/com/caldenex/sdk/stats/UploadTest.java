/*
 * Checks the upload that follows saveHistoryData. Each test opens a session, saves a record as a
 * history file, drains, and then reads the stub server's post lines and checks whether a cached
 * file is left.
 */
package com.caldenex.sdk.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Uploads in each mode; SUCCESS deletes each file sent, anything else keeps it. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest extends StatsTestBase
{
  @Test
  public void newModeSendsEachHistoryFileDecodableAndDeletesIt() throws Exception
  {
    MobileAgent.isNewType = true;
    Robolectric.buildActivity(MainActivity.class).setup();
    drain();
    String sessionId = prefs().getString("sessionid", null);
    // Spaces and "&" would break a raw form body. The received line shows them as written, so they
    // came through the encoded post unchanged.
    String record = "si=" + sessionId + "~dt=12~ope=|0#Home & more|";
    SessionCache.saveHistoryData(app(), record);
    drain();
    assertEquals("/stats\t" + sessionId + "\t" + record, received().get(1));
    assertNull(SessionCache.findCachedFileName(app()));
  }

  @Test
  public void legacyModeSendsJsonAndDeletesIt() throws Exception
  {
    Robolectric.buildActivity(MainActivity.class).setup();
    drain();
    SessionCache.saveHistoryData(app(), "{\"ekv\":[{\"eventid\":\"open\"}],\"sessionid\":\"s1\"}");
    drain();
    // Legacy posts show "-" where new-mode posts show the session id.
    assertEquals("/stats\t-\t{\"ekv\":[{\"eventid\":\"open\"}],\"sessionid\":\"s1\"}", received().get(0));
    assertNull(SessionCache.findCachedFileName(app()));
  }

  @Test
  public void aPostThatFailsKeepsTheFileForTheUploadAtTheNextStop() throws Exception
  {
    MobileAgent.isNewType = true;
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    drain();
    // With the server gone, the post fails.
    server.stop(0);
    server = null;
    SessionCache.saveHistoryData(app(), "si=x~ope=");
    drain();
    assertNotNull(SessionCache.findCachedFileName(app()));

    // startApp restarts the server and resets isNewType, so new mode is set again on the next
    // line.
    startApp();
    MobileAgent.isNewType = true;
    main.pause().stop();
    drain();
    // The next stop's upload sends the kept file; startApp cleared received, so it is get(0).
    assertEquals("si=x~ope=", received().get(0).split("\t")[2]);
    assertNull(SessionCache.findCachedFileName(app()));
  }
}
