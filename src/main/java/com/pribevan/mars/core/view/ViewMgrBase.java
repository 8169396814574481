/*
 * Shows the app's frames one at a time inside a single full-screen translucent dialog, and also
 * keeps registries of drawing surfaces and the boards drawn on them. SwitchFrame posts each change
 * to the UI thread under the plugin lock. DoSwitchFrame then either reshows a registered frame, or
 * flags the others to hide or be destroyed, runs HideFrames and DestroyFrames, and creates and
 * registers the new frame through the subclass factories. The ids of frames left behind go on a
 * back stack that BackToPreviousFrame pops. Message ids are dispatched through a 256-slot
 * processor table.
 */
package com.pribevan.mars.core.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.plugin.PluginBase;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class ViewMgrBase {
	//static
	private static boolean showdialog = false;

	// Message processer
	public interface MessageProcesser {
		void DoProcess(MsgBody msgBody);
	}

	protected MessageProcesser[] _msgProcessers;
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
	private final MyHandler _handler = new MyHandler(this);
	private static class MyHandler extends Handler {// 外包裝讓this leak不會發生
		// WeakReference to the outer class's instance.
		private final WeakReference<ViewMgrBase> mAndroidOperation;
		public MyHandler(final ViewMgrBase operation) {
			mAndroidOperation = new WeakReference<ViewMgrBase>(operation);
		}

		@Override
		public void handleMessage(Message msg) {
			ViewMgrBase operation = mAndroidOperation.get();
			if (operation != null) {
				MsgBody parse = (MsgBody) msg.obj;
				// msg.what must be in 0..255 and msg.obj must be a MsgBody. The weak link drops
				// messages once the manager is collected.
				ViewMgrBase.MessageProcesser processer = operation._msgProcessers[msg.what];
				processer.DoProcess(parse);
			}
		}
	}

	// dialog and all fame and view need to register in this class
	//view container
	private Dialog _dialog;
	/**
	 * 0 means no frame is current, and 0 is never pushed on the back stack.
	 */
	private int _currentFrameID = 0;
	/**
	 * Used as a stack: push and getFirst both work at the head, so the most recently left frame
	 * comes first.
	 */
	private Deque<Integer> _frameQueue = null;
	private Map<Integer, FrameViewBase> _registerFrame = null;
	private Map<Integer, SurfaceViewBase> _registerSerface = null;
	/**
	 * Maps each board id to the id of the surface that draws it.
	 */
	private Map<Integer, Integer> _registerBord = null;
	/**
	 * Scratch list that DestroyFrames fills with keys first, so frames are destroyed only after
	 * the map iteration ends.
	 */
	private List<Integer> _destroy = null;

	public ViewMgrBase() {
		this._registerFrame = new HashMap<Integer, FrameViewBase>();
		this._destroy = new ArrayList<Integer>();
		this._registerSerface = new HashMap<Integer, SurfaceViewBase>();
		this._registerBord = new HashMap<Integer, Integer>();
		this._frameQueue = new ArrayDeque<Integer>();

		// ProcessMessage
		_msgProcessers = new MessageProcesser[256];
		for (int i = 0; i < 256; ++i) {
			_msgProcessers[i] = _default;
		}
	}

	/**
	 * Created once on first use and reused for every frame. It is not cancelable, so the back key
	 * does not close it, and its window is full-screen, transparent and undimmed, so only the
	 * frame's own layout shows.
	 */
	public Dialog GetDialog() {
		if (_dialog == null) {
			_dialog = new Dialog(MarsMain.Instance().GetContext(),
					android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

			_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			_dialog.setCancelable(false); // ignore onBackPressed
			_dialog.getWindow().setLayout(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			
			_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
			_dialog.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
		
		
		return _dialog;
	}

	
	public abstract FrameViewBase CreateFrame(int frameId, Object[] args);
	public abstract SurfaceViewBase CreateSurface(int frameId);
	public abstract DrawingBordBase CreateDrawingBord(int frameId);
	

	public FrameViewBase CreateFrame(int frameId) {
		return CreateFrame(frameId, null);
	}
	
	public void SwitchFrame(int frameId) {
		SwitchFrame(frameId, true, false, true, null);
	}
	
	public void SwitchFrame(int frameId, boolean hide) {
		SwitchFrame(frameId, hide, false, true, null);
	}

	public void SwitchFrame(int frameId, boolean hide, Object[] args) {
		SwitchFrame(frameId, hide, false, true, args);
	}
	
	/**
	 * Every switch goes through here. The work is posted to the UI thread and serialized on the
	 * plugin lock, so callers return before it runs. recycle becomes DoSwitchFrame's destroy flag.
	 */
	public void SwitchFrame(final int frameId, final boolean hide, final boolean recycle, final boolean pushFrame, final Object[] args) {

		MarsMain.Instance().GetActivity().runOnUiThread( 
			new Runnable(){ 
				public void run(){ 
					synchronized(PluginBase.Instance().GetSyncLock()) { 
						DoSwitchFrame(frameId, hide, recycle, pushFrame, args);
					} 
				} 
			} 
		); 
	}
	public void SwitchFrame(int frameId, Object[] args) {
		SwitchFrame(frameId, true, false, true, args);
	}
	

	private void DoSwitchFrame(int frameId, boolean hide, boolean destroy,boolean pushFrame, Object[] args) {
		UjTools.SetSDKLanguage(UjTools.GetSDKLanguage());
		// The current frame id goes onto the back stack before switching; 0 means no frame is
		// current and is never pushed, nor is the id switched to.
		if(pushFrame) {
			// Example: with frame 3 current, switching to 5 pushes 3, while switching to 3 pushes
			// nothing.
			if (_currentFrameID != 0 && _currentFrameID != frameId){
				_frameQueue.push(_currentFrameID);
			}
		}
		
		// if you is that caller, you just update frame
		if (IsExistFrame(frameId)) {
			FrameViewBase frame = _registerFrame.get(frameId);
			if (!GetDialog().isShowing()) {
				GetDialog().show();
			}
			frame.Visible();

			frame.Update(args);	

			GetDialog().setContentView(frame.GetView());
			_currentFrameID = frameId;
			return;
		}
		
		// Set current frames to hide or destroy
		if (_registerFrame.size() > 0) {
			for (Map.Entry<Integer, FrameViewBase> entry : _registerFrame
					.entrySet()) {
				if (entry == null) {
					System.out.println("!!!Destroy frame error, _registerFrame has null data.");
					continue;
				}

				FrameViewBase frame = entry.getValue();
				if (frame == null) {
					continue;
				}
				// Protected frames are never flagged for destruction here, though they can still
				// be hidden; with both hide and destroy false, no flag changes.
				if (!frame.IsProtected() & destroy) {
					frame.SetFlagDestroy();
				} else {// hide if need
					if (hide) {
						frame.SetFlagHide();
					}
				}
			}
		}

		// Hide frames and destroy frames
		try {	
			// Hiding runs before destroying, so flagged frames get DoHide before DoDestroy. An
			// exception here or in CreateFrame is printed and swallowed, leaving _currentFrameID
			// unchanged, and a null frame from CreateFrame registers nothing.
			HideFrames();
			DestroyFrames();
			
			FrameViewBase r_FrameBase = CreateFrame(frameId, args);
			if(r_FrameBase != null){
				RegisterFrame(frameId, r_FrameBase);
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Clears the back stack and destroys every unprotected frame. The current id is reset to 0, so
	 * the next switch pushes nothing, but this happens only when some frame was registered.
	 */
	protected void MarkAllFramesDestry() {
		ClearPreviousFrames();
		// Set current frames to destroy
		if (_registerFrame.size() > 0) {
			for (Map.Entry<Integer, FrameViewBase> entry : _registerFrame
					.entrySet()) {
				if (entry == null) {
					System.out
							.println("!!!Destroy frame error, _registerFrame has null data.");
					continue;
				}

				FrameViewBase frame = entry.getValue();
				if (frame == null) {
					continue;
				}
				if (!frame.IsProtected()) {
					frame.SetFlagDestroy();
				}
			}

			// Hide frames and destroy frames
			try {
				HideFrames();
				DestroyFrames();
				_currentFrameID = 0;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		new DoSystemGC().execute();
	}

	protected void MarkAllFramesUpdate() {

		// Set all frames to update and reshow
		if (_registerFrame.size() > 0) {
			for (Map.Entry<Integer, FrameViewBase> entry : _registerFrame
					.entrySet()) {
				if (entry == null) {
					System.out
							.println("!!!Update frame error, _registerFrame has "
									+ "null data.");
					continue;
				}

				FrameViewBase frame = entry.getValue();
				if (frame == null) {
					continue;
				}
				// Each frame is updated again with the args it saved through set_viewArgs, or null
				// if it saved none.
				frame.Update(frame.get_viewArgs()); // Update viewArgs
			}
		}

		new DoSystemGC().execute();
	}

	/**
	 * Updates only the frame with the given id, found by scanning the entries; an unknown id
	 * changes nothing.
	 */
	protected void MarkFrameUpdate(int frameId, Object[] args) {

		if (_registerFrame.size() > 0) {
			for (Map.Entry<Integer, FrameViewBase> entry : _registerFrame
					.entrySet()) {
				if (entry == null) {
					System.out
							.println("!!!Update frame error, _registerFrame has "
									+ "null data.");
					continue;
				}

				FrameViewBase frame = entry.getValue();
				if (frame == null) {
					continue;
				}
				int key = entry.getKey();
				if (frameId == key) {
					frame.Update(args); // Update viewArgs
					break;
				}
			}
		}

		new DoSystemGC().execute();
	}

	/**
	 * Destroys each frame flagged DESTROY, then empties the whole registry and dismisses the
	 * dialog, so frames that were only hidden leave the registry too. Nothing changes when no
	 * frame is flagged. Dismissing also fires the listener set by RegisterFrame.
	 */
	private void DestroyFrames() {
		Iterator<Map.Entry<Integer, FrameViewBase>> iter = _registerFrame
				.entrySet().iterator();
		if (_registerFrame.size() <= 0) {
			return;
		}

		if (_destroy.size() > 0) {
			_destroy.clear();
		}
		while (iter.hasNext()) {
			Map.Entry<Integer, FrameViewBase> entry = iter.next();
			if (entry == null) {
				System.out
						.println("!!!Destroy frame error, _registerFrame has null data.");
				continue;
			}

			FrameViewBase frame = entry.getValue();

			if (frame == null) {
				continue;
			}
			// add frame to destroy list
			if (frame.IsDestroy()) {
				_destroy.add(entry.getKey());
			}
		}

		if (_destroy.size() > 0) {
			for (int i = 0; i < _destroy.size(); i++) {
				int key = _destroy.get(i);
				FrameViewBase f = _registerFrame.get(key);
				if (f != null) {
					f.Destroy();
				}
			}
			_registerFrame.clear();
			_destroy.clear();
			
			GetDialog().dismiss();
		}
	}

	private void HideFrames() {
		Iterator<Map.Entry<Integer, FrameViewBase>> iter = _registerFrame
				.entrySet().iterator();
		if (_registerFrame.size() <= 0) {
			return;
		}

		while (iter.hasNext()) {
			Map.Entry<Integer, FrameViewBase> entry = iter.next();
			if (entry == null) {
				System.out
						.println("!!!Destroy frame error, _registerFrame has null data.");
				continue;
			}

			FrameViewBase frame = entry.getValue();
			if (frame == null) {
				continue;
			}

			// Frames flagged HIDE or DESTROY are hidden; OPEN frames keep their visibility.
			if (frame.IsHide() || frame.IsDestroy()) {
				frame.Hide();
			}
		}
	}
	
	public void HideFrame(int frameId) {
		FrameViewBase frame = _registerFrame.get(frameId);
		frame.Hide();
	}
	public void ShowFrame(int frameId) {
		FrameViewBase frame = _registerFrame.get(frameId);
		if(frame != null){
			frame.Visible();
		}
	}
	
	
	
	/**
	 * The dialog holds one show listener and one dismiss listener, so each registration replaces
	 * the previous frame's: showing makes this frame visible, and dismissing destroys it.
	 * Registering under an existing id replaces the old entry.
	 */
	protected void RegisterFrame(final int frameId, final FrameViewBase frame) {
		if (frame != null) {
			GetDialog().setContentView(frame.GetView());

			GetDialog().setOnShowListener(new DialogInterface.OnShowListener() {	
				@Override
				public void onShow(DialogInterface arg0) {
					frame.Visible();
				}
			});

			GetDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {	
				@Override
				public void onDismiss(DialogInterface arg0) {
					frame.Destroy();
					System.out.println("Dialog OnDismissListener");
				}
			});
			GetDialog().show();	
			_currentFrameID = frameId;
			_registerFrame.put(frameId, frame);
		}
	}
	
	
	public void UnregisterFrame(int frameId) {
		_registerFrame.remove(frameId);
	}

	public boolean IsExistFrame(int frameId) {
		return _registerFrame.containsKey(frameId);
	}

	public void SendMessageToFrame(int frame, int msg, String[] args) {
		// Unregistered frame ids are ignored; args are handed to the frame's Update.
		if (!IsExistFrame(frame)) {
			return;
		}
		
		MarkFrameUpdate(frame, args);
	}

	////////////////// Surface view operations //////////////////
	public void AddBordToSurface(int bordId, int surfaceId) {
		SurfaceViewBase surface;
		// A surface is created and registered on first use. A board id that is already registered
		// is left as it is, even when a different surface is asked for.
		if (_registerSerface.containsKey(surfaceId)) {
			surface = _registerSerface.get(surfaceId);
		} else {
			surface = CreateSurface(surfaceId);
			if (surface != null) {
				RegisterSurface(surfaceId, surface);
			}
		}

		if(surface == null) {
			UjLog.LogErr("!!! Surface ID[" + surfaceId + "] is null.");
			return;
		}
		if (!_registerBord.containsKey(bordId)) {
			DrawingBordBase bord = CreateDrawingBord(bordId);
			surface.addBordToSyncQueue(bordId, bord);
			RegisterBord(bordId, surfaceId);
		}
	}

	public void RegisterSurface(int surfaceId, SurfaceViewBase surface) {
		_registerSerface.put(surfaceId, surface);
		
		// Registering also adds the surface to the main layout, so it is drawn from then on.
		MarsMain.Instance().MainLayout().addView(surface);
	}

	public void UnreqisterSurface(int surfaceId) {
		_registerSerface.remove(surfaceId);
	}

	public void RegisterBord(int bordId, int surfaceId) {
		_registerBord.put(bordId, surfaceId);
	}

	public void UnregisterBord(int bordId) {
		_registerBord.remove(bordId);
	}

	public void SendMessageToBoard(int bord, int msg, String[] args) {
		// The board must be registered: a missing id gives a null Integer, and unboxing it throws
		// NullPointerException.
		int surface = _registerBord.get(bord);
		SurfaceViewBase surfaceBase = _registerSerface.get(surface);
		surfaceBase.SendMessageToBoard(bord, msg, args);
	}
	
	public FrameViewBase GetFrameById(int frameId) {
		return _registerFrame.get(frameId);
	}
	
	public FrameViewBase GetCurrentFrame() {
		// Returns null when no frame is current (id 0) or the current id is no longer registered.
		return _registerFrame.get(_currentFrameID);
	}
	
	public void ClearPreviousFrames() {
		_frameQueue.clear();
	}
	
	public boolean ContainsPreviousFrames() {
		return ( _frameQueue.size() > 0 ) ? true : false;
	}

	
	public void PrintCurrentPreviousFrames() {
		UjLog.LogErr("[PrintCurrentPreviousFrames]");
		UjLog.LogErr("===================");
		for (Object e : _frameQueue.toArray()) {
			UjLog.LogErr(e.toString());
		}
		UjLog.LogErr("===================");
	}
	public void PrintRegisteredFrames() {
		UjLog.LogErr("[Registered Frames] ");
		UjLog.LogErr("===============================");
		for(Integer e : _registerFrame.keySet()) {
			UjLog.LogErr(e.toString());
		}
		UjLog.LogErr("===============================");
	}

	public void BackToPreviousFrame() {
		// Call only when ContainsPreviousFrames is true, because getFirst throws on an empty
		// stack. Example: with stack [5, 3] and 5 at the head, the switch to 5 is posted with
		// pushFrame false, so the frame being left is not pushed. removeFirst runs at once, before
		// the posted switch, leaving [3].
		SwitchFrame(_frameQueue.getFirst(), false, true, false, null);
		_frameQueue.removeFirst();
	}
	

	
	
}
