/*
 * Builds the main login screen: a quick-login button for one platform plus a scrolling list of the
 * other enabled platforms. The constructor makes Google the quick platform when it is in the
 * platform order, and one-click otherwise. It then fills the list and sets up the sizing and
 * scroll arrows for the current orientation. Both the list rows and the quick button go through
 * tryLogin. tryLogin checks that the platform is registered, asks for confirmation before clearing
 * any stored login info, and then calls doPlatformLogin to start the platform-specific LoginMgr
 * login. onShown shows the switch-account link only in change-account mode when login info is
 * stored.
 */
package com.pribevan.mars.view.frame.account;

import android.content.res.Configuration;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.MarsSettings;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjAlertDialog;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.common.utils.WaitProgress;
import com.pribevan.mars.platform.PlatformMgr;
import com.pribevan.mars.view.FrameManager;
import com.pribevan.mars.view.adapter.AccountMenuAdapter;
import com.pribevan.mars.view.adapter.base.ItemViewHolder;
import com.pribevan.mars.view.adapter.base.RecyclerItemAdapter;
import com.pribevan.mars.view.adapter.item.LoginMenuDelegate;
import com.pribevan.mars.view.adapter.model.PlatformBindItem;
import com.pribevan.mars.view.frame.base.BaseFrame;

import java.util.ArrayList;
import java.util.List;

public class LoginMainFrame extends BaseFrame {
	private Button quickLoginButton = null;
	private Button switchAccountButton = null;
	private AppCompatTextView quickLoginText = null;

	private AccountMenuAdapter menuAdapter = null;
	/**
	 * Records the orientation in force when the constructor finished; the scroll listener compares
	 * against it.
	 */
	int orientation = 0;

	private RecyclerItemAdapter.ItemClickListener menuItemClickListener = wrapListener(new RecyclerItemAdapter.ItemClickListener() {
		@Override
		public void onItemClick(View view, ItemViewHolder holder, int position) {
			// Row taps and the quick button share tryLogin, so registration checks and the
			// confirmation dialog behave the same for both.
			int platformType = menuAdapter.getItem(position).m_PlatformType;
			tryLogin(platformType);
		}
	});

