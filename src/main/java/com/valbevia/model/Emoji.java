package com.valbevia.model;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.Spannable.Factory;
import android.text.TextPaint;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

/**
 * Shows emoji in text fields at a fixed size: each emoji sequence is covered by an EmojiSpan that
 * draws it in a square of the given size.
 */
public class Emoji {

    /**
     * Covers every emoji in text with an EmojiSpan of size px. A Spannable is changed in place
     * unless createNew is set; any other text is copied first. Returns the spanned text.
     */
    public static CharSequence replaceEmoji(CharSequence text, Paint.FontMetricsInt fm, int size, boolean createNew) {
        if (text == null || text.length() == 0) {
            return text;
        }
        Spannable s;
        if (!createNew && text instanceof Spannable) {
            s = (Spannable) text;
        } else {
            s = Factory.getInstance().newSpannable(text);
        }
        int i = 0;
        int length = s.length();
        while (i < length) {
            int cp = Character.codePointAt(s, i);
            int end = emojiEnd(s, i, cp);
            if (end > i) {
                if (s.getSpans(i, end, EmojiSpan.class).length == 0) {
                    EmojiDrawable drawable = new EmojiDrawable(s.subSequence(i, end).toString());
                    drawable.setBounds(0, 0, size, size);
                    s.setSpan(new EmojiSpan(drawable, fm, size), i, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                i = end;
            } else {
                i += Character.charCount(cp);
            }
        }
        return s;
    }

    /**
     * The end of the emoji sequence starting at start, or start when none starts there. A sequence
     * takes in variation selectors, skin tones, keycaps, flag pairs and zero-width joins.
     */
    private static int emojiEnd(CharSequence s, int start, int cp) {
        int length = s.length();
        int end = start + Character.charCount(cp);
        if (cp == '#' || cp == '*' || (cp >= '0' && cp <= '9')) {
            int k = end;
            if (k < length && s.charAt(k) == 0xFE0F) {
                k++;
            }
            return k < length && s.charAt(k) == 0x20E3 ? k + 1 : start;
        }
        if (!isEmoji(cp)) {
            return start;
        }
        if (isRegionalIndicator(cp) && end < length) {
            int next = Character.codePointAt(s, end);
            if (isRegionalIndicator(next)) {
                return end + Character.charCount(next);
            }
        }
        while (end < length) {
            int next = Character.codePointAt(s, end);
            if (next == 0xFE0F || next == 0x20E3 || (next >= 0x1F3FB && next <= 0x1F3FF)) {
                end += Character.charCount(next);
            } else if (next == 0x200D && end + 1 < length) {
                int joined = Character.codePointAt(s, end + 1);
                if (!isEmoji(joined)) {
                    break;
                }
                end += 1 + Character.charCount(joined);
            } else {
                break;
            }
        }
        return end;
    }

    private static boolean isRegionalIndicator(int cp) {
        return cp >= 0x1F1E6 && cp <= 0x1F1FF;
    }

    private static boolean isEmoji(int cp) {
        return (cp >= 0x1F000 && cp <= 0x1FAFF)
                || (cp >= 0x2600 && cp <= 0x27BF)
                || (cp >= 0x2300 && cp <= 0x23FF)
                || (cp >= 0x2B05 && cp <= 0x2B55)
                || (cp >= 0x2194 && cp <= 0x21AA)
                || cp == 0x00A9 || cp == 0x00AE || cp == 0x203C || cp == 0x2049
                || cp == 0x2122 || cp == 0x2139 || cp == 0x24C2 || cp == 0x25B6 || cp == 0x25C0
                || cp == 0x3030 || cp == 0x303D || cp == 0x3297 || cp == 0x3299;
    }

    /**
     * Draws one emoji sequence centred in its bounds.
     */
    public static class EmojiDrawable extends Drawable {
        private final String emoji;
        private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        EmojiDrawable(String emoji) {
            this.emoji = emoji;
            paint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            paint.setTextSize(b.height() * 0.8f);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float baseline = b.exactCenterY() - (metrics.ascent + metrics.descent) / 2;
            canvas.drawText(emoji, b.exactCenterX(), baseline, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Takes size px of width and keeps the line metrics of the text it sits in.
     */
    public static class EmojiSpan extends ImageSpan {
        private final Paint.FontMetricsInt fontMetrics;
        private final int size;

        EmojiSpan(EmojiDrawable drawable, Paint.FontMetricsInt fontMetrics, int size) {
            super(drawable, DynamicDrawableSpan.ALIGN_BOTTOM);
            this.fontMetrics = fontMetrics;
            this.size = size;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            if (fm != null && fontMetrics != null) {
                fm.ascent = fontMetrics.ascent;
                fm.descent = fontMetrics.descent;
                fm.top = fontMetrics.top;
                fm.bottom = fontMetrics.bottom;
            }
            return size;
        }
    }
}
