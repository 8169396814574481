/*
 * Shows the account profile: the same avatar, name, warning bar and copyable account ID as the
 * binding screen, above a menu of management entries. The constructor fills the menu from the
 * indices MarsDefines enables, marks entry 6 to show its linked status, sizes the rows by
 * orientation and shows the frame. DoAfterVisible and DoUpdate both call FrameUpdate to refresh
 * the header and redraw the menu. Tapping entry 5 or 6 switches to another frame when the player
 * is logged in. When not logged in, it stores the matching action in LoginMgr and starts a
 * hash-account login instead.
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

public class AccountManagementFrameView extends LoginFrameViewBase {
    /**
     * Assigned in the constructor; FrameUpdate checks for null before redrawing.
     */
    private UJUserCenterItemAdapter _myUserCenterItemAdapter = null;

    private ImageView _imgUser;
    private TextView  _textUserName;
    private TextView  _textWarningBar;

    /**
     * Copies the player ID read at click time, so the copy follows the current login rather than
     * the label set at construction.
     */
    View.OnClickListener _listenBtnCopyAccount = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UjTools.CopyToClipboard("", LoginMgr.Instance().GetPlayerID(), UjTools.GetStringResource("text_copy_account"));
        }
    };

    private UJRViewAdapterBase.OnItemClickListener onClickRecyclerView = new UJRViewAdapterBase.OnItemClickListener() {
        @Override
        public void onItemClick(View view, UJRViewHolder holder, int position) {
            // Taps at or past the row count are dropped before the item lookup.
            if(position >= _myUserCenterItemAdapter.getItemCount()) return;

            // The menu type is read from the row because only enabled entries become rows, so a
            // row's position need not equal its menu index.
            int menuType = ((SingleUserCenterItem) _myUserCenterItemAdapter.getItem(position)).menuType;

            // 5: modify quick account password, 6: verify mobile
            switch (menuType)
            {
                case 5:

                    // Only NOT_LOGIN triggers the deferred login path; every other login state
                    // goes straight to the frame switch.
                    if(LoginMgr.Instance().GetLoginState().equals(LoginMgr.LoginState.NOT_LOGIN)){

                        LoginMgr.Instance().SetIsUJLoginUI(true);
                        LoginMgr.Instance().SetActionAfterLogin(LoginMgr.ActionAfterLogin.ACTION_MODIFY_QUICKACCOUNT_PASSWORD);
                        LoginMgr.Instance().LoginByHashAccountId();
                    }
                    else{
                        ViewMgr.Instance().SwitchFrame(119);
                    }

                    break;
                case 6:


                    // Same rule as entry 5: NOT_LOGIN stores the verify action and logs in first,
                    // and any other state switches frames directly.
                    if(LoginMgr.Instance().GetLoginState().equals(LoginMgr.LoginState.NOT_LOGIN)){

                        LoginMgr.Instance().SetIsUJLoginUI(true);
                        LoginMgr.Instance().SetActionAfterLogin(LoginMgr.ActionAfterLogin.ACTION_VERTIFY_MOBILE);
                        LoginMgr.Instance().LoginByHashAccountId();
                    }
                    else{
                        ViewMgr.Instance().SwitchFrame(123);
                    }


                    break;
            }
        }
    };

    public AccountManagementFrameView(Object[] param){
        super("view_account_management");

        SetRootTitleText(UjTools.GetStringResource("title_acc_profile"));
        _imgUser = (ImageView)GetComponent("imgUser");
        _textUserName = (TextView)GetComponent("textUserName");
        _textWarningBar = (TextView)GetComponent("textWarningBar");
        _imgUser.setBackgroundColor(Color.TRANSPARENT);

        // App Icon
        try {
            ((ImageView)GetComponent("imgAppIcon")).setImageDrawable(MarsMain.Instance().GetContext().getPackageManager().getApplicationIcon(MarsMain.Instance().GetContext().getPackageName()));
            UjLog.LogInfo(MarsMain.Instance().GetContext().getPackageName() +" icon: " + MarsMain.Instance().GetContext().getPackageManager().getDefaultActivityIcon().getCurrent().toString());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        setTextViewWithString("textAccountValue", LoginMgr.Instance().GetPlayerID());
        setButtonOnClickListener("btnCopyAccount", _listenBtnCopyAccount);

        List<SingleUserCenterItem> itemDatas = new ArrayList<SingleUserCenterItem>();

        // Checks each menu index from 0 to 6 and keeps only the enabled ones, in ascending order.
        for(int i = 0; i< 7; i++)
        {
            if(MarsDefines.IsEnabeldManagementMenu(i)) {
                // The linked-status flag is set before the item is added, so the adapter sees it
                // on first bind.
                SingleUserCenterItem tempSingleUserCenterItem = new SingleUserCenterItem(i);

                // Mobile verification item shows its linked status
                if(i == 6)
                    tempSingleUserCenterItem.enableLinkedStatus = true;

                itemDatas.add(tempSingleUserCenterItem);
            }
        }

        RecyclerView mRecyclerView = (RecyclerView) GetComponent("list_menu");

        _myUserCenterItemAdapter = new UJUserCenterItemAdapter(MarsMain.Instance().GetContext(), itemDatas);
        _myUserCenterItemAdapter.setOnItemClickListener(onClickRecyclerView);

        // Row height fraction is 0.30 in landscape and 0.20 in portrait, chosen once at
        // construction.
        if(UjTools.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            _myUserCenterItemAdapter.setItemHeightPercent(0.30f);
        } else {
            _myUserCenterItemAdapter.setItemHeightPercent(0.20f);
        }

        mRecyclerView.addItemDecoration(new UJRViewItemDivider(MarsMain.Instance().GetContext()));

        mRecyclerView.setAdapter(_myUserCenterItemAdapter);

        DoVisible();
    }

    @Override
    public void DoAfterVisible(){
        FrameUpdate();
    }

    @Override
    protected void DoUpdate(Object[] params){
        FrameUpdate();
    }

    /**
     * A player with no bound platform is shown as a guest with the warning bar visible. Otherwise
     * the last login platform's display name and small icon are shown and the bar is set to GONE.
     * The menu is then redrawn if it has rows.
     */
    private void FrameUpdate(){
        UjLog.LogDebug(" DoUpdate");

        if(LoginMgr.Instance().IsBindAnyPlatform() == false)
        {
            _imgUser.setImageDrawable(UjTools.GetImageResource("butn_19"));
            _textUserName.setText(UjTools.GetStringResource("text_guest"));
            _textWarningBar.setVisibility(View.VISIBLE);
        }
        else {


            UjLog.LogDebug("lastLoginPlatformType : " + String.valueOf(LoginMgr.Instance().GetLastLoginPlatformType()));

            // The same getter is read again after the debug log, and this value drives the name
            // and icon.
            int lastPlatformType = LoginMgr.Instance().GetLastLoginPlatformType();

            _textUserName.setText(LoginMgr.Instance().getPlatformDisplayName(lastPlatformType));
            _imgUser.setImageDrawable(UjTools.GetImageResource(SinglePlatformItem.getPlatformSamllIconName(lastPlatformType)));
            _textWarningBar.setVisibility(View.GONE);
        }

        // has disable or enable platform
        if(_myUserCenterItemAdapter != null && _myUserCenterItemAdapter.getItemCount() > 0)
            _myUserCenterItemAdapter.notifyDataSetChanged();


    }
}
