/*
 * Routes WebView navigation events to handlers that are registered by a mode key and a URL
 * substring, passing each handler the URL's query parameters as a map. Mode "1" handlers run when
 * a page finishes loading, and mode "2" handlers run when a URL is about to be loaded. Each page
 * load also shows a progress dialog at the start and dismisses it at the end, hides the soft
 * keyboard, and then calls the shared static PageFinishedListener.
 */
package com.pribevan.mars.view.frame.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;

import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.common.utils.WaitProgress;

import java.util.HashMap;
import java.util.Map;

public class MarsWebViewClient extends WebViewClient {
    public interface PageFinishedListener {
        void onLoaded();
    }

    public interface UrlHandler {
        void handle(Map<String, String> params);
    }

    /**
     * Maps a mode key to an inner map of URL substrings, each paired with its handler.
     */
    private Map<String, Map<String, UrlHandler>> handlers = null;

    /**
     * Static, so it is shared by every client, and it is called after every finished page until it
     * is cleared.
     */
    public static PageFinishedListener pageFinishedListener = null;

    public MarsWebViewClient() {
        handlers = new HashMap<String, Map<String, UrlHandler>>();
    }

    /**
     * The inner map is created the first time a mode is used; registering the same urlPart again
     * under the same mode replaces the earlier handler.
     */
    public void registerHandler(String handleMode, String urlPart, UrlHandler handler) {
        try {
            if (!handlers.containsKey(handleMode))
                handlers.put(handleMode, new HashMap<String, UrlHandler>());

            handlers.get(handleMode).put(urlPart, handler);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first entry whose key occurs in the URL runs, and the method returns true only if a
     * handler actually ran. HashMap order is not defined, so when several keys match, which
     * handler runs is unspecified.
     */
    private boolean dispatchUrl(String handleMode, String url) {
        Map<String, UrlHandler> modeHandlers = handlers.get(handleMode);
        if (modeHandlers == null) {
            return false;
        }
        for (Map.Entry<String, UrlHandler> entry : modeHandlers.entrySet()) {
            if (entry == null) {
                continue;
            }

            String match = entry.getKey();
            // Empty keys are skipped, since every URL contains the empty string.
            if (match.equals("")) {
                continue;
            }
            if (url.contains(match)) {
                UrlHandler handler = modeHandlers.get(match);
                if (handler != null) {
                    Map<String, String> params = parseParams(url);

                    handler.handle(params);
                    return true;
                }
            }
        }

        return false;
    }

    // Splits the query part after '?' into key/value pairs; the full url is stored under "url".
    private Map<String, String> parseParams(String url) {
        Map<String, String> params = new HashMap<String, String>();
        String raw = url;
        // Without a '?', indexOf returns -1, so the whole URL is parsed as the query. For example,
        // "p?a=1&b=&c=3" yields a=1, skips b because its value is empty, and yields c=3. Values
        // are not URL-decoded.
        raw = raw.substring(raw.indexOf("?") + 1);

        // A query key named "url" is stored after this line and overwrites the full URL.
        params.put("url", url);
        int limit = 20;
        int now = 0;
        // A trailing segment with no '=' ends the loop and is dropped.
        while (!raw.equals("") && raw.contains("=")) {
            int key_end = raw.indexOf("=");
            String key = raw.substring(0, key_end);
            raw = raw.substring(key_end + 1);
            int value_end = raw.indexOf("&");
            String value = "";
            if (value_end >= 0) {
                value = raw.substring(0, value_end);
                raw = raw.substring(value_end + 1);
            } else {
                value = raw.substring(0);
                raw = "";
            }

            UjLog.LogInfo("!!!!! key = " + key + ", value = " + value);

            if (!key.equals("") && !value.equals("")) {
                params.put(key, value);
            }

            now++;
            // At most 21 pairs are read, because now is checked after it is incremented.
            if (now > limit) {
                break;
            }
        }


        return params;
    }


    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        UjLog.LogInfo("Webview is onPageStarted for url:" + url);


        // The progress dialog shown here is dismissed in onPageFinished.
        WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("PageLoading"));
        WaitProgress.Instance().ShowProgress();

        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        UjLog.LogInfo("Webview is onPageFinished for url:" + url);

        // Mode "1" handlers run before the keyboard is hidden and before the listener is called.
        dispatchUrl("1", url);

            // If an input method is active, the keyboard is hidden using the decor view's window
            // token.
            InputMethodManager imm = (InputMethodManager) MarsMain.Instance().GetActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            boolean isOpen = imm.isActive();
            UjLog.LogInfo("[Billing] WebView DoVisible. isOpen = " + isOpen);
            if (isOpen) {
                imm.hideSoftInputFromWindow(MarsMain.Instance().GetActivity().getWindow().peekDecorView().getWindowToken(), 0);
            }

        WaitProgress.Instance().DismissProgress();

        if (pageFinishedListener != null) {
            pageFinishedListener.onLoaded();
        }
        super.onPageFinished(view, url);
    }

    @Override
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, WebResourceRequest request) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UjLog.LogDebug("Webview shouldOverrideUrlLoading - 21");
            // When a handler has run, returning false lets the WebView still load the URL itself.
            if (dispatchUrl("2", request.getUrl().toString())) {
                return false;
            }
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    // 會過時失效。
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // This overload acts only below Android 5.0, so on newer versions only the request
        // overload dispatches and handlers do not run twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            UjLog.LogWarn("Webview shouldOverrideUrlLoading");

            if (dispatchUrl("2", url)) {
                return false;
            }
        }

        return super.shouldOverrideUrlLoading(view, url);
    }
}
