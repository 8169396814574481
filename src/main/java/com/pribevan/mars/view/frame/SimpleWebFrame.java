/*
 * Shows the URL given in param[0] in an embedded WebView with a TwitterCallbackClient handling
 * navigation and a ChromeClient for browser UI events. It hides the title and logo. Its close
 * button sends frame message 0, the message the other frames here use to close themselves.
 */
package com.pribevan.mars.view.frame;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.view.FrameManager;
import com.pribevan.mars.view.frame.base.WebFrame;
import com.pribevan.mars.view.frame.chrome.ChromeClient;
import com.pribevan.mars.view.frame.webview.TwitterCallbackClient;

public class SimpleWebFrame extends WebFrame
{
	private WebView webView = null;
    private ImageButton closeButton = null;
    
	View.OnClickListener closeClickListener = wrapClickListener(new View.OnClickListener()
	{		
	    @Override
	    public void onClick(View v)
	    {
	    	FrameManager.getInstance().sendFrameMessage(0, null);
	    }
	    
    });

    public SimpleWebFrame(Object[] param)
	{
        super("view_webview_embedded", param);
        
        closedByUser = false;
        // The layout must contain a WebView with id "webview"; without it, the frame logs an error
        // and stays empty.
        webView = (WebView) findView("webview");
        if (webView == null)
        {
        	UjLog.LogErr("!!!!! webView not found");
        	return;
        }

    	TwitterCallbackClient webClient = new TwitterCallbackClient();

        // param must hold a String at index 0, or the cast or index throws.
        final String url = (String) param[0];
        webView.setWebViewClient(webClient);
        webView.setWebChromeClient(new ChromeClient());
        webView.loadUrl(url);
        setStateHide();
        webView.getSettings().setJavaScriptEnabled(true);
        setTitle("");
        setLogoVisibility(View.INVISIBLE);
        
        closeButton = (ImageButton) findView("imageButton");
        // The close button is optional; without it, the page itself has to close the frame.
        if (closeButton != null)
        {
        	closeButton.setOnClickListener(closeClickListener);
        }
    }

}
