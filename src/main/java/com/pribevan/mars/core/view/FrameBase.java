/*
 * Base class for SDK screens. The constructor inflates a layout looked up by resource name and
 * then runs init. init fills a 256-slot processor table and makes the root focusable. It also
 * wires the optional title-bar widgets, found by id names. The close button sends frame message 0,
 * and the back button returns to the previous frame when one exists. A frame's wrapped click
 * listeners share one lastClickTime under clickLock, so a click on any wrapped control blocks the
 * others for clickIntervalMs. Subclasses supply release, show, hide, update and readiness hooks.
 */
package com.pribevan.mars.core.view;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.common.utils.text.TextBuilder;
import com.pribevan.mars.view.FrameManager;
import com.pribevan.mars.view.adapter.base.ItemViewHolder;
import com.pribevan.mars.view.adapter.base.RecyclerItemAdapter;

import java.lang.ref.WeakReference;

public abstract class FrameBase {
    public interface MessageProcesser
    {
        public void process(MessageData data);
    }
    /**
     * Static nested class holding only a weak reference, so a queued message does not keep a frame
     * reachable; if the frame was collected, the message is dropped.
     */
    private static class FrameHandler extends Handler
    {
        private final WeakReference<FrameBase> ref;

        public FrameHandler(FrameBase base)
        {
            ref = new WeakReference<>(base);
        }

        @Override
        public void handleMessage(Message msg)
        {
            FrameBase base = ref.get();
            if(base != null)
            {
                MessageData data = (MessageData)msg.obj;
                // msg.what selects the processor slot and must be 0 to 255.
                base.processers[msg.what].process(data);
            }
        }

    }

    protected View rootView = null;
    /**
     * Starts as OPEN; only setStateHide and setStateDestroy change it, and no method here sets it
     * back to OPEN.
     */
    private FrameDefine.State state = FrameDefine.State.OPEN;
    protected final Object clickLock = new Object();
    /**
     * One window shared by wrapClickListener and wrapListener through lastClickTime.
     */
    protected long clickIntervalMs = 1000L;
    protected long lastClickTime = 0L;

    protected MessageProcesser[] processers;
    protected MessageProcesser defaultProcesser;
    private final FrameHandler handler = new FrameHandler(this);

    private Object[] args = null;

    protected AppCompatTextView titleText;
    private ImageButton closeButton;
    private ImageButton backButton;
    private ImageView logoImage;

