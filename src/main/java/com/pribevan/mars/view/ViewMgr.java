/*
 * Serves as the app's single view manager. It maps the IDs from ViewDefine to concrete frame,
 * surface and drawing-board objects, and it handles three queued view messages. The Create methods
 * override ViewMgrBase and return a new view for a known ID, or null otherwise. Other code posts
 * messages through SendMessageToViewMgr, and the constructor wires each message constant to the
 * processor that runs it, such as marking every frame for update.
 */
package com.pribevan.mars.view;

import com.pribevan.mars.MarsDefine;
import com.pribevan.mars.core.view.DrawingBordBase;
import com.pribevan.mars.core.view.FrameViewBase;
import com.pribevan.mars.core.view.MsgBody;
import com.pribevan.mars.core.view.SurfaceViewBase;
import com.pribevan.mars.core.view.ViewMgrBase;
import com.pribevan.mars.view.bord.Test1DrawingBoard;
import com.pribevan.mars.view.bord.Test2DrawingBoard;
import com.pribevan.mars.view.frame.UJWebBillingFrameView;
import com.pribevan.mars.view.frame.login.AccountBindingFrameView;
import com.pribevan.mars.view.frame.login.AccountInfoFrameView;
import com.pribevan.mars.view.frame.login.AccountManagementFrameView;
import com.pribevan.mars.view.frame.login.InputFrameView;
import com.pribevan.mars.view.frame.login.MainFrameView;
import com.pribevan.mars.view.frame.login.MobilePhoneVertifyFrameView;
import com.pribevan.mars.view.frame.login.ModifyQuickAccountFrameView;
import com.pribevan.mars.view.frame.login.OpenURLFrameView;
import com.pribevan.mars.view.frame.login.ReadmeFrameView;
import com.pribevan.mars.view.frame.login.UserCenterFrameView;
import com.pribevan.mars.view.surface.TopSurfaceView;

public class ViewMgr extends ViewMgrBase {
    //Message
    public static final int MESSAGE_DELETE_ALL_FRAME = 0;
    public static final int MESSAGE_UPDATE_ALL_FRAME = 1;
    public static final int MESSAGE_UPDATE_FRAME = 2;

    //Singleton
    private static ViewMgr _instance = null;


    /**
     * Builds the shared instance lazily on the first call, and later calls return that same
     * object. RequestUnBindPlatformHandler uses it to request a frame refresh.
     */
    public static ViewMgr Instance() {
        if (_instance == null) {
            _instance = new ViewMgr();
        }

        return _instance;
    }

    //Constructor
    public ViewMgr() {
        // Each message constant is the index of its processor in _msgProcessers, so a new message
        // needs both a constant and a processor stored at that index. The anonymous processor
        // fields are initialized before this constructor body runs, so they are never null when
        // stored.
        _msgProcessers[MESSAGE_DELETE_ALL_FRAME] = _msgProcesser_DeleteAllFrame;
        _msgProcessers[MESSAGE_UPDATE_ALL_FRAME] = _msgProcesser_UpdateAllFrame;
        _msgProcessers[MESSAGE_UPDATE_FRAME] = _msgProcesser_UpdateFrame;
    }

    //Methods
    @Override
    public FrameViewBase CreateFrame(int frameID) {
        // Delegates with a null userDefine, so the frame constructors receive null.
        return CreateFrame(frameID, null);
    }

