/*
 * Runs Sign in with Apple in an embedded WebView and reads the outcome from the page's JavaScript
 * console output. The URL comes in as param[0]. Each console message is parsed as a JSON object. A
 * non-empty "code" closes the frame, hands the code to LoginMgr for the APPLE platform and reports
 * result "0" to the Apple agent. An "error" of user_cancelled_authorize closes the frame, shows a
 * toast and reports "3". Any other error shows a toast and reports "2" with the error text,
 * leaving the page open.
 */
package com.pribevan.mars.view.frame;

import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.plugin.OperationBase;
import com.pribevan.mars.platform.ApplePlatform;
import com.pribevan.mars.view.FrameManager;
import com.pribevan.mars.view.frame.base.WebFrame;
import com.pribevan.mars.view.frame.webview.UrlInterceptClient;

import org.json.JSONException;
import org.json.JSONObject;

public class AppleSignInView extends WebFrame
{
    private WebView webView = null;
    private ImageButton closeButton = null;

    /**
     * Sends frame message 0, the same message the success and cancel paths below send to close
     * this frame.
     */
    View.OnClickListener closeClickListener = wrapClickListener(new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            FrameManager.getInstance().sendFrameMessage(0, null);
        }

    });

    public AppleSignInView(Object[] param)
    {
        super("view_webview_embedded", param);

        // Cleared at construction; nothing in this class sets it back to true.
        closedByUser = false;
        webView = (WebView) findView("webview");
        if (webView == null)
        {
            UjLog.LogErr("!!!!! webView not found");
            // Returning here leaves no client attached and no URL loaded, so the frame shows an
            // empty view.
            return;
        }

        UrlInterceptClient webClient = new UrlInterceptClient();

        // The caller must pass at least one element, and it must be a String; otherwise the cast
        // or the index throws before anything loads.
        final String url = (String) param[0];
        webView.setWebViewClient(webClient);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                try
                {
                    UjLog.LogInfo("console message:" + consoleMessage.message());
                    // Ordinary console logs are not JSON, so this throws JSONException and falls
                    // to the catch below, which only logs it.
                    JSONObject json = new JSONObject(consoleMessage.message());
                    if (json.has("code"))
                    {
                        String authCode = json.getString("code");
                        // An empty code does nothing: no close, no dispatch, no result message.
                        if (!authCode.isEmpty())
                        {
                            // The frame is closed before the code is dispatched and the agent is
                            // told the result.
                            FrameManager.getInstance().sendFrameMessage(0, null);
                            LoginMgr.Instance().RequestDispatcherSns(MarsDefines.Platform.APPLE, authCode);
                            MarsMain.Instance().SendMessage(OperationBase.PLATFORM_APPLE_AGENT, ApplePlatform.APPLE_PLATFORM_MSG_SIWA_RESULT, new String[] { "0" });
                        }
                    }
                    else if (json.has("error"))
                    {
                        String error = json.getString("error");
                        if(error.equals("user_cancelled_authorize"))
                        {
                            // user cancel
                            FrameManager.getInstance().sendFrameMessage(0, null);
                            // The toast shows the localized "AuthCanceled" string; result "3" is
                            // what separates a cancel from the "2" error result below.
                            UjTools.SafeToast(UjTools.GetStringResource("AuthCanceled"));
                            MarsMain.Instance().SendMessage(OperationBase.PLATFORM_APPLE_AGENT, ApplePlatform.APPLE_PLATFORM_MSG_SIWA_RESULT, new String[] { "3" });
                        }
                        else
                        {
                            // The raw error value is appended after a colon, so a message like
                            // {"error":"invalid_request"} shows the localized prefix followed by
                            // ":invalid_request".
                            UjTools.SafeToast(UjTools.GetStringResource("RedisAuthError") + ":" + error);
                            MarsMain.Instance().SendMessage(OperationBase.PLATFORM_APPLE_AGENT, ApplePlatform.APPLE_PLATFORM_MSG_SIWA_RESULT, new String[] { "2", error });
                        }
                    }

                } catch (JSONException err) {
                    UjLog.LogDebug(err.getMessage());
                }
                // Returning true tells the WebView the message was handled, whether or not it
                // parsed, so it is not passed to the default console logging.
                return true;
            }
        });
        webView.loadUrl(url);
        setStateHide();
        webView.getSettings().setJavaScriptEnabled(true);
        setTitle("");
        setLogoVisibility(View.INVISIBLE);

        // The close button is optional in the layout; without it, the frame closes only through
        // the page's code or error result.
        closeButton = (ImageButton) findView("imageButton");
        if (closeButton!= null)
        {
            closeButton.setOnClickListener(closeClickListener);
        }
    }

}
