package com.caldenex.sdk.stats;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Made by the app for a WebView whose pages send stats with prompt(kind, json). It puts a chrome
 * client on the WebView that takes those prompts and hands every other callback to the app's own
 * client, which may be null.
 */
public final class MobileAgentJSInterface
{
  public MobileAgentJSInterface(WebView webView, WebChromeClient client)
  {
    // A new WebView starts with no page of its own on the page stack.
    MobileAgent.execute(webView.getContext(), new StatsTask(MobileAgent.pageStack, 14));
    webView.setWebChromeClient(new WebChromeClientWrapper(this, client));
  }
}
