/*
 * Runs the phone verification screen, where the user picks an area code, enters a number, requests
 * an SMS code and then submits it, while TelephoneVerifyPlatform holds the state (remaining
 * attempts, lock, pending code and expiry time). The button handlers call StartTelephoneBind and
 * DoTelephoneBind and turn their immediate result codes into toasts. Later results arrive as
 * messages through DoUpdate, which toasts failures, returns to the previous frame on bind success,
 * or calls UpdateUI. UpdateUI redraws the attempts text and button states from the platform and
 * runs a CountDownTimer while a code is pending. Text watchers enable each button only while its
 * field has text and attempts remain.
 */
package com.pribevan.mars.view.frame.login;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UJSpannableBuilder;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.platform.TelephoneVerifyPlatform;
import com.pribevan.mars.view.ViewMgr;
import com.pribevan.mars.view.frame.base.LoginFrameViewBase;

import java.util.Locale;

public class MobilePhoneVertifyFrameView extends LoginFrameViewBase {

    /**
     * MAX_COUNTDOWN_TIME only seeds _verifyCodeExpiryTime; UpdateUI replaces it with the
     * platform's expiry time before any countdown starts.
     */
    private final int MAX_COUNTDOWN_TIME = 600;
    private long _verifyCodeExpiryTime = MAX_COUNTDOWN_TIME;
    private SpannableStringBuilder _countdownSpanBulder = new SpannableStringBuilder();
    private Button _btnPhoneVerfiySend;
    private Button _btnGetVertifyCode;
    private EditText _ipPhoneNumber;
    private EditText _ipVerifyCode;
    private TextView _textMsgTime;
    private Spinner _spinnerAreaCode;
    private CountDownTimer _countDowntimer = null;
    private String _curAreaCodeString = "";

