/*
 * Shows the account binding screen: a header with the player's icon, name and ID, a copy button,
 * and a scrollable menu with one row per bindable login platform. The constructor builds the
 * header and the menu, then calls onShow, which reaches doUpdate through onShown. doUpdate redraws
 * the header and the rows, and it runs again whenever the frame is updated. Tapping a row either
 * asks to unbind a linked platform or binds an unlinked one. Both paths go through LoginMgr: the
 * action runs at once when already logged in, and otherwise it is queued as the action to run
 * after a hash-account login.
 */
package com.pribevan.mars.view.frame.account;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjAlertDialog;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.platform.GooglePlatform;
import com.pribevan.mars.platform.PlatformMgr;
import com.pribevan.mars.view.adapter.AccountMenuAdapter;
import com.pribevan.mars.view.adapter.base.ItemViewHolder;
import com.pribevan.mars.view.adapter.base.MenuItemDecoration;
import com.pribevan.mars.view.adapter.base.RecyclerItemAdapter;
import com.pribevan.mars.view.adapter.item.AccountBindingMenuDelegate;
import com.pribevan.mars.view.adapter.model.PlatformBindItem;
import com.pribevan.mars.view.frame.base.BaseFrame;

import java.util.ArrayList;
import java.util.List;

public class AccountBindingFrame extends BaseFrame {
    private ImageView userIcon;
    private TextView userNameText;
    private TextView warningText;
    private ImageView scrollDownIcon;
    /**
     * Built in the constructor from the filtered platform list. doUpdate checks it for null and
     * for zero items before refreshing the rows.
     */
    private AccountMenuAdapter adapter = null;

