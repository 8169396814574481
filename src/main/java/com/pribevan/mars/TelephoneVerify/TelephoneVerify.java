/*
 * Tracks the account's phone-binding and phone-verification state in one lazily created instance
 * and turns calls into network requests. Status JSON arrives through UpdateStatusData, which turns
 * relative seconds into absolute deadlines and then reports the full state. Result handlers show a
 * toast, notify the optional static Callback and forward a platform message through
 * sendPlatformMessage. Request methods check local state first and return a nonzero code without
 * sending when a check fails. TelephoneNumberFixedFormat normalizes numbers and
 * PhoneNumberFormatIsError validates them, using either hot-fix JSON rules or the PhoneNumberRules
 * defaults.
 */
package com.pribevan.mars.TelephoneVerify;

import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.SharedPrefs;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.plugin.OperationBase;
import com.pribevan.mars.net.NetworkDefine;
import com.pribevan.mars.net.NetworkManager;
import com.pribevan.mars.net.marsagent.MarsNetworkAgent;
import com.pribevan.mars.platform.TelephoneVerifyPlatform;
import com.pribevan.mars.view.FrameManager;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class TelephoneVerify {


    private static TelephoneVerify instance;

    private boolean bindStatus = false; // 是否已经绑定电话
    private int bindFailCount = 0; // 绑定验证失败次数
    private int bindFailHistory = 0; // 绑定验证历史记录失败次数
    /**
     * SetBindFailTime stores an absolute epoch second here, while GetBindFailTime returns the
     * seconds left.
     */
    private long bindFailTime = 0; // 下次可以重新绑定电话时间
    /**
     * Absolute epoch second, as with bindFailTime; the getter returns the seconds remaining.
     */
    private long verifyCodeExpiryTime = 0; // 验证码过期時間
    /**
     * RequestTelephoneVerifyStatus sets it and SendTelephoneVerifyStatus clears it.
     */
    private boolean waitingStatus = false; // 是否等待绑定状态回覆狀態
    /**
     * Becomes true only when a send-code result reports success; GetVerifyCodeExpiryTime clears it
     * once the code lapses.
     */
    private boolean waitToVerify = false; //發送驗證碼成功狀態, 等待驗證電話驗證碼
    /**
     * Absolute epoch second; GetPassTime and CheckPass compare it with the current second.
     */
    private long passTime = 0; // 通过验证后下一个验证时间
    private boolean dailyLock = false; //当天锁定状态
    private boolean accountVerifyLock = false; //永久锁定状态
    private int tmpLanguageCode = 0;

    /**
     * Keys are prefixes to match and values are their replacements; it is consulted only while
     * hotFixModeStatus is true.
     */
    private JSONObject tmpFixFormatList;  //電話自動修改更改的格式
    /**
     * When it is non-null, it replaces PhoneNumberRules.phoneLengthPrefixes entirely, even outside
     * hot-fix mode. Keys are lengths as strings, and each value is an object whose values are the
     * allowed prefixes.
     */
    private JSONObject tmpCheckPhoneNumberRule; //電話格式檢查
    private String boundPhoneNumber; // 已绑定手机号码

    private boolean hotFixModeStatus; //是否使用热修复模式

    private JSONObject tmpAreaCode; // 國碼列表


    public interface TelephoneVerifyCallback {

        void onStatusSent();
        void onPhoneNumberRepeat();
        void onAccountLocked();
        void onVerifyCodeSent();
        void onBindSucceeded();
        void onBindFailed();
        void onVerifyExpired();
        void onAreaCodeReceived();
    }

    /**
     * Static listener used by the singleton; every call site checks it for null before calling.
     */
    public static TelephoneVerifyCallback Callback;

    public static TelephoneVerify Instance() {
        if (null == instance)
            instance = new TelephoneVerify();
        return instance;
    }

    public boolean GetBindStatus(){
        return this.bindStatus;
    }

    public void SetBindStatus(boolean status){
        // Unlike the other setters here, this one also writes the bind status to SharedPrefs.
        SharedPrefs.getInstance().setBoolean("TelephoneVerifyStoreBindStatus", status);
        this.bindStatus = status;
    }

    public int GetBindFailCount(){
        return this.bindFailCount;
    }

    public void SetBindFailCount(int count){
        this.bindFailCount = count;
    }

    public int GetBindFailHistory(){
        return this.bindFailHistory;
    }

    public void SetBindFailHistory(int count){
        this.bindFailHistory = count;
    }

    public long GetBindFailTime(){
        // Returns the seconds left, clamped at 0. For example, deadline 1300 at second 1100 gives
        // 200.
        long time = this.bindFailTime - this.GetSystemSecond();
        if (time <= 0){
            return 0;
        }
        return time;
    }

    public void SetBindFailTime(int second){
        // Takes a delay in seconds from now, so this setter and its getter use different units.
        this.bindFailTime = this.GetSystemSecond() + second;
    }

    public long GetVerifyCodeExpiryTime(){
        long time = this.verifyCodeExpiryTime - this.GetSystemSecond();
        // Besides returning 0, expiry has a side effect. The first call after a pending code
        // lapses clears waitToVerify and, when the account is not yet bound, adds one failure to
        // both counters. Later calls see the flag cleared and count nothing, so whichever caller
        // comes first, including the status report, records it.
        if (time <= 0){

            if (this.waitToVerify) {

                if (!this.bindStatus) {
                    this.bindFailCount++;
                    this.bindFailHistory++;
                }

                this.waitToVerify = false;
            }

            return 0;
        }

        return time;
    }

    public void SetVerifyCodeExpiryTime(int second){
        this.verifyCodeExpiryTime = GetSystemSecond() + second;
    }

    public boolean IsWaitingStatus(){
        return this.waitingStatus;
    }

    public boolean IsWaitToVerify() {return this.waitToVerify;}

    public long GetPassTime(){
        long time = this.passTime - this.GetSystemSecond();
        // At the exact deadline second this returns 0, while CheckPass still returns true because
        // it uses >=.
        if (time < 0){
            return 0;
        }
        return time;
    }

    public void SetPassTime(int second){
        this.passTime = GetSystemSecond() + second;
    }

    public boolean CheckPass(){
        return this.passTime >= GetSystemSecond();
    }

    public void SetBoundPhoneNumber(String phoneNumber){
        this.boundPhoneNumber = phoneNumber;
    }

    public String GetBoundPhoneNumber(){
        return this.boundPhoneNumber;
    }

    public boolean GetDailyLockStatus(){
        return this.dailyLock;
    }

    public boolean GetLockStatus(){
        // Reflects the two flags from the status JSON. IsLocked is separate and is derived from
        // the local failure history.
        return (this.GetDailyLockStatus() || this.GetAccountVerifyLockStatus());
    }

    public void SetDailyLockStatus(int status){
        // Only 1 locks; any other value, such as 0, 2 or -1, unlocks.
        this.dailyLock = status == 1;
    }

    public boolean GetAccountVerifyLockStatus(){
        return this.accountVerifyLock;
    }

    public void SetAccountVerifyLockStatus(int status){
        this.accountVerifyLock = status == 1;
    }

    public int GetBindCodeRemainingCount(){
        // For example, 2 failures leave 3 tries, and 7 failures clamp to 0 instead of -2.
        return Math.max(TelephoneVerifyLimit.maxBindFailCount - this.bindFailCount, 0);
    }


    public boolean IsLocked(){
        // With the current limit, this is true from 20 recorded failures upward.
        return (this.bindFailHistory >= TelephoneVerifyLimit.maxBindFailHistory);
    }

    public int GetTmpLanguageCode() { return tmpLanguageCode; }

    public void SetTmpLanguageCode(int languageCode){
        this.tmpLanguageCode = languageCode;
    }

    public void SetTmpFixFormatList(JSONObject jsonObject) {
        this.tmpFixFormatList = jsonObject;
    }

    public void SetTmpCheckPhoneNumberRule(JSONObject jsonObject) {
        this.tmpCheckPhoneNumberRule = jsonObject;
    }

    //是否使用热修复模式
    public boolean GetHotFixModeStatus() { return hotFixModeStatus; }

    public void SetHotFixModeStatus(boolean status){
        this.hotFixModeStatus = status;
    }

    public JSONObject GetTmpAreaCode() {
        return this.tmpAreaCode;
    }

    public void SetTmpAreaCode(JSONObject areaCode) {
        this.tmpAreaCode = areaCode;
    }


    /**
     * The checks run in a fixed order and the first one that fails decides the result: 4 already
     * bound, 5 locked (the permanent-lock message is chosen over the daily one), 2 empty or badly
     * formatted number, 6 a previous code still running. Otherwise the normalized number is sent
     * and 0 is returned. Every nonzero result also shows a toast.
     */
    public int StartTelephoneBind(String phoneNumber){

        String messageKey = "";
        int returnCode = 0;

        if (this.GetBindStatus()){
            messageKey = "phone_account_is_bound";
            returnCode = 4;
        } else if (this.GetLockStatus()) {
            messageKey = this.GetAccountVerifyLockStatus() ? "phone_verify_locked" : "phone_verify_day_locked";
            returnCode = 5;
        }
        else if(phoneNumber.isEmpty()){
            messageKey = "phone_number_hint";
            returnCode = 2;
        }
        else{

            String newPhoneNumber = this.TelephoneNumberFixedFormat(phoneNumber);

            if (this.PhoneNumberFormatIsError(newPhoneNumber)) {
                messageKey = "phone_verify_format_prompt";
                returnCode = 2;
            }else if (this.GetVerifyCodeExpiryTime() > 0){
                messageKey = "phone_verify_code_is_running";
                returnCode = 6;
            }else{
                NetworkManager.getInstance().sendRequest(NetworkDefine.AgentType.MarsAgent, MarsNetworkAgent.PROTOCOL_REQUEST_START_TELEPHONE_BIND, new String[]{newPhoneNumber});
            }
        }

        if (!messageKey.isEmpty()){
            UjTools.SafeToast(UjTools.GetStringResource(messageKey));
        }


        return returnCode;
    }


    /**
     * Returns 3 with a toast once the code deadline has passed; otherwise it sends the code and
     * returns 0. The expiry check may also count a lapsed wait as a failure.
     */
    public int DoTelephoneBind(String verifycode){

        String messageKey = "";
        int returnCode = 0;

        if (this.GetVerifyCodeExpiryTime() <= 0){
            messageKey = "email_verify_code_time_expired";
            returnCode = 3;
        }
        else{
            NetworkManager.getInstance().sendRequest(NetworkDefine.AgentType.MarsAgent, MarsNetworkAgent.PROTOCOL_REQUEST_DO_TELEPHONE_BIND, new String[]{verifycode});
        }

        if (!messageKey.isEmpty()){
            UjTools.SafeToast(UjTools.GetStringResource(messageKey));
        }

        return returnCode;
    }

    /**
     * Return codes are 7 not bound, 8 an earlier pass still valid, 6 a code still running, and 0
     * request sent. No toast is shown here.
     */
    public int RequestTelephoneVerifyPass(){

        int returnCode = 0;

        if (!this.GetBindStatus()){
            returnCode = 7;
        }else if(this.GetPassTime() > 0){
            returnCode = 8;
        }else if(this.GetVerifyCodeExpiryTime() > 0){
            returnCode = 6;
        }
        else{
            NetworkManager.getInstance().sendRequest(NetworkDefine.AgentType.MarsAgent, MarsNetworkAgent.PROTOCOL_REQUEST_TELEPHONE_VERIFY_PASS, new String[0]);
        }

        return returnCode;
    }

    /**
     * Same check order as RequestTelephoneVerifyPass, but it needs a live code and returns 3 once
     * the code has expired.
     */
    public int DoTelephoneVerifyPass(String verifycode){

        int returnCode = 0;

        if (!this.GetBindStatus()){
            returnCode = 7;
        }else if(this.GetPassTime() > 0){
            returnCode = 8;
        }else if(this.GetVerifyCodeExpiryTime() <= 0){
            returnCode = 3;
        }else{
            NetworkManager.getInstance().sendRequest(NetworkDefine.AgentType.MarsAgent, MarsNetworkAgent.PROTOCOL_REQUEST_DO_TELEPHONE_VERIFY_PASS, new String[]{verifycode});
        }

        return returnCode;
    }

    public void RequestTelephoneVerifyStatus(){

        // Set before sending, so IsWaitingStatus reports a pending reply until
        // SendTelephoneVerifyStatus clears it.
        this.waitingStatus = true;
        NetworkManager.getInstance().sendRequest(NetworkDefine.AgentType.MarsAgent, MarsNetworkAgent.PROTOCOL_REQUEST_TELEPHONE_VERIFY_STATUS, new String[0]);

    }





    // Mars 送出电话绑定当前状态

    public void SendTelephoneVerifyStatus(){

        waitingStatus = false;
        String bindState = this.bindStatus ? "1" : "0";
        String dailyLockState = this.GetDailyLockStatus() ? "1" : "0";
        String accountLockState = this.GetAccountVerifyLockStatus() ? "1" : "0";
        String bindFailTime = String.valueOf(this.GetBindFailTime());
        String bindFailHistory = String.valueOf(this.GetBindFailHistory());
        // This call may add to both fail counters (see GetVerifyCodeExpiryTime). bindFailHistory
        // was read above and bindFailCount is read below, so moving these lines changes the values
        // reported.
        String verifyCodeExpiryTime = String.valueOf(this.GetVerifyCodeExpiryTime());
        String passTime = String.valueOf(this.GetPassTime());
        String bindFailCount = String.valueOf(this.bindFailCount);

        if (Callback != null) {
            Callback.onStatusSent();
        }

        // The receiver reads the fields by position, in an order that differs from the local
        // declarations. The time fields are seconds remaining, not deadlines.
        sendPlatformMessage(TelephoneVerifyPlatform.TELEPHONE_VERIFY_PLATFORM_SEND_STATUS_MSG, new String[]{ bindState, bindFailTime, verifyCodeExpiryTime, passTime, bindFailCount, bindFailHistory, dailyLockState, accountLockState } );
    }






    // Mars 送出绑定结果

    public void SendBindResult(boolean isSuccess){

        // The platform receives STATUS_SUCCESS or STATUS_FAIL as a decimal string rather than the
        // boolean.
        int messageId = isSuccess ? TelephoneVerifyPlatform.STATUS_SUCCESS : TelephoneVerifyPlatform.STATUS_FAIL;

        if (Callback != null) {
            if (isSuccess) {
                Callback.onBindSucceeded();
            }
            else {
                Callback.onBindFailed();
            }
        }

        UjTools.SafeToast(UjTools.GetStringResource(isSuccess ? "phone_verify_success" : "phone_verify_check_failed_prompt"));

        sendPlatformMessage(TelephoneVerifyPlatform.TELEPHONE_VERIFY_PLATFORM_BIND_RESULT_MSG, new String[]{ messageId + "" } );
    }






    // Mars 送出请求通过验证结果

    public void SendRequestPassResult(boolean isSuccess){

        int messageId = isSuccess ? TelephoneVerifyPlatform.STATUS_SUCCESS : TelephoneVerifyPlatform.STATUS_FAIL;

        sendPlatformMessage(TelephoneVerifyPlatform.TELEPHONE_VERIFY_PLATFORM_REQUEST_PASS_RESULT_MSG, new String[]{ messageId + "" } );
    }






    // Mars 送出发送验证码结果

    public void SendSendVerifyCodeResult(int resultCode){

        String messageKey = "";
        // Any code other than success clears the pending-verify flag, so after a failed or
        // repeated-number result the expiry no longer counts as a bind failure.
        waitToVerify = resultCode == TelephoneVerifyPlatform.STATUS_REQUEST_VERIFY_CODE_SUCCESS;

        if (resultCode == TelephoneVerifyPlatform.STATUS_REQUEST_VERIFY_CODE_SUCCESS){

            if (Callback != null) {
                Callback.onVerifyCodeSent();
            }

            messageKey = "phone_verify_code_is_running";
        }
        else if(resultCode == TelephoneVerifyPlatform.STATUS_REQUEST_VERIFY_CODE_FAIL){

            if (this.GetLockStatus()){
                // GetLockStatus is true here, so one of the two flags is set and the key is never
                // empty; the permanent lock takes precedence.
                messageKey = this.GetAccountVerifyLockStatus() ? "email_verify_locked" : (this.GetDailyLockStatus() ? "email_verify_day_locked" : "");

                // 若目前顯示的畫面為 127，將其關閉
                if (FrameManager.getInstance().isShowing() && FrameManager.getInstance().getCurrentFrameId() == 127) {
                    FrameManager.getInstance().closeCurrentFrame();
                }

                // 鎖定 Callback
                if (Callback != null) {
                    Callback.onAccountLocked();
                }

            }
            else {
                messageKey = "phone_verify_send_message_failed_prompt";
            }


        }
        else if(resultCode == TelephoneVerifyPlatform.STATUS_TELEPHONE_NUMBER_REPEAT){

            if (Callback != null) {
                Callback.onPhoneNumberRepeat();
            }

            messageKey = "phone_verify_number_repeat_prompt";
        }

        UjTools.SafeToast(UjTools.GetStringResource(messageKey));

        sendPlatformMessage(TelephoneVerifyPlatform.TELEPHONE_VERIFY_PLATFORM_SEND_VERIFY_CODE_RESULT_MSG, new String[]{ resultCode + "" } );
    }  





    /**
     * Only a key at position 0 counts. In hot-fix mode with a fix list set, the first matching
     * JSON key wins and returns. Otherwise one default replacement is applied, in HashMap iteration order. For
     * example, "+8860912345678" becomes "+886912345678".
     */
    public String TelephoneNumberFixedFormat(String phoneNumber) {

        Iterator<String> iterator;

        if (this.hotFixModeStatus && null != this.tmpFixFormatList) {
            iterator = this.tmpFixFormatList.keys();
        }
        else {
            // 使用預設的前綴替換表
            iterator = PhoneNumberRules.phonePrefixReplacements.keySet().iterator();
        }

        while (iterator.hasNext()) {

            String key = iterator.next();
            // A result of 0 means the number starts with this key.
            int startIndex = phoneNumber.indexOf(key);

            if (0 == startIndex) {

                // 临时修改开关 打开则会使用已经储存的格式进行修改
                if (this.hotFixModeStatus && null != this.tmpFixFormatList) {
                    try {
                        // If reading the replacement throws JSONException, the error is logged and
                        // the loop moves on to the next key instead of returning.
                        return this.tmpFixFormatList.getString(key) + phoneNumber.substring(key.length());
                    } catch (JSONException e) {
                        UjLog.LogErr(this.getClass().getSimpleName(), e);
                    }
                }
                else {
                    // 替换前缀
                    phoneNumber = PhoneNumberRules.phonePrefixReplacements.get(key) + phoneNumber.substring(key.length());
                    // Stopping after one rewrite keeps the new prefix from being matched again.
                    // For example, "0101234" becomes "+82101234" and is not rewritten further.
                    break;
                }
            }
        }

        // Returned unchanged when no key is a prefix of the number.
        return phoneNumber;
    }

    /**
     * Returns false, meaning the number is valid, only when an allowed prefix for the number's
     * exact length starts it. For example, "+886912345678" has 13 characters and starts with
     * "+8869", so it passes. An unknown length, no matching prefix or a JSON error all return
     * true.
     */
    public boolean PhoneNumberFormatIsError(@NotNull String phoneNumber){

        UjLog.LogErr("傳進來修改過後的手機 : " + phoneNumber);

        int length = phoneNumber.length();

        if (this.tmpCheckPhoneNumberRule != null) {// 如果 hot fix JSON 有資料
            try {
                // Only the values of the nested object serve as prefixes; its keys are ignored.
                if (!this.tmpCheckPhoneNumberRule.isNull(String.valueOf(length))) {
                    JSONObject ruleObject = this.tmpCheckPhoneNumberRule.getJSONObject(String.valueOf(length));
                    Iterator<String> iterator = ruleObject.keys();

                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        String prefix = ruleObject.getString(key);
                        int startIndex = phoneNumber.indexOf(prefix);

                        if (0 == startIndex) {
                            return false;
                        }
                    }
                }
            } catch (JSONException e) {
                UjLog.LogErr(this.getClass().getSimpleName(), e);
            }
        }
        else {
            List<String> prefixes = PhoneNumberRules.phoneLengthPrefixes.get(length);

            // A length missing from the table gives null and falls through to the error result.
            if (prefixes != null && prefixes.size() > 0) {
                for (int i = 0; i < prefixes.size(); i++) {
                    String prefix = prefixes.get(i);
                    int startIndex = phoneNumber.indexOf(prefix);

                    if (0 == startIndex) {
                        return false;
                    }
                }
            }
        }

        return true;
    }



    public long GetSystemSecond(){

        // Integer division truncates to whole epoch seconds; every deadline in this class uses
        // this clock.
        return System.currentTimeMillis() / 1000;

    }



    public String ConvertRemainTimeToString(long remainTime){

        // Minutes are not capped at 59. For example, 125 gives "02:05" and 3725 gives "62:05".
        int min = (int) (remainTime / 60);
        int sec = (int) (remainTime % 60);

        return String.format(Locale.getDefault(), "%02d:%02d", min, sec);
    }






    /**
     * Every field is read before any setter runs, so a missing key throws JSONException before
     * state changes. The phone number is read only when bind is 1. The time values are seconds
     * from now, which the setters turn into deadlines, and then the whole state is reported
     * through SendTelephoneVerifyStatus.
     */
    public void UpdateStatusData(@NotNull JSONObject json){

        try {

            int aBind = Integer.parseInt(json.getString("bind"));
            int aBindFailCount = Integer.parseInt(json.getString("bindFailCount"));
            int abindFailTime = Integer.parseInt(json.getString("bindFailTime"));
            int aBindFailHistory = Integer.parseInt(json.getString("bindFailHistory"));
            int aVerifyCodeExpiryTime = Integer.parseInt(json.getString("verifyCodeExpiryTime"));
            int aPassTime = Integer.parseInt(json.getString("passTime"));
            int aDailyLock = Integer.parseInt(json.getString("dailyLock"));
            int aAccountVerifyLock = Integer.parseInt(json.getString("lockForever"));

            if (1 == aBind){
                this.SetBoundPhoneNumber(json.getString("boundPhoneNumber"));
                this.SetBindStatus(true);
            }else{
                this.SetBindStatus(false);
            }
            this.SetBindFailCount(aBindFailCount);
            this.SetBindFailTime(abindFailTime);
            this.SetVerifyCodeExpiryTime(aVerifyCodeExpiryTime);
            this.SetPassTime(aPassTime);
            this.SetBindFailHistory(aBindFailHistory);
            this.SetDailyLockStatus(aDailyLock);
            this.SetAccountVerifyLockStatus(aAccountVerifyLock);

            this.SendTelephoneVerifyStatus();

        } catch (JSONException e) {
            UjLog.LogErr(this.getClass().getSimpleName(), e);
        }

    }


    /**
     * Forwards to MarsMain under the telephone-verify agent id; all four Send methods above report
     * through here.
     */
    protected void sendPlatformMessage(final String message, String[] args) {

        MarsMain.Instance().SendMessage(OperationBase.PLATFORM_TELEPHONE_VERIFY_AGENT, message, args);

    }
}
