/*
 * Keeps strings and PNG bitmaps as files in a diskcache folder under the app's cache dir, named by
 * keys such as makeKey produces. Bitmap files get a ".png" suffix, so a string and a bitmap under
 * one key are separate files. Write and read failures are logged, not thrown, and reads report a
 * missing or broken file as null or false.
 */
package com.syvotia.android.client.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.syvotia.android.client.Zynapp;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Replies and images kept in the app's cache folder between runs, one file per key.
 */
public class DiskCache {

    private static File getFile(String key) {
        File dir = new File(Zynapp.getContext().getCacheDir(), "diskcache");
        // Called on every access; a false result when the folder already exists is ignored.
        dir.mkdirs();
        return new File(dir, key);
    }

    /** A file name for any text: its SHA-1 in hex */
    public static String makeKey(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder();
            for (byte b : hash) {
                // The formatter treats a negative byte as unsigned, so -1 becomes "ff"; the 20
                // hash bytes give 40 hex characters.
                key.append(String.format("%02x", b));
            }
            return key.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected.
            throw new RuntimeException(e);
        }
    }

    public static void storeString(String key, String value) {
        // Overwrites any earlier file under the key.
        try (FileOutputStream out = new FileOutputStream(getFile(key))) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("DiskCache", "storeString", e);
        }
    }

    /** The array stored under key, or null */
    public static JSONArray getJSONArray(String key) {
        File file = getFile(key);
        if (!file.exists()) {
            return null;
        }
        try {
            return new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Log.e("DiskCache", "getJSONArray", e);
            return null;
        }
    }

    public static void storeBitmap(String key, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(getFile(key + ".png"))) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e("DiskCache", "storeBitmap", e);
        }
    }

    /** Hands the bitmap stored under key to the listener; false when there is none */
    public static boolean getBitmap(String key, Presley.Listener<Bitmap> listener) {
        File file = getFile(key + ".png");
        Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        if (bitmap == null) {
            return false;
        }
        // Called synchronously with fromCache true, before this returns true.
        listener.onResponse(bitmap, true);
        return true;
    }
}