    public AccountBindingFrame(Object[] arg) {
        // The layout name is also the frame name: BaseFrame looks up the root layout by this name
        // and styles it under this name in onShow.
        super("view_account_binding", arg);

        setTitle(UjTools.GetStringResource("title_bind_account"));

        userIcon = (ImageView) findView("imgUser");
        userNameText = (TextView) findView("textUserName");
        warningText = (TextView) findView("textWarningBar");
        scrollDownIcon = (ImageView)findView("imgDown");

        // Cleared so that only the drawable set in doUpdate shows, with no background color behind
        // it.
        userIcon.setBackgroundColor(Color.TRANSPARENT);

        try {
            ImageView appIconImageView = (ImageView)findView("imgAppIcon");
            // The header shows the host app's own launcher icon, looked up through the package
            // manager by this app's package name.
            Drawable appIcon = MarsMain.Instance().GetContext().getPackageManager().getApplicationIcon(MarsMain.Instance().GetContext().getPackageName());
            appIconImageView.setImageDrawable(appIcon);

            UjLog.LogInfo(MarsMain.Instance().GetContext().getPackageName() + " icon: " + MarsMain.Instance().GetContext().getPackageManager().getDefaultActivityIcon().getCurrent().toString());
        } catch (PackageManager.NameNotFoundException e) {
            // A lookup failure only prints the stack trace. The icon view then keeps whatever
            // image the layout gave it.
            e.printStackTrace();
        }

        // Filled once at construction. doUpdate does not refresh it, so a new player ID only
        // appears when the frame is built again.
        setTextById("textAccountValue" , LoginMgr.Instance().GetPlayerID());

        setButtonClick("btnCopyAccount", copyAccountClickListener);

        //Setup Platform Menu
        List<PlatformBindItem> platformList = new ArrayList<>();
        // Types are scanned in ascending order, which sets the menu order. ONECLICK is never
        // listed, and any other type appears only if MarsDefines.isInPlatformOrder accepts it.
        for (int i = 0; i < MarsDefines.Platform.MAX_PLATFORM_NUM; i++) {
            if(i == MarsDefines.Platform.ONECLICK) continue;

            if (MarsDefines.isInPlatformOrder(i)){
                platformList.add(new PlatformBindItem(i));
            }
        }

        RecyclerView list = (RecyclerView) findView("list_menu");
        // The adapter works on this list directly. Row positions in the click listener index into
        // it, so position 0 is the lowest platform type that passed the filter.
        adapter = new AccountMenuAdapter(MarsMain.Instance().GetContext(), platformList);
        adapter.addItemDelegate(new AccountBindingMenuDelegate());
        adapter.setOnItemClickListener(platformClickListener);
        adapter.setRecyclerView(list);
        // The ratio handed to the adapter depends on the orientation at construction time: 0.3 in
        // landscape and 0.16 in portrait. Nothing here recomputes it when the device turns.
        if(UjTools.getOrientation() == Configuration.ORIENTATION_LANDSCAPE){
            adapter.setVerticalRatio(0.3F);
        }
        else{
            adapter.setVerticalRatio(0.16F);
        }
        list.addItemDecoration(new MenuItemDecoration(MarsMain.Instance().GetContext()));
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // canScrollVertically(1) asks whether rows remain below the visible area. The down
                // arrow therefore shows while the list can scroll further and hides once the last
                // row is reached. It only changes after a scroll event, so before any scrolling it
                // keeps its layout visibility.
                if (recyclerView.canScrollVertically(1)){
                    scrollDownIcon.setVisibility(View.VISIBLE);
                }
                else{
                    scrollDownIcon.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Turning off splitting keeps a multi-finger touch from going to two rows at once, so two
        // platforms cannot be tapped together.
        list.setMotionEventSplittingEnabled(false);
        // Runs styling and then onShown, which calls doUpdate, so the header is filled before
        // first display. The adapter is already set by this point.
        onShow();
    }

    @Override
    public void onShown() {
        doUpdate();
    }

    @Override
    protected void onUpdate(Object[] arg) {
        doUpdate();
    }

    /**
     * Redraws the header from LoginMgr's current bind state, then redraws the menu rows. It is
     * called from both onShown and onUpdate, so a bind or unbind finishing elsewhere shows up on
     * the next update.
     */
    private void doUpdate() {
        UjLog.LogDebug(" DoUpdate");
        // With no platform bound, the player is shown as a guest and the warning bar is made
        // visible.
        if (!LoginMgr.Instance().IsBindAnyPlatform()) {
            userIcon.setImageDrawable(UjTools.GetImageResource("butn_15_01"));
            userNameText.setText(UjTools.GetStringResource("text_guest"));
            warningText.setVisibility(View.VISIBLE);
        } else {
            // When bound, the header shows the platform of the last login, not every bound
            // platform. For example, an account bound to two platforms and last logged in through
            // one of them shows only that one's name and selected icon.
            int type = LoginMgr.Instance().GetLastLoginPlatformType();
            userNameText.setText(LoginMgr.Instance().getPlatformDisplayName(type));
            userIcon.setImageDrawable(UjTools.GetImageResource(PlatformBindItem.getSelectedIconKeyFor(type)));
            // GONE rather than INVISIBLE, so the warning bar's space is also removed from the
            // layout.
            warningText.setVisibility(View.GONE);
        }

        // Refreshing every row lets each one be drawn again from the current state after a bind or
        // unbind.
        if (adapter != null && adapter.getItemCount() > 0){
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Copies the same player ID shown in the header, with an empty clip label. The string resource
     * is passed along for the copy helper to use.
     */
    View.OnClickListener copyAccountClickListener = wrapClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            UjTools.CopyToClipboard("", LoginMgr.Instance().GetPlayerID() , UjTools.GetStringResource("text_copy_account"));
        }
    });

    /**
     * Routes a row tap. A linked platform goes through a confirm dialog to unbindPlatform, and an
     * unlinked one goes through a registration check to bindPlatform.
     */
    private RecyclerItemAdapter.ItemClickListener platformClickListener = wrapListener(new RecyclerItemAdapter.ItemClickListener() {
        @Override
        public void onItemClick(View view, ItemViewHolder itemViewHolder, int pos) {
            // Ignores a position past the end of the list, for example a tap delivered while the
            // rows are changing.
            if(pos >= adapter.getItemCount()){
                return;
            }

            // Declared final so the dialog's confirm callback can capture it. The unbind then
            // targets the platform that was tapped, even if the list changes before the user
            // confirms.
            final int platformType = adapter.getItem(pos).m_PlatformType;

            // Unbinding happens only after confirmation. Cancel closes the dialog and leaves the
            // binding as it is.
            if(LoginMgr.Instance().IsBindPlatform(platformType)){
                UjAlertDialog.Event unbindEvent = new UjAlertDialog.Event(){
                    @Override
                    public void OnConfirm() {
                        unbindPlatform(platformType);
                    }
                    @Override
                    public void OnCancel() {
                    }
                };
                UjAlertDialog.Instance().Create(UjTools.GetStringResource(
                        "user_center_already_linked_msg"), unbindEvent);


            }
            else {
                //Check if this platform can be used on this app.
                boolean isValid = true;
                // Apart from ONECLICK, a platform must be registered with PlatformMgr before
                // binding. If it is not, a toast shows and nothing is bound.
                if (platformType != MarsDefines.Platform.ONECLICK &&
                        !PlatformMgr.Instance().isRegister(platformType)) {
                    UjLog.LogWarn("Platform[" + platformType + "] not initialized yet.");
                    isValid = false;
                    UjTools.SafeToast(UjTools.GetStringResource("sns_platform_not_exists"));
                }
                
                // Reached only after the registration check above has passed.
                if (isValid == true) {
                    bindPlatform(platformType);
                }
            }
        }
    });

