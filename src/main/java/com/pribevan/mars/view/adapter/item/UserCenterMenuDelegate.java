/*
 * Binds each user center menu row: the title and button icon, and, for checked phone or e-mail
 * verify entries, a link status image showing bound or unbound state. Every BindMenuItem is
 * accepted, and views and drawables are looked up by name.
 */
package com.pribevan.mars.view.adapter.item;

import android.view.View;
import android.view.ViewGroup;

import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.view.adapter.base.ItemDelegate;
import com.pribevan.mars.view.adapter.base.ItemViewHolder;
import com.pribevan.mars.view.adapter.model.BindMenuItem;

public class UserCenterMenuDelegate implements ItemDelegate<BindMenuItem>
{
    @Override
    public int getLayoutId()
    {
        return MarsMain.Instance().GetContext().getResources().getIdentifier("view_user_center_menu_item", "layout", MarsMain.Instance().GetContext().getPackageName());
    }

    @Override
    public void onCreateView(ViewGroup parent, ItemViewHolder itemViewHolder, int viewType) { }

    @Override
    public boolean isForItem(BindMenuItem item, int position) {
        return true;
    }

    @Override
    public void bindData(ItemViewHolder holder, BindMenuItem item, int position) {
        // The icon comes from getButtonKey, not getIconKey as in the platform delegates, and is
        // set for every item before the status logic.
        holder.setText("textItemName", item.getTitle())
              .setImageRes("imgIcon", UjTools.GetResourceId("drawable", item.getButtonKey()));

        // The link status image appears only for checked phone or e-mail verify items. Every other
        // item gets INVISIBLE, which keeps the image's space in the row.
        if(item.checked && (item.m_MenuType == MarsDefines.UserMenu.MOBILE_PHONE_VERTIFY ||  item.m_MenuType == MarsDefines.UserMenu.EMAIL_VERIFY)) {
            // A recycled row may come from a hidden item, so the image is shown again here.
            holder.setVisibility("imgLinkStatus", View.VISIBLE);
            // Only the bound case sets the enabled state: a bound verify item gets the
            // getUnbindKey image and is enabled. An unbound one gets the getBindKey image and
            // keeps the row's enabled flag as it was.
            if (item.isBound() )
            {
                holder.setImageRes("imgLinkStatus", UjTools.GetResourceId("drawable", item.getUnbindKey()));

                if( item.m_MenuType == MarsDefines.UserMenu.EMAIL_VERIFY || item.m_MenuType == MarsDefines.UserMenu.MOBILE_PHONE_VERTIFY)
                    holder.setItemEnabled(true);
                else if( item.m_MenuType != MarsDefines.UserMenu.ACCOUNT_BINDING )
                    holder.setItemEnabled(false);
            }
            else
                holder.setImageRes("imgLinkStatus", UjTools.GetResourceId("drawable", item.getBindKey()));
        }
        else
            holder.setVisibility("imgLinkStatus", View.INVISIBLE);
    }
}