	/**
	 * Always targets one-click login, whatever selectedPlatform holds.
	 */
	View.OnClickListener quickLoginClickListener = wrapClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			tryLogin(MarsDefines.Platform.ONECLICK);
		}
	});

	View.OnClickListener switchAccountListener = wrapClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FrameManager.getInstance().openFrame(114);
		}
	});

	/**
	 * The Google default is overwritten by setQuickPlatform in the constructor before the menu is
	 * built, and the menu then leaves this platform out.
	 */
	private int selectedPlatform = MarsDefines.Platform.GOOGLE;
	ImageView leftArrow;
	ImageView rightArrow;
	ImageView downArrow;

	public LoginMainFrame(Object[] initParams) {
		super("view_login_main", initParams);

		quickLoginText = (AppCompatTextView) findView("textQuickLogin");
		quickLoginButton = (Button) findView("btnQuickLogin");
		// Google is the quick login choice when enabled, otherwise one-click login
		setQuickPlatform(!MarsDefines.isInPlatformOrder(MarsDefines.Platform.GOOGLE) ? MarsDefines.Platform.ONECLICK : MarsDefines.Platform.GOOGLE);

		switchAccountButton = (Button) findView("btnSwitchAccount");
		switchAccountButton.setOnClickListener(switchAccountListener);
		// ORs in the underline flag, so the button's existing paint flags are kept.
		switchAccountButton.setPaintFlags(switchAccountButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		// Narrows the link text to 90% width for English, Japanese and Korean only.
		if(UjTools.GetSDKLanguage() == UjTools.LANGUAGE_ENGLISH || UjTools.GetSDKLanguage() == UjTools.LANGUAGE_JAPANESE || UjTools.GetSDKLanguage() == UjTools.LANGUAGE_KOREAN)
		{
			switchAccountButton.setTextScaleX(0.90f);
		}

		// The title is chosen once at construction, from the change-account mode in force at that
		// time.
		if (FrameManager.getInstance().isChangeAccountMode() == false) {
			setTitle(UjTools.GetStringResource("main_title"));
		} else {
			setTitle(UjTools.GetStringResource("main_changeaccount"));
		}

		List<PlatformBindItem> menuItems = new ArrayList<>();
		// One-click login goes first when enabled and not already the quick choice. The loop
		// below skips it so it appears once. With Google, one-click and Facebook enabled, quick is
		// Google and the menu is [one-click, Facebook].
		if (MarsDefines.isInPlatformOrder(MarsDefines.Platform.ONECLICK) && selectedPlatform != MarsDefines.Platform.ONECLICK) {
			menuItems.add(new PlatformBindItem(MarsDefines.Platform.ONECLICK));
		}
		// All platform types are scanned in ascending order.
		for (int i = 0; i < MarsDefines.Platform.MAX_PLATFORM_NUM; i++) {
			if (i != selectedPlatform && MarsDefines.isInPlatformOrder(i) && i != MarsDefines.Platform.ONECLICK) {
				menuItems.add(new PlatformBindItem(i));
			}
		}

		RecyclerView menuRecyclerView = (RecyclerView) findView("list_menu");
		menuAdapter = new AccountMenuAdapter(MarsMain.Instance().GetContext(), menuItems);
		menuAdapter.addItemDelegate(new LoginMenuDelegate());
		menuAdapter.setOnItemClickListener(menuItemClickListener);
		menuAdapter.setRecyclerView(menuRecyclerView);
		// Only the arrows for the build-time orientation are looked up: left and right in
		// landscape, down in portrait. The others stay null.
		if (UjTools.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
			menuAdapter.setHorizontalRatio(0.22f);
			leftArrow = (ImageView) findView("imgLeft");
			rightArrow = (ImageView) findView("imgRight");
		} else {
			menuAdapter.setVerticalRatio(0.6f);
			downArrow = (ImageView) findView("imgDown");
		}
		menuRecyclerView.setAdapter(menuAdapter);
		menuRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				// After a rotation, the arrows for the new orientation were never looked up and
				// are null, so scroll events are ignored whenever the orientation differs from the
				// one recorded at build time.
				if (orientation != UjTools.getOrientation()) {
					return;
				}

				if (UjTools.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
					rightArrow.setVisibility(recyclerView.canScrollHorizontally(1) ? View.VISIBLE : View.INVISIBLE);
					leftArrow.setVisibility(recyclerView.canScrollHorizontally(-1) ? View.VISIBLE : View.INVISIBLE);
				} else {
					downArrow.setVisibility(recyclerView.canScrollVertically(1) ? View.VISIBLE : View.INVISIBLE);
				}
			}
		});
		// Recorded before onShow, so the orientation check in the scroll listener already has a
		// value.
		orientation = UjTools.getOrientation();

		onShow();
	}

	@Override
	public void onRelease() {
	}

	@Override
	public void onHide() {
	}

	@Override
	protected void onUpdate(Object[] params) {
	}

	@Override
	public boolean canGoBack() {
		return false;
	}

	@Override
	public void onShown() {
		int visible = View.INVISIBLE;
		// Both conditions are needed; e.g. stored login info outside change-account mode leaves
		// the link INVISIBLE.
		if (LoginMgr.Instance().HasInfoForLogin() && FrameManager.getInstance().isChangeAccountMode()) {
			visible = View.VISIBLE;
		}
		setSwitchAccountVisibility(visible);
	}

	private void setSwitchAccountVisibility(int visibility) {
		// The null check lets this run safely if the button view was never found.
		if (switchAccountButton != null) {
			switchAccountButton.setVisibility(visibility);
		}
	}

	/**
	 * Stores the platform that the constructor's menu loop leaves out, then sets up the
	 * quick-login label and button for it.
	 */
	private void setQuickPlatform(int platformType) {
		selectedPlatform = platformType;

		PlatformBindItem quickItem = new PlatformBindItem(selectedPlatform);
		// Sets the start-side icon only when the item has an icon key; otherwise the text keeps
		// whatever drawable it already had.
		if (quickItem.getSelectedIconKey().equals("") == false) {
			quickLoginText.setCompoundDrawablesRelativeWithIntrinsicBounds(
				UjTools.GetImageResource(quickItem.getSelectedIconKey()), null, null, null);
		}

		if (UjTools.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
			// The negative padding, in pixels, pulls the label toward its icon: 10 in landscape
			// and 20 in portrait.
			quickLoginText.setCompoundDrawablePadding(-10);
		} else {
			quickLoginText.setCompoundDrawablePadding(-20);
		}

		quickLoginText.setText(quickItem.getTitle());
		// The listener captures the platformType argument, so it keeps that platform until
		// setQuickPlatform is called again and replaces it.
		quickLoginButton.setOnClickListener(wrapClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				tryLogin(platformType);
			}
		}));
	}

	private void tryLogin(int platformType) {
		// One-click login skips the registration check. Any other platform must be registered
		// with PlatformMgr, otherwise a toast is shown and nothing else happens.
		if (platformType != MarsDefines.Platform.ONECLICK && PlatformMgr.Instance().isRegister(platformType) == false) {
			UjLog.LogWarn("Platform[" + platformType + "] not initialized yet.");
			UjTools.SafeToast(UjTools.GetStringResource("sns_platform_not_exists"));
			return;
		}
		// With no stored login info, the login starts at once and no dialog is shown.
		if (LoginMgr.Instance().HasInfoForLogin() == false) {
			doPlatformLogin(platformType);
			return;
		}

		UjAlertDialog.Event event = new UjAlertDialog.Event() {
			@Override
			public void OnConfirm() {
				// Clears the stored info first, hides the switch-account link because there is
				// nothing left to switch back to, and only then starts the login.
				LoginMgr.Instance().ClearMarsInfoForLogin();
				setSwitchAccountVisibility(View.INVISIBLE);
				doPlatformLogin(platformType);
			}

			@Override
			public void OnCancel() {
			}
		};

		// A player bound to no platform gets the switch-account warning text, and a bound player
		// gets the clear-login-info text; both dialogs share the same confirm action.
		if (LoginMgr.Instance().IsBindAnyPlatform() == false) {
			UjAlertDialog.Instance().Create(UjTools.GetStringResource("switch_account_warning_content"), event);
		} else {
			UjAlertDialog.Instance().Create(UjTools.GetStringResource("ClearLoginInfoMessage"), event);
		}
	}

	private void doPlatformLogin(int platformType) {
		// Only the types with a case below start a login; any other does nothing and sets no
		// progress message.
		switch (platformType) {
			// Each handled case sets the same progress message before calling LoginMgr.
			case MarsDefines.Platform.ONECLICK:
				WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("GetingUserData"));
				LoginMgr.Instance().LoginByOneClickV2(109);
				break;

			case MarsDefines.Platform.FACEBOOK:
				WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("GetingUserData"));
				// Maintenance mode routes Facebook login through LoginByPribevanFacebook instead of
				// LoginByFacebook.
				if (MarsSettings.maintenanceMode) {
					LoginMgr.Instance().LoginByPribevanFacebook();
				} else {
					LoginMgr.Instance().LoginByFacebook();
				}
				break;

			case MarsDefines.Platform.GOOGLE:
				WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("GetingUserData"));
				LoginMgr.Instance().LoginByGooglePlay();
				break;

			case MarsDefines.Platform.TWITTER:
				WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("GetingUserData"));
				LoginMgr.Instance().LoginByTwitter();
				break;

			case MarsDefines.Platform.DMM:
				WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("GetingUserData"));
				// DMM has no dedicated method here and goes through the generic LoginBySNS call
				// with its platform type.
				LoginMgr.Instance().LoginBySNS(MarsDefines.Platform.DMM, false);
				break;

			case MarsDefines.Platform.APPLE:
				WaitProgress.Instance().SetProgressMessage(UjTools.GetStringResource("GetingUserData"));
				LoginMgr.Instance().LoginByApple();
				break;
		}
	}
}
