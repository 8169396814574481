/*
 * Shows an account-and-password login form. The constructor can prefill the account from its first
 * argument, masks the password field and wires the send button. On send, the account and password
 * formats are checked, and a toast is shown for the first one that fails. A valid pair logs in
 * directly, or after a confirm dialog when login info is already stored; confirming clears that
 * stored info first. The back listener returns to the previous frame when login info exists and
 * opens the login account panel otherwise. The exit listener notifies ViewMgr and sends a
 * login-view-close message through MarsPlatform.
 */
package com.pribevan.mars.view.frame.login;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjAlertDialog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.platform.MarsPlatform;
import com.pribevan.mars.view.ViewMgr;
import com.pribevan.mars.view.frame.base.LoginFrameViewBase;

public class InputFrameView extends LoginFrameViewBase {
    /**
     * Static, so the last prefilled account persists across instances of this frame; it changes
     * only when a constructor gets a non-empty param.
     */
    private static String _tempAcc = "";
    private AppCompatTextView _accTitle = null;
    private AppCompatTextView _pwdTitle = null;
    private EditText _ipAcc = null;
    private EditText _ipPwd = null;

    public InputFrameView(Object[] param){
        super("view_account_login");
        SetRootTitleText(UjTools.GetStringResource("title_acc_login"));

        _accTitle = (AppCompatTextView)GetComponent("textAccountTitle");
        _pwdTitle = (AppCompatTextView)GetComponent("textPwdTitle");
        _ipAcc = (EditText)GetComponent("ipAccount");
        _ipAcc.setTypeface(Typeface.MONOSPACE);
        _ipAcc.setHintTextColor(Color.LTGRAY);
        _ipPwd = (EditText)GetComponent("ipPwd");
        _ipPwd.setTypeface(Typeface.MONOSPACE);
        _ipPwd.setHintTextColor(Color.LTGRAY);
        // Combining the password variation with the text class makes the field mask its input.
        _ipPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
                | InputType.TYPE_CLASS_TEXT);

        // A null or empty param leaves the account field empty; a non-String first element would
        // throw ClassCastException at the cast.
        if(param != null && param.length > 0) {
            _tempAcc = (String)param[0];
            _ipAcc.setText(_tempAcc);
        }
        // Only the send button is wired here; the back and exit listeners below are not attached
        // in this constructor.
        setButtonOnClickListener("btnSend", _listenBtnQuickLogin);

        DoVisible();
    }

    @Override
    public boolean IsProtected(){
        return false;
    }
    @Override
    public void DoDestroy(){
        _ipAcc = null;
        _ipPwd = null;
    }
    @Override
    public void DoAfterVisible(){
    }
    @Override
    public void DoHide(){
    }
    @Override
    protected void DoUpdate(Object[] param){
    }
    View.OnClickListener _listenBtnQuickLogin = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both values are final so the dialog callback can log in with exactly what was typed
            // when send was pressed.
            final String acc = _ipAcc.getText().toString();
            final String pwd = _ipPwd.getText().toString();

            // The account is checked before the password, and each failure returns early, so only
            // one toast appears per tap.
            if (UjTools.CheckPlayerIdFormat(acc) == false) {
                UjTools.SafeToast(UjTools.GetStringResource("MailAPI_WrongAccountFormat"));
                return;
            }

            if (UjTools.CheckPasswordFormat(pwd) == false) {
                UjTools.SafeToast(UjTools.GetStringResource("PasswordFormatError"));
                return;
            }

            // Stored login info must be cleared before logging in with new credentials, which is
            // why OnConfirm clears it first; cancelling leaves both the stored info and the login
            // untouched.
            if (LoginMgr.Instance().HasInfoForLogin()) {

                UjAlertDialog.Event MarsAlertDilalogEvent = new UjAlertDialog.Event(){

                    @Override
                    public void OnConfirm() {
                        LoginMgr.Instance().ClearMarsInfoForLogin();
                        LoginMgr.Instance().LoginByPlayerIDWithPassword(acc, pwd);
                    }

                    @Override
                    public void OnCancel() {

                    }
                };

                // A player with no bound platform gets the switch-account warning; a player with a
                // bound platform gets the clear-login-info message. Both lead to the same confirm
                // action.
                if(LoginMgr.Instance().IsBindAnyPlatform() == false)
                    UjAlertDialog.Instance().Create(UjTools.GetStringResource("switch_account_warning_content"), MarsAlertDilalogEvent);
                else
                    UjAlertDialog.Instance().Create(UjTools.GetStringResource("ClearLoginInfoMessage"), MarsAlertDilalogEvent);
            }
            else {
                // With no stored login info there is nothing to overwrite, so the login starts
                // without a dialog.
                LoginMgr.Instance().LoginByPlayerIDWithPassword(acc, pwd);
            }
        }
    };
    private View.OnClickListener _listenBtnBack = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(LoginMgr.Instance().HasInfoForLogin() == true)
                ViewMgr.Instance().BackToPreviousFrame();
            else
                MarsPlatform.OpenLoginAccountPanel();
        }
    };
    private View.OnClickListener _listenBtnExit = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Notifies ViewMgr first, then tells the platform layer the login view closed, passing
            // an empty argument array.
            ViewMgr.Instance().SendMessageToViewMgr(0, null);
            MarsMain.Instance().SendMessage("1", MarsPlatform.MARS_PLATFORM_MSG_LOGIN_VIEW_CLOSE, new String[] { });
        }
    };

}
