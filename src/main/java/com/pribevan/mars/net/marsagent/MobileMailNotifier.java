/*
 * Picks the success or error mobile-mail message by comparing the code with
 * MobileMailResultCode.SUCCESS, then sends it with the api name and the code. For example, code
 * "0" sends the success message, while any other code, null included, sends the error one.
 */
package com.pribevan.mars.net.marsagent;

import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.plugin.OperationBase;
import com.pribevan.mars.platform.MobileMailPlatform;

/**
 * Sends a mobile-mail result to MobileMailPlatform (channel "9"): success or error, with the
 * api name (MobileMailPlatform.LOGIN, ...) and the reply code.
 */
public class MobileMailNotifier {
    public static void sendResult(String api, String code) {
        String msg = MobileMailResultCode.SUCCESS.equals(code)
                ? MobileMailPlatform.MOBILEMAIL_PLATFORM_MSG_SUCCESS
                : MobileMailPlatform.MOBILEMAIL_PLATFORM_MSG_ERROR;
        MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MOBILEMAIL_AGENT, msg, new String[]{ api, code });
    }
}
