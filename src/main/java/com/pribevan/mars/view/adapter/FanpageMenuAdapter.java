/*
 * Binds a list of FanPageMenuItem rows; all behaviour is inherited from RecyclerItemAdapter, and
 * this class only fixes the item type.
 */
package com.pribevan.mars.view.adapter;

import android.content.Context;

import com.pribevan.mars.view.adapter.base.RecyclerItemAdapter;
import com.pribevan.mars.view.adapter.model.FanPageMenuItem;

import java.util.List;

public class FanpageMenuAdapter extends RecyclerItemAdapter<FanPageMenuItem>
{
    public FanpageMenuAdapter(Context context, List<FanPageMenuItem> items)
    {
        super(context, items);
    }
}
