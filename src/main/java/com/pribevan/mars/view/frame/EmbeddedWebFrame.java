/*
 * Hosts a web page in the app's frame system and turns certain URLs back into native actions. The
 * constructor reads the URL, an optional mode string and optional account name, code and token
 * from params. It sets the title from the mode, registers URL handlers on a MarsWebViewClient,
 * configures the WebView and loads the page. The mode and account values are static, and onRelease
 * reads them again: when a billing page ("3") closes with closedByUser set, it requests the order
 * list. The close button steps back to the previous frame when there is one and otherwise closes.
 */
package com.pribevan.mars.view.frame;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.common.utils.WaitProgress;
import com.pribevan.mars.net.NetworkDefine;
import com.pribevan.mars.net.NetworkManager;
import com.pribevan.mars.net.marsagent.MarsNetworkAgent;
import com.pribevan.mars.view.FrameManager;
import com.pribevan.mars.view.adapter.model.BindMenuItem;
import com.pribevan.mars.view.frame.base.WebFrame;
import com.pribevan.mars.view.frame.chrome.ChromeClient;
import com.pribevan.mars.view.frame.webview.MarsWebViewClient;

import java.util.Map;

public class EmbeddedWebFrame extends WebFrame
{
	/**
	 * Static, so it outlives the instance: a later frame built with only {url} keeps the mode and
	 * account values of the frame before it. For example, "3" followed by a plain frame makes the
	 * plain frame's release act as billing.
	 */
	private static String mode = "";
	private static String accountName = "";
	private static String accountCode = "";
	private static String accountToken = "";
	
	private WebView webView = null;
	private String url = "";
    private ImageButton closeButton = null;
    
    View.OnClickListener closeClickListener = wrapClickListener(new View.OnClickListener()
	{		
	    @Override
	    public void onClick(View v)
	    {
	    	// With no previous frame, message 0 closes this one; otherwise FrameManager goes back
	    	// one frame instead.
	    	if(!FrameManager.getInstance().hasPreviousFrame())
	    		FrameManager.getInstance().sendFrameMessage(0, null);
	    	else
	    	{
	    		FrameManager.getInstance().returnToPreviousFrame();
	    	}
	    	
	    	// Cleared after the navigation call; onRelease asks for the order list only while this
	    	// flag is true.
	    	closedByUser = false;
	    	WaitProgress.Instance().DismissProgress();
	    }
	    
    });
	
    private MarsWebViewClient.UrlHandler closeAction = new MarsWebViewClient.UrlHandler() 
	{
		@Override
		public void handle(Map<String, String> args) 
	    {
	    	FrameManager.getInstance().sendFrameMessage(0, null);
	    }
	};
	
	private MarsWebViewClient.UrlHandler browserAction = new MarsWebViewClient.UrlHandler() 
	{
		@Override
		public void handle(Map<String, String> args) 
	    {
			UjLog.LogInfo("!!!!! UJWebViewClient webActBrowser => " + args.get("url"));
			// Reads the "url" entry from the handler's map and loads it in this same WebView
			// rather than in an outside browser.
			webView.loadUrl(args.get("url"));
	    }
	};
	
	private MarsWebViewClient.UrlHandler finalUrlAction = new MarsWebViewClient.UrlHandler() 
	{
		@Override
		public void handle(Map<String, String> args) 
	    {
			UjLog.LogErr("!!!!! ACTION_FINAL_URL");
			// Runs when the page reaches one of the final pages registered below. It hides the
			// close button only if it is currently visible and then dismisses any progress
			// spinner.
			if (closeButton != null && closeButton.getVisibility() == View.VISIBLE)
	        {
				closeButton.setVisibility(View.GONE);
	        }
			WaitProgress.Instance().DismissProgress();
	    }
	};
	
	private MarsWebViewClient urlRouter;
	
