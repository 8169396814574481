/*
 * Builds the user-center screen: a header with the app icon, the player ID with a copy button, and
 * the current account's name and icon, above a RecyclerView menu of the enabled user-center
 * entries. A menu click is dispatched by menu type to login, web, panel or frame-opening calls,
 * and a flag lets only one click through until the frame is shown again. onShown and onUpdate both
 * redraw the header from LoginMgr. With no bound platform it shows a guest look with a warning
 * bar, and otherwise it shows the last login platform's name and icon.
 */
package com.pribevan.mars.view.frame.account;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.MarsSettings;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.platform.MarsPlatform;
import com.pribevan.mars.platform.PribevanPlatform;
import com.pribevan.mars.view.FrameManager;
import com.pribevan.mars.view.adapter.UserCenterMenuAdapter;
import com.pribevan.mars.view.adapter.base.ItemViewHolder;
import com.pribevan.mars.view.adapter.base.MenuItemDecoration;
import com.pribevan.mars.view.adapter.base.RecyclerItemAdapter;
import com.pribevan.mars.view.adapter.item.UserCenterMenuDelegate;
import com.pribevan.mars.view.adapter.model.BindMenuItem;
import com.pribevan.mars.view.adapter.model.PlatformBindItem;
import com.pribevan.mars.view.frame.base.BaseFrame;

import java.util.ArrayList;
import java.util.List;

public class UserCenterFrameView extends BaseFrame {

    private ImageView userIcon;
    private TextView userNameText, warningBar;
    /**
     * Guards the menu against repeated clicks. Only onShown sets it back to false.
     */
    private boolean itemClicking = false;
    /**
     * Arrow that is visible while the menu can still scroll further down.
     */
    private ImageView scrollDownIcon;

