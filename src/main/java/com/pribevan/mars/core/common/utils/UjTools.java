/*
 * Static helpers that resolve resources by name in the package of MarsMain's context, keep the SDK
 * language, check input formats and wrap small device services. Every resource getter goes through
 * GetResourceId, which logs a warning and returns 0 for a missing name, and each getter turns that
 * 0 into an empty or neutral value. The SDK language is cached in a static field, read lazily from
 * SharedPrefs or the device locale. Applying it rewrites the locale of the shared Resources, so
 * the localized string lookups follow the last SetSDKLanguage call. Toasts, including the ones
 * from clipboard copies and screenshots, go through SafeToast, which posts to the main looper.
 */
package com.pribevan.mars.core.common.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Patterns;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.pribevan.mars.MarsDefines;
import com.pribevan.mars.MarsSettings;
import com.pribevan.mars.TelephoneVerify.TelephoneVerify;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.SharedPrefs;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers shared by every part of the SDK: resources by name, the SDK language, format
 * checks, toasts and small device services. Resources are looked up in the package of
 * MarsMain's context.
 */
public class UjTools
{
	/**
	 * SDK language codes, numbered as Unity's SystemLanguage. The agreement pages exist in
	 * EN/HK/JP/KO/TW; CHINESE (generic) stands for the Hong Kong pages.
	 */
	public static final int LANGUAGE_CHINESE = 6;
	public static final int LANGUAGE_ENGLISH = 10;
	public static final int LANGUAGE_JAPANESE = 22;
	public static final int LANGUAGE_KOREAN = 23;
	public static final int LANGUAGE_CHINESE_SIMPLIFIED = 40;
	public static final int LANGUAGE_CHINESE_TRADITIONAL = 41;

	/**
	 * SharedPrefs keys for the chosen language code and for the fallback device id that
	 * GetUniqueUIDForDevice creates.
	 */
	private static final String PREF_SDK_LANGUAGE = "Mars_SDKLanguage";
	private static final String PREF_DEVICE_UID = "Mars_DeviceUID";

	// -1: not set yet, taken from the saved setting or the device locale on first use
	private static int sdkLanguage = -1;

	/**
	 * Every lookup in this class uses the context returned by the MarsMain singleton.
	 */
	private static Context GetContext()
	{
		return MarsMain.Instance().GetContext();
	}

	// ---- resources by name ----

	public static int GetResourceId(String type, String name)
	{
		Context context = GetContext();
		// getIdentifier returns 0 when no resource of that type and name exists. Every caller
		// below checks for 0 instead of catching an exception.
		int id = context.getResources().getIdentifier(name, type, context.getPackageName());
		if (id == 0)
			UjLog.LogWarn("Resource not found: " + type + "/" + name);
		return id;
	}

	public static String GetStringResource(String name)
	{
		// A missing name gives "" after the warning, so callers cannot tell an absent string from
		// an empty one.
		int id = GetResourceId("string", name);
		if (id == 0)
			return "";
		return GetContext().getResources().getString(id);
	}

	public static int GetIntResource(String name)
	{
		// A missing name gives 0, the same value as a real resource that holds 0.
		int id = GetResourceId("integer", name);
		if (id == 0)
			return 0;
		return GetContext().getResources().getInteger(id);
	}

	public static int GetColorResource(String name)
	{
		// A missing name gives 0, which as an ARGB color is fully transparent black.
		int id = GetResourceId("color", name);
		if (id == 0)
			return 0;
		return ContextCompat.getColor(GetContext(), id);
	}

	public static Drawable GetImageResource(String name)
	{
		// A missing drawable gives null, and TextBuilder.appendImage skips a null image.
		int id = GetResourceId("drawable", name);
		if (id == 0)
			return null;
		return ContextCompat.getDrawable(GetContext(), id);
	}

	public static String[] GetStringArrayResource(String name)
	{
		// A missing array gives an empty array rather than null, so callers can iterate without a
		// check.
		int id = GetResourceId("array", name);
		if (id == 0)
			return new String[0];
		return GetContext().getResources().getStringArray(id);
	}

