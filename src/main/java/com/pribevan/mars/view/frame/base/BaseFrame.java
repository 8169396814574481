/*
 * Serves as the base for the SDK's native frames. The constructor attaches three listeners to the
 * root view (back key, touch-to-hide-keyboard and rotation detection) and fills the version label.
 * onShow styles the frame's layout and then hands over to the subclass hook onShown. The back key
 * behaves in one of two ways, chosen by MarsSettings.backKeyStepsBack: it either walks back
 * through FrameManager's frame history, or it asks for confirmation before sending frame message
 * 0.
 */
package com.pribevan.mars.view.frame.base;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pribevan.mars.MarsSettings;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjAlertDialog;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.view.FrameBase;
import com.pribevan.mars.view.FrameManager;
import com.pribevan.mars.view.FrameStyleManager;

public abstract class BaseFrame extends FrameBase {
    /**
     * This frame's own layout, which onShow styles.
     */
    FrameLayout rootLayout;

    /**
     * Returns true for anything but a key press, so key releases are consumed. On a back press it
     * moves focus to the root view and then returns false, which leaves the press unconsumed.
     */
    protected static View.OnKeyListener focusKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            UjLog.LogErr("Key down:"+keyCode);
            // Only the press acts. Key releases are consumed here, so a single back tap is handled
            // once.
            if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                view.getRootView().requestFocus();
            }
            return false;
        }
    };

    Object[] args;
    String frameName;
    private String versionPrefix = "ver.";

    private TextView versionView;

    private boolean backKeyEnabled = true;
    private View.OnKeyListener backKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {

            if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {

                return true;
            }
            // With backKeyEnabled false, the key is logged and left unconsumed, and no frame
            // action runs.
            if ( !backKeyEnabled) {
                UjLog.LogDebug("enabledBackKeyEvent:" + backKeyEnabled);
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // With backKeyStepsBack, back steps through the frame history before closing. Without
                // it, closing always asks for confirmation first.
                if(MarsSettings.backKeyStepsBack) {
                    // Hides the current frame before switching, so it does not stay drawn under
                    // the previous one.
                    if(FrameManager.getInstance().hasPreviousFrame()){
                        UjLog.LogDebug("switch prev frame:");
                        FrameManager.getInstance().getCurrentFrame().hide();
                        FrameManager.getInstance().returnToPreviousFrame();
                    }
                    else {
                        UjLog.LogDebug("close frame:");
                        FrameManager.getInstance().sendFrameMessage(0, null);
                    }
                }
                else {
                    UjAlertDialog.Event closeEvent = new UjAlertDialog.Event() {
                        @Override
                        public void OnConfirm() {
                            FrameManager.getInstance().sendFrameMessage(0, null);
                        }
                        @Override
                        public void OnCancel() {
                        }
                    };
                    UjAlertDialog.Instance().Create(UjTools.GetStringResource("closeLoginFrame"), closeEvent);
                }
                // Every path returns false, so the back press is never marked consumed by this
                // listener.
                return false;
            }
            return false;
        }
    };

    protected abstract void onShown();

    public BaseFrame(String frameName, Object[] args) {
        super(frameName);

        this.args = args;
        // The frame's layout is looked up by its frame name, so each subclass's layout must
        // contain a FrameLayout with that same id for styling to apply.
        rootLayout = (FrameLayout) findView(frameName);
        this.frameName = frameName;
        SetOnKeyListener(backKeyListener);
        SetOnTouchListener(touchListener);
        SetOnOrientationChangeListener(orientationChangeListener);

        versionView = (TextView)findView("versionValue");
        // Keeps only the part of the version after its first dot. For example, "1.2.3" splits with
        // a limit of 2 into "1" and "2.3", and the label becomes "ver.2.3". A version with no dot,
        // or a layout without the label, leaves the text unchanged.
        if(!MarsSettings.marsVersion.isEmpty() && versionView!=null) {
            String[] verResult = MarsSettings.marsVersion.split("\\.",2);
            if(verResult.length > 1) {
                versionView.setText(String.format("%s%s", versionPrefix, verResult[1]));
            }
        }
    }

    @Override
    protected void onUpdate(Object[] arg) {
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    protected void onRelease() {
    }

    @Override
    protected void onHide() {
    }

    @Override
    protected void onShow() {
        // Styling runs before the onShown hook, so the hook works on the styled layout.
        FrameStyleManager.getInstance().applyStyle(rootLayout, UjTools.GetSDKCompany(), frameName);
        // The subclass hook runs after styling, so a subclass that fills views in onShown works on
        // the styled layout.
        onShown();
    }

    public void SetOnKeyListener(View.OnKeyListener onKeyListener) {
        if (onKeyListener != null) {
            rootView.setOnKeyListener(onKeyListener);
        }
    }

    /**
     * Takes the soft keyboard down through the activity's input method service and then moves
     * focus to the touched view, so a text field does not keep focus.
     */
    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) MarsMain.Instance().GetActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        v.requestFocus();
    }

    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            hideKeyboard(v);
            // Returning false leaves the touch unconsumed after the keyboard is hidden.
            return false;
        }
    };

    private void SetOnTouchListener(View.OnTouchListener tchListener){
        if (tchListener != null) {
            rootView.setOnTouchListener(tchListener);
        }
    }

    private View.OnLayoutChangeListener orientationChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // A layout pass with all old bounds at zero is the first layout, so there is no
            // earlier size to compare against and it is skipped.
            if((oldLeft == 0) && (oldTop == 0) && (oldRight == 0) && (oldBottom == 0)){
                return ;
            }
            // A rotation is detected when width and height swap. For example, old right 1080 and
            // bottom 1920 becoming right 1920 and bottom 1080 matches both tests. The current
            // frame is then reopened with this frame's args, unless FrameManager reports frame id
            // 0.
            if(((right==oldBottom)&&(bottom==oldRight))){
                if(FrameManager.getInstance().getCurrentFrameId() != 0)
                    FrameManager.getInstance().reopenCurrentFrame(args);
            }
        }
    };

    private void SetOnOrientationChangeListener(View.OnLayoutChangeListener orientationlistener){
        if (orientationlistener != null) {
            rootView.addOnLayoutChangeListener(orientationlistener);
        }

    }

}
