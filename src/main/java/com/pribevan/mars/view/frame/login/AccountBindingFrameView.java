/*
 * Shows the player's account ID with a copy button, and a list of platform rows the player can
 * link or unlink. It also keeps the header (avatar, name, warning bar) in step with LoginMgr's
 * binding state. The constructor builds the rows from the platform indices MarsDefines enables,
 * wires the row click listener and shows the frame. DoAfterVisible and DoUpdate both run
 * FrameUpdate, which refreshes the header and redraws the rows. A row tap on a linked platform
 * asks for confirmation before unlinking; an unlinked platform starts linking at once. Both paths
 * act right away when logged in, or else store the action in LoginMgr and start a hash-account
 * login first.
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
import com.pribevan.mars.core.common.utils.UjAlertDialog;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.view.frame.base.LoginFrameViewBase;
import com.pribevan.mars.view.rview.UJAccountBindingItemAdapter;
import com.pribevan.mars.view.rview.base.UJRViewAdapterBase;
import com.pribevan.mars.view.rview.base.UJRViewHolder;
import com.pribevan.mars.view.rview.base.UJRViewItemDivider;
import com.pribevan.mars.view.rview.delegate.AccountBindingItemDelegate;
import com.pribevan.mars.view.rview.singledata.SinglePlatformItem;

import java.util.ArrayList;
import java.util.List;

public class AccountBindingFrameView extends LoginFrameViewBase {
    /**
     * Stays null until the constructor assigns it, which is why FrameUpdate checks for null before
     * redrawing the rows.
     */
    private UJAccountBindingItemAdapter _myAccountBindingItemAdapter = null;

    private ImageView _imgUser;
    private TextView  _textUserName;
    private TextView  _textWarningBar;

    /**
     * Reads the player ID when the button is clicked, not when the frame was built, so the copied
     * text follows the current login even though the on-screen account label is only set once in
     * the constructor.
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
            // Ignores taps at or past the row count; with three rows, position 3 returns before
            // any item lookup.
            if(position >= _myAccountBindingItemAdapter.getItemCount()) return;

            // Kept final so the dialog callback below can capture it. The cast holds because the
            // constructor fills the adapter only with SinglePlatformItem rows. The platform ID is
            // read from the row because rows hold only enabled platforms, so a row's position is
            // not its platform index.
            final int platformType = ((SinglePlatformItem) _myAccountBindingItemAdapter.getItem(position)).platformID;

            // A linked platform is unlinked only from the dialog's OnConfirm; cancelling does
            // nothing and the row keeps its state.
            if(LoginMgr.Instance().IsBindPlatform(platformType)) {

                UjAlertDialog.Event MarsAlertDilalogEvent = new UjAlertDialog.Event(){

                    @Override
                    public void OnConfirm() {
                        doUnBindPlatform(platformType);
                    }

                    @Override
                    public void OnCancel() {

                    }
                };
                UjAlertDialog.Instance().Create(UjTools.GetStringResource("user_center_already_linked_msg"), MarsAlertDilalogEvent);
            }
            else
            {
                doBindPlatform(platformType);
            }
        }
    };

    /**
     * Components are looked up by id name, so they can only be fetched after the base constructor
     * has been given the "view_account_binding" layout.
     */
    public AccountBindingFrameView(Object[] param){
        super("view_account_binding");

        SetRootTitleText(UjTools.GetStringResource("title_bind_account"));
        _imgUser = (ImageView)GetComponent("imgUser");
        _textUserName = (TextView)GetComponent("textUserName");
        _textWarningBar = (TextView)GetComponent("textWarningBar");
        _imgUser.setBackgroundColor(Color.TRANSPARENT);

        // App Icon
        try {
            ((ImageView)GetComponent("imgAppIcon")).setImageDrawable(MarsMain.Instance().GetContext().getPackageManager().getApplicationIcon(MarsMain.Instance().GetContext().getPackageName()));
            // Logs the package name with the default activity icon, not the application icon just
            // set above.
            UjLog.LogInfo(MarsMain.Instance().GetContext().getPackageName() +" icon: " + MarsMain.Instance().GetContext().getPackageManager().getDefaultActivityIcon().getCurrent().toString());
        } catch (PackageManager.NameNotFoundException e) {
            // If the package name cannot be resolved, the stack trace is printed, the icon view
            // keeps its layout image, and construction continues.
            e.printStackTrace();
        }

        setTextViewWithString("textAccountValue", LoginMgr.Instance().GetPlayerID());
        setButtonOnClickListener("btnCopyAccount", _listenBtnCopyAccount);

        List<SinglePlatformItem> itemDatas = new ArrayList<SinglePlatformItem>();

        // Add an item for every enabled platform
        for(int i = 0; i< 22; i++)
        {
            // Checks each index from 0 to 21; only indices MarsDefines reports as enabled become
            // rows, in ascending order.
            if(MarsDefines.IsEnabeldPlatformList(i))
                itemDatas.add(new SinglePlatformItem(i));
        }

        RecyclerView mRecyclerView = (RecyclerView) GetComponent("list_menu");

        // The delegate supplies the row view, and the click listener routes taps to
        // onClickRecyclerView.
        _myAccountBindingItemAdapter = new UJAccountBindingItemAdapter(MarsMain.Instance().GetContext(), itemDatas);
        _myAccountBindingItemAdapter.addItemViewDelegate(new AccountBindingItemDelegate());
        _myAccountBindingItemAdapter.setOnItemClickListener(onClickRecyclerView);
        _myAccountBindingItemAdapter.setRecyclerView(mRecyclerView);

        // Rows get a height fraction of 0.30 in landscape and 0.20 in portrait, read once at
        // construction, so a later rotation keeps the first value.
        if(UjTools.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            _myAccountBindingItemAdapter.setItemHeightPercent(0.30f);
        } else {
            _myAccountBindingItemAdapter.setItemHeightPercent(0.20f);
        }

        mRecyclerView.addItemDecoration(new UJRViewItemDivider(MarsMain.Instance().GetContext()));

        // The adapter is attached only after the divider and row height are set up.
        mRecyclerView.setAdapter(_myAccountBindingItemAdapter);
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
     * Picks the header from the binding state. A player with no platform bound is shown as a
     * guest, with the warning bar visible. Otherwise the header shows the last login platform's
     * display name and small icon, and the bar is removed from the layout with GONE.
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

            // The header follows the last platform used to log in, not every bound platform.
            int lastPlatformType = LoginMgr.Instance().GetLastLoginPlatformType();

            _textUserName.setText(LoginMgr.Instance().getPlatformDisplayName(lastPlatformType));
            _imgUser.setImageDrawable(UjTools.GetImageResource(SinglePlatformItem.getPlatformSamllIconName(lastPlatformType)));
            _textWarningBar.setVisibility(View.GONE);
        }

        // has disable or enable platform
        if(_myAccountBindingItemAdapter != null && _myAccountBindingItemAdapter.getItemCount() > 0)
            _myAccountBindingItemAdapter.notifyDataSetChanged();


    }


    /**
     * Only platform types 1 and 3 do anything; any other type is logged and ignored. Both branches
     * mark the login as coming from this UI. With LOGIN_SUCCESS the bind call runs at once. In any
     * other state the bind is stored as the action after login and a hash-account login is
     * started, so linking waits for that login.
     */
    private void doBindPlatform(int platformType){
        UjLog.LogDebug("doBindPlatform : " + platformType);

        // 1: Facebook, 3: Google Play
        switch (platformType){
            case  1: {

                if(LoginMgr.Instance().GetLoginState().equals(LoginMgr.LoginState.LOGIN_SUCCESS)){
                    LoginMgr.Instance().SetIsUJLoginUI(true);
                    LoginMgr.Instance().BindByFacebook();

                }
                else{
                    LoginMgr.Instance().SetIsUJLoginUI(true);
                    LoginMgr.Instance().SetActionAfterLogin(LoginMgr.ActionAfterLogin.ACTION_BINDFACEBOOK);
                    LoginMgr.Instance().LoginByHashAccountId();
                }

                break;
            }
            case 3:{

                if(LoginMgr.Instance().GetLoginState().equals(LoginMgr.LoginState.LOGIN_SUCCESS)){
                    LoginMgr.Instance().SetIsUJLoginUI(true);
                    LoginMgr.Instance().BindByGooglePlay();
                }
                else{
                    LoginMgr.Instance().SetIsUJLoginUI(true);
                    LoginMgr.Instance().SetActionAfterLogin(LoginMgr.ActionAfterLogin.ACTION_BINDGOOGLE);
                    LoginMgr.Instance().LoginByHashAccountId();
                }
                break;
            }
        }
    }

    /**
     * Mirrors doBindPlatform with the unbind calls and the unbind after-login actions. It is
     * reached only through the confirm dialog in the row click handler.
     */
    private void doUnBindPlatform(int platformType){

        UjLog.LogDebug("doUnBindPlatform : " + platformType);

        // 1: Facebook, 3: Google Play
        switch (platformType){
            case  1: {

                if(LoginMgr.Instance().GetLoginState().equals(LoginMgr.LoginState.LOGIN_SUCCESS)){
                    LoginMgr.Instance().SetIsUJLoginUI(true);
                    LoginMgr.Instance().UnBindFacebook();

                }
                else{
                    LoginMgr.Instance().SetIsUJLoginUI(true);
                    LoginMgr.Instance().SetActionAfterLogin(LoginMgr.ActionAfterLogin.ACTION_UNBINDFACEBOOK);
                    LoginMgr.Instance().LoginByHashAccountId();
                }

                break;
            }

            case 3:{

                if(LoginMgr.Instance().GetLoginState().equals(LoginMgr.LoginState.LOGIN_SUCCESS)){
                    LoginMgr.Instance().SetIsUJLoginUI(true);
                    LoginMgr.Instance().UnBindGooglePlay();

                }
                else{
                    LoginMgr.Instance().SetIsUJLoginUI(true);
                    LoginMgr.Instance().SetActionAfterLogin(LoginMgr.ActionAfterLogin.ACTION_UNBINDGOOGLE);
                    LoginMgr.Instance().LoginByHashAccountId();
                }
                break;
            }
        }
    }
}