    /**
     * Wrapped, so back clicks are debounced; the close listener below is not wrapped.
     */
    private View.OnClickListener backClickListener = wrapClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (canGoBack()) {
                FrameManager.getInstance().returnToPreviousFrame();
            }
        }
    });

    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Message 0 with no values: FrameManager's slot 0 closes all frames.
            FrameManager.getInstance().sendFrameMessage(0, null);
        }
    };

    public FrameBase(String layoutName)
    {
        // Must be assigned before init(), which copies it into every slot; in the other order
        // every slot would be null.
        defaultProcesser = new MessageProcesser() {
            public void process(MessageData data) {
                System.out.println("!!!None process message");
            }
        };

        inflateView(layoutName);
        init();
    }

    private void inflateView(String layoutName)
    {
        // A null inflater is only logged; the inflate call below still runs.
        if (MarsMain.Instance().LayoutInflater() == null)
        {
            UjLog.LogErr("!!!!! LayoutInflater is null");
        }

        // The layout id is resolved by name at runtime. Inflating with a null parent leaves the
        // view unattached until a caller adds getView() somewhere.
        rootView = MarsMain.Instance().LayoutInflater().inflate(MarsMain.Instance().GetContext().getResources().getIdentifier(layoutName, "layout", MarsMain.Instance().GetContext().getPackageName()), null);
    }

    public void init() {
        UjLog.LogDebug("FrameBase - Init");
        // Rebuilt on every init() call, which discards any processors installed earlier.
        processers = new MessageProcesser[256];
        for (int i = 0; i < 256; i++) {
            processers[i] = defaultProcesser;
        }
        rootView.setBackgroundColor(Color.TRANSPARENT);

        rootView.setFocusable(true);
        rootView.setFocusableInTouchMode(true);
        // Focus is requested at once so the frame's root holds focus as soon as it is built.
        rootView.requestFocus();

        // Each title-bar widget is optional in a layout, so every lookup is null-checked before
        // use.
        titleText= (AppCompatTextView)findView("textTitleBar");
        if(titleText != null) {
            titleText.setVisibility(View.VISIBLE);
        }

        logoImage = (ImageView)findView("imgUJIcon");
        if(logoImage != null) {
            logoImage.setVisibility(View.VISIBLE);
        }

        closeButton = (ImageButton)findView("btnTitleBarClose");
        if(closeButton != null){
            closeButton.setOnClickListener(closeClickListener);
            closeButton.setVisibility(View.VISIBLE);
        }

        backButton = (ImageButton)findView("btnTitleBarBack");
        if(backButton != null){
            backButton.setOnClickListener(backClickListener);
            // INVISIBLE rather than GONE keeps the button's space in the title bar when there is
            // no previous frame.
            backButton.setVisibility(canGoBack() == true ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void destroy()
    {
        // onRelease runs first, while subclasses can still reach rootView and the processors.
        onRelease();

        // Clear references to anonymous (非靜態) inner classes (內部類別).
        // Those references could keep inactive frames in memory.
        processers = null;
        defaultProcesser = null;

        rootView = null;
    }

    /**
     * Only changes visibility; the frame's state field is left unchanged, and setStateHide is
     * separate.
     */
    public void hide()
    {
        if(rootView == null)
        {
            UjLog.LogErr("View hide fail - _view is null");
            return;
        }

        rootView.setVisibility(View.GONE);
        onHide();
    }

    public void show()
    {
        if(rootView == null)
        {
            UjLog.LogErr("View visible fail - _view is null");
            return;
        }

        // Focus is requested again because hiding with GONE gives it up.
        rootView.setVisibility(View.VISIBLE);
        rootView.setFocusable(true);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        onShow();
    }

    protected abstract void onRelease();
    protected abstract void onShow();
    protected abstract void onHide();
    public void updateData(Object[] args){
        onUpdate(args);
    }

    protected abstract void onUpdate(Object[] args);

    public Object[] getArgs(){
        return args;
    }
    public View getView()
    {
        return rootView;
    }

    public View findView(String name)
    {
        return findViewByName("id", name);
    }

    public View findViewByName(String type, String name)
    {
        // Once destroy() has cleared rootView, every lookup returns null.
        if(rootView == null)
        {
            System.out.println("GetComponent [" + name + "] is null.");
            return null;
        }

        // Resolves the resource by name and type, for example type "id" from findView or type
        // "layout".
        int id = MarsMain.Instance().GetContext().getResources().getIdentifier(name, type, MarsMain.Instance().GetContext().getPackageName());
        return rootView.findViewById(id);
    }


    protected void setStateHide()
    {
        state = FrameDefine.State.HIDE;
    }

    protected boolean isHidden()
    {
        return state == FrameDefine.State.HIDE;
    }

    protected void setStateDestroy()
    {
        state = FrameDefine.State.DESTROY;
    }
    protected boolean isDestroyed()
    {
        return state == FrameDefine.State.DESTROY;
    }
    public abstract boolean isReady();

    /**
     * Whether the title-bar back button is offered: when there is a frame to go back to, unless a
     * frame overrides this.
     */
    public boolean canGoBack()
    {
        return FrameManager.getInstance().hasPreviousFrame();
    }

    protected void setButtonClick(String id, View.OnClickListener l )
    {
        try
        {
            // A missing view throws NullPointerException, which is caught and logged. A view of
            // another type throws ClassCastException, which is not caught.
            Button button = (Button) findView(id);
            button.setOnClickListener(l);
        }
        catch (NullPointerException ex)
        {
            UjLog.LogErr(ex.getMessage());
        }
    }
    protected void setTextById(String id, String text)
    {
        try
        {
            TextView textView = (TextView)findView(id);
            textView.setText(text);
        }
        catch (NullPointerException ex)
        {
            UjLog.LogErr(ex.getMessage());
        }
    }

    protected void setTitleVisibility(int visible) {
        if (titleText != null) {
            titleText.setVisibility(visible);
        }

        // Title visibility also applies to the logo image.
        if (logoImage != null) {
            logoImage.setVisibility(visible);
        }
    }

    protected void setLogoVisibility(int visible) {
        if (logoImage != null) {
            logoImage.setVisibility(visible);
        }
    }

    protected void setTitle(String title) {
        setTitle(title, false);
    }

    protected void setTitle(String title, boolean withIcon) {
        if (titleText == null) {
            return;
        }

        // With withIcon, the image resource is put before the title through TextBuilder; without
        // it, plain text is set.
        if(withIcon)
        {
            Drawable icon = UjTools.GetImageResource("butn_03_24x24");
            TextBuilder builder = new TextBuilder();
            builder.appendImage(icon).appendText(title);
            titleText.setText(builder.build());
        }
        else
        {
            titleText.setText(title);
        }

    }

    protected void setBackBtnVisibility(int visible) {
        if (backButton != null) {
            backButton.setVisibility(visible);
        }
    }

    protected void setCloseBtnVisibility(int visible) {
        if (closeButton != null) {
            closeButton.setVisibility(visible);
        }
    }

    /**
     * Replaces the default back listener; the new one is debounced only if the caller wraps it
     * with wrapClickListener.
     */
    protected void SetRootBtnBackOnClicklistener(View.OnClickListener l) {
        if (backButton != null) {
            backButton.setOnClickListener(l);
        }
    }

    protected void SetRootBtnCloseOnClicklistener(View.OnClickListener l) {
        if (closeButton != null) {
            closeButton.setOnClickListener(l);
        }
    }


    // Ignores clicks that follow the previous one within clickIntervalMs.
    public View.OnClickListener wrapClickListener(final View.OnClickListener listener) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                synchronized (clickLock) {
                    // Clicks at or within clickIntervalMs are dropped. Example with lastClickTime
                    // 10000 and an interval of 1000: a click at 10900 or 11000 is ignored, one at
                    // 11001 runs and sets lastClickTime to 11001.
                    if (System.currentTimeMillis() <= lastClickTime + clickIntervalMs)
                        return;
                    lastClickTime = System.currentTimeMillis();

                    // The listener runs while clickLock is held, so a slow handler delays other
                    // wrapped clicks on this frame.
                    listener.onClick(view);
                }
            }
        };
    }

    /**
     * Applies the same rule to recycler item clicks, sharing lastClickTime with wrapClickListener.
     */
    public RecyclerItemAdapter.ItemClickListener wrapListener(final RecyclerItemAdapter.ItemClickListener listener) {
        return new RecyclerItemAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, ItemViewHolder holder, int position) {
                synchronized (clickLock) {
                    if (System.currentTimeMillis() <= lastClickTime + clickIntervalMs)
                        return;
                    lastClickTime = System.currentTimeMillis();
                    listener.onItemClick(view, holder, position);
                }
            }
        };
    }
}
