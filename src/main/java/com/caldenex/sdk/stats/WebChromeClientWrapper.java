/*
 * Wraps another WebChromeClient so a page's JavaScript prompt() calls can carry statistics.
 * onJsPrompt consumes prompts whose message names a stats kind and hands their default value to
 * MobileAgent. Every other prompt, and every other overridden callback, goes to the delegate
 * unchanged. Which kinds are consumed depends on MobileAgent.isNewType when each prompt arrives.
 */
package com.caldenex.sdk.stats;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class WebChromeClientWrapper extends WebChromeClient
{
  /**
   * Never null after construction, so each forwarder calls it without a check.
   */
  private WebChromeClient delegate = null;
  
  public WebChromeClientWrapper(MobileAgentJSInterface paramMobileAgentJSInterface, WebChromeClient paramWebChromeClient)
  {
    // A null client is replaced by a plain WebChromeClient, which gives the framework's default
    // behavior for every forwarded callback.
    if (paramWebChromeClient == null)
    {
      this.delegate = new WebChromeClient();
      return;
    }
    this.delegate = paramWebChromeClient;
  }
  
  // JS prompts whose message names a stats kind are consumed here, with their default value as the JSON; all others go to the wrapped client
  @Override
  public final boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
  {
    // Legacy mode consumes "ekv", "event" and "pagestart", passing only the default value to
    // webviewEvent. New mode consumes "event" and "pagestart" through webviewEvent2; there "ekv"
    // is forwarded like any other message.
    if (!MobileAgent.isNewType)
    {
      if ("ekv".equals(message))
      {
        MobileAgent.webviewEvent(defaultValue);
      }
      else if ("event".equals(message))
      {
        MobileAgent.webviewEvent(defaultValue);
      }
      else
      {
        if (!"pagestart".equals(message)) {
          return this.delegate.onJsPrompt(view, url, message, defaultValue, result);
        }
        MobileAgent.webviewEvent(defaultValue);
      }
    }
    else if ("event".equals(message))
    {
      // The timestamp is read when the prompt arrives, in milliseconds.
      MobileAgent.webviewEvent2(defaultValue, System.currentTimeMillis());
    }
    else
    {
      if (!"pagestart".equals(message)) {
        return this.delegate.onJsPrompt(view, url, message, defaultValue, result);
      }
      MobileAgent.webviewEvent2(defaultValue, System.currentTimeMillis());
    }
    // Consumed prompts are confirmed so the page's blocked prompt() call returns. Returning true
    // tells the WebView not to show its own dialog.
    result.confirm();
    return true;
  }
  
  @Override
  public final void onCloseWindow(WebView paramWebView)
  {
    // Only callbacks overridden in this class reach the delegate. Any other WebChromeClient
    // callback runs the base implementation, even if the delegate overrides it.
    this.delegate.onCloseWindow(paramWebView);
  }
  
  @Override
  public final boolean onCreateWindow(WebView paramWebView, boolean paramBoolean1, boolean paramBoolean2, Message paramMessage)
  {
    return this.delegate.onCreateWindow(paramWebView, paramBoolean1, paramBoolean2, paramMessage);
  }
  
  @Override
  public final boolean onJsAlert(WebView paramWebView, String paramString1, String paramString2, JsResult paramJsResult)
  {
    // Alert, before-unload and confirm dialogs go to the delegate untouched, along with its return
    // value; only prompts are inspected here.
    return this.delegate.onJsAlert(paramWebView, paramString1, paramString2, paramJsResult);
  }
  
  @Override
  public final boolean onJsBeforeUnload(WebView paramWebView, String paramString1, String paramString2, JsResult paramJsResult)
  {
    return this.delegate.onJsBeforeUnload(paramWebView, paramString1, paramString2, paramJsResult);
  }
  
  @Override
  public final boolean onJsConfirm(WebView paramWebView, String paramString1, String paramString2, JsResult paramJsResult)
  {
    return this.delegate.onJsConfirm(paramWebView, paramString1, paramString2, paramJsResult);
  }
  
  @Override
  public final void onProgressChanged(WebView paramWebView, int paramInt)
  {
    this.delegate.onProgressChanged(paramWebView, paramInt);
  }
  
  @Override
  public final void onReceivedIcon(WebView paramWebView, Bitmap paramBitmap)
  {
    this.delegate.onReceivedIcon(paramWebView, paramBitmap);
  }
  
  @Override
  public final void onReceivedTitle(WebView paramWebView, String paramString)
  {
    this.delegate.onReceivedTitle(paramWebView, paramString);
  }
  
  @Override
  public final void onRequestFocus(WebView paramWebView)
  {
    this.delegate.onRequestFocus(paramWebView);
  }
  
  @Override
  public final void onReceivedTouchIconUrl(WebView paramWebView, String paramString, boolean paramBoolean)
  {
    this.delegate.onReceivedTouchIconUrl(paramWebView, paramString, paramBoolean);
  }
  
  @Override
  public final void onShowCustomView(View paramView, WebChromeClient.CustomViewCallback paramCustomViewCallback)
  {
    // Show and hide both go to the delegate, which receives the custom view and its callback.
    this.delegate.onShowCustomView(paramView, paramCustomViewCallback);
  }
  
  @Override
  public final void onHideCustomView()
  {
    this.delegate.onHideCustomView();
  }
  
  @Override
  public final void onGeolocationPermissionsShowPrompt(String paramString, GeolocationPermissions.Callback paramCallback)
  {
    // Geolocation and permission requests are left to the delegate to grant or deny, and this
    // class never answers them itself.
    this.delegate.onGeolocationPermissionsShowPrompt(paramString, paramCallback);
  }
  
  @Override
  public final void onGeolocationPermissionsHidePrompt()
  {
    this.delegate.onGeolocationPermissionsHidePrompt();
  }
  
  @Override
  public final void onPermissionRequest(PermissionRequest paramPermissionRequest)
  {
    this.delegate.onPermissionRequest(paramPermissionRequest);
  }
  
  @Override
  public final void onPermissionRequestCanceled(PermissionRequest paramPermissionRequest)
  {
    this.delegate.onPermissionRequestCanceled(paramPermissionRequest);
  }
  
  @Override
  public final boolean onConsoleMessage(ConsoleMessage paramConsoleMessage)
  {
    // The delegate's result is returned, so its own choice of whether to consume a console message
    // stands.
    return this.delegate.onConsoleMessage(paramConsoleMessage);
  }
  
  @Override
  public final Bitmap getDefaultVideoPoster()
  {
    return this.delegate.getDefaultVideoPoster();
  }
  
  @Override
  public final View getVideoLoadingProgressView()
  {
    return this.delegate.getVideoLoadingProgressView();
  }
  
  @Override
  public final void getVisitedHistory(ValueCallback<String[]> paramValueCallback)
  {
    this.delegate.getVisitedHistory(paramValueCallback);
  }
  
  @Override
  public final boolean onShowFileChooser(WebView paramWebView, ValueCallback<Uri[]> paramValueCallback, WebChromeClient.FileChooserParams paramFileChooserParams)
  {
    // The delegate's return value is kept; a plain WebChromeClient returns false here, so no
    // chooser is shown.
    return this.delegate.onShowFileChooser(paramWebView, paramValueCallback, paramFileChooserParams);
  }
}
