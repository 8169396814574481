/*
 * Shows the player's account summary, a button that copies the player ID, and a scrolling list of
 * fan-page links. The constructor builds the list from each fan-page index that has a URL, sets
 * the app icon through the package manager, and ties the down arrow to scrolling. onShown and
 * onUpdate both run refresh. refresh switches the header between a guest view with a warning bar
 * and the last-login platform's name and icon, then redraws the list. Tapping a row opens that
 * page type's URL with the fan-page menu title.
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
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.platform.MarsPlatform;
import com.pribevan.mars.view.adapter.FanpageMenuAdapter;
import com.pribevan.mars.view.adapter.base.ItemViewHolder;
import com.pribevan.mars.view.adapter.base.MenuItemDecoration;
import com.pribevan.mars.view.adapter.base.RecyclerItemAdapter;
import com.pribevan.mars.view.adapter.item.FanpageMenuDelegate;
import com.pribevan.mars.view.adapter.model.BindMenuItem;
import com.pribevan.mars.view.adapter.model.FanPageMenuItem;
import com.pribevan.mars.view.adapter.model.PlatformBindItem;
import com.pribevan.mars.view.frame.base.BaseFrame;

import java.util.ArrayList;
import java.util.List;

public class FanPageFrame extends BaseFrame {
	private ImageView userImage;
	private TextView userNameText;
	private TextView warningBar;

	private FanpageMenuAdapter menuAdapter;
	private ImageView downArrow;

	/**
	 * Reads the player ID from LoginMgr at click time, while the on-screen value is set once in
	 * the constructor.
	 */
	View.OnClickListener copyAccountListener = wrapClickListener(new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			UjTools.CopyToClipboard("", LoginMgr.Instance().GetPlayerID(), UjTools.GetStringResource("text_copy_account"));
		}
	});

	private RecyclerItemAdapter.ItemClickListener menuItemClickListener = wrapListener(new RecyclerItemAdapter.ItemClickListener() {
		@Override
		public void onItemClick(View view, ItemViewHolder holder, int position) {
			// Ignores clicks whose position lies past the adapter's current item count.
			if (position >= menuAdapter.getItemCount()) {
				return;
			}

			int fanPageType = menuAdapter.getItem(position).pageType;
			// Only NAVERCAFE, TWITTER and FACEBOOK open a URL; a listed item of any other type
			// does nothing when tapped, even though hasFanPageUrl let it into the list.
			switch (fanPageType) {
				case MarsDefines.FANS_PAGE_PLATFORM.NAVERCAFE:
					MarsPlatform.OpenURL(MarsDefines.getFanPageUrls().get(MarsDefines.FANS_PAGE_PLATFORM.NAVERCAFE), true, new BindMenuItem(MarsDefines.UserMenu.FAN_PAGE).getTitle());
					break;

				case MarsDefines.FANS_PAGE_PLATFORM.TWITTER:
					MarsPlatform.OpenURL(MarsDefines.getFanPageUrls().get(MarsDefines.FANS_PAGE_PLATFORM.TWITTER), true, new BindMenuItem(MarsDefines.UserMenu.FAN_PAGE).getTitle());
					break;

				case MarsDefines.FANS_PAGE_PLATFORM.FACEBOOK:
					MarsPlatform.OpenURL(MarsDefines.getFanPageUrls().get(MarsDefines.FANS_PAGE_PLATFORM.FACEBOOK), true, new BindMenuItem(MarsDefines.UserMenu.FAN_PAGE).getTitle());
					break;
			}
		}
	});

	public FanPageFrame(Object[] initParams) {
		super("view_fanpage", initParams);
		setTitle(UjTools.GetStringResource("title_fan_page"));

		userImage = (ImageView) findView("imgUser");
		userNameText = (TextView) findView("textUserName");
		warningBar = (TextView) findView("textWarningBar");
		downArrow = (ImageView) findView("imgDown");

		userImage.setBackgroundColor(Color.TRANSPARENT);

		// If the package lookup throws NameNotFoundException, the stack trace is printed,
		// imgAppIcon is left as it was, and construction carries on.
		try {
			ImageView appIconImage = (ImageView) findView("imgAppIcon");
			PackageManager packageManager = MarsMain.Instance().GetContext().getPackageManager();
			appIconImage.setImageDrawable(packageManager.getApplicationIcon(MarsMain.Instance().GetContext().getPackageName()));
			UjLog.LogInfo(MarsMain.Instance().GetContext().getPackageName() + " icon: " + packageManager.getDefaultActivityIcon().getCurrent().toString());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Copy account button
		setTextById("textAccountValue", LoginMgr.Instance().GetPlayerID());
		setButtonClick("btnCopyAccount", copyAccountListener);

		List<FanPageMenuItem> menuItems = new ArrayList<>();
		// Indices are scanned in ascending order, so the list follows index order; e.g. if only
		// indices 0 and 2 have URLs, the list holds two items, 0 then 2.
		for (int i = 0; i < MarsDefines.FANS_PAGE_PLATFORM.MAX_FANPAGE_NUM; i++) {
			if (MarsDefines.hasFanPageUrl(i)) {
				menuItems.add(new FanPageMenuItem(i));
			}
		}

		RecyclerView menuRecyclerListView = (RecyclerView) findView("list_menu");
		menuAdapter = new FanpageMenuAdapter(MarsMain.Instance().GetContext(), menuItems);
		menuAdapter.addItemDelegate(new FanpageMenuDelegate());
		menuAdapter.setOnItemClickListener(menuItemClickListener);
		menuAdapter.setRecyclerView(menuRecyclerListView);
		// The ratio is chosen from the orientation at build time: 0.3 in landscape, 0.16
		// otherwise. Nothing here recomputes it after a rotation.
		if (UjTools.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
			menuAdapter.setVerticalRatio(0.3f);
		} else {
			menuAdapter.setVerticalRatio(0.16f);
		}
		menuRecyclerListView.addItemDecoration(new MenuItemDecoration(MarsMain.Instance().GetContext()));
		menuRecyclerListView.setAdapter(menuAdapter);
		menuRecyclerListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// canScrollVertically(1) is true while more rows lie below, so the arrow shows
				// until the bottom is reached. It uses INVISIBLE rather than GONE, so the layout
				// keeps its space. The arrow changes only after a scroll event.
				downArrow.setVisibility(recyclerView.canScrollVertically(1) ? View.VISIBLE : View.INVISIBLE);
			}
		});

		// Turns off touch splitting, so a second finger cannot send a separate tap to another row
		// while one row is being touched.
		menuRecyclerListView.setMotionEventSplittingEnabled(false);
		onShow();
	}

	@Override
	public void onShown() {
		refresh();
	}

	@Override
	protected void onUpdate(Object[] params) {
		refresh();
	}

	private void refresh() {
		UjLog.LogDebug(" DoUpdate");

		// Not bound to any platform: the guest icon and name are shown and the warning bar is made
		// visible.
		if (LoginMgr.Instance().IsBindAnyPlatform() == false) {
			userImage.setImageDrawable(UjTools.GetImageResource("butn_15_01"));
			userNameText.setText(UjTools.GetStringResource("text_guest"));
			warningBar.setVisibility(View.VISIBLE);
		} else {
			// Bound: the name and icon come from the last-login platform type, and the warning bar
			// is removed with GONE.
			int platformType = LoginMgr.Instance().GetLastLoginPlatformType();
			userNameText.setText(LoginMgr.Instance().getPlatformDisplayName(platformType));
			userImage.setImageDrawable(UjTools.GetImageResource(PlatformBindItem.getIconKeyFor(platformType)));
			warningBar.setVisibility(View.GONE);
		}

		// Redraws only a non-null, non-empty list, so rows re-bind with the current login state.
		if (menuAdapter != null && menuAdapter.getItemCount() > 0) {
			menuAdapter.notifyDataSetChanged();
		}
	}
}
