/*
 * Lets the player set a new password through two masked monospace fields, with the player ID shown
 * as the account and a send button whose handler checks the input before calling
 * LoginMgr.ModifyMarsPassword. The string form of the first constructor argument, if given, is
 * kept in the static _passTemp. Both fields are cleared each time the frame becomes visible.
 */
package com.pribevan.mars.view.frame.login;

import android.graphics.Typeface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.view.frame.base.LoginFrameViewBase;

public class ModifyQuickAccountFrameView extends LoginFrameViewBase{
    private static String _passTemp;
    private EditText _editTextNewPW = null;
    private EditText _editTextConfirm = null;

    public ModifyQuickAccountFrameView(Object[] args) {
        super("view_change_pwd");
        SetRootTitleText(UjTools.GetStringResource("title_change_pwd"));

        // Only the first argument is read, and only when args is non-null and non-empty; otherwise
        // _passTemp keeps the value an earlier instance stored, because the field is static.
        if(args != null && args.length > 0) {
            _passTemp = args[0].toString();
        }

        _editTextNewPW = (EditText)GetComponent("ipNewPwd");
        _editTextNewPW.setTypeface(Typeface.MONOSPACE);
        _editTextNewPW.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        _editTextNewPW.setOnKeyListener(DefaultEditorTextkeyListener);

        _editTextConfirm = (EditText)GetComponent("ipNewPwdConfirm");
        _editTextConfirm.setTypeface(Typeface.MONOSPACE);
        _editTextConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        _editTextConfirm.setOnKeyListener(DefaultEditorTextkeyListener);

        setButtonOnClickListener("btnSend", _listenBtnOk);

        setTextViewWithString("textAccountValue", LoginMgr.Instance().GetPlayerID());

        DoVisible();
    }

    View.OnClickListener _listenBtnOk = new View.OnClickListener() {

        public void onClick(View v) {
            // Checks run in order: format first, through UjTools.CheckPasswordFormat, then whether
            // both fields match; either failure toasts and returns without calling LoginMgr.
            if(!UjTools.CheckPasswordFormat(_editTextNewPW.getText().toString())) {
                UjTools.SafeToast(UjTools.GetStringResource("NewPasswordFormatError"));
                return;
            }
            else if(!_editTextNewPW.getText().toString().equals(_editTextConfirm.getText().toString())) {
                UjLog.LogErr(UjTools.GetStringResource("PasswordConfirmError"));
                UjTools.SafeToast(UjTools.GetStringResource("PasswordConfirmError"));
                return;
            }
            // Both values are passed, and by this point they are known to be equal.
            LoginMgr.Instance().ModifyMarsPassword(_editTextNewPW.getText().toString(), _editTextConfirm.getText().toString());
        }
    };

    protected void DoUpdate(Object[] args) {

    }

    @Override
    protected void DoAfterVisible() {
        // Clearing on every show means no password typed earlier is left in the fields.
        _editTextNewPW.setText("");
        _editTextConfirm.setText("");
    }

    public void DoDestroy() {

    }
    public boolean IsProtected() { return false; }
    public void DoHide() {}
}
