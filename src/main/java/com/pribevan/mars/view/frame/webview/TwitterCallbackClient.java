/*
 * Watches for the callback page of the Twitter sign-in flow, read from the Twitter_Callback_URL
 * string resource. On that page it passes the oauth_verifier query parameter to TwitterSdk and
 * sends frame message 0, after the base client's page-finished handling has run.
 */
package com.pribevan.mars.view.frame.webview;

import android.net.Uri;
import android.webkit.WebView;

import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.twitter.TwitterSdk;
import com.pribevan.mars.view.FrameManager;

public class TwitterCallbackClient extends MarsWebViewClient {

    /**
     * Holds the most recently constructed instance.
     */
    public static TwitterCallbackClient instance = null;

    public  TwitterCallbackClient(){
        instance = this;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if (url.startsWith(UjTools.GetStringResource("Twitter_Callback_URL"))) {
            Uri uri = Uri.parse(url);
            // getQueryParameter returns null when the parameter is absent, and that null is passed
            // on to TwitterSdk unchanged.
            String oauthVerifier = uri.getQueryParameter("oauth_verifier");
            TwitterSdk.getInstance().setOauthVerifier(oauthVerifier);

            FrameManager.getInstance().sendFrameMessage(0, null);
        }

    }
}
