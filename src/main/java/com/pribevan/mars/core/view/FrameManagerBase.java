/*
 * Manages the SDK's full-screen frames, all shown inside one translucent Dialog that is built
 * lazily and built anew after a reopen. Subclasses supply createFrame. showFrameOnUi posts
 * doShowFrame to the UI thread, which records history and then either reuses a registered frame or
 * creates and attaches a new one. The hide and destroy flags are applied through releaseFrames and
 * then dismissPendingFrames. frames maps ids to live frames, currentFrame is the id on screen (0
 * for none), and frameStack holds the ids to go back to.
 */
package com.pribevan.mars.core.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.view.Window;

import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjAlertDialog;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.plugin.OperationBase;
import com.pribevan.mars.core.plugin.PluginBase;
import com.pribevan.mars.platform.MarsPlatform;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class FrameManagerBase
{
    /**
     * Receives a message posted through getHandler. The slots of callbacks hold these.
     */
    public interface FrameCallback {
        public void onMessage(MessageData messageData);
    }

    private static boolean sEnabled;

    private Dialog dialog = null;

    public Dialog getDialog() {
        if (dialog == null) {
            dialog = new Dialog(MarsMain.Instance().GetContext(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Not cancelable, so the back key does not close the frame dialog. Together with the
            // fullscreen translucent theme and MATCH_PARENT, the dialog covers the whole screen.
            dialog.setCancelable(false);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ColorDrawable dialogColor = new ColorDrawable(Color.BLACK);
            // Alpha 150 of 255 dims what lies behind the dialog without hiding it.
            dialogColor.setAlpha(150);
            dialog.getWindow().setBackgroundDrawable(dialogColor);
        }
        // Copied on every call so the dialog follows the activity's current fullscreen or
        // immersive flags, which may change after the dialog was built.
        dialog.getWindow().getDecorView().setSystemUiVisibility(
                MarsMain.Instance().GetActivity().getWindow().getDecorView().getSystemUiVisibility());
        return dialog;
    }

    public Handler getHandler() {
        // Messages sent to this handler run on the main looper and go to the callbacks slot chosen
        // by message.what.
        return handler;
    }

    /**
     * True while the frame dialog is on screen. Reads the field, so no dialog is built here.
     */
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * The head of the deque is the most recently left frame; push, getFirst and removeFirst all
     * work at the head.
     */
    private Deque<Integer> frameStack = null;
    private Map<Integer, FrameBase> frames = null;
    private List<Integer> pendingRemoval = null;

    /**
     * Id of the frame on screen, or 0 when none is. closeAllFrames resets it to 0.
     */
    private int currentFrame        = 0;
    private Map<Integer, Object> frameData = null;
    private Map<Integer, Integer> frameParams = null;

    protected FrameCallback[] callbacks;
    /**
     * Fills every callbacks slot, so a message id that no subclass handles does not hit a null
     * entry.
     */
    protected FrameCallback defaultCallback = new FrameCallback() {

        @Override
        public void onMessage(MessageData messageData) {
            System.out.println("!!!None process message");
        }
    };

    private final FrameHandler handler = new FrameHandler(this);

    private static class FrameHandler extends Handler {

        /**
         * Held weakly so a queued message does not keep the manager alive. Once the manager is
         * collected, remaining messages are dropped.
         */
        private final WeakReference<FrameManagerBase> ownerRef;

        public FrameHandler(FrameManagerBase owner) {
            super(android.os.Looper.getMainLooper());  // frames live on the UI thread, whichever thread first asks for them
            ownerRef = new WeakReference<FrameManagerBase>(owner);
        }

        @Override
        public void handleMessage(Message message) {
            FrameManagerBase owner = ownerRef.get();
            if (owner != null) {
                MessageData messageData = (MessageData)message.obj;
                // message.what indexes the 256-slot callback table directly, so it must be 0 to
                // 255 or this throws. Slots never assigned fall through to defaultCallback, which
                // only prints.
                owner.callbacks[message.what].onMessage(messageData);
            }
        }
    }

    public FrameManagerBase() {
        frames = new HashMap<Integer, FrameBase>();
        pendingRemoval = new ArrayList<Integer>();
        frameData   = new HashMap<Integer, Object>();
        frameParams   = new HashMap<Integer, Integer>();
        frameStack = new ArrayDeque<Integer>();
        callbacks = new FrameCallback[256];

        // Every slot starts as defaultCallback until a subclass replaces it.
        for (int i = 0; i < 256; i++)
            callbacks[i] = defaultCallback;
    }

    public void openFrame(final int frameId) {
        // Hides the previous frame and records it in history: hidePre true, destroyPre false,
        // useHistory true, and no arguments.
        showFrameOnUi(frameId, true, false, true, null);
    }

    public void showFrameOnUi(final int frameId, final boolean bHidePre, final boolean bDestroyPre, final boolean bUseHistory,  final Object[] argv) {
        // runOnUiThread runs the Runnable at once when called on the UI thread and posts it
        // otherwise, so a call from the UI thread finishes the change before it returns.
        MarsMain.Instance().GetActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Frame state is only changed on the UI thread under the plugin lock, so
                        // concurrent showFrameOnUi calls apply one at a time.
                        synchronized (PluginBase.Instance().GetSyncLock()) {
                            doShowFrame(frameId, bHidePre, bDestroyPre, bUseHistory, argv);
                        }
                    }
                }
        );
    }

    public void openFrameWithData(int frameId, Object[] data) {
        // Same flags as openFrame. data goes to createFrame for a new frame, or to updateData for
        // a reused one.
        showFrameOnUi(frameId, true, false, true, data);
    }

    private void doShowFrame(int frameId, boolean hidePre ,boolean destroyPre , boolean useFrameHistory, Object[] args) {
        // 显示前再一次读取SDK的语言设定
        int language = UjTools.GetSDKLanguage();
        // Re-applied without saving, so views built below use the SDK language even if the
        // resource configuration was reset since.
        UjTools.SetSDKLanguage(language, false);

        // isNewFrame false means the id already on screen is being reopened. That case takes the
        // recreate path further down.
        boolean isNewFrame = ((frameId != currentFrame));

        // 将目前 UI 画面记录到历史纪录。
        if ( useFrameHistory ) {
            int historyFrameId = currentFrame;
            // Id 0 means no frame is shown, so it is never pushed. Reopening the same id pushes
            // nothing either.
            if ((historyFrameId != 0) && (isNewFrame)) {
                frameStack.push(historyFrameId);
            }
        }

        // 如果是从 history 回复操作，就将其 history 资料移除（画面已销毁而重建时亦同）
        if (false == useFrameHistory && isNewFrame && !frameStack.isEmpty() && frameStack.peekFirst() == frameId)
            frameStack.removeFirst();

        // 若目标已经存在于 FrameManager 中，则直接呼叫取出画面处理
        if ((hasFrame(frameId)) && (isNewFrame)) {
            FrameBase frame = frames.get(frameId);

            // dismissPendingFrames may have dismissed the dialog, so it is shown again before the
            // content is swapped.
            if (!getDialog().isShowing()){
                getDialog().show();
            }

            frame.show();
            frame.updateData(args);

            // Only the content view changes here. The show and dismiss listeners set in
            // attachFrame still refer to the frame that was attached last.
            getDialog().setContentView(frame.getView());

            //如果是释放残留画面
            if (destroyPre && frames.containsKey(currentFrame) ) {
                FrameBase preFrame = frames.get(currentFrame);
                if ( null != preFrame) {
                    frames.remove(currentFrame);
                    preFrame.destroy();
                }
            } else if (hidePre && frames.containsKey(currentFrame) ) {
                FrameBase preFrame = frames.get(currentFrame);
                if ( null != preFrame)
                    preFrame.hide();
            }

            // Updated only after the previous frame is handled, because those lookups use the old
            // currentFrame.
            currentFrame = frameId;

            return;
        }

        // 否则，准备资料并产生新 frame 页面
        if (frames.size() > 0) {
            for (Map.Entry<Integer, FrameBase> entry : frames.entrySet()) {
                if (null != entry) {
                    final FrameBase frame = entry.getValue();
                    if (null != frame) {
                        // With the non-short-circuit &, isReady is always evaluated. A frame that
                        // is not ready is marked destroyed only when destroyPre is set; otherwise
                        // hidePre marks it hidden. A ready frame with destroyPre and no hidePre is
                        // left as is.
                        if (!frame.isReady() & destroyPre) {
                            frame.setStateDestroy();
                        } else if (hidePre) {
                            frame.setStateHide();
                        }
                    }
                } else
                    System.out.println("!!!Destroy frame error, _registerFrame has null data.");
            } // for
        }

        try {
            // 重开同一画面时，先销毁旧画面并关闭对话框
            if (!isNewFrame && frames.containsKey(frameId) && frames.get(frameId) != null)
            {
                // This reopens the current id. The old instance is marked for destruction, and the
                // dialog is cancelled and dropped so getDialog builds a fresh one. Cancelling runs
                // the dismiss listener set in attachFrame.
                frames.get(frameId).setStateDestroy();
                if (dialog != null) {
                    dialog.cancel();
                    dialog = null;
                }
            }
            // 强制释放不需要的画面
            releaseFrames();
            dismissPendingFrames();

            // Create frame object directly(Do NOT reuse existing one)
            final FrameBase frame = createFrame(frameId, args);
            // A null result attaches nothing, and currentFrame keeps the previous id.
            if ( null != frame ) {
                // The hide and destroy flags are stored on the new frame itself. The next
                // doShowFrame call then hides it through releaseFrames, or destroys and
                // unregisters it through dismissPendingFrames.
                if(hidePre)
                    frame.setStateHide();

                if (destroyPre)
                    frame.setStateDestroy();

                attachFrame(frameId, frame);
            }
        }
        catch (Exception e) {
            // Any failure while creating or attaching is printed and swallowed, and changes made
            // earlier in this call stay.
            e.printStackTrace();
        }
    }

    protected void closeAllFrames() {
        // History is cleared first, so afterwards hasPreviousFrame is false and
        // returnToPreviousFrame cannot go back into closed frames.
        clearHistory();

        // 将尚未就绪的画面设为销毁状态
        if (frames.size() > 0) {
            for (Map.Entry<Integer, FrameBase> entry : frames.entrySet()) {
                if (null != entry) {
                    FrameBase frame = entry.getValue();
                    if (null != frame) {
                        // Only frames that are not ready are marked for destruction. Ready frames
                        // stay registered and are hidden only if already in hidden state.
                        if (!frame.isReady()) {
                            frame.setStateDestroy();
                        }
                    }
                } else
                    System.out.println("!!!Destroy frame error, _registerFrame has null data.");
            } // for

            try {
                // Same order as in doShowFrame: flagged frames are hidden first, then destroyed
                // frames are unregistered and the dialog is dismissed.
                releaseFrames();
                dismissPendingFrames();
                // Reset only when frames existed; the close message below is sent in every case.
                currentFrame        = 0;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        } // if ( count() > 0 )
        new RefreshTask().execute();
        // Tells the platform agent, with no arguments, that the login view has closed.
        MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MarsPlatform.MARS_PLATFORM_MSG_LOGIN_VIEW_CLOSE, new String[0]);
    }

    protected void refreshFrames() {
        // 以各画面目前的参数更新画面
        if (frames.size() > 0) {
            for (Map.Entry<Integer, FrameBase> entry : frames.entrySet()) {
                if (null != entry) {
                    FrameBase frame = entry.getValue();
                    if (null != frame) {
                        // Each frame is redrawn with its own stored args. No frame is created or
                        // removed here.
                        frame.onUpdate(frame.getArgs());
                    }
                } else
                    System.out.println("!!!Update frame error, _registerFrame has null data.");
            } // for
        } // if ( count() > 0 )
        new RefreshTask().execute();
    }

    // 释放所有设定为销毁状态的画面
    private void dismissPendingFrames() {
        // Destroyed ids are gathered into pendingRemoval first and removed afterwards. Removing
        // from frames while iterating its entry set would throw ConcurrentModificationException.
        Iterator<Map.Entry<Integer, FrameBase>> iter = frames.entrySet().iterator();
        if (frames.size() <= 0)
            return;

        if (pendingRemoval.size() > 0) {
            // Cleared first in case it still holds ids from an earlier call.
            pendingRemoval.clear();
        }

        while (iter.hasNext()) {
            Map.Entry<Integer, FrameBase> entry = iter.next();
            if (null != entry) {
                FrameBase frame = entry.getValue();
                if (frame != null && frame.isDestroyed()) {
                    pendingRemoval.add(entry.getKey());
                }
            } else
                System.out.println("!!!Destroy frame error, _registerFrame has null data.");
        } // for

        if (pendingRemoval.size() > 0) {
            for (int i = 0; i < pendingRemoval.size(); ++i) {
                final Integer frameId = pendingRemoval.get(i);
                final FrameBase frame = frames.get(frameId);
                if (null != frame) {
                    frame.destroy();
                }
                removeFrame(frameId);
            }
            pendingRemoval.clear();

            // Runs once if any frame was removed. The dismiss listener then destroys the frame
            // last attached to the dialog.
            getDialog().dismiss();
        }
    }

    // 隐藏所有处于隐藏或销毁状态的画面
    private void releaseFrames() {
        // Hidden frames stay registered. Only dismissPendingFrames removes frames, and only
        // destroyed ones.
        Iterator<Map.Entry<Integer, FrameBase>> iter = frames.entrySet().iterator();
        if (frames.size() <= 0)
            return;

        while (iter.hasNext()) {
            Map.Entry<Integer, FrameBase> entry = iter.next();
            if (null != entry) {
                FrameBase frame = entry.getValue();
                // Destroyed frames are hidden here too. Since releaseFrames always runs before
                // dismissPendingFrames, a frame is hidden before it is destroyed.
                if (frame != null && (frame.isHidden() || frame.isDestroyed())) {
                    frame.hide();
                }
            } else
                System.out.println("!!!Destroy frame error, _registerFrame has null data.");
        } // for

    }

    public abstract FrameBase createFrame(int nextFrameId, Object[] args);

    public void attachFrame(final int nextFrameId, final FrameBase frame) {
        if(null != frame) {
            // The content is set before show, so the view is in place when the show listener calls
            // frame.show.
            getDialog().setContentView(frame.getView());

            // Each attach replaces both listeners on the shared dialog.
            getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    frame.show();
                }
            });

            getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    frame.destroy();
                }
            });

            getDialog().show();

            // currentFrame and the map change only after show. If show throws, the catch in
            // doShowFrame leaves the frame unregistered.
            currentFrame = nextFrameId;
            frames.put(nextFrameId, frame);
        }
    }

    public void removeFrame(int frameId) {
        // Only drops the id from the map. destroy is not called, and currentFrame and the history
        // stay unchanged.
        frames.remove(frameId);
    }

    public boolean hasFrame(int frameId) {
        return frames.containsKey(frameId);
    }

    public FrameBase getCurrentFrame() {
        // Gives null when currentFrame is 0 or when that frame has been removed.
        return frames.get(currentFrame);
    }

    public int getCurrentFrameId() {
        return currentFrame;
    }

    public void clearHistory() {
        frameStack.clear();
    }

    public void dumpFrameStack() {
        UjLog.LogErr("!!!!! [PrintCurrentPreviousFrames]");
        UjLog.LogErr("!!!!! ===================");
        // Printed from the head, so the most recently left frame comes first.
        Object[] stack = frameStack.toArray();
        for (int i = 0, count = stack.length; i < count; i++) {
            UjLog.LogErr("!!!!! " + stack[i].toString());
        }
        UjLog.LogErr("!!!!! ===================");
    }

    public boolean hasPreviousFrame() {
        return (frameStack.size() > 0);
    }

    public void returnToPreviousFrame() {
        // Passes useFrameHistory false, so doShowFrame pops the entry it returns to instead of
        // pushing the current one. getFirst throws NoSuchElementException on an empty stack, so
        // check hasPreviousFrame first.
        showFrameOnUi(frameStack.getFirst(), false, true, false, null);
    }

    public void reopenCurrentFrame(Object[] args) {
        // The id equals currentFrame, so doShowFrame takes the recreate path rather than reusing
        // the registered frame. No history entry is pushed.
        showFrameOnUi(getCurrentFrameId(), true, false, false, args);
        // DoRecreate runs right after the post. When this is called off the UI thread, the frame
        // may not be rebuilt yet at that point.
        UjAlertDialog.Instance().DoRecreate(); //重新显示弹窗
    }
}