    /**
     * Each platform follows the same pattern. If the player is already logged in, the UI flag is
     * set and the bind call is made at once. Otherwise the flag and the matching after-login
     * action are set first, and then a hash-account login starts. For example, tapping an unlinked
     * Twitter row while logged out stores ACTION_BINDTWITTER, and the bind follows the login. A
     * type outside these five cases does nothing.
     */
    private void bindPlatform(int platformType) {
        UjLog.LogDebug("doBindPlatform : " + platformType);
        switch (platformType) {
            case MarsDefines.Platform.FACEBOOK:
                // The flag is set before either the bind call or the login, so it is already in
                // place when LoginMgr handles the result.
                if(LoginMgr.Instance().GetLoginState().equals(LoginMgr.LoginState.LOGIN_SUCCESS)) {
                    LoginMgr.Instance().SetIsUJLoginUI(true);
                    LoginMgr.Instance().BindByFacebook();
                }else{
                    LoginMgr.Instance().SetIsUJLoginUI(true);
                    LoginMgr.Instance().SetActionAfterLogin(LoginMgr.ActionAfterLogin.ACTION_BINDFACEBOOK);
                    LoginMgr.Instance().LoginByHashAccountId();
                }
                break;
            case MarsDefines.Platform.GOOGLE:
                // For Google, the sign-out runs on both paths, before the login-state
                // check.
                GooglePlatform.Instance().SignOut();
                if(LoginMgr.Instance().GetLoginState().equals(LoginMgr.LoginState.LOGIN_SUCCESS)) {
                    LoginMgr.Instance().SetIsUJLoginUI(true);
                    LoginMgr.Instance().BindByGooglePlay();
                }else{
                    LoginMgr.Instance().SetIsUJLoginUI(true);
                    LoginMgr.Instance().SetActionAfterLogin(LoginMgr.ActionAfterLogin.ACTION_BINDGOOGLE);
                    LoginMgr.Instance().LoginByHashAccountId();
                }
                break;
            case MarsDefines.Platform.APPLE:
                if(LoginMgr.Instance().GetLoginState().equals(LoginMgr.LoginState.LOGIN_SUCCESS)) {
                    LoginMgr.Instance().SetIsUJLoginUI(true);
                    LoginMgr.Instance().BindByApple();
                }else{
                    LoginMgr.Instance().SetIsUJLoginUI(true);
                    LoginMgr.Instance().SetActionAfterLogin(LoginMgr.ActionAfterLogin.ACTION_BINDAPPLE);
                    LoginMgr.Instance().LoginByHashAccountId();
                }
                break;
            case MarsDefines.Platform.TWITTER:
                if(LoginMgr.Instance().GetLoginState().equals(LoginMgr.LoginState.LOGIN_SUCCESS)) {
                    LoginMgr.Instance().SetIsUJLoginUI(true);
                    LoginMgr.Instance().BindByTwitter();
                }else{
                    LoginMgr.Instance().SetIsUJLoginUI(true);
                    LoginMgr.Instance().SetActionAfterLogin(LoginMgr.ActionAfterLogin.ACTION_BINDTWITTER);
                    LoginMgr.Instance().LoginByHashAccountId();
                }
                break;
            case MarsDefines.Platform.DMM:
                if(LoginMgr.Instance().GetLoginState().equals(LoginMgr.LoginState.LOGIN_SUCCESS)) {
                    LoginMgr.Instance().SetIsUJLoginUI(true);
                    // DMM goes through BindBySNS with an empty array, not null.
                    LoginMgr.Instance().BindBySNS(MarsDefines.Platform.DMM, 0, new String[0]);
                }else{
                    LoginMgr.Instance().SetIsUJLoginUI(true);
                    LoginMgr.Instance().SetActionAfterLogin(LoginMgr.ActionAfterLogin.ACTION_BINDDMM);
                    LoginMgr.Instance().LoginByHashAccountId();
                }
                break;
        }
    }

