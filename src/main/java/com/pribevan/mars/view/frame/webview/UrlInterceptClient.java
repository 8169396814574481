/*
 * Loads every URL the WebView is asked to open back into that same view, then returns true.
 * Returning true tells WebView that the load has been handled, so no other app is started.
 */
package com.pribevan.mars.view.frame.webview;

import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.pribevan.mars.core.common.utils.UjLog;

/**
 * Web client that keeps every navigation (links and redirects of a sign-in page) inside the
 * frame's WebView instead of handing it to another app.
 */
public class UrlInterceptClient extends MarsWebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Below Lollipop this overload defers to MarsWebViewClient.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UjLog.LogDebug("UrlInterceptClient load in view: " + request.getUrl());
            view.loadUrl(request.getUrl().toString());
            return true;
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        UjLog.LogDebug("UrlInterceptClient load in view: " + url);
        view.loadUrl(url);
        return true;
    }
}
