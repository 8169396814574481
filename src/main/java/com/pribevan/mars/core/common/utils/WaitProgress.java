/*
 * Singleton full-screen translucent overlay with a progress panel and a wait panel. The layout is
 * inflated at construction, but the Dialog is built later on the UI thread. ShowProgress blocks
 * touches on the activity window and shows the progress panel, HideProgress switches to the wait
 * panel, and DismissProgress lifts the block and closes the dialog, either at once or after
 * DelayDismissProgress's timer.
 */
package com.pribevan.mars.core.common.utils;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pribevan.mars.core.MarsMain;

import java.util.Timer;
import java.util.TimerTask;

public class WaitProgress
{
	private static WaitProgress instance = null;		// 单例实例

	private View rootView = null;						// 窗口根试图结点
	private Dialog dialog = null;						// Dialog窗口
	private LinearLayout progressPanel = null;			// 进度条面板结点
	private TextView progressText = null;				// 进度条说明文字结点
	private LinearLayout waitPanel = null;			// 等待处理面板结点
	private TextView waitText = null;				// 等待处理说明文字结点
	private String progressMessage = "Now Loading...";
	private String warningMessage = "";
	private boolean warningPending = false;

	/**
	 * 获取单例实例
	 *
	 * @return 单例实例
	 */
	public static WaitProgress Instance()
	{
		// The first call must come after MarsMain has its activity and context, because the
		// constructor reads them.
		if (instance == null)
		{
			instance = new WaitProgress();
		}

		return instance;
	}

	WaitProgress()
	{
		// The layout and view ids are looked up by name at runtime; a view that is not found
		// leaves its field null, which ShowProgress and HideProgress check before use.
		rootView = MarsMain.Instance().LayoutInflater().inflate(MarsMain.Instance().GetContext().getResources().getIdentifier("uj_wait_dialog", "layout", MarsMain.Instance().GetContext().getPackageName()), null);
		progressPanel = (LinearLayout)rootView.findViewById(UjTools.GetResourceId("id", "wait_progress"));
		progressText = (TextView)rootView.findViewById(UjTools.GetResourceId("id", "wait_progress_message"));
		waitPanel = (LinearLayout)rootView.findViewById(UjTools.GetResourceId("id", "wait_a_moment"));
		waitText = (TextView)rootView.findViewById(UjTools.GetResourceId("id", "wait_a_moment_message"));
		rootView.setFocusable(false);
		rootView.setFocusableInTouchMode(false);
		// dialog is assigned only when this Runnable runs; runnables posted later by ShowProgress
		// and HideProgress run after it, but DismissProgress uses dialog directly.
		MarsMain.Instance().GetActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				dialog = new Dialog(MarsMain.Instance().GetContext(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(rootView);
				dialog.setCancelable(false);
				dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xcc000000));
				dialog.getWindow().getDecorView().setSystemUiVisibility(MarsMain.Instance().GetActivity().getWindow().getDecorView().getSystemUiVisibility());
				dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			}
		});
	}

	public void SetProgressMessage(String text)
	{
		progressMessage = text;
	}

	/**
	 * The warning is shown once: the next HideProgress displays it and resets the flag, and later
	 * calls fall back to the default waiting text.
	 */
	public void SetWarningMessage(String text)
	{
		warningMessage = text;
		warningPending = true;
	}

	/**
	 * 显示进度条
	 */
	public void ShowProgress()
	{
		MarsMain.Instance().GetActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The activity window ignores touches until DismissProgress clears this flag.
				MarsMain.Instance().GetActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
				if (progressText != null)
				{
					progressText.setText(progressMessage);
				}
				dialog.show();
				if (progressPanel != null)
				{
					progressPanel .setVisibility(LinearLayout.VISIBLE);
				}
				if (waitPanel != null)
				{
					waitPanel.setVisibility(LinearLayout.INVISIBLE);
				}
			}
		});
	}

	/**
	 * 迟延多少毫秒后关闭进度
	 *
	 * @param delayTimeMillis	关闭进度的延迟毫秒数
	 */
	public void DelayDismissProgress(long delayTimeMillis)
	{
		// The daemon Timer runs DismissTask on its own thread after the delay; each call creates a
		// new timer, so several pending calls each dismiss once.
		Timer timer = new Timer(true);
		DismissTask task = new DismissTask();
		timer.schedule(task, delayTimeMillis);
	}

	/**
	 * 立即关闭进度
	 */
	public void DismissProgress()
	{
		// Only the flag clearing is posted to the UI thread; dialog.dismiss runs on the caller's
		// thread, which for DelayDismissProgress is the timer thread.
		MarsMain.Instance().GetActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				MarsMain.Instance().GetActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			}
		});
		dialog.dismiss();
	}

	private class DismissTask extends TimerTask
	{
		public void run()
		{
			Instance().DismissProgress();
		}
	}

	/**
	 * 隐藏进度条
	 */
	public void HideProgress()
	{
		// The dialog stays on screen and the activity stays untouchable; only the panels and the
		// wait text change.
		MarsMain.Instance().GetActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (progressPanel != null)
				{
					progressPanel.setVisibility(LinearLayout.INVISIBLE);
				}
				if (waitPanel != null)
				{
					waitPanel.setVisibility(LinearLayout.VISIBLE);
				}
				if (waitText != null)
				{
					if (warningPending)
					{
						warningPending = false;
						waitText.setText(warningMessage);
					}
					else
					{
						waitText.setText(UjTools.GetStringResource("Waiting"));
					}
				}
			}
		});
	}
}