    /**
     * Mirrors bindPlatform with the unbind calls and actions. It is reached only from the confirm
     * button of the unbind dialog.
     */
    private void unbindPlatform(int platformType) {
        UjLog.LogDebug("doUnBindPlatform : " + platformType);
        switch (platformType) {
            case MarsDefines.Platform.FACEBOOK:
                if(LoginMgr.Instance().GetLoginState().equals(LoginMgr.LoginState.LOGIN_SUCCESS)) {
                    LoginMgr.Instance().SetIsUJLoginUI(true);
                    LoginMgr.Instance().UnBindFacebook();
                }else{
                    LoginMgr.Instance().SetIsUJLoginUI(true);
                    LoginMgr.Instance().SetActionAfterLogin(LoginMgr.ActionAfterLogin.ACTION_UNBINDFACEBOOK);
                    LoginMgr.Instance().LoginByHashAccountId();
                }
                break;
            case MarsDefines.Platform.GOOGLE:
                // As with binding, the Google sign-out runs before the login-state check, so it
                // happens on both paths.
                GooglePlatform.Instance().SignOut();
                if(LoginMgr.Instance().GetLoginState().equals(LoginMgr.LoginState.LOGIN_SUCCESS)) {
                    LoginMgr.Instance().SetIsUJLoginUI(true);
                    LoginMgr.Instance().UnBindGooglePlay();
                }else{
                    LoginMgr.Instance().SetIsUJLoginUI(true);
                    LoginMgr.Instance().SetActionAfterLogin(LoginMgr.ActionAfterLogin.ACTION_UNBINDGOOGLE);
                    LoginMgr.Instance().LoginByHashAccountId();
                }
                break;
            case MarsDefines.Platform.APPLE:
                if(LoginMgr.Instance().GetLoginState().equals(LoginMgr.LoginState.LOGIN_SUCCESS)) {
                    LoginMgr.Instance().SetIsUJLoginUI(true);
                    LoginMgr.Instance().UnBindApple();
                }else{
                    LoginMgr.Instance().SetIsUJLoginUI(true);
                    LoginMgr.Instance().SetActionAfterLogin(LoginMgr.ActionAfterLogin.ACTION_UNBINDAPPLE);
                    LoginMgr.Instance().LoginByHashAccountId();
                }
                break;
            case MarsDefines.Platform.TWITTER:
                if(LoginMgr.Instance().GetLoginState().equals(LoginMgr.LoginState.LOGIN_SUCCESS)) {
                    LoginMgr.Instance().SetIsUJLoginUI(true);
                    LoginMgr.Instance().UnBindTwitter();
                }else{
                    LoginMgr.Instance().SetIsUJLoginUI(true);
                    LoginMgr.Instance().SetActionAfterLogin(LoginMgr.ActionAfterLogin.ACTION_UNBINDTWITTER);
                    LoginMgr.Instance().LoginByHashAccountId();
                }
                break;
            case MarsDefines.Platform.DMM:
                if(LoginMgr.Instance().GetLoginState().equals(LoginMgr.LoginState.LOGIN_SUCCESS)) {
                    LoginMgr.Instance().SetIsUJLoginUI(true);
                    // DMM passes null as the second argument here, where binding passes an
                    // empty array.
                    LoginMgr.Instance().UnBindSNS(MarsDefines.Platform.DMM , null);
                }else{
                    LoginMgr.Instance().SetIsUJLoginUI(true);
                    LoginMgr.Instance().SetActionAfterLogin(LoginMgr.ActionAfterLogin.ACTION_UNBINDFACEBOOK);
                    LoginMgr.Instance().LoginByHashAccountId();
                }
                break;
        }
    }
}