	/**
	 * The setting named key + the page suffix of the SDK language, e.g. "UserRule" gives
	 * UserRuleJP for Japanese. Languages without own pages get the EN one.
	 */
	public static String GetMarsSettingWithSDKLanguage(String key)
	{
		// Worked example: with GetSDKLanguage() at 41 the suffix is TW, so "UserRule" looks up
		// UserRuleTW. Simplified Chinese (40) falls to the default and gets EN.
		String suffix;
		switch (GetSDKLanguage())
		{
			case LANGUAGE_CHINESE_TRADITIONAL:
				suffix = "TW";
				break;
			case LANGUAGE_CHINESE:
				suffix = "HK";
				break;
			case LANGUAGE_JAPANESE:
				suffix = "JP";
				break;
			case LANGUAGE_KOREAN:
				suffix = "KO";
				break;
			default:
				suffix = "EN";
				break;
		}
		// A missing combined name gives "" through GetStringResource. There is no second try with
		// the EN variant.
		return GetStringResource(key + suffix);
	}

	public static String GetSDKCompany()
	{
		return GetStringResource("Company");
	}

	public static CharSequence GetApplicationName(Context context)
	{
		return context.getApplicationInfo().loadLabel(context.getPackageManager());
	}

	public static int GetAlertDialogStyle()
	{
		// styles.xml: an AppCompat theme, as UjAlertDialog builds androidx AlertDialogs with it.
		return GetResourceId("style", "UjAlertDialogStyle");
	}

	public static String GetBundleVersion()
	{
		try
		{
			Context context = GetContext();
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// versionName may be null in the package info. Both that case and a lookup failure
			// give "".
			return info.versionName != null ? info.versionName : "";
		}
		catch (Exception e)
		{
			UjLog.LogErr("GetBundleVersion", e);
			return "";
		}
	}

	// ---- SDK language ----

	public static int GetSDKLanguage()
	{
		// The lazy read happens once per process, and after it only SetSDKLanguage changes the
		// cache. With nothing saved and a device locale of zh-HK, this gives 6.
		if (sdkLanguage < 0)
			sdkLanguage = SharedPrefs.getInstance().getInt(PREF_SDK_LANGUAGE, LanguageFromLocale(Locale.getDefault()));
		return sdkLanguage;
	}

	public static void SetSDKLanguage(int language)
	{
		SetSDKLanguage(language, true);
	}

