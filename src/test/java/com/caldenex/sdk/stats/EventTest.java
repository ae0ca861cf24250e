/*
 * Sends events through the public onEvent and onEventDuration calls once MainActivity's setup has
 * opened a session. Legacy events are read back from the JSON cache file's ekv array, and new-mode
 * events from the posts the stub server received. The calls only queue tasks, so each test drains
 * the pool before it reads anything.
 */
package com.caldenex.sdk.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Custom events, with parameters and duration, in each mode. */
@RunWith(RobolectricTestRunner.class)
public class EventTest extends StatsTestBase
{
  @Test
  public void legacyEventsAreCachedWithTheirParametersDurationAndPage() throws Exception
  {
    // Legacy mode, as startApp leaves it. The resumed activity supplies the session id and the
    // page name.
    Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    MobileAgent.onEvent(main, "open");
    MobileAgent.onEvent(main, "share", Collections.singletonMap("to", "mail"));
    MobileAgent.onEventDuration(main, "watch", 500L);
    drain();
    JSONObject cached = new JSONObject(cache());
    assertEquals(prefs().getString("sessionid", null), cached.getString("sessionid"));
    JSONArray events = cached.getJSONArray("ekv");
    assertEquals(3, events.length());
    assertEquals("open", events.getJSONObject(0).getString("eventid"));
    // A parameter becomes a key of the event object itself.
    assertEquals("mail", events.getJSONObject(1).getString("to"));
    assertEquals(500L, events.getJSONObject(2).getLong("duration"));
    assertEquals("MainActivity", events.getJSONObject(2).getString("pageName"));
  }

  @Test
  public void newModeEventReachesTheServerAtTheTimeOfTheCall() throws Exception
  {
    MobileAgent.isNewType = true;
    Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Draining here makes the session's start post received().get(0), so the event's post is
    // get(1).
    drain();
    long calledAt = System.currentTimeMillis();
    MobileAgent.onEventDuration(main, "watch|film", Collections.singletonMap("k", "v"), 500L);
    drain();
    JSONObject event = new JSONObject(received().get(1).split("\t")[2]);
    // Worked example: the id loses its "|", then gains "{dur=500" and then "{k=v", so the duration
    // comes before the parameters.
    assertEquals("watchfilm{dur=500{k=v", event.getString("eventid"));
    assertEquals("MainActivity", event.getString("pageName"));
    assertEquals(prefs().getString("sessionid", null), event.getString("sessionid"));
    long time = event.getLong("datetime");
    // The time is taken at the call, not when the task ran.
    assertTrue(time >= calledAt && time <= System.currentTimeMillis());
  }

  @Test
  public void eventRules() throws Exception
  {
    // Built without setup, so no resume has run and no session id exists yet.
    Activity main = Robolectric.buildActivity(MainActivity.class).get();
    // Before any session there is no session id: the event is not cached.
    MobileAgent.onEvent(main, "early");
    drain();
    assertNull(cache());

    Robolectric.buildActivity(MainActivity.class).setup();
    // LinkedHashMap keeps insertion order, which is why the new-mode id below lists k0 to k9.
    Map<String, String> twelve = new LinkedHashMap<>();
    for (int i = 0; i < 12; i++) {
      twelve.put("k" + i, "v" + i);
    }
    MobileAgent.onEvent(main, "many", twelve);
    drain();
    JSONObject legacy = new JSONObject(cache()).getJSONArray("ekv").getJSONObject(0);
    // Ten of the twelve parameters, plus three fields of the record's own.
    assertEquals(3 + 10, legacy.length());

    MobileAgent.isNewType = true;
    // The session began in legacy mode and its start posted nothing, so any post seen here comes
    // from these two events.
    MobileAgent.onEvent(main, "");
    MobileAgent.onEvent(main, "many", twelve);
    drain();
    List<String> posts = received();
    String eventId = new JSONObject(posts.get(posts.size() - 1).split("\t")[2]).getString("eventid");
    assertEquals("many{k0=v0{k1=v1{k2=v2{k3=v3{k4=v4{k5=v5{k6=v6{k7=v7{k8=v8{k9=v9", eventId);
    // Only the event with an id was posted.
    assertEquals(1, posts.size());
  }
}
