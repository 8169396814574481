/*
 * Builds a screen, or frame, from a layout looked up by name: the constructor inflates it, and
 * Init sets up a 256-slot message table, the shared title bar and the default back and close
 * actions. Messages posted through GetHandler go to the MessageProcesser in the slot given by
 * msg.what, so subclasses fill their slots after Init. A view manager in the same package drives
 * the lifecycle. It sets the flag (OPEN, HIDE or DESTROY) and calls Hide, Visible, Update and
 * Destroy, each of which does the view work here before running the subclass hook.
 */
package com.pribevan.mars.core.view;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.platform.MarsPlatform;
import com.pribevan.mars.view.ViewMgr;

import java.lang.ref.WeakReference;

public abstract class FrameViewBase {

	public interface MessageProcesser {
		void DoProcess(MsgBody msgBody);
	}
	protected View _view = null;
	protected MessageProcesser[] _msgProcessers;
	private ViewDefineBase.FRAME_FLAG _flag = ViewDefineBase.FRAME_FLAG.OPEN;
	private Object[] _viewArgs = null;
	
	/**
	 * Init uses _view right away, so the layout must be inflated before it runs.
	 */
	public FrameViewBase(String layoutName) {
		GetView(layoutName);
		Init();
	}

	/**
	 * The layout id is found by name in the app package, and an unknown name gives id 0. A null
	 * inflater is only logged, and the inflate call still runs on it.
	 */
	private void GetView(String tmpName) {
		if (MarsMain.Instance().LayoutInflater() == null) {
			UjLog.LogErr("!!!!! LayoutInflater is null");
		}
		//inflater xml file
		_view = MarsMain.Instance().LayoutInflater().inflate(
				MarsMain.Instance().GetContext().getResources()
						.getIdentifier(tmpName, "layout", 
								MarsMain.Instance().GetContext().getPackageName()), null);
	}

	/**
	 * Fallback put in every table slot, so a message id with no handler only prints a notice.
	 */
	protected MessageProcesser _default = new MessageProcesser() {
		public void DoProcess(MsgBody parse) {
			System.out.println("!!!None process message");
			return;
		}
	};

	// Handler
	public Handler GetHandler() {
		return _handler;
	}

	/**
	 * The handler holds this frame weakly, so a queued message never keeps a dropped frame alive;
	 * once the frame is collected, its messages are ignored.
	 */
	private final MyHandler _handler = new MyHandler(this);
	private static class MyHandler extends Handler {// 外包裝讓this leak不會發生

		// WeakReference to the outer class's instance.
		private final WeakReference<FrameViewBase> mFrameView;

		public MyHandler(final FrameViewBase views) {
			mFrameView = new WeakReference<FrameViewBase>(views);
		}

		@Override
		public void handleMessage(Message msg) {
			FrameViewBase views = mFrameView.get();
			if (views != null) {
				MsgBody parse = (MsgBody) msg.obj;
				// msg.what indexes the table directly, so it must be in 0..255, and msg.obj must
				// be a MsgBody or the cast throws.
				FrameViewBase.MessageProcesser processer = views._msgProcessers[msg.what];
				processer.DoProcess(parse);
			}
		}
	}



	// View
	public View GetView() {
		return _view;
	}
	public View GetComponent(String name) {
		return GetComponent("id",name);
	}

	/**
	 * tag is the resource type, and the one-argument form passes "id". The id is resolved by name
	 * on each call, and an unknown name resolves to 0.
	 */
	public View GetComponent(String tag, String name) {
		if(_view == null) {
			System.out.println("GetComponent [" + name + "] is null.");
			return null;
		}
		return _view.findViewById(MarsMain.Instance().GetContext().getResources()
				.getIdentifier(name, tag, MarsMain.Instance().GetContext().getPackageName()));
	}

	public void Init() {
		UjLog.LogDebug("FrameBase - Init");
		// Every slot starts at _default; a subclass overwrites only the slots for the ids it
		// handles.
		_msgProcessers = new MessageProcesser[256];
		for (int i = 0; i < 256; ++i) {
			_msgProcessers[i] = _default;
		}

		_view.setBackgroundColor(Color.TRANSPARENT);
		_view.setFocusable(true);
		_view.setFocusableInTouchMode(true); // Touch panel mode
		_view.requestFocus();

		// The title text and icon must exist in the layout, because they are used without null
		// checks, unlike the optional back and close buttons below.
		_rootTitleTextView = (AppCompatTextView) GetComponent("textTitleBar");
		_rootImgIcon = (ImageView) GetComponent("imgUJIcon");

		//預設值
		_rootTitleTextView.setVisibility(View.VISIBLE);
		_rootImgIcon.setVisibility(View.INVISIBLE);

		_rootBtnClose = (ImageButton) GetComponent("btnTitleBarClose");
		if (_rootBtnClose != null) {
			_rootBtnClose.setOnClickListener(_defaultBtnCloseListener);
			_rootBtnClose.setVisibility(View.VISIBLE);
		}

		_rootBtnBack = (ImageButton) GetComponent("btnTitleBarBack");
		if (_rootBtnBack != null) {
			_rootBtnBack.setOnClickListener(_defaultBtnBackListener);
			// The back button is visible only when the manager's back stack holds a frame. After
			// ClearPreviousFrames, for example, it is INVISIBLE.
			_rootBtnBack.setVisibility(ViewMgr.Instance().ContainsPreviousFrames()?View.VISIBLE:View.INVISIBLE);
		}
		
	}

