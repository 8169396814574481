/*
 * Shows a web page inside the SDK frame. The constructor loads the URL from Params[0] into the
 * layout's WebView with JavaScript enabled and plain client objects, looks up the title-bar views,
 * and shows the frame. DoVisible is overridden without calling super, so showing this frame only
 * hides the title-bar back button, and DoDestroy makes that button visible again.
 */
package com.pribevan.mars.view.frame.login;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.view.ViewMgr;
import com.pribevan.mars.view.frame.base.WebviewFrameViewBase;

public class OpenURLFrameView extends WebviewFrameViewBase {

    private WebView _webview = null;
    private ImageButton _close = null;
    private ImageButton _btnBack = null;
    private TextView _rootTitleView = null;
    private String _customTitle;


    public OpenURLFrameView(Object[] Params) {
        super("view_webview_embedded");

        SendRequestGold = false;

        _webview = (WebView)GetComponent("webview");

        // If the layout has no WebView, the constructor logs an error and returns, so no URL is
        // loaded and DoVisible is not called.
        if (_webview == null) {
            UjLog.LogErr("!!!!! webView not found");
            return;
        }
        WebViewClient client = new ReadmeWebViewClient();

        // Params[0] is cast directly, so it must be a String URL.
        String url = (String)Params[0];

        _webview.setWebViewClient(client);
        _webview.setWebChromeClient(new WebChromeClient());
        _webview.loadUrl(url);
        SetFlagHide();

        WebSettings webSettings = _webview.getSettings();
        webSettings.setJavaScriptEnabled(true);

        _close = (ImageButton)GetComponent("btnTitleBarClose");
        _btnBack = (ImageButton)GetComponent("btnTitleBarBack");
        _rootTitleView = (TextView)GetComponent("textTitleBar");
        _rootTitleView.setText(_customTitle);

        // Passes the current SDK language back into SetSDKLanguage, applying it again after the
        // WebView is created.
        UjTools.SetSDKLanguage(UjTools.GetSDKLanguage());

        DoVisible();
    }

    View.OnClickListener _listenBtnExit = new View.OnClickListener() {

        public void onClick(View v) {
            if(!ViewMgr.Instance().ContainsPreviousFrames()) {
                ViewMgr.Instance().SendMessageToViewMgr(0, null);
            }
            else {
                ViewMgr.Instance().BackToPreviousFrame();
            }
        }
    };

    protected void DoUpdate(Object[] args){}

    @Override
    protected void DoVisible() {
        _btnBack.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void DoDestroy() {
        _btnBack.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean IsProtected() {
        return false;
    }
    protected void DoHide() {

    }
}
