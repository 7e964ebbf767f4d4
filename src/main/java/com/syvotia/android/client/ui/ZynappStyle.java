/*
 * Provides shared styling for the UI: font getters, a type-to-color lookup and category bitmaps.
 * Each font getter loads its typeface once from resources, using ZynappActivity.getInstance() as
 * the context, and caches it in a static field. Colors reads from a color table that is built
 * lazily on the first lookup. getCategoryBitmap returns a small or large drawable for a category.
 * All state is static, so loaded fonts and the color table live as long as the process, and the
 * first font call needs the activity instance to be available.
 */
package com.syvotia.android.client.ui;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;

import com.syvotia.android.client.R;

import java.util.HashMap;

public class ZynappStyle {

    /**
     * Cached typefaces; each stays null until its getter first loads it from resources.
     */
    private static Typeface mRegular;
    private static Typeface mBold;
    private static Typeface mLight;
    private static Typeface mSemiBold;
    private static Typeface mExtraBold;
    private static Typeface mBlack;
    private static Typeface mLightItalic;
    private static Typeface mSemiBoldItalic;
    private static Typeface mItalic;

    /**
     * Maps a type name to an ARGB color; stays null until Init fills it on the first Colors call.
     */
    private static HashMap<String, Integer> mColors;
    /**
     * Six ARGB colors for callers that pick by index; each value also appears in the color table
     * built by Init.
     */
    public static final int[] mColorsArray = {0xFF993B9B, 0xFFEA5B1D, 0xFF54BBB6, 0xFFD53668, 0xFF7CB93C, 0xFF9C2F60};

    /**
     * Loads the font only while the cache is null, so later calls return the same Typeface without
     * touching resources; the other three getters follow the same pattern.
     */
    public static Typeface FontRegular() {
        if (mRegular == null)
            mRegular = ResourcesCompat.getFont(ZynappActivity.getInstance(), R.font.proximanova_regular);
        return mRegular;
    }

    public static Typeface FontBold() {
        if (mBold == null)
            mBold = ResourcesCompat.getFont(ZynappActivity.getInstance(), R.font.proximanova_bold);
        return mBold;
    }

    public static Typeface FontLight() {
        if (mLight == null)
            mLight = ResourcesCompat.getFont(ZynappActivity.getInstance(), R.font.proximanova_light);
        return mLight;
    }

    public static Typeface FontSemiBold() {
        if (mSemiBold == null)
            mSemiBold = ResourcesCompat.getFont(ZynappActivity.getInstance(), R.font.proximanova_semibold);
        return mSemiBold;
    }

    /**
     * The early return keeps a second call from replacing the table. Several keys share one color,
     * for example "media" and "image", or "holiday", "location" and "places".
     */
    private static void Init() {
        if (mColors != null) return;
        mColors = new HashMap<>();
        mColors.put("music", 0xFF9C2F60);
        mColors.put("media", 0xFF993B9B);
        mColors.put("image", 0xFF993B9B);
        mColors.put("event", 0xFFEA5B1D);
        mColors.put("document", 0xFF54BBB6);
        mColors.put("message", 0xFFD53668);
        mColors.put("contact", 0xFF7CB93C);
        mColors.put("commonContact", 0xFF7CB93C);
        mColors.put("tag", 0xFF347591);
        mColors.put("holiday", 0xFFF4BA38);
        mColors.put("location", 0xFFF4BA38);
        mColors.put("providertype", 0xFF962C97);
        mColors.put("timeline", 0xFF147562);
        mColors.put("places", 0xFFF4BA38);
        mColors.put("zynappBlue", 0xFF36314C);
        mColors.put("user", 0xFFD53668);
    }

    public enum Category{media, event, document, message, contact, music};
    /**
     * Uses a cluster_*_large drawable when large is true and a category_filter_* drawable
     * otherwise; contact uses the people artwork in its large form. media and any value not listed
     * fall through to the media images.
     */
    public static Bitmap getCategoryBitmap(Category c, boolean large) {
        switch (c) {
            case event:
                return ImageUtils.getBitmapFromResource(large ? R.drawable.cluster_event_large : R.drawable.category_filter_event);
            case document:
                return ImageUtils.getBitmapFromResource(large ? R.drawable.cluster_document_large : R.drawable.category_filter_document);
            case message:
                return ImageUtils.getBitmapFromResource(large ? R.drawable.cluster_message_large : R.drawable.category_filter_message);
            case contact:
                return ImageUtils.getBitmapFromResource(large ? R.drawable.cluster_people_large : R.drawable.category_filter_contact);
            case music:
                return ImageUtils.getBitmapFromResource(large ? R.drawable.cluster_music_large : R.drawable.category_filter_music);
            case media:
            default:
                return ImageUtils.getBitmapFromResource(large ? R.drawable.cluster_media_large : R.drawable.category_filter_media);
        }
    }

    /**
     * Builds the table on first use and then looks up the type. A key that is not present returns
     * the same value stored for "zynappBlue". Example: Colors("image") gives 0xFF993B9B, while
     * Colors("video") gives 0xFF36314C.
     */
    public static int Colors(String type) {
        if (mColors == null)
            Init();
        if (mColors.containsKey(type)) {
            return mColors.get(type);
        }
        return 0xFF36314C;
    }
}
