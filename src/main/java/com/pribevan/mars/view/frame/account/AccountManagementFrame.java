/*
 * Shows the account profile screen: the player ID with a copy button, the app icon, a guest or
 * platform avatar and name, and a scrollable list of account-management entries. The constructor
 * builds the list from the menu types that MarsDefines marks as management menus and wires the
 * adapter. onShown and onUpdate both call refreshAccountInfo, which picks the guest or bound
 * display and redraws the list. Menu clicks either open a target frame or, when the user is not
 * logged in, record a pending action and start a hashed-account login. AccountInfoFrame's
 * start-game click later picks up that pending action.
 */
package com.pribevan.mars.view.frame.account;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.TelephoneVerify.TelephoneVerify;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.common.utils.WaitProgress;
import com.pribevan.mars.mail.MailVerify;
import com.pribevan.mars.net.NetworkDefine;
import com.pribevan.mars.net.NetworkManager;
import com.pribevan.mars.net.marsagent.MarsNetworkAgent;
import com.pribevan.mars.platform.MailVerifyPlatform;
import com.pribevan.mars.platform.TelephoneVerifyPlatform;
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

public class AccountManagementFrame extends BaseFrame {
	/**
	 * Visible only while the list still has content below the visible area.
	 */
	private ImageView scrollDownIcon;
	private ImageView userIconView;
	private TextView userNameText;

	private TextView warningBarText;
	/**
	 * Created in the constructor; refreshAccountInfo and the item click listener both read it.
	 */
	private UserCenterMenuAdapter menuAdapter = null;

	public AccountManagementFrame(Object[] args) {
		super("view_account_management", args);

		setTitle(UjTools.GetStringResource("title_acc_profile"));
		userIconView = (ImageView) findView("imgUser");
		userNameText = (TextView) findView("textUserName");
		warningBarText = (TextView) findView("textWarningBar");

		scrollDownIcon = (ImageView) findView("imgDown");

		userIconView.setBackgroundColor(Color.TRANSPARENT);

		// getApplicationIcon throws NameNotFoundException for an unknown package; in that case the
		// log line is skipped and the icon view keeps its layout image.
		try {
			ImageView appIcon = (ImageView) findView("imgAppIcon");
			appIcon.setImageDrawable(MarsMain.Instance().GetContext()
					.getPackageManager().getApplicationIcon(
							MarsMain.Instance().GetContext().getPackageName()));

			UjLog.LogInfo(MarsMain.Instance().GetContext().getPackageName()
					+ " icon: "
					+ MarsMain.Instance().GetContext().getPackageManager()
							.getDefaultActivityIcon().getCurrent().toString());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		setTextById("textAccountValue", LoginMgr.Instance().GetPlayerID());

		setButtonClick("btnCopyAccount", copyAccountClickListener);

		List<BindMenuItem> items = new ArrayList<BindMenuItem>();
		// All menu types are scanned in ascending order. Only types that
		// the settings' management list holds become entries, so the list can be empty.
		for (int i = 0; i < MarsDefines.UserMenu.MAX_USER_MENU_NUM; i++) {
			if (MarsDefines.isManagementMenu(i)) {
				BindMenuItem item = new BindMenuItem(i);
				// telephone and mail verification entries
				if(i == MarsDefines.UserMenu.MOBILE_PHONE_VERTIFY || 
				   i == MarsDefines.UserMenu.EMAIL_VERIFY){
					// Only the phone and email entries get checked set; every other entry keeps
					// the default from BindMenuItem.
					item.checked = true;
				}
				items.add(item);
			}
		}

		RecyclerView list_menu = (RecyclerView) findView("list_menu");
		menuAdapter = new UserCenterMenuAdapter(MarsMain.Instance().GetContext(), items);
		menuAdapter.addItemDelegate(new UserCenterMenuDelegate());
		menuAdapter.setOnItemClickListener(menuItemClickListener);
		// Landscape gets the larger vertical ratio, 0.30, against 0.16 in portrait.
		if (UjTools.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
			menuAdapter.setVerticalRatio(0.30f);
		} else {
			menuAdapter.setVerticalRatio(0.16f);
		}

		list_menu.addItemDecoration(new MenuItemDecoration(MarsMain.Instance().GetContext()));
		list_menu.setAdapter(menuAdapter);
		// canScrollVertically(1) is true while content remains below, so the down icon disappears
		// once the list reaches its bottom.
		list_menu.addOnScrollListener(new RecyclerView.OnScrollListener() {
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
		    	super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				scrollDownIcon.setVisibility(recyclerView.canScrollVertically(1) ? View.VISIBLE : View.INVISIBLE);
			}
		});
		// Touches go to a single child, so two menu items cannot be pressed at the same time.
		list_menu.setMotionEventSplittingEnabled(false);

		onShow();
	}

	@Override
	public void onShown() {
		refreshAccountInfo();
	}

    protected void onUpdate(Object[] args) {
		refreshAccountInfo();
    }

	private void refreshAccountInfo() {

		UjLog.LogDebug(" DoUpdate");

		// A guest gets the default icon, the guest name and a visible warning. A bound account
		// gets the name and icon of its last login platform, and the warning is set to GONE so it
		// takes no space.
		if (!LoginMgr.Instance().IsBindAnyPlatform()) {
			userIconView.setImageDrawable(UjTools.GetImageResource("butn_15_01"));
			userNameText.setText(UjTools.GetStringResource("text_guest"));
			warningBarText.setVisibility(View.VISIBLE);
		} else {
			UjLog.LogDebug("lastLoginPlatformType : " + LoginMgr.Instance().GetLastLoginPlatformType());

			int lastLoginPlatformType = LoginMgr.Instance().GetLastLoginPlatformType();
			userNameText.setText(LoginMgr.Instance().getPlatformDisplayName(lastLoginPlatformType));
			userIconView.setImageDrawable(UjTools.GetImageResource(PlatformBindItem.getSelectedIconKeyFor(lastLoginPlatformType)));
			warningBarText.setVisibility(View.GONE);
		}

		// Rebinding redraws the rows so they reflect the refreshed account state; an empty list is
		// skipped.
		if(menuAdapter != null && menuAdapter.getItemCount() > 0)
		{
			menuAdapter.notifyDataSetChanged();
		}
    }