	/**
	 * The subclass hook runs first, while _view and the table are still set; afterwards the frame
	 * cannot be shown or messaged again.
	 */
	public void Destroy() {
		DoDestroy();
		_msgProcessers = null;
		_default = null;
		_view = null;
	}

	protected abstract void DoDestroy();

	public abstract boolean IsProtected();

	public void Hide() {
		_view.setVisibility(View.GONE);
		DoHide();
	}
	protected abstract void DoHide();

	/**
	 * Focus is requested again on every reshow, so key and touch input reach this frame rather
	 * than the one it replaced.
	 */
	public void Visible() {
		_view.setVisibility(View.VISIBLE);
		_view.setFocusable(true);
		_view.setFocusableInTouchMode(true); // Touch panel mode
		_view.requestFocus();
		DoVisible();
	}

	protected abstract void DoVisible();

	/**
	 * The args are not stored here. The manager's MarkAllFramesUpdate replays get_viewArgs, so a
	 * subclass must call set_viewArgs for a refresh to reuse them.
	 */
	public void Update(Object[] args) {
		DoUpdate(args);
	}

	protected abstract void DoUpdate(Object[] args);
	
	public void set_viewArgs(Object[] _viewArgs) {
		this._viewArgs = _viewArgs;
	}

	public Object[] get_viewArgs() {
		return _viewArgs;
	}

	// FLAG
	public ViewDefineBase.FRAME_FLAG GetFlag() {
		return _flag;
	}

	public void SetFlagOpen() {
		_flag = ViewDefineBase.FRAME_FLAG.OPEN;
	}

	public boolean IsOpen() {
		return _flag == ViewDefineBase.FRAME_FLAG.OPEN;
	}

	/**
	 * The HIDE and DESTROY setters are protected, but the view manager in this package sets them
	 * before its HideFrames and DestroyFrames passes act on them.
	 */
	protected void SetFlagHide() {
		_flag = ViewDefineBase.FRAME_FLAG.HIDE;
	}

	protected boolean IsHide() {
		return _flag == ViewDefineBase.FRAME_FLAG.HIDE;
	}

	protected void SetFlagDestroy() {
		_flag = ViewDefineBase.FRAME_FLAG.DESTROY;
	}

	protected boolean IsDestroy() {
		return _flag == ViewDefineBase.FRAME_FLAG.DESTROY;
	}
	
	
	//for title bar in dialog layout
	protected AppCompatTextView _rootTitleTextView;
	private ImageView _rootImgIcon;
	private ImageButton _rootBtnBack;
	private ImageButton _rootBtnClose;
	
	private View.OnClickListener _defaultBtnBackListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The stack is checked again on click, because it can be emptied after Init chose the
			// button's visibility.
			if (ViewMgr.Instance().ContainsPreviousFrames()) {
				ViewMgr.Instance().BackToPreviousFrame();
			}
		}
	};
	
	private View.OnClickListener _defaultBtnCloseListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Closing sends message 0 to the view manager and tells the platform layer that the
			// login view closed.
			ViewMgr.Instance().SendMessageToViewMgr(0, null);
			MarsMain.Instance().SendMessage("1",
					MarsPlatform.MARS_PLATFORM_MSG_LOGIN_VIEW_CLOSE, new String[0]);
		}
	};


	/**
	 * Only a missing component is caught and logged; a view of another type still throws
	 * ClassCastException.
	 */
	protected void setButtonOnClickListener(String componentName, View.OnClickListener tmpListener){
		try{
			((Button) GetComponent(componentName)).setOnClickListener(tmpListener);
		}catch(NullPointerException ex){
			UjLog.LogErr(ex.getMessage());
		}
	}
	
	protected void setImageButtonOnClickListener(String componentName, View.OnClickListener tmpListener){
		try{
			((ImageButton) GetComponent(componentName)).setOnClickListener(tmpListener);
		}catch(NullPointerException ex){
			UjLog.LogErr(ex.getMessage());
		}
	}
	
	protected void setTextViewWithString(String componentName, String str){
		try{
			((TextView) GetComponent(componentName)).setText(str);
		}catch(NullPointerException ex){
			UjLog.LogErr(ex.getMessage());
		}
	}

	protected void SetRootTitleVisibility(int visibility) {
		if (_rootTitleTextView != null)
			_rootTitleTextView.setVisibility(visibility);
		if (_rootImgIcon != null)
			_rootImgIcon.setVisibility(visibility);
	}

	/*
	使用這個方法要先將_rootTitleTextView無顯示，因為 _rootImagIcon 的View顯示
	 */
	protected void SetRootUJIconVisibility(int visibility) {
		if (_rootImgIcon != null)
			_rootImgIcon.setVisibility(visibility);
	}

	protected void SetRootTitleText(String str) {
		SetRootTitleText(str, false);
	}
	protected void SetRootTitleText(String str, boolean isSetUJIconForHiding){
		if (_rootTitleTextView == null)
			return;

		_rootTitleTextView.setText(str);
	}
	protected void SetRootBtnBackVisibility(int visibility){
		if (_rootBtnBack != null)
			_rootBtnBack.setVisibility(visibility);
	}
	protected void SetRootBtnCloseVisibility(int visibility){
		if (_rootBtnClose != null)
			_rootBtnClose.setVisibility(visibility);
	}
	protected void SetRootBtnBackOnClicklistener(View.OnClickListener l) {
		if (_rootBtnBack != null)
			_rootBtnBack.setOnClickListener(l);
	}

	protected void SetRootBtnCloseOnClicklistener(View.OnClickListener l) {
		if (_rootBtnClose != null)
			_rootBtnClose.setOnClickListener(l);
	}

}
