/*
 * A RecyclerItemAdapter asks each delegate whether it serves an item, then builds and fills the
 * row with the first one that does.
 */
package com.pribevan.mars.view.adapter.base;

import android.view.ViewGroup;

/**
 * One kind of row of a RecyclerItemAdapter: its layout, which items it serves and how it fills a
 * row with an item.
 */
public interface ItemDelegate<T>
{
    int getLayoutId();

    void onCreateView(ViewGroup parent, ItemViewHolder itemViewHolder, int viewType);

    /**
     * Must be true for the items this delegate handles, because the first delegate that answers
     * true decides the row's view type.
     */
    boolean isForItem(T item, int position);

    void bindData(ItemViewHolder holder, T item, int position);
}
