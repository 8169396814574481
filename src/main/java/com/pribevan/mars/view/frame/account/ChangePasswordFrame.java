/*
 * Shows a change-password form: the player types a new password twice, and a send button checks it
 * before passing both strings to LoginMgr.ModifyMarsPassword. The constructor binds the two masked
 * inputs, the two show/hide buttons and the account label, then calls onShow. onShown empties both
 * inputs and re-applies the static visibility flags. Each toggle listener flips its own flag and
 * switches its input between masked and plain text. The submit listener reads the inputs only at
 * click time, so nothing is checked while the player types.
 */
package com.pribevan.mars.view.frame.account;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.view.frame.base.BaseFrame;

public class ChangePasswordFrame extends BaseFrame {

    private EditText newPwdInput = null;
    private EditText confirmPwdInput = null;
    private Button toggleNewPwdButton = null;
    private Button toggleConfirmPwdButton = null;
    /**
     * Static, so it outlives this frame: a constructor called with null or empty args leaves
     * whatever an earlier ChangePasswordFrame stored here.
     */
    private static String frameArg = null;
    /**
     * The visibility flags are static, so a show/hide choice carries over to the next
     * ChangePasswordFrame; onShown re-applies it.
     */
    private static boolean showNewPassword = false;
    private static boolean showConfirmPassword = false;

    public ChangePasswordFrame(Object[] args) {
        super("view_change_pwd", args);

        this.setTitle(UjTools.GetStringResource("title_change_pwd"));
        if (args != null && args.length > 0) {
            // args[0] must not be null, since toString is called on it directly.
            frameArg = args[0].toString();
        }
        this.newPwdInput = (EditText) this.findView("ipNewPwd");
        // Starts masked whatever the static flag says; onShown switches it to plain text when
        // showNewPassword is true.
        this.newPwdInput.setTypeface(Typeface.MONOSPACE);
        this.newPwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // getHint() is dereferenced, so the ipNewPwd view in the layout must define a hint, or
        // this throws NullPointerException.
        this.newPwdInput.setHint(UjTools.GetSmallerString(this.newPwdInput.getHint().toString(), 2));

        this.confirmPwdInput = (EditText) this.findView("ipNewPwdConfirm");
        this.confirmPwdInput.setTypeface(Typeface.MONOSPACE);
        this.confirmPwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        this.confirmPwdInput.setHint(UjTools.GetSmallerString(this.confirmPwdInput.getHint().toString(), 2));

        this.toggleNewPwdButton = (Button) this.findView("btn_show_password");
        // The label is cleared so that only the background drawable set in onShown and by the
        // toggle listener shows the button's state.
        this.toggleNewPwdButton.setText("");
        if (this.toggleNewPwdButton != null) this.toggleNewPwdButton.setOnClickListener(this.toggleNewPwdListener);

        this.toggleConfirmPwdButton = (Button) this.findView("btn_show_confirm_password");
        this.toggleConfirmPwdButton.setText("");
        if (this.toggleConfirmPwdButton != null) this.toggleConfirmPwdButton.setOnClickListener(this.toggleConfirmPwdListener);

        this.setButtonClick("btnSend", this.submitListener);

        // Fills textAccountValue with LoginMgr's player ID once, at construction; onShown does not
        // refresh it.
        this.setTextById("textAccountValue", LoginMgr.Instance().GetPlayerID());
        onShow();
    }

