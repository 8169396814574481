/*
 * Binds a list of BindMenuItem rows; all behaviour is inherited from RecyclerItemAdapter, and this
 * class only fixes the item type.
 */
package com.pribevan.mars.view.adapter;

import android.content.Context;

import com.pribevan.mars.view.adapter.base.RecyclerItemAdapter;
import com.pribevan.mars.view.adapter.model.BindMenuItem;

import java.util.List;

public class UserCenterMenuAdapter extends RecyclerItemAdapter<BindMenuItem>
{
    public UserCenterMenuAdapter(Context context, List<BindMenuItem> items)
    {
        super(context, items);
    }
}
