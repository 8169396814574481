/*
 * Singleton that shows an alert dialog, titled with the app's name, on the UI thread, using the
 * AppCompat dialog on Lollipop and later and the framework dialog before that. Create stores
 * message, event and type so that DoRecreate can rebuild the same dialog after dismissing it.
 * Every button and cancel path clears those fields before calling back into the Event. IsShowing
 * and DoDismiss act only on the dialog that matches the running SDK level.
 */
package com.pribevan.mars.core.common.utils;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.pribevan.mars.core.MarsMain;

public class UjAlertDialog
{
	public enum Type
	{
		ConfirmOnly,
		ConfirmWithCancel
	}
	
	public interface Event
	{
		void OnConfirm();
		void OnCancel();
	}
	
	private String message;				// 弹窗文本
	private Event event;				// 弹窗事件
	private Type type;					// 弹窗类型
	private AlertDialog dialog = null;
	private android.app.AlertDialog legacyDialog = null;
	
	private static UjAlertDialog instance = null;				// 单例实例
	
	/**
	 * Created on first use; later calls return the same object, whose fields each Create
	 * overwrites.
	 */
	public static UjAlertDialog Instance()
	{
		if (instance == null)
			instance = new UjAlertDialog();
		
		return instance;
	}
	
	// Create the Alert Dialog
	public void Create(String text, Event event)
	{
		// Defaults to a dialog with both a confirm button and a cancel button.
		Create(text, event, Type.ConfirmWithCancel);
	}
	
