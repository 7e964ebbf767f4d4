package com.syvotia.android.client.ui;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;

import com.syvotia.android.client.R;

import java.util.HashMap;

/**
 * Shared fonts and category colours, loaded lazily and cached in static fields for the life of the
 * process.
 */
public class ZynappStyle {

    private static Typeface mRegular;
    private static Typeface mBold;
    private static Typeface mLight;
    private static Typeface mSemiBold;
    private static Typeface mExtraBold;
    private static Typeface mBlack;
    private static Typeface mLightItalic;
    private static Typeface mSemiBoldItalic;
    private static Typeface mItalic;

    private static HashMap<String, Integer> mColors;
    /**
     * The entries follow the Category enum order (media, event, document, message, contact, music)
     * and match the map colours for those keys.
     */
    public static final int[] mColorsArray = {-6734949, -1418467, -11224138, -2804120, -8603332, -6541472};

    /**
     * Loaded once on first use. Needs ZynappActivity.getInstance() to be set by the first call.
     * Later calls return the cached Typeface.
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
     * Fills the type-to-colour map once. Several keys share a colour, for example holiday,
     * location and places.
     */
    private static void Init() {
        if (mColors != null) return;
        mColors = new HashMap<>();
        mColors.put("music", -6541472);
        mColors.put("media", -6734949);
        mColors.put("image", -6734949);
        mColors.put("event", -1418467);
        mColors.put("document", -11224138);
        mColors.put("message", -2804120);
        mColors.put("contact", -8603332);
        mColors.put("commonContact", -8603332);
        mColors.put("tag", -13339247);
        mColors.put("holiday", -738760);
        mColors.put("location", -738760);
        mColors.put("providertype", -6935401);
        mColors.put("timeline", -15436446);
        mColors.put("places", -738760);
        mColors.put("zynappBlue", -13225652);
        mColors.put("user", -2804120);
    }

    public enum Category{media, event, document, message, contact, music};
    /**
     * A null category throws NullPointerException from the switch. media and any other value use
     * the media images.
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
     * An unknown or null type gets the same colour as "zynappBlue".
     */
    public static int Colors(String type) {
        if (mColors == null)
            Init();
        if (mColors.containsKey(type)) {
            return mColors.get(type);
        }
        return -13225652;
    }
}
