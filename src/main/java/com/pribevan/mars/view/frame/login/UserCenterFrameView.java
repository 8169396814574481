/*
 * Builds the user-center screen: the app icon, the player ID with a copy button, a user picture
 * and name, a warning bar, and a menu list. The constructor fills the menu with item types that
 * MarsDefines enables and sets the row height by orientation. FrameUpdate runs after the frame
 * becomes visible and on each update, showing either guest details or the last login platform's
 * name and icon, then redraws the menu. Menu clicks are dispatched by each item's menuType, either
 * to other frames or to customer service, which may first need a login.
 */
package com.pribevan.mars.view.frame.login;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.platform.PribevanPlatform;
import com.pribevan.mars.view.ViewMgr;
import com.pribevan.mars.view.frame.base.LoginFrameViewBase;
import com.pribevan.mars.view.rview.UJUserCenterItemAdapter;
import com.pribevan.mars.view.rview.base.UJRViewAdapterBase;
import com.pribevan.mars.view.rview.base.UJRViewHolder;
import com.pribevan.mars.view.rview.base.UJRViewItemDivider;
import com.pribevan.mars.view.rview.singledata.SinglePlatformItem;
import com.pribevan.mars.view.rview.singledata.SingleUserCenterItem;

import java.util.ArrayList;
import java.util.List;

public class UserCenterFrameView extends LoginFrameViewBase {
    private ImageView _imgUser;
    private TextView _textUserName;
    private TextView _textWarningBar;
    private UJUserCenterItemAdapter _myUserCenterItemAdapter = null;

    public UserCenterFrameView(Object[] args) {
        super("view_user_center");

        SetRootTitleText(UjTools.GetStringResource("title_user_center"));

        _imgUser = (ImageView) GetComponent("imgUser");
        _textUserName = (TextView) GetComponent("textUserName");
        _textWarningBar = (TextView) GetComponent("textWarningBar");

        // Clears any background so only the drawable set by FrameUpdate shows.
        _imgUser.setBackgroundColor(Color.TRANSPARENT);

        // The icon comes from the package manager; if the package lookup fails, the stack trace is
        // printed and the view keeps its layout image.
        try {
            ImageView imgAppIcon = (ImageView) GetComponent("imgAppIcon");
            imgAppIcon.setImageDrawable(MarsMain.Instance().GetContext().getPackageManager().getApplicationIcon(MarsMain.Instance().GetContext().getPackageName()));
            UjLog.LogInfo(MarsMain.Instance().GetContext().getPackageName() + " icon: "
                    + MarsMain.Instance().GetContext().getPackageManager().getDefaultActivityIcon().getCurrent().toString());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        setTextViewWithString("textAccountValue", LoginMgr.Instance().GetPlayerID());

        setButtonOnClickListener("btnCopyAccount", _listenBtnCopyAccount);

        List<SingleUserCenterItem> userCenterData = new ArrayList<>();
        // Types 0 through 6 are checked in order, and only those IsEnabeldUserMenu accepts become
        // items. A list position can therefore differ from its menu type, so the click handler
        // reads menuType from the item.
        for(int i = 0; i < 7; i++) {
            if (!MarsDefines.IsEnabeldUserMenu(i)) {
                continue;
            }
            userCenterData.add(new SingleUserCenterItem(i));
        }

        _myUserCenterItemAdapter = new UJUserCenterItemAdapter(MarsMain.Instance().GetContext(), userCenterData);
        _myUserCenterItemAdapter.setOnItemClickListener(onClickRecyclerView);

        // 調整選單高度. 僅做Landscape的適配.
        if (UjTools.getOrientation() == Configuration.ORIENTATION_LANDSCAPE){
            _myUserCenterItemAdapter.setItemHeightPercent(0.3F);
        } else {
            _myUserCenterItemAdapter.setItemHeightPercent(0.2F);
        }
        RecyclerView recyclerView = (RecyclerView)GetComponent("list_menu");
        recyclerView.addItemDecoration(new UJRViewItemDivider(MarsMain.Instance().GetContext()));
        recyclerView.setAdapter(_myUserCenterItemAdapter);

        DoVisible();
    }

    private View.OnClickListener _listenBtnCopyAccount = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Copies the current player ID, read at click time, and passes the text_copy_account
            // string as the third argument.
            UjTools.CopyToClipboard("", LoginMgr.Instance().GetPlayerID(),
                    UjTools.GetStringResource("text_copy_account"));
        }
    };

    @Override
    public boolean IsProtected() {
        return false;
    }

    @Override
    public void DoAfterVisible() {
        FrameUpdate();
    }

    @Override
    protected void DoUpdate(Object[] args) {
        FrameUpdate();
    }

    private void FrameUpdate() {
        // With no bound platform, the user is shown as a guest with a default picture and the
        // warning bar. Otherwise the bar is set to GONE so it frees its space in the layout.
        if(!LoginMgr.Instance().IsBindAnyPlatform()) {
            _imgUser.setImageDrawable(UjTools.GetImageResource("butn_19"));
            _textUserName.setText(UjTools.GetStringResource("text_guest"));
            _textWarningBar.setVisibility(View.VISIBLE);
        }
        else{
            UjLog.LogDebug("lastLoginPlatformType : " + String.valueOf(LoginMgr.Instance().GetLastLoginPlatformType()));
            // The displayed name and small icon both come from the last login platform type.
            int lastPlatformID = LoginMgr.Instance().GetLastLoginPlatformType();
            _textUserName.setText(LoginMgr.Instance().getPlatformDisplayName(lastPlatformID));
            _imgUser.setImageDrawable(UjTools.GetImageResource(SinglePlatformItem.getPlatformSamllIconName(lastPlatformID)));
            _textWarningBar.setVisibility(View.GONE);
        }

        //更新menu
        if (_myUserCenterItemAdapter != null && _myUserCenterItemAdapter.getItemCount()> 0)
            _myUserCenterItemAdapter.notifyDataSetChanged();
    }

    /**
     * Types 0, 1 and 2 switch to frames 122, 121 and 109, and type 4 opens customer service. Items
     * of type 3, 5 or 6 match no case and do nothing.
     */
    private UJRViewAdapterBase.OnItemClickListener onClickRecyclerView = new UJRViewAdapterBase.OnItemClickListener() {
        @Override
        public void onItemClick(View view, UJRViewHolder viewHolder, int position) {
            SingleUserCenterItem menuItem = (SingleUserCenterItem) _myUserCenterItemAdapter.getItem(position);
            switch (menuItem.menuType) {
                case 0:
                    ViewMgr.Instance().SwitchFrame(122);
                    break;

                case 1:
                    ViewMgr.Instance().SwitchFrame(121);
                    break;

                case 2:
                    ViewMgr.Instance().SwitchFrame(109);
                    break;

                case 4:
                    // When not logged in, a hash-account login is started with
                    // ACTION_OPEN_CUSTOM_SERVICE queued to run after it. Otherwise the service
                    // opens at once with the displayed user name.
                    if (LoginMgr.Instance().GetLoginState().equals(LoginMgr.LoginState.NOT_LOGIN)){
                        LoginMgr.Instance().SetIsUJLoginUI(true);
                        LoginMgr.Instance().SetActionAfterLogin(LoginMgr.ActionAfterLogin.ACTION_OPEN_CUSTOM_SERVICE);
                        LoginMgr.Instance().LoginByHashAccountId();
                    }else {
                        PribevanPlatform.StartUJWeb((String) _textUserName.getText(), "", "5", "");
                    }
                    break;
            }
        }
    };
}
