/*
 * Wraps the platform Base64 codec without line wrapping and adds a URL-safe, padding-free form:
 * Trimmed_Encode swaps '+' and '/' for '-' and '_' and strips trailing '=', and Trimmed_Decode
 * undoes both steps before decoding.
 */
package com.pribevan.mars.core.common.utils;

import android.util.Base64;

public class Base64Kit
{
    public static String Trimmed_Encode(byte[] bytes)
	{
        return trimTrailing(Urlsafe_Encode(bytes), '=');
	}

	public static byte[] Trimmed_Decode(String base64Text)
    {
        try
        {
            String base64TextWithoutPadding = base64Text.replace('-', '+').replace('_', '/').trim();

            // Restores padding to a multiple of four: a 22-character input gets (4 - 2) % 4 = 2
            // '=' signs, and a 24-character one gets none.
            int paddingCount = (4 - (base64TextWithoutPadding.length() % 4)) % 4;
            String fullPaddingWithLength = padTo(base64TextWithoutPadding, base64TextWithoutPadding.length() + paddingCount, '=');

            return Decode(fullPaddingWithLength);
        }
        catch (Exception e)
        {
            // Any decode failure, including malformed text, comes back as null rather than an
            // exception.
            return null;
        }
    }

    public static String Encode(byte[] bytes)
	{
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	public static byte[] Decode(String base64Text)
    {
        return Base64.decode(base64Text, Base64.NO_WRAP);
    }

    public static String Urlsafe_Encode(byte[] bytes)
    {
        return Base64.encodeToString(bytes, Base64.NO_WRAP).replace('+', '-').replace('/', '_');
    }

    public static byte[] Urlsafe_Decode(String base64Text)
    {
        return Base64.decode(base64Text.replace('-', '+').replace('_', '/'), Base64.NO_WRAP);
    }

	private static String padTo(String text, int length, char pad)
	{
        // Left-justifies text in a field of the given width, then turns every space into pad, so
        // any space inside text also becomes pad.
        return String.format("%1$-" + length + "s", text).replace(' ', pad);
	}

	private static String trimLeading(String text, char trimChar)
	{
        if (text.isEmpty()) return text;

        int leadingTrimCount = 0;
        text = text.trim();
        for (; leadingTrimCount < text.length() && text.charAt(leadingTrimCount) == trimChar; leadingTrimCount++) ;

        return text.substring(leadingTrimCount).trim();
	}

    private static String trimTrailing(String text, char trimChar)
	{
        if (text.isEmpty()) return text;

        text = text.trim();
        int trailingTrimCount = text.length() - 1;
        // Walks back over the run of trimChar; if every character matches, the result is the empty
        // string.
        while (text.charAt(trailingTrimCount) == trimChar)
            if (--trailingTrimCount < 0) return "";

        return text.substring(0, trailingTrimCount + 1).trim();
	}

	public static String TrimAll(String text, char trimChar)
    {
        return trimTrailing(trimLeading(text, trimChar), trimChar);
	}
}
