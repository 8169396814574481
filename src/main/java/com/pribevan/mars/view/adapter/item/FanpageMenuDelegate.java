/*
 * Binds every FanPageMenuItem row, taking both the title and the icon key from static lookups on
 * the item's pageType rather than from the item itself.
 */
package com.pribevan.mars.view.adapter.item;

import android.view.ViewGroup;

import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.view.adapter.base.ItemDelegate;
import com.pribevan.mars.view.adapter.base.ItemViewHolder;
import com.pribevan.mars.view.adapter.model.FanPageMenuItem;

public class FanpageMenuDelegate implements ItemDelegate<FanPageMenuItem>
{
    @Override
    public int getLayoutId() {
        return MarsMain.Instance().GetContext().getResources().getIdentifier("view_fanpage_menu_item", "layout", MarsMain.Instance().GetContext().getPackageName());
    }

    @Override
    public void onCreateView(ViewGroup parent, ItemViewHolder itemViewHolder, int viewType) {

    }

    @Override
    public boolean isForItem(FanPageMenuItem item, int position) {
        return true;
    }

    @Override
    public void bindData(ItemViewHolder holder, FanPageMenuItem item, int position) {
        // Two items with the same pageType look identical; the icon key goes with "drawable" to
        // UjTools.GetResourceId.
        holder.setText("textItemName", FanPageMenuItem.getTitle(item.pageType))
                .setImageRes("imgIcon", UjTools.GetResourceId("drawable", FanPageMenuItem.getIconKey(item.pageType)));
    }
}
