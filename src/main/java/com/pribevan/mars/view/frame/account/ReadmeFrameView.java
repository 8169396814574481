/*
 * Shows the user agreement and/or privacy policy in a web view and collects an agree or decline
 * choice. After each page finishes loading, the agree button stays disabled until a countdown ends
 * or the reader scrolls to the bottom, whichever comes first. When both documents are requested,
 * agreeing to the agreement moves on to the privacy panel, and only the final agree runs the
 * pending AgreementManager action. Declining through the decline button, the root back button or
 * the web view's back key closes the frame, clears the pending action and, when login info exists,
 * zeroes the stored update time for the panel on screen.
 */
package com.pribevan.mars.view.frame.account;

import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.pribevan.mars.MarsSettings;
import com.pribevan.mars.agreement.AgreementManager;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.prefs.AccountPrefs;
import com.pribevan.mars.core.common.utils.UjAlertDialog;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.common.utils.WaitProgress;
import com.pribevan.mars.core.view.UJWebViewBase;
import com.pribevan.mars.view.FrameManager;
import com.pribevan.mars.view.frame.base.WebFrame;
import com.pribevan.mars.view.frame.chrome.ChromeClient;

import java.util.Locale;

public class ReadmeFrameView extends WebFrame {
    
    /**
     * Records which document is on screen; it stays None until the first showPanel call.
     * onAgreementChoice reads it to decide whether to chain to Privacy and which stored update
     * time to zero.
     */
    private enum PanelType {
        None, Agreement, Privacy;
    }

    private final int defaultCountdown = 5;
    private boolean showAgreement = false, showPrivacy = false;
    /**
     * An empty URL means showPanel falls back to the localized URL from settings.
     */
    private String agreementUrl = "", privacyUrl = "";

    private UJWebViewBase webView = null;
    private Button agreeButton = null, declineButton = null;
    private TextView countdownText = null;
    private PanelType currentPanel = PanelType.None;

    /**
     * Arguments are positional: [0] showAgreement, [1] showPrivacy, [2] agreement URL, [3] privacy
     * URL, and missing trailing entries keep the defaults. A wrong type at any position throws
     * ClassCastException, and a null at [0] or [1] throws NullPointerException on unboxing.
     */
    public ReadmeFrameView(Object[] objects) {
        super("view_reconfirm_agreement", objects);

        cancelable = false;

        if (objects != null) {
            if (objects.length > 0) {
                showAgreement = (boolean) objects[0];
            }

            if (objects.length > 1) {
                showPrivacy = (boolean) objects[1];
            }

            if (objects.length > 2) {
                agreementUrl = (String) objects[2];
            }

            if (objects.length > 3) {
                privacyUrl = (String) objects[3];
            }
        }

        UjLog.LogInfo("ReadmeFrameView : , " + showAgreement + ", " + showPrivacy);

        webView = (UJWebViewBase) this.findView("webview");
        if (webView == null)
            UjLog.LogErr("!!!!! webView not found");
        webView.getSettings().setJavaScriptEnabled(true);

        agreeButton = (Button) this.findView("readme_ask_agree");
        declineButton = (Button) this.findView("readme_ask_decline");
        countdownText = (TextView) this.findView("text_countdown");
        countdownText.setVisibility(View.VISIBLE);
        // Agree stays off until the countdown timer or the bottom-reached listener enables it.
        agreeButton.setEnabled(false);
        setBackBtnVisibility(View.INVISIBLE);
        setCloseBtnVisibility(View.INVISIBLE);
        // The root back button behaves exactly like pressing decline.
        SetRootBtnBackOnClicklistener(declineListener);

        // Button and web-view handlers are attached even when no page is requested yet, since
        // onUpdate can ask for one later.
        agreeButton.setOnClickListener(agreeListener);
        declineButton.setOnClickListener(declineListener);
        declineButton.setText(UjTools.GetStringResource("readme_decline"));
        agreeButton.setEnabled(false);
        agreeButton.setText(UjTools.GetStringResource("readme_agree"));
        webView.setOnBottomReachedListener(bottomReachedListener, 10);
        webView.setOnKeyListener(webViewKeyListener);

        UjLog.LogDebug("ReadmeFrameView: " + showAgreement + ", " + showPrivacy);

        // Agreement wins when both flags are set. If neither is set, no page loads until onUpdate
        // asks for one. countDownTimer already exists here because field initializers run before
        // this constructor body.
        if (showAgreement) {
            showPanel(PanelType.Agreement);
        }
        else if (showPrivacy) {
            showPanel(PanelType.Privacy);
        }

        onShow();
        setStateHide();
        UjTools.SetSDKLanguage(UjTools.GetSDKLanguage(), false);
    }