    public MobilePhoneVertifyFrameView(Object[] args)  {
        super("view_mobile_phone_vertify");
        SetRootTitleText(UjTools.GetStringResource("title_phone_vertify"));

        _btnPhoneVerfiySend = (Button) GetComponent("btnPhoneVerfiySend");
        _btnPhoneVerfiySend.setOnClickListener(_listenBtnSend);
        // Both buttons start disabled, and only the text watchers below enable them.
        _btnPhoneVerfiySend.setEnabled(false);

        _btnGetVertifyCode = (Button) GetComponent("btnGetVertifyCode");
        _btnGetVertifyCode.setOnClickListener(_listenBtnGetVertifyCode);
        _btnGetVertifyCode.setEnabled(false);

        // 電話號碼輸入框
        _ipPhoneNumber = (EditText) GetComponent("ipPhoneNumber");
        _ipPhoneNumber.setHintTextColor(Color.LTGRAY);
        _ipPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enables get-code only while attempts remain and the number field is non-empty;
                // with no attempts left the watcher leaves the button alone, so UpdateUI's
                // disabling holds.
                if(TelephoneVerifyPlatform.Instance().GetBindCodeRemainingCount() > 0)
                    _btnGetVertifyCode.setEnabled(s.toString().length() > 0);
            }
        });

        _ipVerifyCode = (EditText) GetComponent("ipVerifyCode");
        _ipVerifyCode.setHintTextColor(Color.LTGRAY);
        _ipVerifyCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule for the submit button, driven by the verify-code field.
                if(TelephoneVerifyPlatform.Instance().GetBindCodeRemainingCount() > 0)
                    _btnPhoneVerfiySend.setEnabled(s.toString().length() > 0);
            }
        });

        _textMsgTime = (TextView) GetComponent("textMsgTime");
        // The first status line shows the request message in grey, followed by the
        // remaining-attempt count, built the same way UpdateUI rebuilds it.
        SpannableStringBuilder countdownSpanBulder = new SpannableStringBuilder();
        countdownSpanBulder.append(UJSpannableBuilder.appendText(UjTools.GetStringResource("verify_code_request_msg"),
                false, Color.parseColor("#bbbbbb")));
        countdownSpanBulder.append(UJSpannableBuilder.appendText(String.valueOf(TelephoneVerifyPlatform.Instance().GetBindCodeRemainingCount()),
                true, UjTools.GetColorResource("msdk_yo")));
        _textMsgTime.setText(countdownSpanBulder);

        // 地區選項下拉選單
        _spinnerAreaCode = (Spinner) GetComponent("spinner_Areacode");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(MarsMain.Instance().GetContext(),
                android.R.layout.simple_spinner_item, UjTools.GetStringArrayResource("area_code")) {
            // Drop-down rows are drawn black and centered; the selected view shown in the closed
            // spinner is colored black separately, in _spinnerSelectListener.
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                tv.setTextColor(Color.BLACK);
                tv.setGravity(Gravity.CENTER);
                return view;
            }

            @Override
            public boolean isEnabled(int position) {
                return true;
            }
        };
        _spinnerAreaCode.setAdapter(adapter);
        _spinnerAreaCode.setOnItemSelectedListener(_spinnerSelectListener);

        DoVisible();

    }

    public void DoAfterVisible() {
        // Clearing both fields fires the text watchers, which disable both buttons while attempts
        // remain because the fields are now empty.
        _ipVerifyCode.setText("");
        _ipPhoneNumber.setText("");
    }

    public void DoDestroy() {
        // Cancelling the timer stops its onTick and onFinish from updating this frame's views
        // after it is destroyed.
        if(_countDowntimer != null) _countDowntimer.cancel();
    }

    View.OnClickListener _listenBtnSend = new View.OnClickListener() {
        public void onClick(View v) {
            EditText ipVerifyCode = _ipVerifyCode;
            String verifyCode = ipVerifyCode.getText().toString();

            // 空字串 -> 不交給Mars網頁檢查
            //      表示使用者按下驗證按鈕，但尚未透過對方手機，取得簡訊驗證碼
            if(verifyCode.equals("")) return;

            // This handler toasts only for result 3, the expired-code message; any other result
            // shows nothing here.
            int result = TelephoneVerifyPlatform.Instance().DoTelephoneBind(verifyCode);
            switch(result) {
                case 3: {
                    UjTools.SafeToast(UjTools.GetStringResource("phone_verify_code_time_expired"));
                    break;
                }
            }
        }
    };


    View.OnClickListener _listenBtnGetVertifyCode = new View.OnClickListener() {
        public void onClick(View v) {

            // The regex keeps only the digits, commas and plus signs of the selected spinner
            // entry, so an entry like "Taiwan (+886)" yields "+886", which is put straight in
            // front of the typed number.
            String areaCode = _curAreaCodeString.replaceAll("[^0-9,+]","");
            String phoneNumber = _ipPhoneNumber.getText().toString();

            // While a code is already pending, the request is refused with a toast and
            // StartTelephoneBind is not called again.
            if(TelephoneVerifyPlatform.Instance().IsWaitToVerify()) {
                UjTools.SafeToast(UjTools.GetStringResource("phone_verify_code_is_running"));
            }
            else {
                UjLog.LogDebug("StartTelephoneBind : " + areaCode + phoneNumber);
                int result = TelephoneVerifyPlatform.Instance().StartTelephoneBind(areaCode + phoneNumber);
                // Result codes 3, 2, 4, 6 and 5 each map to one toast, and any code not listed
                // shows nothing.
                switch (result) {
                    case 3:
                        UjTools.SafeToast(UjTools.GetStringResource("phone_verify_code_time_expired"));
                        break;
                    case 2:
                        UjTools.SafeToast(UjTools.GetStringResource("phone_verify_format_prompt"));
                        break;
                    case 4:
                        UjTools.SafeToast(UjTools.GetStringResource("phone_verify_number_repeat_prompt"));
                        break;
                    case 6:
                        UjTools.SafeToast(UjTools.GetStringResource("phone_verify_code_is_running"));
                        break;
                    case 5:
                        UjTools.SafeToast(UjTools.GetStringResource("phone_verify_locked"));
                        break;
                }
            }
        }
    };

    AdapterView.OnItemSelectedListener _spinnerSelectListener
            = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            ((TextView)view).setTextColor(Color.BLACK);
            // The whole selected entry is stored, not just its digits; the get-code handler strips
            // it when the request is sent.
            String selected = (String) parent.getItemAtPosition(position);
            _curAreaCodeString = selected;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    protected void DoUpdate(Object[] args) {

        UjLog.LogDebug("MobilePhoneVertifyFrameView - DoUpdate");

        // Null args are ignored; otherwise index 0 must hold the message name and index 1 the
        // result code as a numeric String, or Integer.valueOf throws NumberFormatException.
        if(args == null) return;
        String msg = (String)args[0];
        int resultCode = Integer.valueOf((String)args[1]);

        UjLog.LogDebug("MobilePhoneVertifyFrameView - DoUpdate :  msg : " + msg + ", args size: " + args.length);

        // A send-status message always refreshes the UI; the other three messages check resultCode
        // and then refresh, navigate or toast.
        if(msg.equals(TelephoneVerifyPlatform.TELEPHONE_VERIFY_PLATFORM_SEND_STATUS_MSG)) {
            UpdateUI();
        }
        else if(msg.equals(TelephoneVerifyPlatform.TELEPHONE_VERIFY_PLATFORM_BIND_RESULT_MSG)) {
            if(resultCode == TelephoneVerifyPlatform.STATUS_SUCCESS) {
                UjTools.SafeToast(UjTools.GetStringResource("phone_verify_success"));

                // If Success to verify, back to previous frame
                ViewMgr.Instance().BackToPreviousFrame();
            }
            else {
                UjTools.SafeToast(UjTools.GetStringResource("phone_verify_check_failed_prompt"));
            }
        }
        else if(msg.equals(TelephoneVerifyPlatform.TELEPHONE_VERIFY_PLATFORM_REQUEST_PASS_RESULT_MSG)) {
            if(resultCode == TelephoneVerifyPlatform.STATUS_SUCCESS) {
                UpdateUI();
            }
            else {
                UjTools.SafeToast(UjTools.GetStringResource("phone_verify_check_failed_prompt"));
            }
        }
        else if(msg.equals(TelephoneVerifyPlatform.TELEPHONE_VERIFY_PLATFORM_SEND_VERIFY_CODE_RESULT_MSG)) {
            // Result codes other than the three tested here are ignored for this message.
            if(resultCode == TelephoneVerifyPlatform.STATUS_REQUEST_VERIFY_CODE_SUCCESS) {
                UpdateUI();
            }
            else if(resultCode == TelephoneVerifyPlatform.STATUS_REQUEST_VERIFY_CODE_FAIL) {
                UjTools.SafeToast(UjTools.GetStringResource("phone_verify_send_message_failed_prompt"));
            }
            else if(resultCode == TelephoneVerifyPlatform.STATUS_TELEPHONE_NUMBER_REPEAT) {
                UjTools.SafeToast(UjTools.GetStringResource("phone_verify_number_repeat_prompt"));
            }
        }
    }

    /**
     * Rebuilds the status text and the button states from TelephoneVerifyPlatform, so it can be
     * called after any platform message and again when the countdown ends.
     */
    private void UpdateUI() {
        // 已鎖定
        if(TelephoneVerifyPlatform.Instance().GetBindCodeRemainingCount() <= 0) {

            // With no attempts left, both buttons are disabled and the method returns early,
            // skipping the countdown.
            _textMsgTime.setText(
                    UJSpannableBuilder.appendText(UjTools.GetStringResource("phone_verify_day_locked"),
                            false, Color.parseColor("#bbbbbb")) );
            _btnGetVertifyCode.setEnabled(false);
            _btnPhoneVerfiySend.setEnabled(false);
            return;
        }
        // 更新驗證次數
        else {
            // A lock while attempts remain shows the lock message and leaves the buttons
            // unchanged; otherwise the count text is rebuilt and get-code is disabled until the
            // user edits the number again and the watcher enables it.
            if(TelephoneVerifyPlatform.Instance().IsLocked()) {
                _textMsgTime.setText(
                        UJSpannableBuilder.appendText(UjTools.GetStringResource("phone_verify_locked"),
                                false, UjTools.GetColorResource("msdk_yo")) );
            }
            else {
                SpannableStringBuilder countdownSpanBulder = new SpannableStringBuilder();
                countdownSpanBulder.append(UJSpannableBuilder.appendText(UjTools.GetStringResource("verify_code_request_msg"),
                        false, Color.parseColor("#bbbbbb")));
                countdownSpanBulder.append(UJSpannableBuilder.appendText(String.valueOf(TelephoneVerifyPlatform.Instance().GetBindCodeRemainingCount()),
                        true, UjTools.GetColorResource("msdk_yo")));
                _textMsgTime.setText(countdownSpanBulder);

                _btnGetVertifyCode.setEnabled(false);
            }
        }

        if(TelephoneVerifyPlatform.Instance().IsWaitToVerify()) {
            // The expiry time is in seconds, shown with an "s" suffix; a value of 0 or less starts
            // no timer and leaves the label as it was.
            _verifyCodeExpiryTime = TelephoneVerifyPlatform.Instance().GetVerifyCodeExpiryTime();
            if(_verifyCodeExpiryTime > 0) {
                _btnGetVertifyCode.setText(
                        String.format(Locale.getDefault(), "%ds", _verifyCodeExpiryTime));
                _btnGetVertifyCode.setEnabled(false);
                // Any earlier timer is cancelled first, so only one countdown drives the label.
                if(_countDowntimer != null) _countDowntimer.cancel();
                // The duration is the expiry in seconds times 1000, plus 500 ms; for example 60 s
                // gives a 60500 ms timer that ticks every 1000 ms.
                _countDowntimer = new CountDownTimer(_verifyCodeExpiryTime * 1000 + 500, 1000) {
                    public void onTick(long millisUntilFinished) {
                        // Each tick reads the expiry from the platform again instead of counting
                        // down locally, so the label follows the platform's value.
                        _btnGetVertifyCode.setText(String.format(Locale.getDefault(), "%ds",
                                TelephoneVerifyPlatform.Instance().GetVerifyCodeExpiryTime()));
                    }
                    public void onFinish() {
                        // When the timer ends, UpdateUI runs again, and once the platform no
                        // longer reports a pending code, the else branch restores the button's
                        // normal label.
                        UpdateUI();
                    }
                };
                _countDowntimer.start();
            }
        }
        else {
            _btnGetVertifyCode.setText(UjTools.GetStringResource("phone_vertify_code"));
        }
    }
}
