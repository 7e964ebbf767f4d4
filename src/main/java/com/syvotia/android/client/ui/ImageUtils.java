package com.syvotia.android.client.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;

import com.syvotia.android.client.Zynapp;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class ImageUtils {

    public static float pxFromDp(float dp) {
        return dp * Zynapp.getContext().getResources().getDisplayMetrics().density;
    }

    /** The resource as a bitmap; drawables that are not bitmaps are drawn at their own size */
    public static Bitmap getBitmapFromResource(int resId) {
        Context context = Zynapp.getContext();
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        if (bitmap != null) {
            return bitmap;
        }
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /** The bitmap cut to a circle, at its smaller side */
    public static Bitmap getCircularBitmap(Bitmap bitmap) {
        return getCircularBitmap(bitmap, Math.min(bitmap.getWidth(), bitmap.getHeight()));
    }

    /** The centre square of the bitmap cut to a circle, size px across */
    public static Bitmap getCircularBitmap(Bitmap bitmap, int size) {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int left = (bitmap.getWidth() - side) / 2;
        int top = (bitmap.getHeight() - side) / 2;
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, new Rect(left, top, left + side, top + side), new Rect(0, 0, size, size), paint);
        return output;
    }

    /** A ring of the colour at the given alpha, stroke px wide, around the circular bitmap */
    public static Bitmap addCircularStroke(Bitmap bitmap, float stroke, int color, int alpha) {
        int size = bitmap.getWidth() + 2 * (int) stroke;
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setAlpha(alpha);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        canvas.drawBitmap(bitmap, (int) stroke, (int) stroke, null);
        return output;
    }

    public static RoundedBitmapDrawable getRoundedBitmapDrawable(Context context, byte[] data) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
        drawable.setCircular(true);
        return drawable;
    }

    /** top drawn over bottom, scaled to bottom's size */
    public static Bitmap overlay(Bitmap bottom, Bitmap top) {
        Bitmap output = Bitmap.createBitmap(bottom.getWidth(), bottom.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(bottom, 0, 0, null);
        canvas.drawBitmap(top, null, new Rect(0, 0, bottom.getWidth(), bottom.getHeight()), null);
        return output;
    }

    /** The factor that fits a w x h image in the screen (above 1 when it fits already) */
    public static float calculateBitmapScaleDown(int w, int h, int screenW, int screenH) {
        return Math.min((float) screenW / w, (float) screenH / h);
    }

    /** The EXIF rotation of a JPEG in degrees, 0 when none is given */
    public static int getImageOrientation(byte[] data) {
        try {
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(data));
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Log.e("ImageUtils", "getImageOrientation", e);
            return 0;
        }
    }

    public static Bitmap getRotatedBitmap(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
