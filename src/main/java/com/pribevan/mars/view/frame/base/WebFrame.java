/*
 * Serves as the base for frames that show a page in a web view. The constructor finds the web view
 * and installs a page-finished callback on MarsWebViewClient. It also attaches a back-key
 * listener, a layout-change listener and a back-button click listener. The web view is kept in a
 * static field, so every WebFrame shares it, and the most recently built frame's view is the one
 * all the listeners act on. Back navigation first steps through the page history and then through
 * FrameManager's frame history.
 */
package com.pribevan.mars.view.frame.base;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pribevan.mars.MarsSettings;
import com.pribevan.mars.core.common.utils.UjAlertDialog;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.view.FrameBase;
import com.pribevan.mars.view.FrameManager;
import com.pribevan.mars.view.frame.webview.MarsWebViewClient;

public abstract class WebFrame extends FrameBase {
    /**
     * Static, so every WebFrame instance shares it. Each constructor overwrites it with the view
     * found in its own layout, or with null if none is found.
     */
    static WebView webView;

    String frameName;
    public boolean closedByUser = false;
    /**
     * False for a frame that decides itself how it is left (the agreement frame): the back key on
     * the frame then does nothing here.
     */
    public boolean cancelable = true;
    Object[] args;

    /**
     * Attached to both the root view and the web view. Key releases are consumed, so only the
     * press acts.
     */
    private View.OnKeyListener webKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {

            if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (!cancelable) {
                    return true;
                }
                // An open dialog is dismissed first, so a back press closes the dialog instead of
                // moving between pages.
                if (UjAlertDialog.Instance().IsShowing()) {
                    UjAlertDialog.Instance().DoDismiss();
                }
                else {
                    if(MarsSettings.backKeyStepsBack) {
                        // Steps back through page history first, then to the previous frame, and
                        // only then sends frame message 0. This path returns false, leaving the
                        // press unconsumed.
                        if (webView.canGoBack()) {
                            webView.goBack();
                        } else {
                            if (FrameManager.getInstance().hasPreviousFrame()) {
                                //Contains Previous Frame
                                FrameManager.getInstance().returnToPreviousFrame();
                            } else {
                                //No Contains Previous Frame
                                FrameManager.getInstance().sendFrameMessage(0, null);
                            }
                        }
                        return false;
                    }
                    else {
                        UjAlertDialog.Event closeEvent = new UjAlertDialog.Event() {
                            @Override
                            public void OnConfirm() {
                                // Set just before the frame message is sent, so it reads true once
                                // the user has confirmed.
                                closedByUser = true;
                                FrameManager.getInstance().sendFrameMessage(0, null);
                            }
                            @Override
                            public void OnCancel() {
                            }
                        };
                        UjAlertDialog.Instance().Create(UjTools.GetStringResource("closeWebview"), closeEvent);
                    }

                }
                // The back press is consumed whenever this listener handled it, except on the
                // step-back path above.
                return true;
            }
            return false;
        }
    };
    protected String getFrameName(){
        return frameName;
    }

    protected WebView getWebView(){
        return webView;
    }

    /**
     * Settings every web page of the SDK needs besides JavaScript: DOM storage for the pages'
     * scripts, and the page fitted to the frame's width.
     */
    protected void setupWebView(){
        if (webView == null)
            return;

        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
    }

    public WebFrame(String frameName, Object[] args) {
        super(frameName);
        this.args = args;
        closedByUser = true;
        this.frameName = frameName;
        webView = (WebView) findView("webview");
        if (webView == null) {
            UjLog.LogErr("!!!!! webView not found");
        }

        // The callback is assigned to a static field on MarsWebViewClient, so only the most
        // recently built WebFrame's callback is kept. After each page load it shows the back
        // button when page history exists. With no history, it hides the button only if there is
        // also no previous frame; otherwise the button keeps its current state.
        MarsWebViewClient.pageFinishedListener = new MarsWebViewClient.PageFinishedListener() {
            @Override
            public void onLoaded() {
                if (webView != null && webView.canGoBack()) {
                    setBackBtnVisibility(View.VISIBLE);
                } else if (webView != null && !webView.canGoBack()) {
                    if (!FrameManager.getInstance().hasPreviousFrame()) {
                        setBackBtnVisibility(View.INVISIBLE);
                    }

                }
            }
        };

        SetOnKeyListener(webKeyListener);

        // Unlike BaseFrame, a rotation here leaves this frame instead of reopening it.
        SetOnOrientationChangeListener(webOrientationListener);

        SetRootBtnBackOnClicklistener(rootBackClickListener);

    }

    private View.OnClickListener rootBackClickListener = wrapClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same order as the back key: page history first, then the previous frame. With
            // neither one, the tap does nothing.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                if (FrameManager.getInstance().hasPreviousFrame()) {
                    //Contains Previous Frame
                    FrameManager.getInstance().returnToPreviousFrame();
                }
            }
        }
    });
    @Override
    protected void onUpdate(Object[] arg) {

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

    private void SetOnKeyListener(View.OnKeyListener onKeyListener) {
        if (onKeyListener != null) {
            // The web view gets the listener too because it takes focus while a page is in use,
            // and key events then go to it instead of the root view.
            if (rootView != null)
                rootView.setOnKeyListener(onKeyListener);
            else
                UjLog.LogErr("Couldn't set key listener to a null webview");

            if (webView != null)
                webView.setOnKeyListener(onKeyListener);
        }
    }
    private View.OnLayoutChangeListener webOrientationListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if((oldLeft == 0) && (oldTop == 0) && (oldRight == 0) && (oldBottom == 0)){
                return ;
            }
            // Uses the same width/height swap test as BaseFrame. With no previous frame it sends
            // frame message 0. Otherwise it returns to the previous frame and reopens it, passing
            // this web frame's args, unless the current frame id is 0.
            if(((right==oldBottom)&&(bottom==oldRight))){
                if(!FrameManager.getInstance().hasPreviousFrame()){
                    FrameManager.getInstance().sendFrameMessage(0, null);
                }
                else {
                    FrameManager.getInstance().returnToPreviousFrame();
                    if(FrameManager.getInstance().getCurrentFrameId() != 0)
                        FrameManager.getInstance().reopenCurrentFrame(args);
                }
            }
        }
    };

    private void SetOnOrientationChangeListener(View.OnLayoutChangeListener orientationlistener){
        if (orientationlistener != null) {
            rootView.addOnLayoutChangeListener(orientationlistener);
        }
    }


}
