/*
 * Row holder that finds child views by resource name rather than by id, caches each lookup, and
 * offers chainable setters for text, image and visibility. The static create methods inflate a
 * layout and wrap it, and the holder stores itself as the root view's tag.
 */
package com.pribevan.mars.view.adapter.base;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pribevan.mars.core.MarsMain;

/**
 * view與資料的對應保存
 */
public class ItemViewHolder extends RecyclerView.ViewHolder
{
    /**
     * The view type passed to createWithType.
     */
    private int viewType;

    private SparseArray<View> views;
    private View rootView;

    public ItemViewHolder(Context context, View itemView, ViewGroup parent, int viewType)
    {
        super(itemView);
        this.viewType = viewType;

        views = new SparseArray<>();
        rootView = itemView;
        rootView.setTag(this);
    }

    public static ItemViewHolder create(Context context, ViewGroup parent, int layoutId)
    {
        return createWithType(context, parent, layoutId, 0);
    }

    public static ItemViewHolder createWithType(Context context, ViewGroup parent, int layoutId, int type)
    {
        // Passing parent with attach false gives the row the parent's layout params without adding
        // it; RecyclerView adds the row itself.
        View itemView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new ItemViewHolder(context, itemView, parent, type);
    }

    public View getRootView()
    {
        return rootView;
    }

    public void setItemEnabled(boolean enabled)
    {
        rootView.setEnabled(enabled);
    }

    private <T extends View> T findView(String viewName)
    {
        // The name is resolved with getIdentifier in MarsMain's package, and the view is cached
        // under that id, so each name costs one findViewById per holder. An unknown name resolves
        // to 0, and a null result is looked up again on every call.
        int viewId = MarsMain.Instance().GetContext().getResources().getIdentifier(viewName, "id", MarsMain.Instance().GetContext().getPackageName());
        View view = views.get(viewId);
        if (view == null)
        {
            view =  rootView.findViewById(viewId);
            views.put(viewId, view);
        }
        // The cast is unchecked: a name that points at a view of another type fails with
        // ClassCastException where the setter assigns it.
        return (T) view;
    }

    public ItemViewHolder setText(String viewName, String text) {
        TextView view = findView(viewName);
        view.setText(text);
        return this;
    }

    public ItemViewHolder setImageRes(String viewName, int resId)
    {
        ImageView view = findView(viewName);
        view.setImageResource(resId);
        return this;
    }

    public ItemViewHolder setVisibility(String viewName, int visibility)
    {
        View view = findView(viewName);
        view.setVisibility(visibility);
        return this;
    }
}
