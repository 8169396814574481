/*
 * A WebView that reports each scroll which leaves the view's bottom edge within a set slack of the
 * page's end. The listener and slack are set together by one call, and onScrollChanged checks them
 * on every scroll change.
 */
package com.pribevan.mars.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView used from layouts (com.pribevan.mars.core.view.UJWebViewBase) that tells a listener
 * when the page has been scrolled to its bottom.
 */
public class UJWebViewBase extends WebView
{
    public interface OnBottomReachedListener
    {
        void onBottomReached(WebView webView);
    }

    private OnBottomReachedListener bottomReachedListener = null;
    /**
     * Distance in pixels from the bottom that still counts as the bottom.
     */
    private int bottomSlack = 0;

    public UJWebViewBase(Context context)
    {
        super(context);
    }

    public UJWebViewBase(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public UJWebViewBase(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void setOnBottomReachedListener(OnBottomReachedListener listener, int slack)
    {
        // Passing a null listener turns the check off, because onScrollChanged returns early.
        bottomReachedListener = listener;
        bottomSlack = slack;
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop)
    {
        super.onScrollChanged(left, top, oldLeft, oldTop);

        if (bottomReachedListener == null)
            return;

        // The content height is in CSS pixels; the scale turns it into view pixels.
        float contentBottom = getContentHeight() * getScale();
        // For example, content height 2000 at scale 1.5 gives 3000; with view height 1000 and top
        // 1990 the gap is 10, so a slack of 16 fires. The listener fires again on every later
        // scroll change that stays within the slack.
        if (contentBottom - (top + getHeight()) <= bottomSlack)
        {
            bottomReachedListener.onBottomReached(this);
        }
    }
}