	// Create the Alert Dialog
	public void Create(final String text, final Event event, final Type type)
	{
		// Stored at once, before the UI thread runs, so DoRecreate can replay them; the Runnable
		// itself uses the final parameters, not these fields.
		message = text;
		this.event = event;
		this.type = type;
		// The style is read on the calling thread and captured for the Runnable.
		final int style = UjTools.GetAlertDialogStyle();
		MarsMain.Instance().GetActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					var builder = new AlertDialog.Builder(MarsMain.Instance().GetActivity(), style);
					// Any other type, including null, adds no buttons, and the dialog can then
					// only be closed by cancelling or dismissing it.
					if (type == Type.ConfirmOnly)
					{
						builder.setMessage(text)
								.setPositiveButton(UjTools.GetStringResource("UjAlertDialogConfirm"), new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id)
									{
										// The fields are cleared before the callback, so a Create
										// issued from inside OnConfirm keeps its own values; the
										// callback still uses the captured event.
										message = "";
										UjAlertDialog.this.event = null;
										UjAlertDialog.this.type = null;
										event.OnConfirm();
									}
								});
					}
					else if (type == Type.ConfirmWithCancel)
					{
						builder.setMessage(text)
								.setPositiveButton(UjTools.GetStringResource("UjAlertDialogConfirm"), new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id)
									{
										message = "";
										UjAlertDialog.this.event = null;
										UjAlertDialog.this.type = null;
										event.OnConfirm();
									}
								})
								.setNegativeButton(UjTools.GetStringResource("UjAlertDialogCancel"), new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id)
									{
										message = "";
										UjAlertDialog.this.event = null;
										UjAlertDialog.this.type = null;
										event.OnCancel();
									}
								});
					}

					// Cancelling the dialog reports OnCancel even for a ConfirmOnly dialog.
					builder.setCancelable(true);
					builder.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							message = "";
							UjAlertDialog.this.event = null;
							UjAlertDialog.this.type = null;
							event.OnCancel();
						}
					});

					try
					{
						// If the icon lookup throws, the title is already set and the dialog is
						// still shown, without an icon.
						builder.setTitle(UjTools.GetApplicationName(MarsMain.Instance().GetContext()));
						builder.setIcon(MarsMain.Instance().GetContext().getPackageManager().getApplicationIcon(MarsMain.Instance().GetContext().getPackageName()));
						UjLog.LogInfo(MarsMain.Instance().GetContext().getPackageName() + " icon: " + MarsMain.Instance().GetContext().getPackageManager().getDefaultActivityIcon().getCurrent().toString());
					}
					catch (PackageManager.NameNotFoundException e)
					{
						e.printStackTrace();
					}

					dialog = builder.create();
					// Copies the activity's system UI visibility flags onto the dialog's decor
					// view, so both windows use the same bar settings.
					dialog.getWindow().getDecorView().setSystemUiVisibility(MarsMain.Instance().GetActivity().getWindow().getDecorView().getSystemUiVisibility());
					// Not focusable, so the dialog window does not take input focus from the
					// activity window.
					dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
					dialog.show();
				}
				else
				{
					// Same construction as the branch above, built with the framework builder and
					// kept in legacyDialog instead.
					var legacyBuilder = new android.app.AlertDialog.Builder(MarsMain.Instance().GetActivity(), style);

					if (type == Type.ConfirmOnly)
					{
						legacyBuilder.setMessage(text)
								.setPositiveButton(UjTools.GetStringResource("UjAlertDialogConfirm"), new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id)
									{
										message = "";
										UjAlertDialog.this.event = null;
										UjAlertDialog.this.type = null;
										event.OnConfirm();
									}
								});
					}
					else if (type == Type.ConfirmWithCancel)
					{
						legacyBuilder.setMessage(text)
								.setPositiveButton(UjTools.GetStringResource("UjAlertDialogConfirm"), new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id)
									{
										message = "";
										UjAlertDialog.this.event = null;
										UjAlertDialog.this.type = null;
										event.OnConfirm();
									}
								})
								.setNegativeButton(UjTools.GetStringResource("UjAlertDialogCancel"), new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id)
									{
										message = "";
										UjAlertDialog.this.event = null;
										UjAlertDialog.this.type = null;
										event.OnCancel();
									}
								});
					}

					legacyBuilder.setCancelable(true);
					legacyBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							message = "";
							UjAlertDialog.this.event = null;
							UjAlertDialog.this.type = null;
							event.OnCancel();
						}
					});

					try
					{
						legacyBuilder.setTitle(UjTools.GetApplicationName(MarsMain.Instance().GetContext()));
						legacyBuilder.setIcon(MarsMain.Instance().GetContext().getPackageManager().getApplicationIcon(MarsMain.Instance().GetContext().getPackageName()));
						UjLog.LogInfo(MarsMain.Instance().GetContext().getPackageName() + " icon: " + MarsMain.Instance().GetContext().getPackageManager().getDefaultActivityIcon().getCurrent().toString());
					}
					catch (PackageManager.NameNotFoundException e)
					{
						e.printStackTrace();
					}

					legacyDialog = legacyBuilder.create();
					legacyDialog.getWindow().getDecorView().setSystemUiVisibility(MarsMain.Instance().GetActivity().getWindow().getDecorView().getSystemUiVisibility());
					legacyDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
					legacyDialog.show();
				}
			}
		});
	}
	
	/**
	 * Because Create builds the dialog later on the UI thread, this can still return false, or
	 * report on the previous dialog, just after Create returns.
	 */
	public boolean IsShowing()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			if (dialog != null)
				return dialog.isShowing();
			else
				return false;
		}
		else
		{
			if (legacyDialog != null)
				return legacyDialog.isShowing();
			else
				return false;
		}
	}
	
	/**
	 * dismiss does not fire the cancel listener, so no Event callback runs and the stored message,
	 * event and type keep their values.
	 */
	public void DoDismiss()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			if (dialog != null)
				dialog.dismiss();
		}
		else
		{
			if (legacyDialog != null)
				legacyDialog.dismiss();
		}
	}
	
	/**
	 * Only a dialog that is currently showing is rebuilt, using the stored values; a dialog that
	 * has already been answered has cleared those fields and is no longer showing.
	 */
	public void DoRecreate()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			if (dialog != null && dialog.isShowing())
			{
				dialog.dismiss();
				Create(message, event, type);
			}
		}
		else
		{
			if (legacyDialog != null && legacyDialog.isShowing())
			{
				legacyDialog.dismiss();
				Create(message, event, type);
			}
		}
	}
}
