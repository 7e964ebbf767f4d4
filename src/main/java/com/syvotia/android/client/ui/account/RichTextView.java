/*
 * Renders text with a small inline markup, giving each marked run its own typeface or an
 * underline. setText walks the characters through a state machine, cuts the text into Span runs
 * and drops the marker characters. It then sets one CustomTypefaceSpan per run on the stripped
 * string before handing it to the normal TextView path. Markers do not nest: inside a styled run,
 * only that run's own closing marker is special, so "*a_b*" shows "a_b" in bold.
 */
package com.syvotia.android.client.ui.account;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.syvotia.android.client.ui.ZynappStyle;

import java.util.ArrayList;

/**
 * Parses strings and renders in bold, underline, etc.
 * Syntax:
 * _underline_
 * *bold*
 * +semibold+
 * -light-
 */
public class RichTextView extends AppCompatTextView {

    public RichTextView(Context context) {
        super(context);
    }

    public RichTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * REGULAR is the state outside any marker; each other state names the run opened by its
     * marker.
     */
    enum State {
        LIGHT,
        REGULAR,
        SEMIBOLD,
        BOLD,
        UNDERLINE

    }

    /**
     * One run of unmarked text with its style. Offsets are not stored; setText recovers them by
     * summing run lengths in order.
     */
    class Span {
        String mText;
        State mStyle;
        Span(String span, State style) {
            mText = span;
            mStyle = style;
        }
    }

    /**
     * For example, "Tap *here* now" yields the runs REGULAR "Tap ", BOLD "here" and REGULAR " now"
     * over the string "Tap here now". Marker characters cannot be shown literally, since no escape
     * is handled.
     */
    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // As in TextView, null text shows as empty.
        if (text == null)
            text = "";
        ArrayList<Span> spans = new ArrayList<Span>();

        String seg = "";
        String line = "";
        State state = State.REGULAR;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (state) {
                case REGULAR:
                    if (c == '_') {
                        // An opening marker closes the current regular run even when it is empty,
                        // as at the start of the text. Such zero-length runs add no text and get a
                        // zero-width span.
                        spans.add(new Span(seg, State.REGULAR));
                        line += seg;
                        seg = "";
                        state = State.UNDERLINE;
                    } else if (c == '*') {
                        spans.add(new Span(seg, State.REGULAR));
                        line += seg;
                        seg = "";
                        state = State.BOLD;
                    } else if (c == '+') {
                        spans.add(new Span(seg, State.REGULAR));
                        line += seg;
                        seg = "";
                        state = State.SEMIBOLD;
                    } else if (c == '-') {
                        spans.add(new Span(seg, State.REGULAR));
                        line += seg;
                        seg = "";
                        state = State.LIGHT;
                    }
                    else
                        seg += c;
                    break;

                case SEMIBOLD:
                    if (c == '+') {
                        spans.add(new Span(seg, State.SEMIBOLD));
                        line += seg;
                        seg = "";
                        state = State.REGULAR;
                    } else
                        seg += c;
                    break;

                case BOLD:
                    if (c == '*') {
                        spans.add(new Span(seg, State.BOLD));
                        line += seg;
                        seg = "";
                        state = State.REGULAR;
                    } else
                        seg += c;
                    break;

                case LIGHT:
                    if (c == '-') {
                        spans.add(new Span(seg, State.LIGHT));
                        line += seg;
                        seg = "";
                        state = State.REGULAR;
                    } else
                        seg += c;
                    break;

                case UNDERLINE:
                    if (c == '_') {
                        spans.add(new Span(seg, State.UNDERLINE));
                        line += seg;
                        seg = "";
                        state = State.REGULAR;
                    } else
                        seg += c;
                    break;
            }
        }
        // Text after an unclosed marker keeps the open style, so "a_b" underlines "b".
        if (seg.length() > 0) {
            spans.add(new Span(seg, state));
            line += seg;
        }

        // index is each run's start offset in line. It is correct only because runs were appended
        // in the same order their text was added to line.
        int index = 0;
        SpannableStringBuilder builder = new SpannableStringBuilder(line);
        for (Span span : spans) {
            switch (span.mStyle) {
                case REGULAR:
                    // With SPAN_EXCLUSIVE_INCLUSIVE, text inserted at the end of a run takes that
                    // run's style.
                    builder.setSpan(new CustomTypefaceSpan(ZynappStyle.FontRegular(), false), index, index + span.mText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    break;
                case SEMIBOLD:
                    builder.setSpan(new CustomTypefaceSpan(ZynappStyle.FontSemiBold(), false), index, index + span.mText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    break;
                case BOLD:
                    builder.setSpan(new CustomTypefaceSpan(ZynappStyle.FontBold(), false), index, index + span.mText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    break;
                case LIGHT:
                    builder.setSpan(new CustomTypefaceSpan(ZynappStyle.FontLight(), false), index, index + span.mText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    break;
                case UNDERLINE:
                    builder.setSpan(new CustomTypefaceSpan(ZynappStyle.FontRegular(), true), index, index + span.mText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    break;
            }

            index += span.mText.length();
        }
        super.setText(builder, type);
    }

    /**
     * Sets the typeface on both the measuring paint and the drawing paint, so line widths match
     * the glyphs that are drawn.
     */
    public class CustomTypefaceSpan extends MetricAffectingSpan {

        private final Typeface typeface;
        boolean underline;

        public CustomTypefaceSpan(Typeface typeface, boolean underline) {
            this.typeface = typeface;
            this.underline = underline;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            applyCustomTypeFace(ds, typeface);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            applyCustomTypeFace(paint, typeface);
        }

        private void applyCustomTypeFace(Paint paint, Typeface tf) {
            paint.setTypeface(tf);
            // The flag is set or cleared explicitly, so a run without underline does not keep an
            // underline flag already on the paint.
            if (underline)
                paint.setFlags(paint.getFlags() | Paint.UNDERLINE_TEXT_FLAG);
            else
                paint.setFlags(paint.getFlags() & ~ Paint.UNDERLINE_TEXT_FLAG);
        }
    }
}
