/*
 * Builds a SpannableStringBuilder holding text, with optional underline, foreground color and link
 * spans, each covering the whole text.
 */
package com.pribevan.mars.core.common.utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

public class StyledText
{
    public static SpannableStringBuilder build(String text, boolean addUnderline, int textColor)
    {
        // An empty URL means the link span is skipped.
        return build(text, addUnderline, textColor, "");
    }

    public static SpannableStringBuilder build(String text, boolean addUnderline, int textColor, String addUrl)
    {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(text);

        if (addUnderline)
        {
            UnderlineSpan underlineSpan = new UnderlineSpan();
            // Exclusive at both ends, so text appended to the builder later is not styled.
            builder.setSpan(underlineSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // A color of 0 means no color span, so a fully transparent color value cannot be applied.
        if (textColor != 0)
        {
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(textColor);
            builder.setSpan(foregroundColorSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // addUrl must be non-null; only a non-empty value adds a clickable URLSpan.
        if (addUrl.equals("") == false)
        {
            URLSpan urlSpan = new URLSpan(addUrl);
            builder.setSpan(urlSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return builder;
    }
}
