/*
 * Shows the user-rule and privacy-policy pages in a web view and asks the user to agree before the
 * last login is run again. The constructor reads two flags from args, wires the buttons and
 * listeners when either flag is set, and loads the first page through RequestShowPanel. Each
 * loaded page starts a five-second countdown, and agree stays disabled until the countdown ends or
 * the page is scrolled to its bottom. OnClickBtnAskGroup reads _curShowType to decide what agree
 * and decline mean. Agreeing to the Agreement page either moves on to Privacy or runs the login
 * again. Declining on either page goes back, resets that page's stored update time and clears the
 * last platform.
 */
package com.pribevan.mars.view.frame.login;

import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.Prefs;
import com.pribevan.mars.core.common.utils.UjAlertDialog;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.view.UJWebViewBase;
import com.pribevan.mars.platform.MarsPlatform;
import com.pribevan.mars.platform.PlatformMgr;
import com.pribevan.mars.view.ViewMgr;
import com.pribevan.mars.view.frame.base.WebviewFrameViewBase;

import java.util.Locale;

public class ReadmeFrameView extends WebviewFrameViewBase {
    /**
     * Seconds the agree button stays locked after a page finishes loading, unless the reader
     * reaches the bottom first.
     */
    private final int MAX_COUNTDOWN_TIME = 5;
    /**
     * Set from args[0] by the constructor and DoUpdate; when true, the Agreement page is shown
     * first.
     */
    private boolean _isNeedUpdateUserRule = false;
    /**
     * Set from args[1]; when true, Privacy is shown either directly or after the user agrees to
     * the Agreement page.
     */
    private boolean _isNeedUpdatePrivacy = false;
    private UJWebViewBase _webview = null;

    private Button _btnOK = null;
    private Button _btnCancel = null;
    private TextView _textTime = null;

    private View.OnClickListener _btnCloseListener;
    View.OnKeyListener _keyListener;
    View.OnClickListener _btnAgreelistener;
    View.OnClickListener _btnDeclinelistener;
    View.OnKeyListener _keyAskReamdeListener;
    UJWebViewBase.OnBottomReachedListener _onBottomReachedListener;


    /**
     * OnClickBtnAskGroup reads this value. It stays None when neither flag is set, so a decline
     * through the root back button then does nothing.
     */
    private eShowType _curShowType = eShowType.None;

    private enum eShowType {
        None,
        Agreement,      // 使用條款
        Privacy         // 隱私權政策
    }

    /**
     * Started from each page's onPageFinished, and cancelled on a new page, on reaching the bottom
     * and in DoDestroy.
     */
    private CountDownTimer _countDowntimer;