	/**
	 * Sets the SDK language and applies its locale to the resources, so string look-ups use
	 * it. save keeps the choice over restarts; the SDK's own calls re-apply the current
	 * language with save false.
	 */
	public static void SetSDKLanguage(int language, boolean save)
	{
		// The cache is set before the pref write, so GetSDKLanguage returns the new value even
		// when save is false.
		sdkLanguage = language;
		if (save)
			SharedPrefs.getInstance().setInt(PREF_SDK_LANGUAGE, language);

		Resources res = GetContext().getResources();
		// A copy of the current configuration is edited, so settings such as orientation and
		// density stay unchanged. updateConfiguration then makes later getString calls use the new
		// locale.
		Configuration config = new Configuration(res.getConfiguration());
		config.setLocale(LocaleFromLanguage(language));
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	/**
	 * Language code used by the web pages (billing, customer service).
	 */
	public static String LanguageCodeConverter(int language)
	{
		// Unlike the page suffix in GetMarsSettingWithSDKLanguage, simplified Chinese has its own
		// code here: 40 gives zh-CN.
		switch (language)
		{
			case LANGUAGE_CHINESE_TRADITIONAL:
				return "zh-TW";
			case LANGUAGE_CHINESE:
				return "zh-HK";
			case LANGUAGE_CHINESE_SIMPLIFIED:
				return "zh-CN";
			case LANGUAGE_JAPANESE:
				return "ja";
			case LANGUAGE_KOREAN:
				return "ko";
			default:
				return "en";
		}
	}

	private static int LanguageFromLocale(Locale locale)
	{
		// Examples: ja_JP gives 22, zh_MO gives 6, zh_Hant_SG gives 41 through the script check,
		// zh_SG with no script gives 40, and any other language gives 10.
		String lang = locale.getLanguage();
		if (lang.equals("ja"))
			return LANGUAGE_JAPANESE;
		if (lang.equals("ko"))
			return LANGUAGE_KOREAN;
		if (lang.equals("zh"))
		{
			String country = locale.getCountry();
			// HK and MO are checked before the script, so zh-Hant-HK still gives 6 and not 41.
			if (country.equals("HK") || country.equals("MO"))
				return LANGUAGE_CHINESE;
			if (country.equals("TW") || locale.getScript().equals("Hant"))
				return LANGUAGE_CHINESE_TRADITIONAL;
			return LANGUAGE_CHINESE_SIMPLIFIED;
		}
		return LANGUAGE_ENGLISH;
	}

	private static Locale LocaleFromLanguage(int language)
	{
		// This is the reverse of LanguageFromLocale: 6 maps to zh-HK, which maps back to 6. Codes
		// outside the five listed, English included, give Locale.ENGLISH.
		switch (language)
		{
			case LANGUAGE_CHINESE_TRADITIONAL:
				return Locale.TRADITIONAL_CHINESE;
			case LANGUAGE_CHINESE:
				return new Locale("zh", "HK");
			case LANGUAGE_CHINESE_SIMPLIFIED:
				return Locale.SIMPLIFIED_CHINESE;
			case LANGUAGE_JAPANESE:
				return Locale.JAPANESE;
			case LANGUAGE_KOREAN:
				return Locale.KOREAN;
			default:
				return Locale.ENGLISH;
		}
	}

	// ---- text ----

	/**
	 * The text shrunk by steps of 0.8 (as HTML's small), e.g. steps 2 gives 64%.
	 */
	public static CharSequence GetSmallerString(String text, int steps)
	{
		SpannableString smaller = new SpannableString(text);
		// The size factor comes from Math.pow(0.8, steps). Steps 0 keeps 100% and steps 1 gives
		// 80%. A negative step enlarges, so -1 gives 125%.
		smaller.setSpan(new RelativeSizeSpan((float) Math.pow(0.8, steps)), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return smaller;
	}

	/**
	 * Area code entries such as "Taiwan(+886)": the list the server sent (request 83, hot-fix
	 * mode, {name: code}) if there is one, else the array "area_code".
	 */
	public static String[] GetAreaCodeList()
	{
		JSONObject areaCodes = TelephoneVerify.Instance().GetTmpAreaCode();
		// The server list is used only in hot-fix mode and only when it has at least one entry.
		// Otherwise the bundled array is returned, even if the server sent data.
		if (TelephoneVerify.Instance().GetHotFixModeStatus() && areaCodes != null && areaCodes.length() > 0)
		{
			ArrayList<String> list = new ArrayList<>();
			Iterator<String> keys = areaCodes.keys();
			while (keys.hasNext())
			{
				String name = keys.next();
				list.add(name + "(" + areaCodes.optString(name) + ")");
			}
			return list.toArray(new String[0]);
		}
		return GetStringArrayResource("area_code");
	}

	// ---- format checks ----

	/**
	 * 6 to 20 letters or digits.
	 */
	public static boolean CheckPasswordFormat(String password)
	{
		// matches needs the whole string to fit, so "abc12" (5 characters) fails. Symbols and
		// non-ASCII letters always fail, and null is rejected without throwing.
		return password != null && password.matches("[A-Za-z0-9]{6,20}");
	}

	/**
	 * 4 to 20 letters or digits.
	 */
	public static boolean CheckPlayerIdFormat(String playerId)
	{
		return playerId != null && playerId.matches("[A-Za-z0-9]{4,20}");
	}

	public static boolean IsEmailAddress(String address)
	{
		// The whole address must match Android's EMAIL_ADDRESS pattern. null gives false.
		return address != null && Patterns.EMAIL_ADDRESS.matcher(address).matches();
	}

	// ---- settings ----

	public static boolean IsAskUserRuleEnabled()
	{
		// A terms version of 0 turns the prompt off. Any other value, including a negative one,
		// turns it on.
		return MarsSettings.termsVersion != 0;
	}

	public static boolean IsAskPrivacyEnabled()
	{
		return MarsSettings.privacyPolicyVersion != 0;
	}

	/**
	 * Server UI names of the settings lists ("menu", "management", "platform") to their ids:
	 * menu entries to MarsDefines.UserMenu, platforms to MarsDefines.Platform. Unknown names
	 * give -100.
	 */
	public static int UISwitchStringToInt(String name)
	{
		// A switch on a String throws NullPointerException for null, so name must not be null.
		// Example: "GooglePlay" gives MarsDefines.Platform.GOOGLE.
		switch (name)
		{
			// user and management menu entries
			case "BindPlatform":
				return MarsDefines.UserMenu.ACCOUNT_BINDING;
			case "AccountManagement":
				return MarsDefines.UserMenu.ACCOUNT_MANAGEMENT;
			case "News":
				return MarsDefines.UserMenu.UJ_PLATFORM_NEWS;
			case "FanPage":
				return MarsDefines.UserMenu.FAN_PAGE;
			case "CustomService":
				return MarsDefines.UserMenu.CUSTOM_SERVICE;
			case "FAQ":
				return MarsDefines.UserMenu.FAQ_SERVICE;
			case "ChangePassword":
				return MarsDefines.UserMenu.CHANGE_PASSWORD;
			case "TelephoneVerify":
				return MarsDefines.UserMenu.MOBILE_PHONE_VERTIFY;
			case "EmailVerify":
				return MarsDefines.UserMenu.EMAIL_VERIFY;
			case "ChangeAccount":
				return MarsDefines.UserMenu.CHANGE_ACCOUNT;
			// platform entries
			case "Facebook":
				return MarsDefines.Platform.FACEBOOK;
			case "GooglePlay":
				return MarsDefines.Platform.GOOGLE;
			case "Twitter":
				return MarsDefines.Platform.TWITTER;
			case "OneClick":
				return MarsDefines.Platform.ONECLICK;
			case "Telephone":
				return MarsDefines.Platform.TELEPHONEVERIFY;
			case "MobileMail":
				return MarsDefines.Platform.MOBILEMAIL;
			case "GameCenter":
				return MarsDefines.Platform.GAMECENTER;
			case "DMM":
				return MarsDefines.Platform.DMM;
			case "Apple":
				return MarsDefines.Platform.APPLE;
			default:
				return -100;
		}
	}

	/**
	 * Social (SNS) platforms, listed before the others in the platform list.
	 */
	public static boolean IsHighPriorityPlatform(int platform)
	{
		// LINE counts as high priority here, although UISwitchStringToInt maps no name to it.
		switch (platform)
		{
			case MarsDefines.Platform.FACEBOOK:
			case MarsDefines.Platform.GOOGLE:
			case MarsDefines.Platform.TWITTER:
			case MarsDefines.Platform.LINE:
			case MarsDefines.Platform.GAMECENTER:
			case MarsDefines.Platform.APPLE:
				return true;
			default:
				return false;
		}
	}

	// ---- device ----

	public static void SafeToast(final String text)
	{
		// Posting to the main looper lets any thread call this. The toast appears later, after the
		// method has returned, and any failure inside it is only logged.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					ToastCompat.show(GetContext(), text, Toast.LENGTH_SHORT);
				}
				catch (Exception e)
				{
					UjLog.LogErr("SafeToast", e);
				}
			}
		});
	}

	public static void CopyToClipboard(String label, String text, String toastMessage)
	{
		ClipboardManager clipboard = (ClipboardManager) GetContext().getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
		// A null or empty toastMessage copies the text without showing anything.
		if (toastMessage != null && !toastMessage.equals(""))
			SafeToast(toastMessage);
	}

	public static int getOrientation()
	{
		// Returns one of the Configuration.ORIENTATION_* values from the SDK context's resources.
		return GetContext().getResources().getConfiguration().orientation;
	}

	public static boolean CheckNetworkConnection()
	{
		ConnectivityManager cm = (ConnectivityManager) GetContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active. A missing
		// ConnectivityManager is treated the same way, so both cases give false.
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	/**
	 * Android 11 (API 30) or newer: shared external storage is not written.
	 */
	public static boolean IsUseScopedStorage()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
	}

	/**
	 * ANDROID_ID, or a random id kept in the prefs when the device gives none.
	 */
	public static String GetUniqueUIDForDevice()
	{
		// ANDROID_ID is used when the device gives one. Otherwise the random UUID is made once and
		// saved, so later calls return the same value until the prefs are cleared.
		String id = Settings.Secure.getString(GetContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id != null && !id.equals(""))
			return id;

		id = SharedPrefs.getInstance().getString(PREF_DEVICE_UID, "");
		if (id.equals(""))
		{
			id = UUID.randomUUID().toString();
			SharedPrefs.getInstance().setString(PREF_DEVICE_UID, id);
		}
		return id;
	}

	public static String getSHA256(String text)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// A null text throws inside the try and gives "". Each byte prints as two lowercase
			// hex digits (a byte of -1 gives ff), so a success is always 64 characters.
			byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash)
				hex.append(String.format("%02x", b));
			return hex.toString();
		}
		catch (Exception e)
		{
			UjLog.LogErr("getSHA256", e);
			return "";
		}
	}

	public static void RemoveAllCookie()
	{
		CookieManager cookieManager = CookieManager.getInstance();
		// With a null callback the removal reports nothing back. flush then writes the cookie
		// store to storage.
		cookieManager.removeAllCookies(null);
		cookieManager.flush();
	}

	/**
	 * Saves a picture of the current screen to the gallery (Pictures/<app name>) as fileName
	 * (".png"; "" gives a time-stamped name). showToast shows where it went.
	 */
	public static void Screenshot(String fileName, boolean showToast)
	{
		Activity activity = MarsMain.Instance().GetActivity();
		View root = activity.getWindow().getDecorView().getRootView();
		// Before the first layout the decor view has a width or height of 0, which createBitmap
		// cannot take, so nothing is saved then.
		if (root.getWidth() <= 0 || root.getHeight() <= 0)
		{
			UjLog.LogErr("Screenshot: the screen has no size yet");
			return;
		}

		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));

		if (fileName == null || fileName.equals(""))
			fileName = "Screenshot_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		if (!fileName.endsWith(".png"))
			fileName += ".png";
		// The path is relative to shared storage. From API 29 it is sent as the MediaStore
		// RELATIVE_PATH; below that it names a directory under getExternalStorageDirectory.
		String folder = Environment.DIRECTORY_PICTURES + File.separator + GetApplicationName(activity);

		try
		{
			OutputStream out;
			String savedTo;
			// From API 29 MediaStore creates the entry and hands back a stream, so no file path is
			// built. Older versions write the file directly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
				values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
				values.put(MediaStore.Images.Media.RELATIVE_PATH, folder);
				Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null)
				{
					UjLog.LogErr("Screenshot: could not create the picture");
					return;
				}
				out = activity.getContentResolver().openOutputStream(uri);
				savedTo = folder + File.separator + fileName;
			}
			else
			{
				File dir = new File(Environment.getExternalStorageDirectory(), folder);
				// The mkdirs result is ignored. If the directory is still missing, the
				// FileOutputStream constructor throws and the outer catch logs it.
				dir.mkdirs();
				File file = new File(dir, fileName);
				out = new FileOutputStream(file);
				savedTo = file.getAbsolutePath();
			}

			try
			{
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			finally
			{
				// The stream is closed in finally, so it is released even when compress throws.
				out.close();
			}
			UjLog.LogInfo("Screenshot saved: " + savedTo);
			if (showToast)
				SafeToast(savedTo);
		}
		catch (Exception e)
		{
			UjLog.LogErr("Screenshot", e);
		}
		finally
		{
			// The bitmap is recycled on every exit after it was created, including the early
			// return for a null uri.
			bitmap.recycle();
		}
	}
}
