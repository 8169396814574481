/*
 * Collects text and inline images in one SpannableStringBuilder, and each append returns this so
 * calls can chain. build hands out the builder itself, so appends made later still change a result
 * that was already returned.
 */
package com.pribevan.mars.core.common.utils.text;

import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

/**
 * Builds a text of images and strings in the order they are appended, e.g. an icon followed by
 * a title. An image is drawn at its own size in place of one character.
 */
public class TextBuilder
{
    private final SpannableStringBuilder builder = new SpannableStringBuilder();

    /**
     * A null drawable (image not found) is left out.
     */
    public TextBuilder appendImage(Drawable drawable)
    {
        if (drawable == null)
            return this;

        // ImageSpan needs bounds to draw, and the intrinsic size keeps the image unscaled.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        int start = builder.length();
        // A single space carries the image. The span covers exactly that one character, from start
        // to start + 1.
        builder.append(" ");
        builder.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public TextBuilder appendText(String text)
    {
        if (text != null)
            builder.append(text);
        return this;
    }

    public CharSequence build()
    {
        return builder;
    }
}
