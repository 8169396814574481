/*
 * Draws an account binding row for every PlatformBindItem: title text, platform icon, and a status
 * image chosen by whether the platform is bound. The layout and drawables are found by name at run
 * time.
 */
package com.pribevan.mars.view.adapter.item;

import android.view.ViewGroup;

import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.view.adapter.base.ItemDelegate;
import com.pribevan.mars.view.adapter.base.ItemViewHolder;
import com.pribevan.mars.view.adapter.model.PlatformBindItem;

/**
 * 帳號綁定平台對應的itemView
 */
public class AccountBindingMenuDelegate implements ItemDelegate<PlatformBindItem>
{
    @Override
    public int getLayoutId()
    {
        // Resolved by name on each call; getIdentifier returns 0 when the package has no such
        // layout.
        return MarsMain.Instance().GetContext().getResources().getIdentifier("view_account_binding_menu_item", "layout", MarsMain.Instance().GetContext().getPackageName());
    }

    @Override
    public void onCreateView(ViewGroup parent, ItemViewHolder itemViewHolder, int viewType)
    {

    }

    @Override
    public boolean isForItem(PlatformBindItem item, int position)
    {
        return true;
    }

    @Override
    public void bindData(ItemViewHolder holder, PlatformBindItem item, int position)
    {
        holder.setText("textItemName", item.getTitle())
              .setImageRes("imgIcon", UjTools.GetResourceId("drawable", item.getIconKey()));

        // A bound item shows the getUnbindKey drawable and an unbound one the getBindKey drawable;
        // both branches set the image, so a recycled row never keeps the previous item's image.
        if(item.isBound()) //根據是否綁定設置狀態圖
            holder.setImageRes("imgBindingStatus", UjTools.GetResourceId("drawable", item.getUnbindKey()));
        else
            holder.setImageRes("imgBindingStatus", UjTools.GetResourceId("drawable", item.getBindKey()));
    }
}