    @Override
    protected void onShown() {
        // Both inputs are emptied each time the frame is shown, so a password typed earlier is
        // gone on return; only the static visibility flags carry over.
        newPwdInput.setText("");
        confirmPwdInput.setText("");
        if (this.toggleNewPwdButton != null) {
            // Same mapping as the toggle listeners: flag false gives background butn_40 and a
            // masked field, flag true gives butn_39 and TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
            // which shows the characters.
            if (!showNewPassword) {
                this.toggleNewPwdButton.setBackgroundResource(UjTools.GetResourceId("drawable", "butn_40"));
                this.newPwdInput.setTypeface(Typeface.MONOSPACE);
                this.newPwdInput.setHintTextColor(Color.LTGRAY);
                this.newPwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else {
                this.toggleNewPwdButton.setBackgroundResource(UjTools.GetResourceId("drawable", "butn_39"));
                this.newPwdInput.setTypeface(Typeface.MONOSPACE);
                this.newPwdInput.setHintTextColor(Color.LTGRAY);
                this.newPwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
        }
        // The confirm field follows its own flag, so one field can be visible while the other
        // stays masked.
        if (this.toggleConfirmPwdButton != null) {
            if (!showConfirmPassword) {
                this.toggleConfirmPwdButton.setBackgroundResource(UjTools.GetResourceId("drawable", "butn_40"));
                this.confirmPwdInput.setTypeface(Typeface.MONOSPACE);
                this.confirmPwdInput.setHintTextColor(Color.LTGRAY);
                this.confirmPwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else {
                this.toggleConfirmPwdButton.setBackgroundResource(UjTools.GetResourceId("drawable", "butn_39"));
                this.confirmPwdInput.setTypeface(Typeface.MONOSPACE);
                this.confirmPwdInput.setHintTextColor(Color.LTGRAY);
                this.confirmPwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
        }
    }

    /**
     * The format check runs on the new password first, and only a well-formed password is compared
     * with the confirmation. For example, a valid new password with a confirmation that differs in
     * one character passes the format check, then fails equals, logs and toasts
     * PasswordConfirmError, and sends nothing.
     */
    View.OnClickListener submitListener = new View.OnClickListener() {
        public void onClick(View v) {

            boolean isPasswordFormat = UjTools.CheckPasswordFormat(newPwdInput.getText().toString());
            if (!isPasswordFormat) {
                UjTools.SafeToast(UjTools.GetStringResource("NewPasswordFormatError"));
                return;
            }

            // String.equals is exact and case-sensitive; when it holds, ModifyMarsPassword
            // receives two identical strings.
            if (newPwdInput.getText().toString().equals(confirmPwdInput.getText().toString())) {
                LoginMgr.Instance().ModifyMarsPassword(newPwdInput.getText().toString(), confirmPwdInput.getText().toString());
            } else {
                String msg = UjTools.GetStringResource("PasswordConfirmError");
                UjLog.LogErr(msg);
                UjTools.SafeToast(msg);
            }
        }
    };

    /**
     * Flips the static flag first, then applies the state for the new value: from false, one click
     * makes it true, sets butn_39 and shows the text. Field initializers run before the
     * constructor body, so this listener already exists when the constructor attaches it.
     */
    private View.OnClickListener toggleNewPwdListener = wrapClickListener(new View.OnClickListener() {
        public void onClick(View v) {
            if (toggleNewPwdButton != null) {
                showNewPassword = !showNewPassword;
                if (!showNewPassword) {
                    toggleNewPwdButton.setBackgroundResource(UjTools.GetResourceId("drawable", "butn_40"));
                    newPwdInput.setTypeface(Typeface.MONOSPACE);
                    newPwdInput.setHintTextColor(Color.LTGRAY);
                    newPwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    toggleNewPwdButton.setBackgroundResource(UjTools.GetResourceId("drawable", "butn_39"));
                    newPwdInput.setTypeface(Typeface.MONOSPACE);
                    newPwdInput.setHintTextColor(Color.LTGRAY);
                    newPwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
            }
        }
    });

    /**
     * Mirrors toggleNewPwdListener for the confirm field and showConfirmPassword; the flipped flag
     * also carries over to the next ChangePasswordFrame.
     */
    private View.OnClickListener toggleConfirmPwdListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (toggleConfirmPwdButton != null) {
                showConfirmPassword = !showConfirmPassword;
                if (!showConfirmPassword) {
                    toggleConfirmPwdButton.setBackgroundResource(UjTools.GetResourceId("drawable", "butn_40"));
                    confirmPwdInput.setTypeface(Typeface.MONOSPACE);
                    confirmPwdInput.setHintTextColor(Color.LTGRAY);
                    confirmPwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    toggleConfirmPwdButton.setBackgroundResource(UjTools.GetResourceId("drawable", "butn_39"));
                    confirmPwdInput.setTypeface(Typeface.MONOSPACE);
                    confirmPwdInput.setHintTextColor(Color.LTGRAY);
                    confirmPwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
            }
        }
    };

    /**
     * Update arguments are ignored; the inputs change only through the player and onShown.
     */
    @Override
    protected void onUpdate(Object[] args) {
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void onHide() {
    }

}
