/*
 * Robolectric tests that call a WebView's chrome client the way a page's prompt() would, checking
 * that MobileAgentJSInterface answers stats prompts itself and hands every other callback to the
 * app's own client. openWebView must run first: it builds the activity, the WebView and the
 * interface, and prompt() then fetches whatever chrome client the WebView holds. Each answered
 * prompt's result is collected in confirmed. drain(), cache() and received() come from
 * StatsTestBase and check what was stored and posted.
 */
package com.caldenex.sdk.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A page's stats prompts through MobileAgentJSInterface. */
@RunWith(RobolectricTestRunner.class)
public class WebViewBridgeTest extends StatsTestBase
{
  /** The app's own chrome client, which answers the prompts that are not stats. */
  static class AppClient extends WebChromeClient
  {
    /**
     * Keeps, in arrival order, every callback that reached the app's client, so a test can tell
     * exactly which calls were passed on.
     */
    final List<String> prompts = new ArrayList<>();

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
    {
      prompts.add(message);
      // False means the app did not handle the prompt; the wrapping client is expected to return
      // this same false for prompts that are not stats.
      return false;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage message)
    {
      prompts.add(message.message());
      return true;
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params)
    {
      prompts.add("file");
      return true;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request)
    {
      prompts.add("permission");
    }

    @Override
    public void onHideCustomView()
    {
      prompts.add("hide");
    }
  }

  private final List<JsResult> confirmed = new ArrayList<>();
  private final AppClient appClient = new AppClient();
  private WebView web;

  /** Calls the WebView's chrome client as the WebView does for prompt(message, json). */
  private boolean prompt(String message, String json)
  {
    WebChromeClient client = shadowOf(web).getWebChromeClient();
    // The receiver runs once the result is confirmed or cancelled, so confirmed.size() counts
    // prompts the interface answered.
    return client.onJsPrompt(web, "https://shop.example/", message, json, new JsPromptResult(confirmed::add));
  }

  private Activity openWebView()
  {
    Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = new WebView(main);
    new MobileAgentJSInterface(web, appClient);
    return main;
  }

  @Test
  public void pageStartAndEventAreRecordedAndConfirmed() throws Exception
  {
    // Selects the newer record format, where the cache holds pipe-separated page and event entries
    // instead of the JSON object with an ekv array read in the legacy test.
    MobileAgent.isNewType = true;
    openWebView();
    assertTrue(prompt("pagestart", "{\"page\":\"Cart\"}"));
    assertTrue(prompt("event", "{\"id\":\"buy\",\"sku\":\"42\"}"));
    assertTrue(prompt("pagestart", "{\"page\":\"Paid\"}"));
    drain();
    assertEquals(3, confirmed.size());
    assertTrue(appClient.prompts.isEmpty());
    // Expected shape, for example "…|t1#Cart|t2#Cart#n#m|t3#Paid": the event entry repeats the
    // page that was open when it fired.
    assertTrue(cache(), cache().matches(".*\\|\\d+#Cart\\|\\d+#Cart#\\d+#\\d+\\|\\d+#Paid"));
    // Posted records are tab-separated, with the data third; the second post holds the event,
    // whose eventid joins id and extra fields as "buy{sku=42".
    JSONObject event = new JSONObject(received().get(1).split("\t")[2]);
    assertEquals("buy{sku=42", event.getString("eventid"));
    assertEquals("Cart", event.getString("pageName"));
  }

  @Test
  public void legacyPromptsRecordEachKindOfEvent() throws Exception
  {
    openWebView();
    prompt("pagestart", "{\"page\":\"Cart\"}");
    prompt("event", "{\"id\":\"open\"}");
    prompt("event", "{\"id\":\"tab\",\"label\":\"offers\"}");
    prompt("event", "{\"id\":\"read\",\"label\":\"terms\",\"duration\":\"900\"}");
    prompt("ekv", "{\"id\":\"buy\",\"sku\":\"42\"}");
    // Number and boolean fields are expected back as the strings "2" and "true".
    prompt("ekv", "{\"id\":\"pay\",\"qty\":2,\"gift\":true}");
    drain();
    JSONArray events = new JSONObject(cache()).getJSONArray("ekv");
    assertEquals("open", events.getJSONObject(0).getString("eventid"));
    assertEquals("offers", events.getJSONObject(1).getString("label"));
    assertEquals(900L, events.getJSONObject(2).getLong("duration"));
    assertEquals("42", events.getJSONObject(3).getString("sku"));
    assertEquals("Cart", events.getJSONObject(3).getString("pageName"));
    assertEquals("2", events.getJSONObject(4).getString("qty"));
    assertEquals("true", events.getJSONObject(4).getString("gift"));
  }

  @Test
  public void otherPromptsGoToTheAppsClientAndMalformedJsonRecordsNothing() throws Exception
  {
    openWebView();
    drain();
    // Snapshot taken after drain, so anything recorded while opening does not count as a change.
    String before = cache();
    assertFalse(prompt("Your name?", "guest"));
    assertEquals(1, appClient.prompts.size());
    // Broken JSON is still answered with true in both modes, yet it neither changes the cache nor
    // reaches the app's client.
    assertTrue(prompt("event", "{\"id\":"));
    MobileAgent.isNewType = true;
    assertTrue(prompt("event", "not json"));
    drain();
    assertEquals(before, cache());
    assertEquals(1, appClient.prompts.size());

    // The app's client keeps its other callbacks too.
    WebChromeClient client = shadowOf(web).getWebChromeClient();
    assertTrue(client.onConsoleMessage(new ConsoleMessage("hello", "page.js", 1, ConsoleMessage.MessageLevel.LOG)));
    assertTrue(client.onShowFileChooser(web, null, null));
    client.onPermissionRequest(null);
    client.onHideCustomView();
    assertEquals(Arrays.asList("Your name?", "hello", "file", "permission", "hide"), appClient.prompts);
  }
}
