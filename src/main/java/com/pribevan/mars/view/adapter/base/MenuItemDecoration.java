/*
 * Reserves space under each row except the last and paints a faint grey bar into that space.
 * getItemOffsets makes the room and onDraw fills it. Both use the same test on adapter position
 * and item count, so the bar is drawn only where space was reserved.
 */
package com.pribevan.mars.view.adapter.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Thin divider line below every menu row but the last.
 */
public class MenuItemDecoration extends RecyclerView.ItemDecoration
{
    private final Paint paint = new Paint();
    private final int dividerHeight;

    /**
     * For example, a density of 2.75 rounds to a 3-pixel divider, and a density of 0.75 rounds to
     * 1 pixel.
     */
    public MenuItemDecoration(Context context)
    {
        // 1dp, at least one pixel.
        dividerHeight = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
        // An alpha of 60 out of 255 keeps the mid-grey bar faint over any background.
        paint.setColor(Color.argb(60, 128, 128, 128));
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state)
    {
        int position = parent.getChildAdapterPosition(view);
        // With no adapter the count is 0, so no row gets an offset.
        int count = parent.getAdapter() == null ? 0 : parent.getAdapter().getItemCount();
        // For 3 items, positions 0 and 1 get the space and position 2 does not. A row without a
        // position, such as one being removed, gets none either.
        if (position != RecyclerView.NO_POSITION && position < count - 1)
            outRect.set(0, 0, 0, dividerHeight);
        else
            outRect.set(0, 0, 0, 0);
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state)
    {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int count = parent.getAdapter() == null ? 0 : parent.getAdapter().getItemCount();
        for (int i = 0; i < parent.getChildCount(); i++)
        {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            // Skips the same rows that getItemOffsets gave no space, so no bar is drawn over the
            // next row.
            if (position == RecyclerView.NO_POSITION || position >= count - 1)
                continue;
            // The bar starts at the child's bottom edge, which is exactly the strip that the
            // bottom offset reserved.
            int top = child.getBottom();
            canvas.drawRect(left, top, right, top + dividerHeight, paint);
        }
    }
}