    public UserCenterFrameView(Object[] objects) {
        super("view_user_center", objects);
        setTitle(UjTools.GetStringResource("title_user_center"));
        userIcon = (ImageView) findView("imgUser");
        userNameText = (TextView) findView("textUserName");
        warningBar = (TextView) findView("textWarningBar");
        scrollDownIcon = (ImageView) findView("imgDown");

        userIcon.setBackgroundColor(Color.TRANSPARENT);

        // If the package name cannot be resolved, the stack trace is printed and the image view
        // keeps its layout default.
        try {
            ((ImageView) findView("imgAppIcon")).setImageDrawable(MarsMain.Instance().GetContext().getPackageManager().getApplicationIcon(MarsMain.Instance().GetContext().getPackageName()));
            UjLog.LogInfo(MarsMain.Instance().GetContext().getPackageName() + " icon: " + MarsMain.Instance().GetContext().getPackageManager().getDefaultActivityIcon().getCurrent().toString());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        setTextById("textAccountValue", LoginMgr.Instance().GetPlayerID());
        setButtonClick("btnCopyAccount", copyAccountListener);

        List<BindMenuItem> dataList = new ArrayList<>();
        // All menu types are checked, and only those in the settings' menu list are listed, in ascending order.
        // ACCOUNT_BINDING is marked checked. The types match the cases in menuItemClickListener.
        for (int i = 0; i < MarsDefines.UserMenu.MAX_USER_MENU_NUM; i++) {
            if (MarsDefines.isUserCenterMenu(i)) {
                BindMenuItem menuItem = new BindMenuItem(i);
                if (menuItem.m_MenuType == MarsDefines.UserMenu.ACCOUNT_BINDING) {
                    menuItem.checked = true;
                }
                dataList.add(menuItem);
            }
        }

        // menuItemClickListener is already assigned at this point because field initializers run
        // before the constructor body.
        menuAdapter = new UserCenterMenuAdapter(MarsMain.Instance().GetContext(), dataList);
        menuAdapter.addItemDelegate(new UserCenterMenuDelegate());
        menuAdapter.setOnItemClickListener(menuItemClickListener);

        // Landscape gets a larger vertical ratio than portrait, 0.3 against 0.16.
        if (UjTools.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            menuAdapter.setVerticalRatio(0.3f);
        }
        else {
            menuAdapter.setVerticalRatio(0.16f);
        }

        RecyclerView userList = (RecyclerView) findView("list_menu");
        userList.addItemDecoration(new MenuItemDecoration(MarsMain.Instance().GetContext()));
        userList.setAdapter(menuAdapter);
        userList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Direction 1 means downward. The arrow hides once the last rows are fully in
                // view.
                scrollDownIcon.setVisibility(recyclerView.canScrollVertically(1) ? View.VISIBLE : View.INVISIBLE);
            }
        });
        // Touches are not split across children, so two rows cannot be pressed at the same time.
        userList.setMotionEventSplittingEnabled(false);
        onShow();
    }

    /**
     * Copies the player ID with an empty label and shows the "text_copy_account" string.
     */
    private View.OnClickListener copyAccountListener = wrapClickListener(new View.OnClickListener() {
        public void onClick(View view) {
            UjTools.CopyToClipboard("", LoginMgr.Instance().GetPlayerID(), UjTools.GetStringResource("text_copy_account"));
        }
    });

    /**
     * This explicit null runs as a field initializer before the constructor body, so it does not
     * undo the adapter assigned there.
     */
    private UserCenterMenuAdapter menuAdapter = null;

    private RecyclerItemAdapter.ItemClickListener menuItemClickListener =wrapListener(new RecyclerItemAdapter.ItemClickListener() {
        @Override
        public void onItemClick(View view, ItemViewHolder holder, int position) {
            // Only one click is handled per showing. The flag is cleared only in onShown, and
            // it is set even for a menu type no case handles.
            if (itemClicking) {
                return;
            }

            itemClicking = true;
            // The position is looked up in the adapter's list, which holds only the enabled menu
            // types.
            BindMenuItem bindMenuItem = menuAdapter.getItem(position);
            switch (bindMenuItem.m_MenuType) {
                case MarsDefines.UserMenu.CUSTOM_SERVICE: {
                    // A guest starts a login and records that custom service should open
                    // afterwards. A logged-in user goes straight to the web page.
                    if (LoginMgr.Instance().GetLoginState().equals(LoginMgr.LoginState.NOT_LOGIN)) {
                        LoginMgr.Instance().SetIsUJLoginUI(true);
                        LoginMgr.Instance().SetActionAfterLogin(LoginMgr.ActionAfterLogin.ACTION_OPEN_CUSTOM_SERVICE);
                        LoginMgr.Instance().LoginByHashAccountId();
                    }
                    else {
                        // The header's displayed name text is passed as the first argument.
                        PribevanPlatform.StartUJWeb((String) userNameText.getText(), "", "5", "");
                    }
                    break;
                }
                case MarsDefines.UserMenu.FAQ_SERVICE: {
                    MarsPlatform.OpenFaqPanel();
                    break;
                }
                case MarsDefines.UserMenu.FAN_PAGE: {
                    // A configured fanPageUrl wins, and the same call is also used when no
                    // fan-page URL list exists. The fan-page panel opens only when the setting is
                    // empty and the list has at least one entry.
                    if (!MarsSettings.fanPageUrl.isEmpty() || MarsDefines.getFanPageUrls().size() <= 0) {
                        MarsPlatform.OpenURL(MarsSettings.fanPageUrl, true, new BindMenuItem(MarsDefines.UserMenu.FAN_PAGE).getTitle());
                    }
                    else {
                        MarsPlatform.OpenFanPagePanel();
                    }
                    break;
                }
                case MarsDefines.UserMenu.UJ_PLATFORM_NEWS: {
                    MarsPlatform.OpenNewsPanel();
                    break;
                }
                case MarsDefines.UserMenu.ACCOUNT_BINDING: {
                    // Each account entry opens a different frame through FrameManager by its
                    // numeric id.
                    FrameManager.getInstance().openFrame(122);
                    break;
                }
                case MarsDefines.UserMenu.ACCOUNT_MANAGEMENT: {
                    FrameManager.getInstance().openFrame(121);
                    break;
                }
                case MarsDefines.UserMenu.CHANGE_ACCOUNT: {
                    FrameManager.getInstance().openFrame(109);
                    break;
                }
            }
        }
    });

    @Override
    public void onShown() {
        // Re-arms the menu each time the frame is shown, and then redraws the header.
        this.itemClicking = false;
        refreshHeader();
    }

    @Override
    protected void onUpdate(Object[] objects) {
        // New arguments are ignored, and only the header is refreshed.
        refreshHeader();
    }

    private void refreshHeader() {
        // With no bound platform, the guest icon and text are shown and the warning bar is made
        // visible. Otherwise the last login platform's display name and selected icon are used,
        // and the bar is removed from the layout.
        if (!LoginMgr.Instance().IsBindAnyPlatform()) {
            userIcon.setImageDrawable(UjTools.GetImageResource("butn_15_01"));
            userNameText.setText(UjTools.GetStringResource("text_guest"));
            warningBar.setVisibility(View.VISIBLE);
        }
        else {
            UjLog.LogDebug("lastLoginPlatformType : " + LoginMgr.Instance().GetLastLoginPlatformType());
            int nowLoginPlatformType = LoginMgr.Instance().GetLastLoginPlatformType();
            String nowLoginPlatformName = LoginMgr.Instance().getPlatformDisplayName(nowLoginPlatformType);
            userNameText.setText(nowLoginPlatformName);
            userIcon.setImageDrawable(UjTools.GetImageResource(PlatformBindItem.getSelectedIconKeyFor(nowLoginPlatformType)));
            warningBar.setVisibility(View.GONE);
        }

        // Rebinds all rows so they reflect the current login state. An empty or not-yet-created
        // adapter is skipped.
        if (menuAdapter != null && menuAdapter.getItemCount() > 0) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Always reports not ready, whatever state the frame is in.
     */
    @Override
    public boolean isReady() {
        return false;
    }
}
