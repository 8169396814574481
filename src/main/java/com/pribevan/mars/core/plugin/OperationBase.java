/*
 * Holds the constants shared across the plugin layer: plugin-type codes, decimal-string agent
 * identifiers and two separator strings. It also declares two abstract send methods that concrete
 * plugins implement, one addressed by script name and one by numeric platform id, each carrying a
 * category and string values.
 */
package com.pribevan.mars.core.plugin;

public abstract class OperationBase {
	/**
	 * These separators are static but not final, so code in the package or subclasses can reassign
	 * them for every plugin at once.
	 */
	protected static String itemSeparator = "###";
	protected static String argSeparator = "@@@";

	/**
	 * PluginBase compares MarsMain's plugin type with PLUGIN_NATIVE to choose its log label.
	 */
	public static final int PLUGIN_NULL = 0;
	public static final int PLUGIN_NATIVE = 1;
	public static final int PLUGIN_UNITY = 2;

	/**
	 * Agent identifiers are strings holding decimal numbers rather than ints.
	 */
	public static final String PERMISSIONMANARGER_AGENT = "0";
	public static final String PLATFORM_MARS_AGENT = "1";
	public static final String PLATFORM_GOOGLE_AGENT = "2";
	public static final String PLATFORM_PRIBEVAN_AGENT = "3";
	public static final String PLATFORM_FACEBOOK_AGENT = "4";
	public static final String PLATFORM_TWITTER_AGENT = "6";
	public static final String PLATFORM_TELEPHONE_VERIFY_AGENT = "7";
    public static final String PLATFORM_INSTAGRAM_AGENT = "8";
	public static final String PLATFORM_MOBILEMAIL_AGENT= "9";
	public static final String PLATFORM_REAL_TIME_VOICE_AGENT = "10";
	public static final String PLATFORM_TELEPHONE_LOGIN_AGENT = "11";
	public static final String PLATFORM_EXTENDED_AGENT = "12";
	public static final String PLATFORM_APPLE_AGENT = "13";
	public static final String PLATFORM_MAIL_VERIFY_AGENT = "14";

	/**
	 * Extended platform identifiers start at 101, above the base agent range.
	 */
	public static final String EXTENDED_PLATFORM_ONE_STORE_AGENT = "101";
	public static final String EXTENDED_PLATFORM_DMM_AGENT = "102";
	public static final String EXTENDED_PLATFORM_DMM_APP_STORE_AGENT = "103";

    public abstract void SendMessage(String scriptName, String category, String[] values);

    public abstract void SendMessageWithPlatformId(int platformId, String category, String[] value);
}
