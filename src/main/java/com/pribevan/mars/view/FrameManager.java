package com.pribevan.mars.view;

import com.pribevan.mars.core.view.FrameBase;
import com.pribevan.mars.core.view.FrameManagerBase;
import com.pribevan.mars.core.view.FrameManagerBase.FrameCallback;
import com.pribevan.mars.core.view.MessageData;
import com.pribevan.mars.view.frame.AppleSignInView;
import com.pribevan.mars.view.frame.EmbeddedWebFrame;
import com.pribevan.mars.view.frame.SimpleWebFrame;
import com.pribevan.mars.view.frame.account.AccountBindingFrame;
import com.pribevan.mars.view.frame.account.AccountInfoFrame;
import com.pribevan.mars.view.frame.account.AccountLoginFrame;
import com.pribevan.mars.view.frame.account.AccountManagementFrame;
import com.pribevan.mars.view.frame.account.ChangePasswordFrame;
import com.pribevan.mars.view.frame.account.EmailVerifyFrame;
import com.pribevan.mars.view.frame.account.FanPageFrame;
import com.pribevan.mars.view.frame.account.LoginMainFrame;
import com.pribevan.mars.view.frame.account.PhoneVerifyFrame;
import com.pribevan.mars.view.frame.account.ReadmeFrameView;
import com.pribevan.mars.view.frame.account.UserCenterFrameView;
import com.pribevan.mars.view.frame.account.WebViewFrame;

/**
 * Builds SDK frames from numeric ids and maps callback slots to frame actions. A shared instance
 * is reached through getInstance.
 */
public class FrameManager extends FrameManagerBase
{
    private static FrameManager instance = null;
    /**
     * Returns the shared instance, creating it lazily.
     */
    public static FrameManager getInstance()
    {
        if (instance == null)
            instance = new FrameManager();

        return instance;
    }

    /**
     * The constructor is public, so instances besides the shared one can exist, each with its own
     * callbacks.
     */
    public FrameManager()
    {
        // Field initializers run before the constructor body, so the listeners are already
        // non-null here. Slot 0 closes all frames, slot 1 refreshes them, and slot 2 does nothing.
        callbacks[0] = closeAllListener;
        callbacks[1] = refreshListener;
        callbacks[2] = noopListener;
    }

    // 各頁面實體定義
    @Override
    public FrameBase createFrame(int frameId, Object[] param)
    {
        // An id with no case returns null, so the caller gets no frame. The order of the cases has
        // no effect.
        FrameBase result = null;
        switch (frameId)
        {
            case 4:
                result = new EmbeddedWebFrame(param);
                break;
            case 110:
                result = new AccountInfoFrame(param);
                break;
            case 109:
                result = new LoginMainFrame(param);
                break;
            case 111:
                result = new UserCenterFrameView(param);
                break;
            case 115:
                result = new ReadmeFrameView(param);
                break;
            case 120:
                result = new WebViewFrame(param);
                break;
            case 114:
                result = new AccountLoginFrame(param);
                break;
            case 122:
                result =  new AccountBindingFrame(param);
                break;
            case 123:
                result = new PhoneVerifyFrame(param);
                break;
            case 127:
                result = new EmailVerifyFrame(param);
                break;
            case 121:
                result = new AccountManagementFrame(param);
                break;
            case 119:
                result =  new ChangePasswordFrame(param);
                break;
            case 124:
                result = new FanPageFrame(param);
                break;
            case 126:
                result = new SimpleWebFrame(param);
                break;
            case 125:
                result = new AppleSignInView(param);
                break;
        }
        return result;
    }

    FrameCallback closeAllListener = new FrameCallback(){
        @Override
        public void onMessage(MessageData message){
            closeAllFrames();
        }
    };

    FrameCallback refreshListener = new FrameCallback()
    {
        @Override
        public void onMessage(MessageData message){
            refreshFrames();
        }
    };

    FrameCallback noopListener = new FrameCallback()
    {
        @Override
        public void onMessage(MessageData message){

        }
    };

    /**
     * The message id (0 closes all frames, 1 refreshes them) becomes the message's what, the
     * MessageData its obj. sendToTarget queues it on the handler's thread; handling comes later.
     */
    public void sendFrameMessage(int messageId, String[] msgData)
    {
        MessageData message = new MessageData(msgData);
        getHandler().obtainMessage(messageId, message).sendToTarget();
    }

    /**
     * Leaves the current frame: back to the previous frame when there is one, otherwise closes
     * the frames (message 0).
     */
    public void closeCurrentFrame()
    {
        if (hasPreviousFrame())
            returnToPreviousFrame();
        else
            sendFrameMessage(0, null);
    }

    /**
     * The login main frame is in change-account mode when it was opened on top of another frame
     * (the "change account" entry of the user center and account management menus), not as the
     * first login screen.
     */
    public boolean isChangeAccountMode()
    {
        return hasPreviousFrame();
    }
}
