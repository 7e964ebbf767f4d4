package com.syvotia.android.client.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syvotia.android.client.R;
import com.syvotia.android.client.ui.PQFActivity;
import com.syvotia.android.client.ui.ZynappActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class OS
{
    static OS mInstance;

    HashMap<String, Data> mDataWaiting = new HashMap<>();
    /**
     * Cache size is counted in bytes through sizeOf, so 8 * 1024 * 1024 holds 8,388,608 bytes of
     * downloaded data, not 8M entries.
     */
    LruCache<String, Data> mDataCache = new LruCache<String, Data>(8 * 1024 * 1024)
    {
        @Override
        protected int sizeOf(String key, Data value)
        {
            return value.getByteCount();
        }
    };

    HashMap<String, OSBitmap> mBitmapWaiting = new HashMap<>();
    /**
     * Counts each bitmap's pixel allocation, so up to 16,777,216 bytes of decoded bitmaps stay
     * cached.
     */
    LruCache<String, OSBitmap> mBitmapCache = new LruCache<String, OSBitmap>(16 * 1024 * 1024)
    {
        @Override
        protected int sizeOf(String key, OSBitmap value)
        {
            return value.mBitmap.getAllocationByteCount();
        }
    };

    /**
     * Without a sizeOf override each entry counts as 1, so this keeps up to 4,096 temporary URLs.
     */
    LruCache<String, TempUrl> mTempUrlCache = new LruCache<>(4 * 1024);
    public Handler mBitmapDecodeHandler;

    public static void trimCache(Context context)
    {
        try
        {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory())
            {
                deleteDir(dir);
            }
        }
        catch (Exception e)
        {
            Log.e("DIDI", "what is this" + e);
        }
    }
    private static boolean deleteDir(File dir)
    {
        if (dir != null && dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success)
                {
                    return false;
                }
            }
        }
        // Children are deleted depth-first, and the first failure stops the walk. The directory
        // itself is deleted last, once it is empty.
        return dir.delete();
    }
    private OS()
    {
        // The decode thread is started once, when the singleton is first created by i().
        HandlerThread handlerThread = new HandlerThread("ObjectStorageThread");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        mBitmapDecodeHandler = new Handler(looper);
    }
    public static OS i()
    {
        if (mInstance == null) mInstance = new OS();
        return mInstance;
    }

    public TempUrl getTempUrl(String digest, String url)
    {
        TempUrl tempUrl = mTempUrlCache.get(digest);
        if (tempUrl != null) return tempUrl;
        return new TempUrl(digest, url);
    }
    public void getTempUrl(String digest, String url, final Presley.Listener<TempUrl> listener)
    {
        TempUrl tempUrl = getTempUrl(digest, url);

        long now = System.currentTimeMillis();
        long exp = tempUrl.mUrlExpiryTimeMillis;
        // This is the number of seconds left. An unparsed expiry stays 0, which makes the
        // difference negative and always forces a refresh. With 600 seconds left, the cached URL
        // is used.
        int diff = (int) ((exp - now) / 1000);
        if (diff < 60)
        {
            tempUrl.mListeners.add(listener);
            // Only one refresh request runs per TempUrl, and later callers just queue their
            // listener.
            if (tempUrl.mRequest == null)
            {
                tempUrl.mRequest = new TempUrlRequest(tempUrl);
                Presley.addRequest(tempUrl.mRequest);
            }
        }
        else
        {
            // A URL with at least 60 seconds left is returned at once, and immediate is true.
            listener.onResponse(tempUrl, true);
        }
    }

    public void getData(String digest, String url, final Presley.Listener<Data> listener)
    {
        // The waiting map is checked before the cache so that callers join an in-flight download.
        Data data = mDataWaiting.get(digest);
        if (data == null)
        {
            data = mDataCache.get(digest);
        }
        if (data != null && data.mBytes != null)
        {
            if (listener != null)
            {
                listener.onResponse(data,true);
            }
            return;
        }
        if (data != null && data.mRequest != null)
        {
            if (listener != null) data.mListeners.add(listener);
            return;
        }
        data = new Data(digest, url, listener);
    }

    public interface BitmapProcess
    {
        Bitmap process(Bitmap bitmap);
    }

    public enum BitmapType
    {
        RawBitmap, TopicBitmap,DeetBitmap, PlacesType, TimelineBitmap, WheelViewBitmap, SpotifySquareBitmap,SquareBitmap;
    }

    public void getBitmap(final String digest, final String url, final Presley.Listener<Bitmap> listener, final BitmapProcess bmpProcess, final BitmapType type, final boolean cache)
    {

        // The key combines digest and type, so the same image is decoded and cached separately for
        // each BitmapType.
        OSBitmap bitmap = mBitmapWaiting.get(digest + type.name());
        if (bitmap == null)
        {
            bitmap = mBitmapCache.get(digest + type.name());
        }
        if (bitmap != null && bitmap.mBitmap != null)
        {
            if (listener != null)
            {
                listener.onResponse(bitmap.mBitmap,true);
            }
            return;
        }
        // A waiting entry without a bitmap means a decode is already under way, so the caller
        // joins it instead of starting another.
        if (bitmap != null)
        {
            if (listener != null)
            {
                bitmap.mListeners.add(listener);
            }
            return;
        }
        bitmap = new OSBitmap(digest, url, listener, bmpProcess, type, cache);
    }



    public void getLocalUri(final String digest, String url, final String extension, final Response.Listener<Uri> userResponse)
    {
        getData(digest, url, new Presley.Listener<Data>() {
            @Override
            public void onResponse(Data response, boolean immediate)
            {
                try
                {
                    // The file is named from the first 8 characters of the digest. A shorter
                    // digest throws here, the exception is only logged, and userResponse is never
                    // called.
                    File f = new File(PQFActivity.getInstance().getCacheDir(), digest.substring(0, 8) + "." + extension);
                    FileOutputStream out = new FileOutputStream(f);
                    out.write(response.getBytes());
                    out.close();
                    // The FileProvider authority comes from this string resource.
                    String fileProvider = PQFActivity.getInstance().getResources().getString(R.string.package_name);
                    Uri uri = FileProvider.getUriForFile(PQFActivity.getInstance(), fileProvider, f);
                    if (userResponse != null) userResponse.onResponse(uri);
                }
                catch (Exception e)
                {
                    Log.d("DIDI", "Exception " + e);
                }
            }
        });
    }


    class OSBitmap
    {
        Bitmap mBitmap;
        ArrayList<Presley.Listener> mListeners = new ArrayList<>();
        String mDigest;
        BitmapType mType;
        boolean mCache;

        OSBitmap(final String digest, final String url, final Presley.Listener<Bitmap> listener, final BitmapProcess bmpProcess, final BitmapType type, boolean cache)
        {
            mDigest = digest;
            mType = type;
            mCache = cache;
            mBitmapWaiting.put(digest + type.name(), this);

            if (listener != null)
            {
                mListeners.add(listener);
            }
            getData(digest, url, new Presley.Listener<Data>() {
                @Override
                public void onResponse(final Data response, boolean immediate)
                {
                    // Decoding runs on the single ObjectStorageThread, so decodes never run in
                    // parallel.
                    mBitmapDecodeHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            byte[] data = response.getBytes();

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            if (data != null)
                            {
                                options.inPreferredConfig = Bitmap.Config.RGB_565;
                                // This bounds-only pass reads the width, height and MIME type
                                // without allocating pixels.
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                            }

                            if (data == null || options.outWidth <= 0 || options.outHeight <= 0)
                            {
                                // The entry leaves the waiting map, so a later request tries
                                // again instead of waiting for a bitmap that never comes.
                                mBitmapWaiting.remove(mDigest + type.name());
                                notifyListeners(null);
                                return;
                            }
                            float scalingFactor = com.syvotia.android.client.ui.ImageUtils.calculateBitmapScaleDown(options.outWidth, options.outHeight, ZynappActivity.getMetrics().widthPixels, ZynappActivity.getMetrics().heightPixels);

                            options.inJustDecodeBounds = false;
                            // The value is truncated to an int. For example, a scalingFactor of
                            // 0.5 gives 3.98, which becomes 3, and BitmapFactory rounds that down
                            // to 2. Results below 1 are treated as 1.
                            options.inSampleSize = (int) (1.99f / scalingFactor);

                            mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

                            // Only JPEG input is rotated, using the orientation read from the
                            // original bytes.
                            if (options.outMimeType.equals("image/jpeg")) mBitmap = com.syvotia.android.client.ui.ImageUtils.getRotatedBitmap(mBitmap, com.syvotia.android.client.ui.ImageUtils.getImageOrientation((data)));

                            if (bmpProcess != null) mBitmap = bmpProcess.process(mBitmap);

                            // The entry leaves the waiting map even when it is not cached, so a
                            // later request for an uncached bitmap decodes it again.
                            mBitmapWaiting.remove(mDigest + type.name());
                            if (mCache)
                            {

                                mBitmapCache.put(mDigest + type.name(), OSBitmap.this);
                            }

                            notifyListeners(mBitmap);
                        }
                    });
                }
            });
        }

        /**
         * Hands the bitmap (null when it could not be decoded) to the listeners on the
         * ZynappActivity handler, not on the decode thread: they may touch views.
         */
        private void notifyListeners(final Bitmap bitmap)
        {
            ZynappActivity.getHandler().post(new Runnable() {
                @Override
                public void run()
                {
                    // Each pass removes only the first listener and then breaks out, which avoids
                    // modifying the list while iterating it. Listeners run in the order they were
                    // added, including any added during a callback.
                    while (mListeners.size() > 0)
                    {
                        for (Presley.Listener l : mListeners)
                        {
                            l.onResponse(bitmap,false);
                            mListeners.remove(l);
                            break;
                        }
                    }
                }
            });
        }
    }

    class DataRequest extends Presley.ObjectRequest
    {
        TempUrl mTempUrl;

        DataRequest(TempUrl tempUrl, Data data)
        {
            super(tempUrl.mDigest, data, data);
            mTempUrl = tempUrl;
        }

        @Override
        public String getUrl()
        {
            return mTempUrl.mUrl;
        }

    }

    public class Data implements Presley.Listener<byte[]>, Response.ErrorListener
    {

        private byte[] mBytes;
        boolean mDecrypted;
        DataRequest mRequest;
        ArrayList<Presley.Listener> mListeners = new ArrayList<>();
        int cachedByteLength = -1;
        public String mDigest;

        public byte[] getBytes()
        {
            // Decrypts lazily on the first call and replaces the ciphertext in place, so later
            // calls return the plain bytes without decrypting again. On failure mBytes stays
            // encrypted and the next call tries again.
            if (mDecrypted)
                return mBytes;

            try
            {
                // AES key and IV are taken from the URL-safe Base64 decoded digest
                SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOfRange(Base64.decode(mDigest, Base64.URL_SAFE), 32, 64), "AES");

                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                // The IV comes from decoded bytes 16 to 32, and the key
                // from bytes 32 to 64, which gives a 32-byte AES key.
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(Arrays.copyOfRange(Base64.decode(mDigest,Base64.URL_SAFE), 16, 32)));

                CipherInputStream cis = new CipherInputStream(new ByteArrayInputStream(mBytes), cipher);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8 * 1024];
                int bytesRead;
                while ((bytesRead = cis.read(buffer)) >= 0)
                    out.write(buffer, 0, bytesRead);
                cis.close();

                mBytes = out.toByteArray();
                out.close();
                mDecrypted = true;

                return mBytes;
            }
            catch (Exception e)
            {
                return null;
            }
        }

        Data(String digest, String url, Presley.Listener<Data> listener)
        {
            mDataWaiting.put(digest, this);
            mDigest = digest;
            if (listener != null)
            {
                mListeners.add(listener);
            }
            getTempUrl(digest, url, new Presley.Listener<TempUrl>() {
                @Override
                public void onResponse(TempUrl tempUrl, boolean immediate)
                {
                    mRequest = new DataRequest(tempUrl, Data.this);
                    Presley.addRequest(mRequest);
                }
            });
        }

        /**
         * The size is fixed at its first measurement because LruCache needs an entry's size to
         * stay the same while it is cached. Decryption later shrinks mBytes by 1 to 16 padding
         * bytes, for example from 1,040 to between 1,024 and 1,039, but the entry still counts as
         * 1,040.
         */
        int getByteCount()
        {
            if (cachedByteLength != -1)
            {
                return cachedByteLength;
            }
            cachedByteLength = mBytes == null ? 0 : mBytes.length;
            return cachedByteLength;
        }

        @Override
        public void onResponse(byte[] response, boolean immediate )
        {
            // The entry moves from waiting to the cache before listeners run, so a listener that
            // calls getData again finds the bytes. The put measures the still encrypted length.
            mDataWaiting.remove(mDigest);
            mBytes = response;
            mDataCache.put(mDigest, this);
            mRequest = null;
            while (mListeners.size() > 0)
            {
                for (Presley.Listener l : mListeners)
                {
                    l.onResponse(Data.this,false);
                    mListeners.remove(l);
                    break;
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError error)
        {
            // Pending listeners are dropped without being called. The entry stays in mDataWaiting
            // with no bytes and no request, so the next getData for this digest builds a new Data.
            // The bitmaps waiting for these bytes leave their waiting map too, so the next
            // getBitmap for them starts again.
            mRequest = null;
            for (BitmapType type : BitmapType.values()) mBitmapWaiting.remove(mDigest + type.name());
            while (mListeners.size() > 0)
            {
                for (Presley.Listener l : mListeners)
                {
                    mListeners.remove(l);
                    break;
                }
            }
        }
    }

    class TempUrlRequest extends Presley.PresleyStringRequest
    {
        String mDigest;

        TempUrlRequest(TempUrl tempUrl)
        {
            super(tempUrl, tempUrl);
            tempUrl.mRequest = this;
            mDigest = tempUrl.mDigest;
        }

        @Override
        public String getUrl()
        {
            // The session token is fetched once per request and reused when getUrl is called
            // again.
            if (mSession == null)
            {
                mSession = Presley.getSessionToken();
            }
            // Builds prefix/gettemporaryurl/<session>/<digest>.
            return Uri.parse(Presley.getPrefix()).buildUpon().appendPath("gettemporaryurl").appendPath(mSession).appendPath(mDigest).build().toString();
        }
    }

    public class TempUrl implements Presley.Listener<String>,Response.ErrorListener
    {
        public String mUrl;
        long mUrlExpiryTimeMillis;
        TempUrlRequest mRequest;
        ArrayList<Presley.Listener> mListeners = new ArrayList<>();
        public String mDigest;

        TempUrl(String digest, String url)
        {
            mDigest = digest;
            setUrl(url);
            // Each TempUrl registers itself in the cache as soon as it is built.
            mTempUrlCache.put(mDigest, this);
        }

        void setUrl(String url)
        {
            mUrl = url;
            try
            {
                // The expiry is read only from the last query parameter, named temp_url_expires,
                // in seconds. For example, 2000000000 gives 2,000,000,000,000 ms. A missing or
                // malformed value leaves the previous expiry in place.
                String [] split = mUrl.split("&");
                String [] temp_url_expires = split[split.length-1].split("=");
                if (temp_url_expires[0].equals("temp_url_expires"))
                {
                    mUrlExpiryTimeMillis = Long.valueOf(temp_url_expires[1]) * 1000;
                }
            }
            catch (Exception e)
            {
            }
        }

        @Override
        public void onErrorResponse(VolleyError error)
        {
            mRequest = null;
            while (mListeners.size() > 0)
            {
                for (Presley.Listener l : mListeners)
                {
                    mListeners.remove(l);
                    break;
                }
            }
            // The download that waits for this URL fails with it.
            Data data = mDataWaiting.get(mDigest);
            if (data != null) data.onErrorResponse(error);
        }

        @Override
        public void onResponse(String url, boolean immediate)
        {
            setUrl(url);
            mRequest = null;
            while (mListeners.size() > 0)
            {
                for (Presley.Listener l : mListeners)
                {
                    l.onResponse(this,immediate);
                    mListeners.remove(l);
                    break;
                }
            }
        }
    }
}
