/*
 * Routes messages from the core layer to platform code. SendMessage picks a target from the
 * classType string, matched against agent constants inherited from OperationBase, and calls that
 * target singleton's DoMessageProcess with the message text and parameters.
 * SendMessageWithPlatformId skips the string lookup and passes a numeric platform id to
 * PlatformMgr's broadcast. A Handler subclass keeps only a weak reference back to its operation.
 */
package com.pribevan.mars.AndroidJava;

import android.os.Handler;
import android.os.Message;

import com.pribevan.mars.MarsSettings;
import com.pribevan.mars.core.common.PermissionManager;
import com.pribevan.mars.core.plugin.OperationBase;
import com.pribevan.mars.platform.ApplePlatform;
import com.pribevan.mars.platform.ExtendedPlatform;
import com.pribevan.mars.platform.FacebookPlatform;
import com.pribevan.mars.platform.GooglePlatform;
import com.pribevan.mars.platform.InstagramPlatform;
import com.pribevan.mars.platform.MailVerifyPlatform;
import com.pribevan.mars.platform.MarsPlatform;
import com.pribevan.mars.platform.MobileMailPlatform;
import com.pribevan.mars.platform.PlatformMgr;
import com.pribevan.mars.platform.TelephoneLoginPlatform;
import com.pribevan.mars.platform.TelephoneVerifyPlatform;
import com.pribevan.mars.platform.TwitterPlatform;
import com.pribevan.mars.platform.PribevanPlatform;

import java.lang.ref.WeakReference;

/**
 * Routes messages to platform singletons by a numeric string code. The codes are not contiguous
 * (there is no 5 or 10), and unknown codes are silently ignored.
 */
public class MessageOperation extends OperationBase
{
    /**
     * Being a static nested class, this handler holds no implicit reference to the enclosing
     * MessageOperation, and the weak reference lets the operation be garbage-collected even while
     * messages wait in the handler's queue.
     */
    private static class WeakHandler extends Handler
    {
        private final WeakReference<MessageOperation> operationRef;

        public WeakHandler(MessageOperation operation)
        {
            operationRef = new WeakReference<MessageOperation>(operation);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // get() returns null once the operation has been collected, so any code using it here
            // must check for null first.
            MessageOperation operation = operationRef.get();
        }
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that constructs this
     * MessageOperation, so that thread must have a Looper.
     */
    private final WeakHandler handler = new WeakHandler(this);

    @Override
    public void SendMessage(String classType, String strmessage, String[] param)
    {
        // Every routed message is dropped while messagesEnabled is false. SendMessageWithPlatformId
        // has no such check.
        if (!MarsSettings.messagesEnabled)
            return;

        // A switch on a String compares with equals(), so a null classType throws
        // NullPointerException. Each case calls the target's Instance() at dispatch time, not at
        // construction.
        switch (classType)
        {
            case PERMISSIONMANARGER_AGENT:
                PermissionManager.Instance().DoMessageProcess(strmessage, param);
                break;
            case PLATFORM_MARS_AGENT:
                MarsPlatform.Instance().DoMessageProcess(strmessage, param);
                break;
            case PLATFORM_GOOGLE_AGENT:
                GooglePlatform.Instance().DoMessageProcess(strmessage, param);
                break;
            case PLATFORM_PRIBEVAN_AGENT:
                PribevanPlatform.Instance().DoMessageProcess(strmessage, param);
                break;
            case PLATFORM_FACEBOOK_AGENT:
                FacebookPlatform.Instance().DoMessageProcess(strmessage, param);
                break;
            case PLATFORM_TELEPHONE_VERIFY_AGENT:
                TelephoneVerifyPlatform.Instance().DoMessageProcess(strmessage, param);
                break;
            case PLATFORM_MAIL_VERIFY_AGENT:
                MailVerifyPlatform.Instance().DoMessageProcess(strmessage, param);
                break;
            case PLATFORM_MOBILEMAIL_AGENT:
                MobileMailPlatform.Instance().DoMessageProcess(strmessage, param);
                break;
            case PLATFORM_TELEPHONE_LOGIN_AGENT:
                TelephoneLoginPlatform.Instance().DoMessageProcess(strmessage, param);
                break;
            case PLATFORM_EXTENDED_AGENT:
                ExtendedPlatform.Instance().DoMessageProcess(strmessage, param);
                break;
            case PLATFORM_APPLE_AGENT:
                ApplePlatform.Instance().DoMessageProcess(strmessage,param);
                break;
            case PLATFORM_TWITTER_AGENT:
                TwitterPlatform.Instance().DoMessageProcess(strmessage,param);
                break;
            case PLATFORM_INSTAGRAM_AGENT:
                InstagramPlatform.Instance().DoMessageProcess(strmessage,param);
                break;
        }
    }

    @Override
    public void SendMessageWithPlatformId(int platformId, String strmessage, String[] param)
    {
        // Routing here depends only on platformId, which PlatformMgr resolves. No classType is
        // involved, and the messagesEnabled gate is not applied.
        PlatformMgr.Instance().BroadcastMsg(platformId, strmessage, param);
    }
}
