/*
 * Shows a web page inside a frame whose layout name, start URL and title come from args at indexes
 * 2, 0 and 1. The constructor attaches a MarsWebViewClient whose handler loads the handler's "url"
 * value into the same WebView. It also enables JavaScript and wires a close action that sends
 * frame message 0. The layouts view_webview_embedded and view_webview_fullscreen get a title and
 * the root close button, while any other layout looks for an image button instead. The lifecycle
 * overrides here are all empty, onShow included, so the constructor's final onShow call does
 * nothing extra.
 */
package com.pribevan.mars.view.frame.account;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.view.FrameManager;
import com.pribevan.mars.view.frame.base.WebFrame;
import com.pribevan.mars.view.frame.webview.MarsWebViewClient;

import java.util.Map;

public class WebViewFrame extends WebFrame {

    private WebView webView = null;
    private ImageButton closeButton = null;
    private String title;

    View.OnClickListener closeListener = wrapClickListener(new View.OnClickListener() {
        public void onClick(View v) {
            FrameManager.getInstance().sendFrameMessage(0, null);
        }
    });

    private MarsWebViewClient.UrlHandler urlLoadListener = new MarsWebViewClient.UrlHandler() {
        @Override
        public void handle(Map<String, String> kvs) {
            UjLog.LogInfo("!!!!! UJWebViewClient webActBrowser => " + kvs.get("url"));
            webView.loadUrl(kvs.get("url"));
        }
    };


    public WebViewFrame(Object[] args)
    {
        // args needs at least three entries with strings at 0 and 2, or the indexing and casts
        // throw; index 1 is read only for the two titled layouts.
        super((String)args[2] ,args );
        this.closedByUser = false;

        webView = this.getWebView();
        // Returning here skips the client, the JavaScript setting, the close wiring and the onShow
        // call.
        if (webView == null) {
            UjLog.LogErr("!!!!! webView not found");
            return;
        }

        //自定義 ViewClient 處理webview 載入網頁行為
        MarsWebViewClient viewClient = new MarsWebViewClient();
        viewClient.registerHandler("2", "http", urlLoadListener);

        //WebView 顯示首頁網址(第1個參數)
        String targetURL = (String)args[0];
        webView.setWebViewClient(viewClient);
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl(targetURL);
        setupWebView();
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        if (getFrameName().equals("view_webview_embedded") || getFrameName().equals("view_webview_fullscreen")){

            //設定視窗 title 列顯示字串
            SetRootBtnCloseOnClicklistener(closeListener);
            title = (String)args[1];
            this.setTitle(title);
            // A null args[1] would throw here. An empty title hides the title bar with INVISIBLE,
            // which keeps its space in the layout.
            if(title.length() > 0 ) this.setTitleVisibility(View.VISIBLE);
            else 				  this.setTitleVisibility(View.INVISIBLE);

        }
        else {
            //設定關閉 Button 點擊監聽者
            this.closeButton =(ImageButton) this.findView("imageButton");
            // If the layout has no imageButton, this code gives the frame no close control.
            if( this.closeButton != null) this.closeButton.setOnClickListener(closeListener);
        }

        UjTools.SetSDKLanguage(UjTools.GetSDKLanguage() , false);



        onShow();
    }

	@Override
	protected void onUpdate(Object[] args) {
	}

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
	protected void onRelease() {
	}


	@Override
	protected void onHide() {
	}

    @Override
    protected void onShow() {
    }

}