    OnClickListener copyAccountClickListener = wrapClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			UjTools.CopyToClipboard("", LoginMgr.Instance().GetPlayerID(),
					UjTools.GetStringResource("text_copy_account"));
		}
	});

    private void startLoginForAction(LoginMgr.ActionAfterLogin action) {
		// Only the NOT_LOGIN state starts a login; in any other state the click does nothing here.
		// The action is stored before the login starts so that it can be read once the login
		// completes.
		if (LoginMgr.Instance().GetLoginState().equals(LoginMgr.LoginState.NOT_LOGIN)) {
			LoginMgr.Instance().SetIsUJLoginUI(true);
			LoginMgr.Instance().SetActionAfterLogin(action);
			LoginMgr.Instance().LoginByHashAccountId();
		}
	}

    private RecyclerItemAdapter.ItemClickListener menuItemClickListener = wrapListener(new RecyclerItemAdapter.ItemClickListener() {
		@Override
		public void onItemClick(View view, ItemViewHolder holder, int position) {
			// Positions at or beyond the current item count are ignored, which guards against
			// stale clicks.
			if (position >= menuAdapter.getItemCount()) {
				return;
			}

			BindMenuItem menuItem = menuAdapter.getItem(position);
			// The login state is read once and reused by every branch of the switch.
			boolean isLoginSuccess = LoginMgr.Instance().GetLoginState().equals(LoginMgr.LoginState.LOGIN_SUCCESS);

			switch (menuItem.m_MenuType) {
				// modify account password
				case MarsDefines.UserMenu.CHANGE_PASSWORD: {
					// Logged in opens frame 119 directly; otherwise the password change waits on a
					// new login.
					if (isLoginSuccess)
						FrameManager.getInstance().openFrame(119);
					else
						startLoginForAction(LoginMgr.ActionAfterLogin.ACTION_MODIFY_QUICKACCOUNT_PASSWORD);
					break;
				}

				// telephone verification
				case MarsDefines.UserMenu.MOBILE_PHONE_VERTIFY: {
					if (isLoginSuccess) {
						// The checks run in a fixed order: already bound (the toast shows the
						// bound number), then permanent lock, then daily lock. The first one that
						// matches ends the click without opening the frame.
						if (TelephoneVerifyPlatform.Instance().IsBind()) {
							String tips = UjTools.GetStringResource("phone_account_is_bound");
							tips += TelephoneVerify.Instance().GetBoundPhoneNumber();
							UjTools.SafeToast(tips);
							return;
						}

						if(TelephoneVerifyPlatform.Instance().GetForeverLock()){
							UjTools.SafeToast(UjTools.GetStringResource("phone_verify_locked"));
							return;
						}

						if(TelephoneVerifyPlatform.Instance().GetDailyLock()){
							UjTools.SafeToast(UjTools.GetStringResource("phone_verify_day_locked"));
							return;
						}

						// In hot-fix mode, a language code that differs from the SDK language
						// requests the area codes and shows a progress dialog. Frame 123 is pushed
						// without waiting for the reply.
						if(TelephoneVerify.Instance().GetHotFixModeStatus())
						{
							int languageCode = UjTools.GetSDKLanguage();
							// A stored language code that matches the SDK language skips the
							// request.
							boolean isCurCode = TelephoneVerify.Instance().GetTmpLanguageCode() == languageCode;

							if(isCurCode == false)
							{
								NetworkManager.getInstance().sendRequest(NetworkDefine.AgentType.MarsAgent, MarsNetworkAgent.PROTOCOL_REQUEST_TELEPHONE_VERIFY_AREA_CODE, null);

								WaitProgress.Instance().ShowProgress();
								WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("NowLoading"));
							}
						}

						// Opened on every path that passes the three checks, whether or not an
						// area-code request was sent.
						FrameManager.getInstance().openFrame(123);
					} else {
						startLoginForAction(LoginMgr.ActionAfterLogin.ACTION_VERTIFY_MOBILE);
					}
					break;
				}

				// email verification
				case MarsDefines.UserMenu.EMAIL_VERIFY: {
					if (isLoginSuccess) {
						// Same order as the phone entry: already bound with the address shown,
						// then permanent lock, then daily lock.
						if(MailVerifyPlatform.Instance().IsBind()) {
							String tips = UjTools.GetStringResource("email_account_is_bound");
							tips += MailVerify.Instance().GetBindMail();
							UjTools.SafeToast(tips);
							return;
						}

						if(MailVerifyPlatform.Instance().GetForeverLock()){
							UjTools.SafeToast(UjTools.GetStringResource("email_verify_locked"));
							return;
						}

						if(MailVerifyPlatform.Instance().GetDailyLock()){
							UjTools.SafeToast(UjTools.GetStringResource("email_verify_day_locked"));
							return;
						}

						FrameManager.getInstance().openFrame(127);
					} else {
						startLoginForAction(LoginMgr.ActionAfterLogin.ACTION_VERIFY_EMAIL);
					}
					break;
				}

				case MarsDefines.UserMenu.CHANGE_ACCOUNT: {
					// Switching accounts opens frame 109 without any login check; menu types with
					// no case do nothing.
					FrameManager.getInstance().openFrame(109);
					break;
				}
			}
		}
	});
}