    @Override
    public FrameViewBase CreateFrame(int frameID, Object[] userDefine) {

        FrameViewBase frameViewBase = null;
        // Eleven frame IDs have a case. For example, FRAME_ID_LOGIN_SUCCESS (110) builds an
        // AccountInfoFrameView, while FRAME_ID_LOGIN (2) matches no case and null is returned.
        switch (frameID) {
            case ViewDefine.FRAME_ID_LOGIN_SUCCESS:
                frameViewBase = new AccountInfoFrameView(userDefine);
                break;
            case ViewDefine.FRAME_ID_USER_CENTER:
                frameViewBase = new UserCenterFrameView(userDefine);
                break;
            case ViewDefine.FRAME_ID_MODIFY_QUICKACCOUNT_PASSWORD:
                frameViewBase = new ModifyQuickAccountFrameView(userDefine);
                break;
            case ViewDefine.FRAME_ID_OPEN_URL:
                frameViewBase = new OpenURLFrameView(userDefine);
                break;
            case ViewDefine.FRAME_ID_UJ_WEB_BILLING:
                frameViewBase = new UJWebBillingFrameView(userDefine);
                break;
            case ViewDefine.FRAME_ID_LOGIN_MAIN:
                frameViewBase = new MainFrameView(userDefine);
                break;
            case ViewDefine.FRAME_ID_LOGIN_INPUT:
                frameViewBase = new InputFrameView(userDefine);
                break;
            case ViewDefine.FRAME_ID_README:
                frameViewBase = new ReadmeFrameView(userDefine);
                break;
            case ViewDefine.FRAME_ID_ACCOUNT_MANGEMENT:
                frameViewBase = new AccountManagementFrameView(userDefine);
                break;
            case ViewDefine.FRAME_ID_ACCOUNT_BINDING:
                frameViewBase = new AccountBindingFrameView(userDefine);
                break;
            case ViewDefine.FRAME_ID_MOBILE_PHONE_VERTIFY:
                frameViewBase = new MobilePhoneVertifyFrameView(userDefine);
                break;
        }

        return frameViewBase;
    }

    @Override
    public SurfaceViewBase CreateSurface(int surfaceID) {
        SurfaceViewBase surfaceViewBase = null;
        // Only SURFACE_ID_TOP yields a surface, and any other ID returns null.
        switch (surfaceID) {
            case ViewDefine.SURFACE_ID_TOP:
                surfaceViewBase = new TopSurfaceView();
                break;
        }

        return surfaceViewBase;
    }

    @Override
    public DrawingBordBase CreateDrawingBord(int bordID) {

        DrawingBordBase bordBase = null;
        switch (bordID) {
            case ViewDefine.BORD_ID_TEST_1:
                bordBase = new Test1DrawingBoard();
                break;
            case ViewDefine.BORD_ID_TEST_2:
                bordBase = new Test2DrawingBoard();
                break;
        }
        return bordBase;
    }

    //Msg
    public void SendMessageToViewMgr(int frameID, int msg, String[] data) {
        MsgBody msgData = new MsgBody(data);
        // Wraps data in a MsgBody and queues it on the base class's handler with msg as the
        // message code. The matching processor therefore runs when the handler takes the message,
        // not inside this call.
        GetHandler().obtainMessage(msg, msgData).sendToTarget();
    }

    public void SendMessageToViewMgr(int msg, String[] data) {
        MsgBody msgData = new MsgBody(data);
        GetHandler().obtainMessage(msg, msgData).sendToTarget();
    }

    //Message Processer
    MessageProcesser _msgProcesser_DeleteAllFrame = new MessageProcesser() {
        @Override
        public void DoProcess(MsgBody userData){
            // userData is not read, and MarkAllFramesDestry does all the work.
            MarkAllFramesDestry();
        }
    };

    MessageProcesser _msgProcesser_UpdateAllFrame = new MessageProcesser() {
        @Override
        public void DoProcess(MsgBody userData){
            MarkAllFramesUpdate();
        }
    };

    /**
     * MESSAGE_UPDATE_FRAME is registered, but its processor has an empty body, so sending it has
     * no effect here.
     */
    MessageProcesser _msgProcesser_UpdateFrame = new MessageProcesser() {
        @Override
        public void DoProcess(MsgBody userData){
        }
    };

    public boolean CanOpenUI()
    {
        // Returns true only when MarsDefine.CLIENT_SETTING_STATUS equals exactly 2, and false for
        // any other value.
        return MarsDefine.CLIENT_SETTING_STATUS == 2;
    }
}
