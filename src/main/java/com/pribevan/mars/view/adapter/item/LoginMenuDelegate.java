/*
 * Draws the icon buttons of the login main screen: every PlatformBindItem row shows only its
 * platform icon, and the name text is hidden.
 */
package com.pribevan.mars.view.adapter.item;

import android.view.View;
import android.view.ViewGroup;

import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.view.adapter.base.ItemDelegate;
import com.pribevan.mars.view.adapter.base.ItemViewHolder;
import com.pribevan.mars.view.adapter.model.PlatformBindItem;

/**
 * 登入主畫面 圖標按鈕的item view
 */
public class LoginMenuDelegate implements ItemDelegate<PlatformBindItem>
{
    @Override
    public int getLayoutId() {
        return MarsMain.Instance().GetContext().getResources().getIdentifier("view_login_main_menu_item", "layout", MarsMain.Instance().GetContext().getPackageName());
    }

    @Override
    public void onCreateView(ViewGroup parent, ItemViewHolder itemViewHolder, int viewType) {

    }

    @Override
    public boolean isForItem(PlatformBindItem item, int position) {
        return true;
    }

    @Override
    public void bindData(ItemViewHolder holder, PlatformBindItem item, int position)
    {
        holder.setImageRes("imgIcon", UjTools.GetResourceId("drawable", item.getIconKey()));
        // GONE rather than INVISIBLE removes the text's space from the layout, so the row shrinks
        // to the icon; it is set on every bind, so recycled rows stay hidden too.
        holder.setVisibility("textItemName", View.GONE);
    }
}