    public EmbeddedWebFrame(Object[] params)
	{
        super("view_webview_embedded", params);
        
        // params[0] must be the URL String; the cast fails on anything else.
        url = (String) params[0];
        webView = getWebView();
        if (webView == null)
        {
        	UjLog.LogErr("!!!!! webView not found");
        	return;
        }
        
        // Mode is replaced only when params has a second element, and the account fields only when
        // it has at least five. With four elements, the old account values stay.
        if(params.length > 1)
        {
        	mode = params[1].toString();
        }
        
        if(params.length > 4)
        {
        	accountName = params[2].toString();
        	accountCode = params[3].toString();
        	accountToken = params[4].toString();
        }

        // Mode titles reuse bind menu titles: "5" shows CUSTOM_SERVICE and "2" shows
        // UJ_PLATFORM_NEWS. Unknown modes hide the title.
        if (mode.equals("5"))
        {
            // Borrowing BindMenuItem titles keeps these pages titled the same as their menu rows.
            setTitle(new BindMenuItem(MarsDefines.UserMenu.CUSTOM_SERVICE).getTitle());
        }
        else if (mode.equals("2"))
        {
            setTitle(new BindMenuItem(MarsDefines.UserMenu.UJ_PLATFORM_NEWS).getTitle());
        }
        else if (mode.equals("3"))
        {
        	setTitle(UjTools.GetStringResource("title_web_billing"));
        }
        else if(mode.equals("8"))
        {
            setTitle(UjTools.GetStringResource("title_question_and_answer"));
        }
        else 
        {
        	// Any other mode, such as "" or "1", keeps the frame untitled instead of showing a
        	// stale title.
        	setTitleVisibility(View.INVISIBLE);
        }
        
        urlRouter = new MarsWebViewClient();
        urlRouter.registerHandler("1", "close://", closeAction);
        urlRouter.registerHandler("1", "m_PointBuy", finalUrlAction);
        urlRouter.registerHandler("1", "support", finalUrlAction);
        urlRouter.registerHandler("1", "games_list", finalUrlAction);
        urlRouter.registerHandler("1", "news_list", finalUrlAction);
        urlRouter.registerHandler("1", "main", finalUrlAction);
        urlRouter.registerHandler("1", "account_main", finalUrlAction);
        urlRouter.registerHandler("1", "news", finalUrlAction);
        urlRouter.registerHandler("1", "service", finalUrlAction);
        urlRouter.registerHandler("2", "browser://", browserAction);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // Overview mode together with a wide viewport makes the WebView zoom out so that wide
        // pages fit the screen width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(urlRouter);
        webView.setWebChromeClient(new ChromeClient());
        
        webView.loadUrl(url);
        setStateHide();
        // Called directly because the constructor does not go through whatever normally shows the
        // frame; onShow is empty here anyway.
        this.onShow();
    }
    
    @Override
    protected void onUpdate(Object[] params)
	{

    }
    
	@Override
	protected void onHide()
	{
		
    }
	
	@Override
	protected void onShow()
	{
		
    }
	
	@Override
	protected void onRelease()
	{
        // Only billing mode does anything on release, and only once per close, since the flag is
        // cleared before the request.
        if (mode.equals("3"))
        {
        	if (closedByUser)
        	{
        		closedByUser = false;
        		// Query payment (the order list) after the billing page is closed.
        		if (accountCode.equals(""))
        		{
        			// With no account code stored, the order list is requested with three empty
        			// strings. Otherwise the stored name, code and token are sent in that order.
        			NetworkManager.getInstance().sendRequest(NetworkDefine.AgentType.MarsAgent, MarsNetworkAgent.PROTOCOL_REQUEST_UJ_ORDER_LIST, new String[] {"", "", ""});
        		}
        		else
        		{
        			NetworkManager.getInstance().sendRequest(NetworkDefine.AgentType.MarsAgent, MarsNetworkAgent.PROTOCOL_REQUEST_UJ_ORDER_LIST, new String[] {accountName, accountCode, accountToken});
        		}
        	}
        }
    }

	@Override
	public boolean isReady()
	{
		// Always false for this frame.
		return false;
	}
}
