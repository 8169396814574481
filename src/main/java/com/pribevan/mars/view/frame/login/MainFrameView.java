/*
 * Builds the login screen: a quick-login button, an underlined switch-account link and a
 * RecyclerView list of login platforms, where each path ends in requestPlatformLogin with a
 * platform ID. The constructor wires these from the "view_login_main" layout, fills the list with
 * the IDs from 0 to 21 that MarsDefines enables, and shows the frame. requestPlatformLogin checks
 * LoginMgr for stored login info. With none, it calls doPlatformLogin at once; otherwise it asks
 * for confirmation and clears that info before logging in. doPlatformLogin sets the wait-progress
 * message and hands off to the matching LoginMgr login call.
 */
package com.pribevan.mars.view.frame.login;

import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.pribevan.mars.MarsDefine;
import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjAlertDialog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.common.utils.WaitProgress;
import com.pribevan.mars.view.ViewMgr;
import com.pribevan.mars.view.frame.base.LoginFrameViewBase;
import com.pribevan.mars.view.rview.UJAccountBindingItemAdapter;
import com.pribevan.mars.view.rview.base.UJRViewAdapterBase;
import com.pribevan.mars.view.rview.base.UJRViewHolder;
import com.pribevan.mars.view.rview.delegate.PlatformItemDelegate;
import com.pribevan.mars.view.rview.singledata.SinglePlatformItem;

import java.util.ArrayList;
import java.util.List;

public class MainFrameView extends LoginFrameViewBase {
    private Button _btnLoginQuick = null;
    private Button _btnSwitchAccount = null;
    RecyclerView _list_user_menu;
    private UJAccountBindingItemAdapter _myAccountBindingItemAdapter = null;

    /**
     * Click handler for the platform list: reads the SinglePlatformItem at the clicked position
     * and requests login with its platformID, which is the loop index it was built from in the
     * constructor.
     */
    private UJRViewAdapterBase.OnItemClickListener onClickRecyclerView = new UJRViewAdapterBase.OnItemClickListener() {
        @Override
        public void onItemClick(View view, UJRViewHolder holder, int position) {
            int platformID = ((SinglePlatformItem)_myAccountBindingItemAdapter.getItem(position)).platformID;
            requestPlatformLogin(platformID);
        }
    };

    public MainFrameView(Object[] args)  {
        super("view_login_main");

        // 快速登入按鈕 BEGIN
        _btnLoginQuick = (Button)GetComponent("btnQuickLogin");
        _btnLoginQuick.setOnClickListener(_listenBtnOneClick);
        _btnSwitchAccount = (Button)GetComponent("btnSwitchAccount");
        _btnSwitchAccount.setOnClickListener(_listenBtnSwitchAccount);
        // OR-ing UNDERLINE_TEXT_FLAG into the current flags underlines the text and keeps any
        // paint flags already set.
        _btnSwitchAccount.setPaintFlags(_btnSwitchAccount.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        SetRootTitleText(UjTools.GetStringResource("main_title"));

        // 快速登入按鈕 END,  其他按鈕
        // 平台表設定成隱藏的時候, 列表就不會出現該登入項目
        _list_user_menu = (RecyclerView) GetComponent("list_menu");
        List<SinglePlatformItem> mDatas_user_menu = new ArrayList<>();

        // Each index from 0 through 21 is a candidate platform ID, and only indexes that
        // IsEnabeldPlatformList accepts get an item, so the list stays in ascending ID order and
        // leaves out the rest.
        for (int i = 0; i < 22; ++i) {
            if(MarsDefines.IsEnabeldPlatformList((i)) ) {
                SinglePlatformItem item = new SinglePlatformItem(i);
                mDatas_user_menu.add(item);
            }
        }

        _myAccountBindingItemAdapter = new UJAccountBindingItemAdapter(MarsMain.Instance().GetContext(), mDatas_user_menu);
        _myAccountBindingItemAdapter.addItemViewDelegate(new PlatformItemDelegate());
        // When getOrientation returns 2, items are sized at 22% of width; any other value sizes
        // them at 60% of height.
        if(UjTools.getOrientation() == 2) {
            _myAccountBindingItemAdapter.setItemWidthPercent(0.22f);
        }
        else {
            _myAccountBindingItemAdapter.setItemHeightPercent(0.6f);
        }
        _myAccountBindingItemAdapter.setOnItemClickListener(onClickRecyclerView);

        //設置RecyclerView
        _list_user_menu.setAdapter(_myAccountBindingItemAdapter);

        //顯示登入頁面
        DoVisible();

    }


    View.OnClickListener _listenBtnOneClick = new View.OnClickListener() {
        public void onClick(View v) {
            // The quick-login button takes the same path as a list click, with the fixed platform
            // ID 9, so it also shows the confirmation dialog when login info is stored.
            requestPlatformLogin(9);
        }
    };

    View.OnClickListener _listenBtnSwitchAccount = new View.OnClickListener() {
        public void onClick(View v) {
            ViewMgr.Instance().SwitchFrame(114);
        }
    };

    /**
     * platformType is final because the anonymous dialog callback captures it and uses it later,
     * on confirm.
     */
    private void requestPlatformLogin(final int platformType) {
        if(!LoginMgr.Instance().HasInfoForLogin()) {
            doPlatformLogin(platformType);
            return;
        }

        // On confirm, stored login info is cleared and the back button is hidden before the new
        // login starts; cancel leaves everything as it was.
        UjAlertDialog.Event confirm = new UjAlertDialog.Event(){

            public void OnConfirm() {
                LoginMgr.Instance().ClearMarsInfoForLogin();
                SetRootBtnBackVisibility(View.INVISIBLE);
                doPlatformLogin(platformType);
            }

            public void OnCancel() {

            }
        };

        // The dialog text depends on whether the account is bound to any platform; the confirm
        // action is the same either way.
        if(!LoginMgr.Instance().IsBindAnyPlatform()) {
            UjAlertDialog.Instance().Create(UjTools.GetStringResource("switch_account_warning_content"), confirm);
        }
        else {
            UjAlertDialog.Instance().Create(UjTools.GetStringResource("ClearLoginInfoMessage"), confirm);
        }
    }

    private void doPlatformLogin(int platformType) {
        // IDs 1, 3 and 9 set the wait-progress message and then start a LoginMgr login; IDs other
        // than 1, 3 and 9 run no action.
        switch (platformType) {
            // ID 1 logs in through Facebook, and a MarsDefine flag picks which of LoginMgr's two
            // Facebook login calls runs.
            case 1: {
                WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("GetingUserData"));

                // 執行FB登入
                if(MarsDefine.USE_PRIBEVAN_FACEBOOK) LoginMgr.Instance().LoginByPribevanFacebook();
                else LoginMgr.Instance().LoginByFacebook();

                break;
            }
            case 3: {
                WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("GetingUserData"));

                // 執行Google play登入
                LoginMgr.Instance().LoginByGooglePlay();

                break;
            }
            case 6: {

                break;
            }
            case 9: {
                WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("GetingUserData"));

                LoginMgr.Instance().LoginByOneClickV2(109);

                break;
            }
        }
    }

    public void DoAfterVisible() {

    }

    @Override
    public void DoDestroy() {
    }
    public boolean IsProtected() { return false; }
    protected void DoUpdate(Object[] args){}
    @Override
    public void DoHide() {
    }
}
