/*
 * Runs the phone-binding screen: the player picks an area code, requests a verification code for
 * area code plus number, then submits the code, with both requests going to the
 * TelephoneVerifyPlatform singleton. Results come back through the single static
 * TelephoneVerify.Callback. The constructor points it at this frame's callback object, and
 * onRelease clears it if it still points there. Status, code-sent and expiry events go to
 * updateVerifyState, which moves itself to the UI thread and then sets the buttons, the
 * remaining-count text and a countdown from the platform's current state. The area-code spinner is
 * filled at construction and rebuilt when the platform reports the list has arrived.
 */
package com.pribevan.mars.view.frame.account;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pribevan.mars.TelephoneVerify.TelephoneVerify;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.StyledText;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.common.utils.WaitProgress;
import com.pribevan.mars.platform.TelephoneVerifyPlatform;
import com.pribevan.mars.view.FrameManager;
import com.pribevan.mars.view.frame.base.BaseFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class PhoneVerifyFrame extends BaseFrame {

    private final Button sendButton;
    private final Button getCodeButton;
    private final EditText phoneNumberInput;
    private final EditText verifyCodeInput;
    private final TextView msgTimeText;
    private final Spinner areaCodeSpinner;
    private String[] areaCodes;
    /**
     * Before a new countdown is created the old one is cancelled, so two timers never rewrite the
     * button label at once.
     */
    private CountDownTimer verifyTimer = null;
    /**
     * Kept so onRelease can tell whether the static callback still belongs to this frame; a newer
     * frame's callback is left in place.
     */
    private TelephoneVerify.TelephoneVerifyCallback verifyCallback = null;
    /**
     * Raw text of the chosen spinner entry. It stays empty until the spinner reports a selection,
     * and in that case the get-code button sends the number with no area code.
     */
    private String selectedArea = "";

    public PhoneVerifyFrame(Object[] args) {
        super("view_mobile_phone_vertify", args);

        this.setTitle(UjTools.GetStringResource("title_phone_vertify"));

        this.sendButton = (Button) this.findView("btnPhoneVerfiySend");
        // Stays disabled until updateVerifyState sees the platform waiting for a code.
        this.sendButton.setEnabled(false);
        sendButton.setOnClickListener(wrapClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The typed code is sent as it is; no length or digit check runs here.
                TelephoneVerifyPlatform.Instance().DoTelephoneBind(verifyCodeInput.getText().toString());
            }
        }));

        this.getCodeButton = (Button) this.findView("btnGetVertifyCode");
        this.getCodeButton.setEnabled(true);
        getCodeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // get code
                String areaCode = selectedArea.replaceAll("[^0-9,+]","");
                String phoneNumber = phoneNumberInput.getText().toString();
                UjLog.LogDebug("StartTelephoneBind : " + areaCode + phoneNumber);
                TelephoneVerifyPlatform.Instance().StartTelephoneBind(areaCode + phoneNumber);
            }
        });

        this.phoneNumberInput = (EditText) this.findView("ipPhoneNumber");
        this.phoneNumberInput.setHintTextColor(Color.LTGRAY);
        // getHint() is dereferenced, so the layout must give ipPhoneNumber a hint, or this throws
        // NullPointerException.
        this.phoneNumberInput.setHint(UjTools.GetSmallerString(this.phoneNumberInput.getHint().toString(), 2));

        this.verifyCodeInput = (EditText) this.findView("ipVerifyCode");
        this.verifyCodeInput.setHintTextColor(Color.LTGRAY);
        this.verifyCodeInput.setHint(UjTools.GetSmallerString(this.verifyCodeInput.getHint().toString(), 2));

        this.msgTimeText = (TextView) this.findView("textMsgTime");
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // Grey request message followed by the platform's remaining request count in the msdk_yo
        // colour; updateVerifyState rebuilds the same text later.
        ssb.append(StyledText.build(UjTools.GetStringResource("verify_code_request_msg"), false, Color.parseColor("#bbbbbb")));
        ssb.append(StyledText.build(String.valueOf(TelephoneVerifyPlatform.Instance().GetBindCodeRemainingCount()), true, UjTools.GetColorResource("msdk_yo")));
        this.msgTimeText.setText(ssb);

        this.areaCodeSpinner = (Spinner) this.findView("spinner_Areacode");
        // setupAreaSpinner reads the list again and overwrites this value.
        this.areaCodes = UjTools.GetAreaCodeList();
        this.setupAreaSpinner();

        // Registered before onShow, so platform events already reach this frame's callback while
        // it is first shown.
        registerCallback();
        onShow();
    }

    @Override
    public void onShown() {
        // Both inputs start empty on each showing. The buttons and countdown come from platform
        // state, which may still be waiting for a code from an earlier visit.
        verifyCodeInput.setText("");
        phoneNumberInput.setText("");
        updateVerifyState();
    }

    @Override
    public void onRelease() {
        // Stopping the countdown keeps its onFinish from calling updateVerifyState on this frame
        // after release.
        if (verifyTimer != null)
            verifyTimer.cancel();
        // Later verify events must not reach this released frame's views.
        if (TelephoneVerify.Callback == verifyCallback)
            TelephoneVerify.Callback = null;
    }

    /**
     * Re-reads the list on every call, so it can run again from onAreaCodeReceived. A null list
     * gives an empty adapter. The spinner is enabled only with more than one entry, since a single
     * code leaves nothing to choose.
     */
    private void setupAreaSpinner() {
        this.areaCodes = UjTools.GetAreaCodeList();
        if (this.areaCodes != null) {
            List<String> codesList = new ArrayList<>(Arrays.asList(this.areaCodes));
            this.areaCodes = new String[codesList.size()];
            for (int i = 0; i < codesList.size(); i++) {
                this.areaCodes[i] = codesList.get(i);
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(MarsMain.Instance().GetContext(),
                android.R.layout.simple_spinner_item, this.areaCodes != null ? this.areaCodes : new String[]{}) {

            // Every row reports itself enabled, so any entry can be chosen from the dropdown.
            @Override
            public boolean isEnabled(int position) {
                return true;
            }

            @Override
            public View getDropDownView(int position, View view, @NotNull ViewGroup viewGroup) {
                // The row is cast to TextView, which holds for
                // android.R.layout.simple_spinner_item; each row gets black, centred text.
                View v = super.getDropDownView(position, view, viewGroup);
                TextView textView = (TextView) v;
                textView.setTextColor(Color.BLACK);
                textView.setGravity(Gravity.CENTER);
                return v;
            }
        };
        this.areaCodeSpinner.setAdapter(adapter);
        // Spinner also reports its initial selection to this listener, so selectedArea is filled
        // without the player touching it.
        areaCodeSpinner.setOnItemSelectedListener(areaSelectedListener);
        this.areaCodeSpinner.setGravity(Gravity.CENTER);
        this.areaCodeSpinner.setEnabled(this.areaCodes != null && this.areaCodes.length > 1);
    }

    private final AdapterView.OnItemSelectedListener areaSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            TextView textView = (TextView) view;
            textView.setTextColor(Color.BLACK);
            selectedArea = (String) parent.getItemAtPosition(position);
            // With a single code the full entry is shown. Otherwise only the text before the first
            // "(" is displayed, so "Area (+12)" shows "Area ", while selectedArea keeps the full
            // entry for the regex in the get-code listener.
            if (areaCodes.length == 1) textView.setText(UjTools.GetSmallerString(selectedArea, 1));
            else {
                String regionArea = selectedArea.split("\\(")[0];
                textView.setText(UjTools.GetSmallerString(regionArea, 1));
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private void updateVerifyState() {
        // Replies arrive on the network thread; the views and the countdown belong to the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MarsMain.Instance().GetActivity().runOnUiThread(new Runnable() {
                public void run() {
                    updateVerifyState();
                }
            });
            return;
        }
        // When the platform reports a lock, the countdown stops, and the frame navigates back only
        // if a previous frame exists and the current frame id is 123. The method does not return
        // here, so the views below are still updated.
        if (TelephoneVerifyPlatform.Instance().GetLockStatus()) {
            if (verifyTimer != null)
                verifyTimer.cancel();

            if (FrameManager.getInstance().hasPreviousFrame()
                    && FrameManager.getInstance().getCurrentFrameId() == 123) {
                FrameManager.getInstance().returnToPreviousFrame();
            }
        }

        // msg time remaining
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(StyledText.build(UjTools.GetStringResource("verify_code_request_msg"), false, Color.parseColor("#bbbbbb")));
        ssb.append(StyledText.build(String.valueOf(TelephoneVerifyPlatform.Instance().GetBindCodeRemainingCount()), true, UjTools.GetColorResource("msdk_yo")));
        msgTimeText.setText(ssb);

        // vert code time
        long expire = TelephoneVerifyPlatform.Instance().GetVerifyCodeExpiryTime();

        // While a code is awaited, requesting another is blocked and submitting is allowed. If
        // expire is 0 or less, the buttons still switch, but no countdown starts and the label
        // keeps its previous text.
        if (TelephoneVerifyPlatform.Instance().IsWaitToVerify()) {
            getCodeButton.setEnabled(false);
            sendButton.setEnabled(true);

            if (expire > 0) {
                getCodeButton.setText(String.format(Locale.getDefault(),"%ds", expire));
                getCodeButton.setEnabled(false);

                if (verifyTimer != null)
                    verifyTimer.cancel();

                // Example: expire 60 gives a 60,500 ms timer ticking every 1000 ms. Each tick
                // re-reads the expiry from the platform rather than using millisUntilFinished.
                // onFinish runs updateVerifyState again, which restarts the countdown if the
                // platform still reports waiting with time left, or else resets the buttons.
                verifyTimer = new CountDownTimer(expire * 1000 + 500, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        getCodeButton.setText(String.format(Locale.getDefault(),"%ds", TelephoneVerifyPlatform.Instance().GetVerifyCodeExpiryTime()));
                    }

                    @Override
                    public void onFinish() {
                        getCodeButton.setText(String.format(Locale.getDefault(),"%ds", TelephoneVerifyPlatform.Instance().GetVerifyCodeExpiryTime()));
                        updateVerifyState();
                    }
                };
                verifyTimer.start();
            }
        } else {
            // Not waiting: submit is disabled, and the get-code button is re-enabled with its
            // default label, replacing any leftover seconds text.
            sendButton.setEnabled(false);
            getCodeButton.setEnabled(true);
            getCodeButton.setText(UjTools.GetStringResource("phone_vertify_code"));
        }
    }

    private void registerCallback() {
        // The chained assignment sets both the global callback and the field that onRelease
        // compares against; registering replaces whatever callback another frame had set.
        TelephoneVerify.Callback = verifyCallback = new TelephoneVerify.TelephoneVerifyCallback() {
            @Override
            public void onStatusSent() {
                updateVerifyState();
            }

            @Override
            public void onAccountLocked() {
                // Under a lock the frame leaves by the same id-123 rule as updateVerifyState, and
                // GetForeverLock picks a permanent-lock or a daily-lock message. Without a lock, a
                // general send-failure message is shown.
                if (TelephoneVerifyPlatform.Instance().GetLockStatus()) {
                    if (FrameManager.getInstance().hasPreviousFrame()
                            && FrameManager.getInstance().getCurrentFrameId() == 123) {
                        FrameManager.getInstance().returnToPreviousFrame();
                    }
                    UjTools.SafeToast(UjTools.GetStringResource(TelephoneVerifyPlatform.Instance().GetForeverLock() ? "phone_verify_locked" : "phone_verify_day_locked"));
                } else
                    UjTools.SafeToast(UjTools.GetStringResource("phone_verify_send_message_failed_prompt"));
            }

            @Override
            public void onVerifyCodeSent() {
                updateVerifyState();
            }

            @Override
            public void onBindSucceeded() {
                // On success the frame steps back if it can; otherwise it sends frame message 0
                // with no payload.
                if (FrameManager.getInstance().hasPreviousFrame()) {
                    FrameManager.getInstance().returnToPreviousFrame();
                } else {
                    FrameManager.getInstance().sendFrameMessage(0, null);
                }
            }

            @Override
            public void onVerifyExpired() {
                updateVerifyState();
            }

            @Override
            public void onAreaCodeReceived() {
                // The list is rebuilt between setting the progress message and a dismissal delayed
                // by 2000 ms.
                WaitProgress.Instance().SetProgressMessage("LoadingFinish");
                setupAreaSpinner();
                WaitProgress.Instance().DelayDismissProgress(2000);
            }

            // Bind failures and repeated numbers get no reaction from this frame.
            @Override
            public void onBindFailed() {
            }

            @Override
            public void onPhoneNumberRepeat() {
            }
        };
    }

}