    @Override
    protected void onRelease() {
        // Cancelling stops the timer's callbacks from firing after release, and clearing the flags
        // drops the requested panels.
        countDownTimer.cancel();
        showPrivacy = false;
        showAgreement = false;
    }

    @Override
    protected void onUpdate(Object[] objects) {
        if (objects != null) {
            if (objects.length > 0) {
                showAgreement = (boolean) objects[0];
            }

            if (objects.length > 1) {
                showPrivacy = (boolean) objects[1];
            }

            if (objects.length > 2) {
                agreementUrl = (String) objects[2];
            }

            if (objects.length > 3) {
                privacyUrl = (String) objects[3];
            }
        }

        if (showAgreement) {
            showPanel(PanelType.Agreement);
        }
        else if (showPrivacy) {
            showPanel(PanelType.Privacy);
        }
    }

    private void closeFrame() {
        FrameManager.getInstance().sendFrameMessage(0, null);
    }

    /**
     * Resets the buttons and countdown to the locked state, loads the panel's URL, sets the title,
     * and installs a fresh client that runs the countdown once the page has loaded.
     */
    private void showPanel(PanelType type) {
        UjLog.LogDebug("RequestShowPanel: " + type.toString());
        currentPanel = type;
        // Cancelling first keeps a timer started for the previous page from unlocking agree on the
        // new one.
        countDownTimer.cancel();
        agreeButton.setText(UjTools.GetStringResource("readme_agree"));
        declineButton.setText(UjTools.GetStringResource("readme_decline"));
        agreeButton.setEnabled(false);
        countdownText.setVisibility(View.VISIBLE);

        if (type == PanelType.Agreement) {
            // The explicit URL from the arguments wins, and the language-specific "UserRule"
            // setting is only used when that URL is empty.
            String url = agreementUrl.equals("") ? UjTools.GetMarsSettingWithSDKLanguage("UserRule"): agreementUrl;
            webView.loadUrl(url);
            setTitle(UjTools.GetStringResource("readmetitle_agreement"));
        }
        else if (type == PanelType.Privacy) {
            String url = privacyUrl.equals("") ? UjTools.GetMarsSettingWithSDKLanguage("PrivacyPolicy") : privacyUrl;
            webView.loadUrl(url);
            setTitle(UjTools.GetStringResource("readmetitle_privacy"));
        }

        // A new client is built on every call. It shows the progress dialog while a page loads and
        // hides it when loading ends.
        WebViewClient webClient = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("PageLoading"));
                WaitProgress.Instance().ShowProgress();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                WaitProgress.Instance().DismissProgress();
                // The countdown restarts from its full length each time a page finishes. With
                // agreementCountdown at 5, agree unlocks 5 s after loading unless the bottom is
                // reached sooner.
                countDownTimer.start();
            }
        };
        webView.setWebViewClient(webClient);
        webView.setWebChromeClient(new ChromeClient());
    }

    /**
     * Zeroes the player's stored update time for the given panel. It does nothing for None or when
     * LoginMgr has no login info.
     */
    private void clearLastUpdateTime(PanelType type) {
        if (!LoginMgr.Instance().HasInfoForLogin()) {
            UjLog.LogWarn("clear last update time failed!!!");
            return;
        }

        switch (type) {
            case Privacy:
                AccountPrefs.getInstance(LoginMgr.Instance().GetPlayerID()).setPrivacyUpdateTime(Long.valueOf("0"));
                break;
            case Agreement:
                AccountPrefs.getInstance(LoginMgr.Instance().GetPlayerID()).setUserRuleUpdateTime(Long.valueOf("0"));
                break;
        }
    }

    /**
     * Traced with both flags true: the first agree switches to Privacy and returns, and the second
     * agree runs the pending action. A decline at either step closes the frame and clears the
     * update time only for the panel then on screen.
     */
    private void onAgreementChoice(boolean isAgreed) {
        if (isAgreed) {
            // The early return skips the final reset, so the pending action survives until the
            // privacy step is answered.
            if (currentPanel == PanelType.Agreement && showPrivacy) {
                showPanel(PanelType.Privacy);
                return;
            }
            else {
                switch (AgreementManager.getInstance().getAgreementAction()) {
                    case ACTION_AGREEMENT_OPEN_USER_CENTER_PANEL: {
                        // This branch opens frame 111 and leaves this frame open, unlike the
                        // default branch.
                        FrameManager.getInstance().showFrameOnUi(
                                111, false, true, false, null);
                        break;
                    }
                    default: {
                        closeFrame();
                        // The frame is closed first, and then the login continues with the
                        // account's new-account flag.
                        LoginMgr.Instance().LoginByHashAccountId(LoginMgr.Instance().IsNewAccount());
                        break;
                    }
                }
            }
        }
        else {
            // On decline, the current panel is still valid here, so the update time is cleared for
            // the document the user refused.
            closeFrame();
            clearLastUpdateTime(currentPanel);
            AgreementManager.getInstance().resetAction();
        }

        // Reached after every final agree and every decline, so no stale action carries over to
        // the next time the frame is shown.
        AgreementManager.getInstance().setAgreementAction(AgreementManager.AgreementAction.ACTION_AGREEMENT_NONE);
    }

    private View.OnClickListener closeListener = wrapClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FrameManager.getInstance().sendFrameMessage(0, null);
        }
    });

    View.OnKeyListener backKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                return true;
            }

            if (KeyEvent.KEYCODE_BACK == keyCode) {
                UjAlertDialog.Event closeEvent = new UjAlertDialog.Event() {
                    @Override
                    public void OnConfirm() {
                        closeFrame();
                    }

                    @Override
                    public void OnCancel() {

                    }
                };
                UjAlertDialog.Instance().Create(UjTools.GetStringResource("closeWebview"), closeEvent);

                return true;
            }

            return false;
        }
    };

    View.OnClickListener agreeListener = wrapClickListener(new View.OnClickListener() {
        public void onClick(View v) {
            onAgreementChoice(true);
        }
    });

    View.OnClickListener declineListener = new View.OnClickListener() {
        public void onClick(View v) {
            onAgreementChoice(false);
        }
    };

    /**
     * Every non-down event is consumed so the web view never sees key-ups. Back on key-down counts
     * as a decline, and other keys fall through to the web view.
     */
    View.OnKeyListener webViewKeyListener = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return true;
            }

            if (KeyEvent.KEYCODE_BACK == keyCode) {
                onAgreementChoice(false);
                return true;
            }

            return false;
        }
    };

    /**
     * Reading to the end unlocks agree at once and stops the timer. The countdown text stays
     * visible and keeps showing its last value.
     */
    UJWebViewBase.OnBottomReachedListener bottomReachedListener = new UJWebViewBase.OnBottomReachedListener() {
        public void onBottomReached(WebView webView) {
            UjLog.LogDebug("onBottomReached");
            countDownTimer.cancel();
            agreeButton.setEnabled(true);
            agreeButton.setText(UjTools.GetStringResource("readme_agree"));
            declineButton.setText(UjTools.GetStringResource("readme_decline"));
        }
    };

    /**
     * The duration is read from MarsSettings once, when the frame is created, and the timer ticks
     * every 1000 ms.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(MarsSettings.agreementCountdown * 1000, 1000) {
        @Override
        public void onTick(long millis) {
            // Integer division truncates the value, so 3,400 ms remaining shows as "(3s)".
            countdownText.setText(String.format(Locale.getDefault(), "(%ds)", millis/1000L));
        }
        // When the countdown runs out, agree is unlocked and the countdown label is hidden.
        public void onFinish() {
            agreeButton.setEnabled(true);
            agreeButton.setText(UjTools.GetStringResource("readme_agree"));
            countdownText.setVisibility(View.INVISIBLE);
            declineButton.setText(UjTools.GetStringResource("readme_decline"));
        }
    };

    /**
     * Always reports not ready, whatever state the frame is in.
     */
    @Override
    public boolean isReady() {
        return false;
    }
}
