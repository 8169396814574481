/*
 * Binds a list of PlatformBindItem rows through whatever ItemDelegates the caller adds. It adds no
 * code of its own to RecyclerItemAdapter.
 */
package com.pribevan.mars.view.adapter;

import android.content.Context;

import com.pribevan.mars.view.adapter.base.RecyclerItemAdapter;
import com.pribevan.mars.view.adapter.model.PlatformBindItem;

import java.util.List;

/**
 * Recycler adapter for platform rows (login main list, account binding list); all behaviour comes
 * from RecyclerItemAdapter.
 */
public class AccountMenuAdapter extends RecyclerItemAdapter<PlatformBindItem>
{
    public AccountMenuAdapter(Context context, List<PlatformBindItem> items)
    {
        super(context, items);
    }
}