    public ReadmeFrameView(Object[] args) {
        super("view_reconfirm_agreement");

        _btnCloseListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewMgr.Instance().SendMessageToViewMgr(0, null);
                MarsMain.Instance().SendMessage(
                        "1",
                        MarsPlatform.MARS_PLATFORM_MSG_LOGIN_VIEW_CLOSE,
                        new String[0]);
            }
        };

        _keyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // 依據事件來區分 Action_UP 與 Action_DOWN
                if(event.getAction() == KeyEvent.ACTION_DOWN){

                    // 判斷按鍵代碼
                    if( keyCode == KeyEvent.KEYCODE_BACK ) {
                        // Back asks for confirmation first; only confirming leaves the frame, and
                        // cancelling keeps it open.
                        UjAlertDialog.Event dialogEvent = new UjAlertDialog.Event() {
                            @Override
                            public void OnConfirm() {
                                GoBackLastFrame();
                            }

                            @Override
                            public void OnCancel() {

                            }
                        };

                        UjAlertDialog.Instance().Create(
                                UjTools.GetStringResource("closeWebview"),
                                dialogEvent);
                        return true;
                    }

                    return false;
                }

                // Key events other than a press, such as the matching release, are reported as
                // handled so nothing else acts on them.
                return true;
            }
        };

        _btnAgreelistener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OnClickBtnAskGroup(true);
            }
        };

        _btnDeclinelistener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OnClickBtnAskGroup(false);
            }
        };

        _keyAskReamdeListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // 依據事件來區分 Action_UP 與 Action_DOWN
                if(event.getAction() == KeyEvent.ACTION_DOWN){

                    // 判斷按鍵代碼
                    if( keyCode == KeyEvent.KEYCODE_BACK ) {
                        // On the web view, Back counts as declining the current page, the same as
                        // the decline button.
                        OnClickBtnAskGroup(false);
                        return true;
                    }
                    else{
                        return false;
                    }
                }
                else{
                    return true;
                }
            }
        };


        _onBottomReachedListener = new UJWebViewBase.OnBottomReachedListener() {
            @Override
            public void onBottomReached(WebView webView) {
                UjLog.LogDebug("onBottomReached");

                // Reaching the end skips the wait. The timer is stopped so its onFinish cannot
                // fire later, and agree is enabled at once.
                _countDowntimer.cancel();
                _btnOK.setEnabled(true);
                _btnOK.setText(UjTools.GetStringResource("readme_agree"));
            }
        };

        // The total is 5 * 1000 + 500 = 5500 ms with 1000 ms ticks. The first tick gets about 5500
        // and shows (5s); without the extra 500 ms, a few elapsed ms would make integer division
        // show (4s).
        _countDowntimer = new CountDownTimer(MAX_COUNTDOWN_TIME * 1000 + 500, 1000) {
            public void onTick(long millisUntilFinished) {
                long second = millisUntilFinished / 1000;
                _textTime.setText( String.format(Locale.getDefault(), "(%ds)", second));
            }

            public void onFinish() {
                // The wait is over: agree is enabled even if the reader never scrolled, and the
                // seconds label is hidden.
                _btnOK.setEnabled(true);
                _btnOK.setText(UjTools.GetStringResource("readme_agree"));

                _textTime.setVisibility(View.INVISIBLE);
            }
        };

        SendRequestGold = false;

        // args[0] is the user-rule flag and args[1] the privacy flag. A missing entry leaves the
        // field false, and a non-Boolean entry makes the cast throw ClassCastException.
        if(args != null) {
            if (args.length > 0)
                _isNeedUpdateUserRule = (boolean)args[0];

            if (args.length > 1)
                _isNeedUpdatePrivacy = (boolean)args[1];
        }

        UjLog.LogInfo("ReadmeFrameView : , " + _isNeedUpdateUserRule + ", " + _isNeedUpdatePrivacy);

        _webview = (UJWebViewBase)GetComponent("webview");
        if(_webview == null)
            UjLog.LogErr("!!!!! webView not found");

        _webview.getSettings().setJavaScriptEnabled(true);

        _btnOK = (Button) GetComponent("readme_ask_agree");
        _btnCancel = (Button) GetComponent("readme_ask_decline");
        _textTime = (TextView) GetComponent("text_countdown");
        _textTime.setVisibility(View.VISIBLE);

        // Agree starts disabled; only the countdown finishing or the bottom-reached listener
        // enables it.
        _btnOK.setEnabled(false);

        // The root close button is hidden and the root back button declines, so leaving the frame
        // goes through OnClickBtnAskGroup.
        SetRootBtnCloseVisibility(View.INVISIBLE);
        SetRootBtnBackOnClicklistener(_btnDeclinelistener);

        // The buttons, bottom detection and Back-as-decline key listener are wired only when at
        // least one page needs confirming.
        if (_isNeedUpdateUserRule || _isNeedUpdatePrivacy) {
            _btnOK.setOnClickListener(_btnAgreelistener);
            _btnCancel.setOnClickListener(_btnDeclinelistener);
            _btnOK.setEnabled(false);
            _btnOK.setText(UjTools.GetStringResource("readme_agree"));

            _webview.setOnBottomReachedListener(_onBottomReachedListener, 10);
            _webview.setOnKeyListener(_keyAskReamdeListener);
        }

        UjLog.LogDebug("ReadmeFrameView: " + String.valueOf(_isNeedUpdateUserRule) + ", " + String.valueOf(_isNeedUpdatePrivacy));
        // Agreement takes priority; Privacy is shown first only when the user rules need no
        // update.
        if (_isNeedUpdateUserRule) {
            RequestShowPanel(eShowType.Agreement);
        }
        else if (_isNeedUpdatePrivacy) {
            RequestShowPanel(eShowType.Privacy);
        }

        DoVisible();
        SetFlagHide();

        UjTools.SetSDKLanguage(UjTools.GetSDKLanguage());
    }

    @Override
    protected void DoDestroy() {
        // Stops pending ticks so they cannot touch the views after the frame is destroyed.
        _countDowntimer.cancel();
        _isNeedUpdatePrivacy = false;
        _isNeedUpdateUserRule = false;
    }

    @Override
    protected void DoUpdate(Object[] args) {
        // Uses the same argument layout as the constructor, except that a flag missing from args
        // keeps its previous value. Reloading the page restarts the lock.
        if(args != null) {
            if (args.length > 0)
                _isNeedUpdateUserRule = (boolean)args[0];

            if (args.length > 1)
                _isNeedUpdatePrivacy = (boolean)args[1];
        }

        if (_isNeedUpdateUserRule) {
            RequestShowPanel(eShowType.Agreement);
        }
        else if (_isNeedUpdatePrivacy) {
            RequestShowPanel(eShowType.Privacy);
        }
    }

    private void RequestShowPanel(eShowType type) {
        UjLog.LogDebug("RequestShowPanel: " + type.toString());
        _curShowType = type;

        // Every new page restarts the lock: any running countdown is stopped, agree is disabled
        // and the seconds label is shown again.
        _countDowntimer.cancel();
        _btnOK.setText(UjTools.GetStringResource("readme_agree"));

        _btnOK.setEnabled(false);
        _textTime.setVisibility(View.VISIBLE);

        if (type == eShowType.Agreement) {
            _webview.loadUrl(UjTools.GetMarsSettingWithSDKLanguage("UserRule"));
            SetRootTitleText(UjTools.GetStringResource("readmetitle_agreement"));
        }
        else if (type == eShowType.Privacy) {
            _webview.loadUrl(UjTools.GetMarsSettingWithSDKLanguage("PrivacyPolicy"));
            SetRootTitleText(UjTools.GetStringResource("readmetitle_privacy"));
        }

        // A new client per page starts the countdown only once that page has loaded, so loading
        // time does not count toward the wait.
        ReadmeWebViewClient client = new ReadmeWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                _countDowntimer.start();
            }
        };

        _webview.setWebViewClient(client);
        _webview.setWebChromeClient(new WebChromeClient());
    }

    private void ClearLastUserRuleUpdateTime() {
        Prefs.Instance().SetValue("UserRuleUpdateTime", Long.valueOf("0"));
    }

    private void ClearLastPrivacyUpdateTime() {
        Prefs.Instance().SetValue("PrivacyUpdateTime", Long.valueOf("0"));
    }

    /**
     * Returns to the previous frame if one exists; otherwise sends message 0 to ViewMgr.
     */
    private void GoBackLastFrame() {
        if (ViewMgr.Instance().ContainsPreviousFrames() == false)
            ViewMgr.Instance().SendMessageToViewMgr(0, null);
        else
            ViewMgr.Instance().BackToPreviousFrame();
    }

    /**
     * Example: with both flags true, Agreement is shown and agreeing loads Privacy. Agreeing there
     * goes back and repeats the last login. Declining on either page goes back, stores 0 as that
     * page's update time and clears the last platform, so no login runs.
     */
    private void OnClickBtnAskGroup(boolean isAgree) {
        if (_curShowType == eShowType.Agreement) {
            if (isAgree) {
                if (_isNeedUpdatePrivacy) {
                    RequestShowPanel(eShowType.Privacy);
                }
                else {
                    GoBackLastFrame();
                    // Platform ID 9 logs in through InnerLoginByOneClick; any other ID is looked
                    // up in PlatformMgr and logged in with the saved platform args.
                    if (LoginMgr.Instance().get_lastPlatformID() == 9) {
                        LoginMgr.Instance().InnerLoginByOneClick();
                    }
                    else {
                        PlatformMgr.Instance().Get(LoginMgr.Instance().get_lastPlatformID()).Login(LoginMgr.Instance().get_lastPlatformArgs());
                    }
                }
            }
            else {
                //被拒絕
                GoBackLastFrame();
                ClearLastUserRuleUpdateTime();
                LoginMgr.Instance().ClearLastPlatform();
            }
        } else if(_curShowType == eShowType.Privacy) {
            // Privacy is always the last page, so agreeing here resumes the login without checking
            // either flag.
            if (isAgree) {
                GoBackLastFrame();

                if (LoginMgr.Instance().get_lastPlatformID() == 9) {
                    LoginMgr.Instance().InnerLoginByOneClick();
                }
                else {
                    PlatformMgr.Instance().Get(LoginMgr.Instance().get_lastPlatformID()).Login(LoginMgr.Instance().get_lastPlatformArgs());
                }
            }
            else {
                //被拒絕
                GoBackLastFrame();
                ClearLastPrivacyUpdateTime();
                LoginMgr.Instance().ClearLastPlatform();
            }
        }
    }

    @Override
    public boolean IsProtected() {
        return false;
    }
}
