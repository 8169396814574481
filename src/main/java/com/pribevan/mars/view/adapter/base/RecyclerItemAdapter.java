/*
 * Routes each row to an ItemDelegate. getItemViewType picks the delegate's index,
 * onCreateViewHolder builds that delegate's layout and wires the row click, and onBindViewHolder
 * resizes the row and lets the delegate fill it. Delegates must be added before the list first
 * asks for view types. Ratios must be set before the adapter is attached, because the layout
 * orientation is chosen on attach. Sizing needs the RecyclerView, which is stored on attach or by
 * setRecyclerView.
 */
package com.pribevan.mars.view.adapter.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pribevan.mars.core.common.utils.UjLog;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter whose rows are built by ItemDelegates: a row's view type is the index of the first
 * delegate that serves its item. Rows can be sized as a fraction of the list's height (vertical
 * list) or width (horizontal list).
 */
public class RecyclerItemAdapter<T> extends RecyclerView.Adapter<ItemViewHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(View view, ItemViewHolder holder, int position);
    }

    protected Context context;
    protected List<T> items;
    /**
     * The position of a delegate in this list is its view type, so the order of addItemDelegate
     * calls decides which delegate wins when several match.
     */
    private List<ItemDelegate<T>> delegates = new ArrayList<>();
    private ItemClickListener itemClickListener = null;
    /**
     * Read by applyItemSize to get the list's size. While it is null, rows keep their layout size.
     */
    private RecyclerView recyclerView = null;

    /**
     * Row height as a fraction of the list height; 0 keeps the row layout's own height.
     */
    private float verticalRatio = 0f;
    /**
     * Row width as a fraction of the list width; set, it also makes the list scroll horizontally.
     */
    private float horizontalRatio = 0f;

    public RecyclerItemAdapter(Context context, List<T> items)
    {
        this.context = context;
        this.items = items;
    }

    /**
     * Returns the adapter so that calls can be chained.
     */
    public RecyclerItemAdapter<T> addItemDelegate(ItemDelegate<T> delegate)
    {
        delegates.add(delegate);
        return this;
    }

    public void setOnItemClickListener(ItemClickListener listener)
    {
        itemClickListener = listener;
    }

    public void setRecyclerView(RecyclerView view)
    {
        recyclerView = view;
    }

    public void setVerticalRatio(float ratio)
    {
        verticalRatio = ratio;
    }

    public void setHorizontalRatio(float ratio)
    {
        horizontalRatio = ratio;
    }

    public T getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public int getItemCount()
    {
        // A null list shows as empty instead of failing.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        T item = items.get(position);
        for (int i = 0; i < delegates.size(); i++)
        {
            // The first match wins. An item that no delegate serves throws, so every item needs a
            // delegate.
            if (delegates.get(i).isForItem(item, position))
                return i;
        }
        throw new IllegalStateException("No ItemDelegate for item at position " + position);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView view)
    {
        super.onAttachedToRecyclerView(view);
        recyclerView = view;
        // The frames set no layout manager themselves: a list with a width ratio scrolls
        // horizontally, any other list vertically.
        if (view.getLayoutManager() == null)
        {
            // Decided only on attach, so a horizontalRatio set afterwards resizes rows but leaves
            // the list scrolling vertically.
            int orientation = horizontalRatio > 0f ? RecyclerView.HORIZONTAL : RecyclerView.VERTICAL;
            view.setLayoutManager(new LinearLayoutManager(context, orientation, false));
        }
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // viewType is the delegate index returned by getItemViewType.
        ItemDelegate<T> delegate = delegates.get(viewType);
        final ItemViewHolder holder = ItemViewHolder.createWithType(context, parent, delegate.getLayoutId(), viewType);
        delegate.onCreateView(parent, holder, viewType);

        holder.getRootView().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The position is read at click time, because the holder is reused for other
                // items. A click during removal, when there is no position, is ignored.
                int position = holder.getAdapterPosition();
                if (itemClickListener != null && position != RecyclerView.NO_POSITION)
                    itemClickListener.onItemClick(view, holder, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position)
    {
        // Runs on every bind, so a recycled row takes the current list size before its data is
        // filled.
        applyItemSize(holder.getRootView());
        delegates.get(holder.getItemViewType()).bindData(holder, items.get(position), position);
    }

    private void applyItemSize(View itemView)
    {
        if (recyclerView == null || (verticalRatio <= 0f && horizontalRatio <= 0f))
            return;

        ViewGroup.LayoutParams params = itemView.getLayoutParams();
        if (params == null)
            return;

        if (verticalRatio > 0f)
        {
            // Before the first layout the height is 0, so the measured height is tried next. For
            // example, a height of 600 with a ratio of 0.25 gives rows 150 high.
            int listHeight = recyclerView.getHeight() > 0 ? recyclerView.getHeight() : recyclerView.getMeasuredHeight();
            if (listHeight > 0)
                params.height = (int) (listHeight * verticalRatio);
            else
                UjLog.LogWarn("RecyclerItemAdapter - list height unknown, row keeps its own height");
        }
        if (horizontalRatio > 0f)
        {
            int listWidth = recyclerView.getWidth() > 0 ? recyclerView.getWidth() : recyclerView.getMeasuredWidth();
            // When the width is unknown the row keeps its width, and unlike the height case no
            // warning is logged.
            if (listWidth > 0)
                params.width = (int) (listWidth * horizontalRatio);
        }
        // Setting the params again is what makes the changed height or width take effect.
        itemView.setLayoutParams(params);
    }
}
